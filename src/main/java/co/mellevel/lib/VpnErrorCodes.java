/*
 * Maps numeric VPN error codes to constant-style names, returning "UNKNOWN" for codes with no
 * entry.
 */
package co.mellevel.lib;

import java.util.HashMap;
import java.util.Map;

public class VpnErrorCodes {
    private static Map<Integer, String> ERROR_NAMES = new HashMap<>();

    static {
        ERROR_NAMES.put(1, "VPN_TRAFFIC_OUT");
        ERROR_NAMES.put(2, "VPN_SERVER_INVALID");
        ERROR_NAMES.put(3, "VPN_CONFIG_INVALID");
        ERROR_NAMES.put(4, "OS_INCOMPATIBLE");
        ERROR_NAMES.put(5, "VPN_NOT_AUTH");
        ERROR_NAMES.put(6, "VPN_NETWORK_INVALID");
        ERROR_NAMES.put(7, "FAIL_TO_AUTHORIZE");
    }

    /**
     * Example: 5 returns "VPN_NOT_AUTH"; 0 or 8 have no entry and return "UNKNOWN".
     */
    public static String getErrorName(int code) {
        String res = ERROR_NAMES.get(code);
        return res == null ? "UNKNOWN" : res;
    }
}
