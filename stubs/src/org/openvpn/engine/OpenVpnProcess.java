/*
 * Runs the engine on one thread: after an optional hold it loops sessions (connect, wait for
 * credentials, authenticate, then keep alive) until a signal or a failure ends them, and reports
 * each step as a management line; command() sets volatile fields from the caller's thread and
 * wakes the engine's timed waits.
 */
package org.openvpn.engine;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Stand-in for the native OpenVPN engine, which these machines can't run (no tun device). It
 * reads the config it is started with and connects to its "remote" line over tcp or udp. Its
 * management interface is an in-process channel: it hands >INFO, >HOLD, >STATE, >PASSWORD and
 * >BYTECOUNT lines to its client and takes the commands "hold release", "state on",
 * "bytecount N", "username 'Auth' U", "password 'Auth' P" and "signal SIGTERM|SIGUSR1". The tunnel peer is the
 * VPN-server stand-in: one message "AUTH user password", answered "OK tunnel-address" or refused,
 * then PING/PONG keepalives whose bytes are counted.
 */
public class OpenVpnProcess {
    private static final int TIMEOUT = 5000;

    /**
     * Keeps the engine's own sockets outside the tunnel.
     */
    public interface SocketProtector {
        void protect(Socket socket);

        void protect(DatagramSocket socket);
    }

    /**
     * The management client: gets each line the engine sends, on the engine's thread.
     */
    public interface ManagementClient {
        void onManagementLine(String line);
    }

    private final SocketProtector protector;
    private final ManagementClient client;
    private String host;
    private int port;
    private String proto = "udp";
    private boolean authUserPass;
    private boolean hold;
    private volatile boolean running;
    private volatile boolean restart;
    private volatile boolean holdReleased;
    private volatile String username;
    private volatile String password;
    private volatile int bytecountInterval;
    private Socket tcp;
    private BufferedReader tcpIn;
    private DatagramSocket udp;
    private long bytesIn;
    private long bytesOut;

    public OpenVpnProcess(String configPath, SocketProtector protector, ManagementClient client) throws IOException {
        this.protector = protector;
        this.client = client;
        BufferedReader config = new BufferedReader(new InputStreamReader(new FileInputStream(new File(configPath)), "UTF-8"));
        try {
            String line;
            while ((line = config.readLine()) != null) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length >= 3) {
                    host = words[1];
                    port = Integer.parseInt(words[2]);
                    if (words.length > 3) {
                        proto = words[3];
                    }
                } else if (words[0].equals("auth-user-pass")) {
                    authUserPass = true;
                } else if (words[0].equals("management-hold")) {
                    hold = true;
                }
            }
        } finally {
            config.close();
        }
        if (host == null) {
            throw new IOException("no remote in " + configPath);
        }
    }

    public void start() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                runEngine();
            }
        }, "openvpn").start();
    }

    public void destroy() {
        running = false;
        closeLink();
        wake();
    }

    /**
     * One management command.
     */
    public void command(String line) {
        line = line.trim();
        if (line.equals("hold release")) {
            holdReleased = true;
        } else if (line.startsWith("bytecount ")) {
            bytecountInterval = Integer.parseInt(line.substring(10).trim());
        } else if (line.startsWith("username 'Auth' ")) {
            username = unquote(line.substring(16));
        } else if (line.startsWith("password 'Auth' ")) {
            password = unquote(line.substring(16));
        } else if (line.equals("signal SIGTERM")) {
            running = false;
            closeLink();
        } else if (line.equals("signal SIGUSR1")) {
            restart = true;
            closeLink();
        }
        wake();
    }

    private void runEngine() {
        emit(">INFO:OpenVPN Management Interface Version 1 -- type 'help' for more info");
        String reason = "exit-with-notification";
        if (hold) {
            emit(">HOLD:Waiting for hold release:0");
            while (running && !holdReleased) {
                pause(TIMEOUT);
            }
        }
        while (running) {
            restart = false;
            reason = runSession();
            if (!restart) {
                break;
            }
            state("RECONNECTING", "SIGUSR1", "", "");
        }
        state("EXITING", reason, "", "");
        running = false;
        closeLink();
    }

    private String runSession() {
        state("CONNECTING", "", "", "");
        try {
            openLink();
        } catch (IOException e) {
            return "connection-failed";
        }
        if (!running) {
            return "exit-with-notification";
        }
        state("WAIT", "", "", "");
        state("AUTH", "", "", "");
        if (authUserPass) {
            emit(">PASSWORD:Need 'Auth' username/password");
            while (running && (username == null || password == null)) {
                pause(TIMEOUT);
            }
        }
        String reply = exchange("AUTH " + username + " " + password);
        if (reply == null || !reply.startsWith("OK ")) {
            if (running && !restart) {
                emit(">PASSWORD:Verification Failed: 'Auth'");
            }
            return "auth-failure";
        }
        String address = reply.substring(3).trim();
        state("GET_CONFIG", "", "", "");
        state("ASSIGN_IP", "", address, "");
        state("CONNECTED", "SUCCESS", address, host + "," + port);
        long lastCount = 0;
        while (running && !restart) {
            if (!"PONG".equals(exchange("PING"))) {
                return running ? "connection-reset" : "exit-with-notification";
            }
            long now = System.currentTimeMillis();
            // OpenVPN's >BYTECOUNT counts tunnel traffic; here only the keepalive messages count,
            // and bytes in are counted as reply characters.
            if (bytecountInterval > 0 && now - lastCount >= bytecountInterval * 1000L) {
                lastCount = now;
                emit(">BYTECOUNT:" + bytesIn + "," + bytesOut);
            }
            pause(1000);
        }
        return "exit-with-notification";
    }

    private void openLink() throws IOException {
        InetSocketAddress address = new InetSocketAddress(host, port);
        if (proto.startsWith("tcp")) {
            tcp = new Socket();
            protector.protect(tcp);
            tcp.connect(address, TIMEOUT);
            tcp.setSoTimeout(TIMEOUT);
            tcpIn = new BufferedReader(new InputStreamReader(tcp.getInputStream(), "UTF-8"));
        } else {
            udp = new DatagramSocket();
            protector.protect(udp);
            udp.setSoTimeout(TIMEOUT);
            udp.connect(address);
        }
    }

    /**
     * Sends one message to the peer and returns its answer, or null when the link failed.
     */
    private String exchange(String message) {
        try {
            byte[] data = message.getBytes("UTF-8");
            bytesOut += data.length;
            String reply;
            if (tcp != null) {
                tcp.getOutputStream().write((message + "\n").getBytes("UTF-8"));
                reply = tcpIn.readLine();
            } else {
                udp.send(new DatagramPacket(data, data.length));
                DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                udp.receive(packet);
                reply = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            }
            if (reply != null) {
                bytesIn += reply.length();
            }
            return reply;
        } catch (SocketTimeoutException e) {
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private synchronized void closeLink() {
        try {
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
        }
        if (udp != null) {
            udp.close();
        }
        tcp = null;
        udp = null;
    }

    /**
     * OpenVPN sends real-time >STATE lines only after "state on"; this stub sends them always,
     * with host and port in the remote-address and remote-port fields and empty local fields.
     */
    private void state(String name, String description, String localAddress, String remote) {
        emit(">STATE:" + System.currentTimeMillis() / 1000 + "," + name + "," + description + ","
                + localAddress + "," + remote + ",,");
    }

    private void emit(String line) {
        client.onManagementLine(line);
    }

    private synchronized void pause(long millis) {
        try {
            wait(millis);
        } catch (InterruptedException ignored) {
        }
    }

    private synchronized void wake() {
        notifyAll();
    }

    private static String unquote(String value) {
        value = value.trim();
        if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }
        return value;
    }
}
