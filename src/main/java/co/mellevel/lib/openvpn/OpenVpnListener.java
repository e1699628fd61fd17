package co.mellevel.lib.openvpn;

/**
 * Receives the state of a tunnel. Status codes: 0 disconnected, 2 starting, 4 connecting,
 * 5 and 6 authenticating, 7 getting config, 8 connected, 9 restarting, 10 waiting, 11 error.
 */
public interface OpenVpnListener {

    void onStatusChanged(String proto, int status);

    void onErrorStatus(String proto, int errorStatus, String errorMsg);
}
