package co.mellevel.lib.openvpn;

/**
 * The OpenVPN client config template. Lines end in CRLF; the remote line is replaced by the port
 * being connected to.
 */
public class OpenVpnConfig {
    private static final String DEFAULT_CONFIG = "client\r\n"
            + "dev tun\r\n"
            + "remote server 1194 udp\r\n"
            + "nobind\r\n"
            + "persist-key\r\n"
            + "persist-tun\r\n"
            + "auth-user-pass\r\n"
            + "verb 3\r\n";

    /**
     * A template handed in by the app, used instead of the built-in one when set.
     */
    public static String baseConfig;

    public static String getConfig() {
        return baseConfig != null ? baseConfig : DEFAULT_CONFIG;
    }
}
