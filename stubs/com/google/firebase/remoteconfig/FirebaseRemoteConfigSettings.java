/*
 * The Builder starts with a 60 second fetch timeout and a 12 hour (43200 second) minimum fetch
 * interval.
 */
package com.google.firebase.remoteconfig;

/**
 * Stands in for Firebase's FirebaseRemoteConfigSettings: fetch timeout and minimum fetch interval.
 */
public class FirebaseRemoteConfigSettings {
    private final long fetchTimeoutInSeconds;
    private final long minimumFetchIntervalInSeconds;

    FirebaseRemoteConfigSettings(Builder b) {
        fetchTimeoutInSeconds = b.fetchTimeoutInSeconds;
        minimumFetchIntervalInSeconds = b.minimumFetchIntervalInSeconds;
    }

    public long getFetchTimeoutInSeconds() {
        return fetchTimeoutInSeconds;
    }

    public long getMinimumFetchIntervalInSeconds() {
        return minimumFetchIntervalInSeconds;
    }

    public static class Builder {
        long fetchTimeoutInSeconds = 60;
        long minimumFetchIntervalInSeconds = 12 * 60 * 60;

        public Builder setFetchTimeoutInSeconds(long seconds) {
            this.fetchTimeoutInSeconds = seconds;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            this.minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
