/*
 * Replaces VpnService's socket protection and Builder.establish so the service can run on the JVM:
 * both protect overloads append to one static list and report success, and establish returns a
 * read-write descriptor on a new temp file, deleted when the JVM exits, in place of a tun device.
 */
package co.mellevel.lib;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's part under Robolectric: a tun device (a file) and socket protection.
 */
public class TunShadows {
    /**
     * Shared by all tests and cleared by VpnTestHost.resetLibrary; duplicates are kept, so its
     * size counts protect calls.
     */
    public static final List<Object> protectedSockets = new ArrayList<>();

    @Implements(VpnService.class)
    public static class Service extends ShadowVpnService {
        @Implementation
        protected boolean protect(Socket socket) {
            protectedSockets.add(socket);
            return true;
        }

        @Implementation
        protected boolean protect(DatagramSocket socket) {
            protectedSockets.add(socket);
            return true;
        }
    }

    @Implements(VpnService.Builder.class)
    public static class Builder {
        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            File tun = File.createTempFile("tun", null);
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        }
    }
}
