package com.google.android.gms.ads.initialization;

/**
 * Stands in for the Mobile Ads AdapterStatus: whether a mediation adapter is ready.
 */
public interface AdapterStatus {
    enum State {NOT_READY, READY}

    State getInitializationState();

    String getDescription();

    int getLatency();
}
