/*
 * Checks ACVpnService's foreground notification and its socket registry under Robolectric, with
 * the tun and socket-protection shadows installed. setUp builds a VpnTestHost first, which clears
 * the library's static state and the shadow's protected-socket list, then creates a new service
 * and gets the NotificationManager whose notifications the tests read back. The notification
 * switches and the socket registry are reached through static calls, so the reset in setUp keeps
 * one test's settings out of the next.
 */
package co.mellevel.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunShadows.Service.class, TunShadows.Builder.class})
public class ACVpnServiceTest {
    private VpnTestHost host;
    private ACVpnService service;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
        service = Robolectric.buildService(ACVpnService.class).create().get();
        notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // Reads the notification posted under id 1000; it is null when nothing has been posted, which
    // notificationCanBeTurnedOff relies on.
    private Notification shown() {
        return shadowOf(notifications).getNotification(1000);
    }

    @Test
    public void notificationNamesEachStatus() {
        ACVpnService.setForegroundEnabled(true);
        // The two arrays pair by index: status 2 reads "Starting…", 5 and 6 both read
        // "Authenticating…", and each of these keeps the title "Connecting…" until status 8
        // switches it to "Connected".
        int[] states = {2, 4, 5, 6, 7, 10};
        String[] texts = {"Starting…", "Connecting…", "Authenticating…", "Authenticating…", "Getting the configuration…", "Waiting for the server…"};
        for (int i = 0; i < states.length; i++) {
            service.onStatusChanged("ov", states[i]);
            assertEquals(texts[i], shown().extras.getString(Notification.EXTRA_TEXT));
            assertEquals("Connecting…", shown().extras.getString(Notification.EXTRA_TITLE));
        }
        service.onStatusChanged("ov", 8);
        assertEquals("Connected", shown().extras.getString(Notification.EXTRA_TITLE));
        assertTrue(ACVpnService.isRunning());

        // A status from the other protocol, after the "ov" connection, does not stop the service.
        service.onStatusChanged("ipsec", 0);
        assertTrue(ACVpnService.isRunning());
    }

    @Test
    public void notificationCanBeTurnedOff() {
        ACVpnService.setNotificationStatus(host.app, false);
        service.onStatusChanged("ov", 8);
        assertNull(shown());
        assertFalse(ACVpnService.getNotificationStatus(host.app));

        // Turning the switch back on posts the current state at once and stores true under
        // "notification_status_new" in "app.prefs".
        ACVpnService.setNotificationStatus(host.app, true);
        assertEquals("Connected", shown().extras.getString(Notification.EXTRA_TEXT));
        assertTrue(host.app.getSharedPreferences("app.prefs", Context.MODE_PRIVATE).getBoolean("notification_status_new", false));
    }

    @Test
    public void registeredSocketsStayOutsideTheTunnel() {
        Socket socket = new Socket();
        ACVpnService.addTcpSocket(this, socket);
        // Registering the same socket twice for one owner protects it once, so the shadow list
        // holds one entry.
        ACVpnService.addTcpSocket(this, socket);
        assertEquals(1, TunShadows.protectedSockets.size());

        // protectAllSockets protects each registered socket again and the shadow list keeps
        // duplicates, so the count rises to 2; after removeSockets the next pass adds nothing.
        service.protectAllSockets();
        assertEquals(2, TunShadows.protectedSockets.size());
        ACVpnService.removeSockets(this);
        service.protectAllSockets();
        assertEquals(2, TunShadows.protectedSockets.size());
    }
}
