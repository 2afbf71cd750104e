package common.base.tools.sys;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * System helpers.
 */
public class SystemTools {

    /**
     * This machine's host name, or "localhost" when it cannot be resolved.
     */
    public static String getHostname() {
        // An unresolvable local host falls back to a fixed name instead of throwing.
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
