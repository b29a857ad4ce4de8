/*
 * Reports whether the active network declares the internet capability; isOnline and isAvailable
 * return that same answer.
 */
package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class ConnectionInfo {
    private ConnectionInfo() {
    }

    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager != null ? manager.getActiveNetwork() : null;
        NetworkCapabilities capabilities = network != null ? manager.getNetworkCapabilities(network) : null;
        // A null context, a missing service, no active network or no capabilities all read as not
        // connected. The capability does not prove the network has been validated as actually
        // reaching the internet.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isOnline(Context context) {
        return isConnected(context);
    }

    public static boolean isAvailable(Context context) {
        return isConnected(context);
    }
}
