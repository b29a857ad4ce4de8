package istat.android.network.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Stands in for istat.android.network's Connectivity: network state and this device's MAC address.
 */
public final class Connectivity {
    private Connectivity() {
    }

    public static boolean isConnected(Context context) {
        if (context == null) return false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        if (network == null) return false;
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /** The MAC address of the wlan interface (or the first one that has one), "" when none is readable. */
    public static String getMacAddress() {
        try {
            String fallback = "";
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) sb.append(String.format("%02X:", b));
                sb.setLength(sb.length() - 1);
                if (ni.getName().equalsIgnoreCase("wlan0")) return sb.toString();
                if (fallback.isEmpty()) fallback = sb.toString();
            }
            return fallback;
        } catch (Exception e) {
            return "";
        }
    }
}
