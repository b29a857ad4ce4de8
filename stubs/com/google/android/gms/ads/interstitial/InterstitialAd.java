package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stands in for the Mobile Ads InterstitialAd: no ad is ever available, so every load fails with
 * ERROR_CODE_NO_FILL and no InterstitialAd is ever handed out.
 */
public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        final LoadAdError error = new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No ad config.", "com.google.android.gms.ads");
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(error));
    }

    public abstract String getAdUnitId();

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract FullScreenContentCallback getFullScreenContentCallback();

    public abstract void show(Activity activity);
}
