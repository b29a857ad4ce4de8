package com.google.android.gms.ads;

/**
 * Stands in for the Mobile Ads LoadAdError: why an ad did not load.
 */
public final class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    public String getResponseInfo() {
        return null;
    }
}
