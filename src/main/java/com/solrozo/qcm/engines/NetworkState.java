/*
 * Takes a snapshot of whether the device has a connected active network, together with the
 * wall-clock time of that reading. of builds the snapshot, and the static isConnected takes a
 * fresh one on every call.
 */
package com.solrozo.qcm.engines;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The connectivity seen when the application components finished initializing.
 */
public class NetworkState {
    final boolean connected;
    final long time;

    NetworkState(boolean connected, long time) {
        this.connected = connected;
        this.time = time;
    }

    public static NetworkState of(Context context) {
        boolean connected = false;
        // Any failure while reading the connectivity service gives a disconnected snapshot instead
        // of an exception. A missing service gives the same result.
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
            connected = info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The time is when this reading was taken, not when connectivity last changed.
        return new NetworkState(connected, System.currentTimeMillis());
    }

    public static boolean isConnected(Context context) {
        return of(context).isConnected();
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isDisconnected() {
        return !connected;
    }

    public long getTime() {
        return time;
    }
}
