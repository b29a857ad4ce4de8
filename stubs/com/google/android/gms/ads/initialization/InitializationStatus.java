package com.google.android.gms.ads.initialization;

import java.util.Map;

/**
 * Stands in for the Mobile Ads InitializationStatus: the status of each mediation adapter.
 */
public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
