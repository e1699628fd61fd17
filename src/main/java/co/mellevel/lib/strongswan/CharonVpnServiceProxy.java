/*
 * Connects to an IPsec gateway through one CharonDaemon at a time. setNextServer tears down any
 * current daemon and its tun before starting a new one with the eap_user and eap_passwd
 * preferences. onStateChanged turns the daemon's states into status reports, and the daemon field
 * doubles as the identity check that drops callbacks from a replaced daemon. Reports are posted to
 * the main looper, so the service hears them in call order and off the daemon's thread.
 */
package co.mellevel.lib.strongswan;

import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.strongswan.charon.CharonDaemon;

import java.io.IOException;
import java.net.DatagramSocket;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.openvpn.OpenVpnConnection;

/**
 * Drives the charon daemon for the IPsec tunnel with the EAP credentials of the server list, and
 * turns its states into status codes for the service (errors as status 11, then 0).
 */
public class CharonVpnServiceProxy implements CharonDaemon.Listener {
    private static final String PROTO = "ipsec";

    private final ACVpnService service;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharonDaemon daemon;
    private ParcelFileDescriptor tun;

    public CharonVpnServiceProxy(ACVpnService service) {
        this.service = service;
    }

    /**
     * Connects to the gateway, replacing the current one; null disconnects.
     */
    public synchronized void setNextServer(String serverAddress) {
        // Clearing daemon before disconnecting makes every later callback of the old daemon fail
        // the source check in onStateChanged, so it is ignored.
        CharonDaemon old = daemon;
        daemon = null;
        if (old != null) {
            old.disconnect();
            closeTun();
        }
        if (serverAddress == null) {
            // Status 0 is reported only when a daemon was actually stopped; disconnecting while
            // idle reports nothing.
            if (old != null) {
                report(0, null);
            }
            return;
        }
        daemon = new CharonDaemon(this);
        // Posted before connect, so status 2 reaches the service ahead of any status from the
        // daemon's callbacks.
        report(2, null);
        daemon.connect(serverAddress, VpnHelper.getStringPref(service, "eap_user"), VpnHelper.getStringPref(service, "eap_passwd"));
    }

    public void destroy() {
        setNextServer(null);
    }

    @Override
    public void onStateChanged(CharonDaemon source, CharonDaemon.State state, String detail) {
        // Only the source check and the teardown run under the lock; the failure reports below run
        // outside it, after daemon is already cleared.
        synchronized (this) {
            if (source != daemon) {
                return;
            }
            switch (state) {
                case CONNECTING:
                    report(4, null);
                    return;
                case AUTHENTICATING:
                    report(5, null);
                    return;
                case CONNECTED:
                    // detail goes to OpenVpnConnection.establishTun. A null tun disconnects the
                    // daemon and falls through to the failure path, which reports tun_failed.
                    tun = OpenVpnConnection.establishTun(service, detail);
                    if (tun != null) {
                        report(8, null);
                        return;
                    }
                    source.disconnect();
                    break;
                default:
            }
            // Reached for every state except CONNECTING, AUTHENTICATING and a CONNECTED that got
            // its tun: the daemon is dropped, and its tun and protected sockets are released.
            daemon = null;
            closeTun();
        }
        // AUTH_FAILED, UNREACHABLE and a failed CONNECTED each post status 11 with a reason before
        // the final 0. Any other state reaching here posts only 0.
        if (state == CharonDaemon.State.AUTH_FAILED) {
            report(11, "auth_failed");
        } else if (state == CharonDaemon.State.UNREACHABLE) {
            report(11, "unreachable");
        } else if (state == CharonDaemon.State.CONNECTED) {
            report(11, "tun_failed");
        }
        report(0, null);
    }

    @Override
    public void protect(DatagramSocket socket) {
        // Sockets are registered with the service under this proxy, which lets closeTun remove
        // them together.
        ACVpnService.addUdpSocket(this, socket);
    }

    /**
     * Runs with the lock held, from both setNextServer and onStateChanged.
     */
    private void closeTun() {
        ACVpnService.removeSockets(this);
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException ignored) {
            }
            tun = null;
        }
    }

    private void report(final int status, final String error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    service.onErrorStatus(PROTO, status, error);
                } else {
                    service.onStatusChanged(PROTO, status);
                }
            }
        });
    }
}
