package unnamed;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Identifier of the machine the program runs on: stable across runs on one machine, one line.
 */
public final class MachineIdentity {

    public static final MachineIdentity INSTANCE = new MachineIdentity();

    /** Host name and hardware address of the first non-loopback interface; "unknown" parts when not available. */
    public final String identifier;

    private MachineIdentity() {
        identifier = (hostName() + "-" + hardwareAddress()).replaceAll("[\\r\\n\\s]", "");
    }

    public String getIdentifier() {
        return identifier;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "unknown";
        }
    }

    private static String hardwareAddress() {
        try {
            List<NetworkInterface> interfaces = new ArrayList<>(Collections.list(NetworkInterface.getNetworkInterfaces()));
            interfaces.sort((a, b) -> a.getName().compareTo(b.getName()));
            for (NetworkInterface ni : interfaces) {
                byte[] mac = ni.getHardwareAddress();
                if (ni.isLoopback() || mac == null || mac.length == 0)
                    continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac)
                    sb.append(String.format("%02X", b));
                return sb.toString();
            }
        } catch (Exception e) {
            // falls through to the constant
        }
        return "unknown";
    }
}
