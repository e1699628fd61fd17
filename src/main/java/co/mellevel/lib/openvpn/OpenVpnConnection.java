package co.mellevel.lib.openvpn;

import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import org.openvpn.engine.OpenVpnProcess;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.TrafficMonitor;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.Port;

/**
 * Runs the OpenVPN engine on a written config and is the client of its management interface:
 * state lines become status codes for the service, byte counts go to TrafficMonitor, password
 * queries are answered with the VPN account, and the tun is built when an address is assigned.
 */
public class OpenVpnConnection {
    private static final String PROTO = "ov";

    private final ACVpnService service;
    private final Handler handler;
    private volatile boolean enabled;
    private volatile OpenVpnProcess process;
    private ParcelFileDescriptor tun;
    private boolean networkUp = true;

    public OpenVpnConnection(ACVpnService service, Handler handler) {
        this.service = service;
        this.handler = handler;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Starts the engine on the port, replacing a running one. False when disabled, without a port,
     * or when the engine can't start.
     */
    public synchronized boolean connect(Port port) {
        if (!enabled || port == null) {
            return false;
        }
        release(process);
        process = null;
        Session session = new Session();
        try {
            VpnHelper.writeOpenVpnConfig(service, port);
            session.process = new OpenVpnProcess(ActionNames.getConfigPath(service), session, session);
        } catch (IOException e) {
            return false;
        }
        process = session.process;
        report(process, 2);
        process.start();
        return true;
    }

    public boolean isActive() {
        return process != null;
    }

    /**
     * Ends the engine at once and reports status 0; what the engine still sends is ignored.
     */
    public void stop(boolean force, boolean second) {
        OpenVpnProcess old;
        synchronized (this) {
            old = process;
            process = null;
            release(old);
        }
        if (old != null) {
            post(0);
        }
    }

    /**
     * A network that comes back restarts the connection on it.
     */
    public void onNetworkChanged(NetworkInfo info) {
        boolean up = info != null && info.isConnected();
        OpenVpnProcess current = process;
        if (up && !networkUp && current != null) {
            current.command("signal SIGUSR1");
        }
        networkUp = up;
    }

    /**
     * Fields: time, state name, description, local address, remote host, remote port.
     */
    private void onState(OpenVpnProcess source, String[] fields) {
        String state = fields[1];
        if (state.equals("ASSIGN_IP")) {
            report(source, 6);
            if (source == process && !openTun(fields[3])) {
                source.command("signal SIGTERM");
            }
        } else if (state.equals("EXITING")) {
            synchronized (this) {
                if (source != process) {
                    return;
                }
                process = null;
                release(source);
            }
            post(0);
        } else {
            int status = statusOf(state);
            if (status >= 0) {
                report(source, status);
            }
        }
    }

    private static int statusOf(String state) {
        switch (state) {
            case "CONNECTING":
            case "RESOLVE":
            case "TCP_CONNECT":
                return 4;
            case "WAIT":
                return 10;
            case "AUTH":
                return 5;
            case "GET_CONFIG":
                return 7;
            case "CONNECTED":
                return 8;
            case "RECONNECTING":
                return 9;
        }
        return -1;
    }

    private boolean openTun(String address) {
        ParcelFileDescriptor fd = establishTun(service, address);
        if (fd == null) {
            return false;
        }
        synchronized (this) {
            closeTun();
            tun = fd;
        }
        service.protectAllSockets();
        return true;
    }

    /**
     * The tun with the tunnel's address that routes all traffic, or null when the system gives
     * none.
     */
    public static ParcelFileDescriptor establishTun(ACVpnService service, String address) {
        try {
            VpnService.Builder builder = service.createBuilder();
            builder.addAddress(InetAddress.getByName(address), 24);
            builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
            return builder.establish();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only the current engine's states reach the service, so a replaced engine is silent.
     */
    private void report(OpenVpnProcess source, int status) {
        if (source == process) {
            post(status);
        }
    }

    private void post(final int status) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                service.onStatusChanged(PROTO, status);
            }
        });
    }

    private void release(OpenVpnProcess old) {
        if (old != null) {
            old.destroy();
            ACVpnService.removeSockets(old);
        }
        closeTun();
    }

    private void closeTun() {
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    /**
     * The management client and socket protector of one engine.
     */
    private class Session implements OpenVpnProcess.ManagementClient, OpenVpnProcess.SocketProtector {
        OpenVpnProcess process;

        @Override
        public void onManagementLine(String line) {
            if (line.startsWith(">INFO:") || line.startsWith(">HOLD:")) {
                process.command("state on");
                process.command("bytecount 2");
                process.command("hold release");
            } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
                process.command("username 'Auth' " + VpnHelper.getVpnAccount(service));
                process.command("password 'Auth' " + VpnHelper.getVpnPassword(service));
            } else if (line.startsWith(">BYTECOUNT:")) {
                String[] counts = line.substring(11).split(",");
                TrafficMonitor.updateTraffic(Long.parseLong(counts[0].trim()), Long.parseLong(counts[1].trim()));
            } else if (line.startsWith(">STATE:")) {
                onState(process, line.substring(7).split(",", -1));
            }
        }

        @Override
        public void protect(Socket socket) {
            ACVpnService.addTcpSocket(process, socket);
        }

        @Override
        public void protect(DatagramSocket socket) {
            ACVpnService.addUdpSocket(process, socket);
        }
    }
}
