package co.mellevel.lib.node;

/**
 * A port that needs the obscure key and control channel MTU in the OpenVPN config.
 */
public class KeyedPort extends HostPort {
    public int mtu;

    public KeyedPort(String obscureKey, int controlChannelMtu, String host, String proto, int port) {
        super(host, proto, port);
        this.obscureKey = obscureKey;
        this.mtu = controlChannelMtu;
    }
}
