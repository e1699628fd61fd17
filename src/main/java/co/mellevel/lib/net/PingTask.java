/*
 * Callers fill the server list with setServer or addServers, then call ping or execute, which
 * blocks while a pool of up to 16 threads runs pingServer once per server. pingServer rewrites
 * each server's port list and delay in place, and subclasses override it to measure another way.
 * The list persists between runs: addServers accumulates, setServer replaces.
 */
package co.mellevel.lib.net;

import android.text.TextUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.node.Port;
import co.mellevel.lib.node.ServerInfo;

/**
 * Measures the servers' ports, synchronously. A tcp port is timed by a connect, a udp port by a
 * probe datagram and its answer. Ports that fail are dropped, the others ordered fastest first,
 * and the server's delay is that of its fastest port (0 when none answered). The probe sockets
 * are kept outside the tunnel.
 */
public class PingTask {
    /**
     * Connect and receive timeout in ms; execute waits ten times this, 20 s, for all servers.
     */
    static final int TIMEOUT = 2000;
    private final List<ServerInfo> servers = new ArrayList<>();

    public void setServer(ServerInfo server) {
        servers.clear();
        servers.add(server);
    }

    public void addServers(List<ServerInfo> serverList) {
        servers.addAll(serverList);
    }

    public void ping() {
        execute();
    }

    public void execute() {
        if (servers.isEmpty()) {
            return;
        }
        // One thread per server, capped at 16; for example 40 servers are probed 16 at a time.
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(servers.size(), 16));
        for (final ServerInfo server : servers) {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    pingServer(server);
                }
            });
        }
        pool.shutdown();
        try {
            // Returns once every task has ended, after 20 s, or on an interrupt; tasks still
            // running go on updating their servers after execute returns.
            pool.awaitTermination(TIMEOUT * 10L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }
    }

    void pingServer(ServerInfo server) {
        List<Port> ports = server.getPorts();
        // Keyed by instance; each answering port maps to its time in ms.
        final Map<Port, Long> times = new IdentityHashMap<>();
        List<Port> alive = new ArrayList<>();
        if (ports != null) {
            for (Port port : ports) {
                // Any protocol other than exactly "udp", null included, is measured by a TCP
                // connect.
                long time = TextUtils.equals(port.protocol, "udp")
                        ? measureUdp(port.host, port.portNumber) : measureTcp(port.host, port.portNumber);
                // 0 means no answer, and both measure methods return at least 1 on success, so a
                // very fast port isn't taken for a failure.
                if (time > 0) {
                    times.put(port, time);
                    alive.add(port);
                }
            }
        }
        Collections.sort(alive, new Comparator<Port>() {
            @Override
            public int compare(Port o1, Port o2) {
                return Long.compare(times.get(o1), times.get(o2));
            }
        });
        // Replaces the server's list with a new one of answering ports only, fastest first; with
        // ports null or none answering, the list becomes empty and the delay 0.
        server.setPorts(alive);
        server.delay = alive.isEmpty() ? 0 : times.get(alive.get(0)).intValue();
    }

    /**
     * Milliseconds to connect (at least 1), or 0 when the port doesn't accept.
     */
    static long measureTcp(String host, int port) {
        Socket socket = new Socket();
        try {
            // Registered with the VPN service before connecting and removed in finally on every
            // path.
            ACVpnService.addTcpSocket(socket, socket);
            long start = System.nanoTime();
            socket.connect(new InetSocketAddress(host, port), TIMEOUT);
            // Nanoseconds to ms with a floor of 1: a 0.4 ms connect divides to 0 and becomes 1.
            return Math.max(1L, (System.nanoTime() - start) / 1000000L);
        } catch (Throwable e) {
            return 0L;
        } finally {
            ACVpnService.removeSockets(socket);
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Milliseconds until the answer to a probe datagram (at least 1), or 0 when none came.
     */
    static long measureUdp(String host, int port) {
        DatagramSocket socket = null;
        try {
            socket = new DatagramSocket();
            ACVpnService.addUdpSocket(socket, socket);
            socket.setSoTimeout(TIMEOUT);
            // Any reply datagram counts, whatever its content; only its first 64 bytes are read.
            byte[] probe = "PING".getBytes("UTF-8");
            long start = System.nanoTime();
            socket.send(new DatagramPacket(probe, probe.length, InetAddress.getByName(host), port));
            socket.receive(new DatagramPacket(new byte[64], 64));
            return Math.max(1L, (System.nanoTime() - start) / 1000000L);
        } catch (Throwable e) {
            return 0L;
        } finally {
            // The socket stays null when the DatagramSocket constructor throws, so there is
            // nothing to unregister or close.
            if (socket != null) {
                ACVpnService.removeSockets(socket);
                socket.close();
            }
        }
    }
}
