package com.google.firebase.remoteconfig;

/**
 * Stands in for Firebase's FirebaseRemoteConfigInfo: when the last fetch happened and how it went.
 */
public interface FirebaseRemoteConfigInfo {
    int LAST_FETCH_STATUS_SUCCESS = -1;
    int LAST_FETCH_STATUS_NO_FETCH_YET = 0;
    int LAST_FETCH_STATUS_FAILURE = 1;
    int LAST_FETCH_STATUS_THROTTLED = 2;

    /** -1 while nothing was ever fetched. */
    long getFetchTimeMillis();

    int getLastFetchStatus();

    FirebaseRemoteConfigSettings getConfigSettings();
}
