package com.google.android.gms.ads;

/**
 * Stands in for the Mobile Ads FullScreenContentCallback: events of a full-screen ad.
 */
public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
