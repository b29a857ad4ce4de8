package com.google.firebase.database.core;

/**
 * Stands in for Firebase's internal Repo as far as the app reads it: the server clock, which here is
 * this device's clock.
 */
public class Repo {
    public long getServerTime() {
        return System.currentTimeMillis();
    }
}
