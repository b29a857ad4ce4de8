package device;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Identity of this device's network connection: the hardware address of its first network
 * interface that has a real one.
 */
public final class ConnectionInfo {
    private static final String PLACEHOLDER_ADDRESS = "020000000000";

    private ConnectionInfo() {
    }

    /**
     * Hex hardware address, or null when no interface exposes one (Android 6+ reports a fixed
     * placeholder, which is skipped).
     */
    public static String getId() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (networkInterface.isLoopback()) continue;
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) continue;
                StringBuilder id = new StringBuilder();
                for (byte b : address) {
                    id.append(String.format("%02x", b));
                }
                if (!PLACEHOLDER_ADDRESS.equals(id.toString())) return id.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
