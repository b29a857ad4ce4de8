package com.google.android.gms.ads.initialization;

/**
 * Stands in for the Mobile Ads OnInitializationCompleteListener: told when initialisation is done.
 */
public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
