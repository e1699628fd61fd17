package co.mellevel.lib.net;

import co.mellevel.lib.node.ServerInfo;

/**
 * Measures IPsec gateways: the answer time of a probe to the IKE port.
 */
public class PingBatchTask extends PingTask {
    public static final int IKE_PORT = 500;

    @Override
    void pingServer(ServerInfo server) {
        server.delay = (int) measureUdp(server.name, IKE_PORT);
    }
}
