package org.strongswan.charon;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * Stand-in for the strongSwan charon daemon, a native program these machines can't run (no tun
 * device). It reaches the IPsec gateway on the IKE port over udp, sends "EAP user password" and
 * reports the answer: "OK tunnel-address" connects, anything else is an authentication failure,
 * silence means unreachable. While connected it sends PING keepalives and reports a lost gateway.
 */
public class CharonDaemon {
    public static final int IKE_PORT = 500;
    private static final int TIMEOUT = 5000;

    public enum State {
        CONNECTING, AUTHENTICATING, CONNECTED, AUTH_FAILED, UNREACHABLE, DISCONNECTED
    }

    public interface Listener {
        /**
         * detail is the tunnel address for CONNECTED.
         */
        void onStateChanged(CharonDaemon daemon, State state, String detail);

        /**
         * Keeps the daemon's socket outside the tunnel.
         */
        void protect(DatagramSocket socket);
    }

    private final Listener listener;
    private volatile boolean running;
    private DatagramSocket socket;

    public CharonDaemon(Listener listener) {
        this.listener = listener;
    }

    public void connect(final String gateway, final String user, final String password) {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                State end = session(gateway, user, password);
                if (running || end != State.DISCONNECTED) {
                    running = false;
                    listener.onStateChanged(CharonDaemon.this, end, null);
                }
                close();
            }
        }, "charon").start();
    }

    public void disconnect() {
        running = false;
        close();
    }

    private State session(String gateway, String user, String password) {
        listener.onStateChanged(this, State.CONNECTING, null);
        try {
            synchronized (this) {
                socket = new DatagramSocket();
            }
            listener.protect(socket);
            socket.setSoTimeout(TIMEOUT);
            socket.connect(new InetSocketAddress(gateway, IKE_PORT));
            listener.onStateChanged(this, State.AUTHENTICATING, null);
            String reply = exchange("EAP " + user + " " + password);
            if (reply == null) {
                return running ? State.UNREACHABLE : State.DISCONNECTED;
            }
            if (!reply.startsWith("OK ")) {
                return State.AUTH_FAILED;
            }
            listener.onStateChanged(this, State.CONNECTED, reply.substring(3).trim());
            while (running && "PONG".equals(exchange("PING"))) {
                Thread.sleep(1000);
            }
        } catch (Exception ignored) {
        }
        return State.DISCONNECTED;
    }

    private String exchange(String message) {
        try {
            byte[] data = message.getBytes("UTF-8");
            socket.send(new DatagramPacket(data, data.length));
            DatagramPacket packet = new DatagramPacket(new byte[512], 512);
            socket.receive(packet);
            return new String(packet.getData(), 0, packet.getLength(), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void close() {
        if (socket != null) {
            socket.close();
        }
    }
}
