/*
 * Drives VpnManager end to end against a local VpnBackend, with the tun and socket-protection
 * shadows. setUp turns backend auth on, resets the library through a new VpnTestHost, takes the
 * VpnManager singleton and attaches a RecordingListener; tests then call library methods and pump
 * the main looper until a listener or UserManager condition holds. Tests that need the backend's
 * servers call initAndFetch first, and backend.received returns the JSON bodies the backend got on
 * a path.
 */
package co.mellevel.lib;

import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.VpnBackend;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.net.RemainTimeQueryThread;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.node.Account;
import co.mellevel.lib.node.HostPort;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.stat.StatRecord;
import co.mellevel.lib.stat.StatRoomDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {TunShadows.Service.class, TunShadows.Builder.class})
public class VpnManagerTest {
    // One backend serves every test in the class; it starts before the first and stops after the
    // last.
    private static VpnBackend backend;
    private VpnTestHost host;
    private VpnManager manager;
    private RecordingListener listener;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new VpnBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        // Auth is switched back on because refusedDeviceFailsToAuthorize turns it off on the
        // shared backend.
        backend.setAuthPassed(true);
        host = new VpnTestHost();
        // The host reset nulled VpnManager's instance field, so getInstance builds a new manager
        // for this test.
        manager = VpnManager.getInstance(host.app);
        listener = new RecordingListener();
        manager.addListener(listener);
    }

    private void initAndFetch() throws Exception {
        manager.init();
        // Waits until backup servers exist and the fetcher has stopped, up to 30 seconds; pump
        // throws "timed out" otherwise.
        host.pump(() -> !UserManager.backupServers.isEmpty() && !ServerListFetcher.isRunning(), 30000);
    }

    private void connect(ServerInfo server) throws Exception {
        manager.connect(server);
        // Only checks that connected is set, so a test that wants a second connection clears it
        // first.
        host.pump(() -> listener.connected != null, 30000);
    }

    @Test
    public void initActivatesFetchesAndPingsServers() throws Exception {
        initAndFetch();

        assertNotNull(UserManager.userInfo);
        assertNotNull(UserManager.loadUser(host.app));
        // The backend's list yields two free "ov" servers, each with four ports and a delay
        // measured above zero.
        assertEquals(2, UserManager.serverList.size());
        for (ServerInfo server : UserManager.serverList) {
            assertEquals("ov", server.protocol);
            assertFalse(server.premium);
            assertTrue(server.delay > 0);
            assertEquals(4, server.getPorts().size());
        }
        assertEquals("127.0.0.4", UserManager.backupServers.get(0).name);
        // The first ping report sent to the backend lists both servers as valid.
        JSONObject report = backend.received("/v1/reports/ping/").get(0);
        assertEquals(2, report.getJSONArray("valid").length());
        assertTrue(listener.events.contains("state changed"));
    }

    @Test
    public void connectOverOpenVpnShowsConnectedAndSpeed() throws Exception {
        initAndFetch();
        connect(UserManager.serverList.get(0));

        assertTrue(manager.isServiceRunning());
        assertEquals("ov", host.service.get().getProtocol());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The text gains a rate with "/s" once the service reports traffic; "android.text" and
        // "android.title" are the keys of Notification.EXTRA_TEXT and EXTRA_TITLE.
        host.pump(() -> shadowOf(notifications).getNotification(1000).extras.getString("android.text").contains("/s"), 10000);
        assertEquals("Connected", shadowOf(notifications).getNotification(1000).extras.getString("android.title"));
    }

    @Test
    public void connectOverIpsec() throws Exception {
        initAndFetch();
        manager.setPreferredProtocol("ipsec");
        connect(UserManager.backupServers.get(0));

        assertTrue(ACVpnService.isRunning());
        assertEquals("ipsec", host.service.get().getProtocol());
        assertEquals("127.0.0.4", manager.getCurrentServer().name);
    }

    @Test
    public void refusedPortFailsOverToTheNextPort() throws Exception {
        initAndFetch();
        ServerInfo server = UserManager.serverList.get(0);
        // A TCP port 1 entry at the front is tried first and refused; since onSwitchPort returns
        // true the manager moves on, and the expected label names the old first port, now at index
        // 1.
        server.getPorts().add(0, new HostPort(server.name, "tcp", 1));
        connect(server);

        assertTrue(listener.events.contains("port " + server.getPorts().get(1).portNumber + " " + server.getPorts().get(1).protocol));
        assertTrue(ACVpnService.isRunning());
    }

    @Test
    public void disconnectReleasesTheConnection() throws Exception {
        initAndFetch();
        connect(UserManager.serverList.get(0));

        manager.disconnect();
        host.pump(() -> listener.events.contains("disconnected"), 10000);
        assertFalse(manager.isServiceRunning());
    }

    @Test
    public void revokeReleasesTheConnection() throws Exception {
        initAndFetch();
        connect(UserManager.serverList.get(0));

        // Calls onRevoke directly, as the system would when consent is withdrawn.
        host.service.get().onRevoke();
        host.pump(() -> listener.events.contains("disconnected"), 10000);
        assertFalse(ACVpnService.isTunnelActive());
    }

    @Test
    public void protocolChangeReconnectsOnTheOtherProtocol() throws Exception {
        initAndFetch();
        connect(UserManager.serverList.get(0));
        // Cleared so the pump below waits for the reconnect, not the first connection.
        listener.connected = null;

        manager.setPreferredProtocol("ipsec");
        // onProtocolChanged drops the "ov" connection and reconnects; the pump waits for both the
        // disconnect and a new onConnected.
        manager.onProtocolChanged();
        host.pump(() -> listener.events.contains("disconnected") && listener.connected != null, 30000);
        assertEquals("ipsec", manager.getCurrentServer().protocol);
    }

    @Test
    public void resetServerStateDropsPremiumServersFromBothCaches() throws Exception {
        ServerInfo free = server("127.0.0.2", "ov", false);
        ServerInfo vip = server("127.0.0.5", "ov", true);
        ServerInfo ipsecVip = server("127.0.0.6", "ipsec", true);
        UserManager.serverList.add(free);
        UserManager.serverList.add(vip);
        UserManager.backupServers.add(ipsecVip);

        manager.resetServerState(false);

        assertEquals(1, UserManager.serverList.size());
        assertTrue(UserManager.backupServers.isEmpty());
        assertEquals(ServerType.FREE, manager.getServerType());
        List<ServerInfo> cached = VpnHelper.loadValidServers(host.app);
        assertEquals("127.0.0.2", cached.get(0).name);
        assertFalse(new File(VpnHelper.cachePath(host.app, "server_valid_cached_ipsec.ser")).exists());
    }

    @Test
    public void nextServerFollowsTheChosenTier() {
        ServerInfo vip = server("127.0.0.5", "ov", true);
        ServerInfo free1 = server("127.0.0.2", "ov", false);
        ServerInfo free2 = server("127.0.0.3", "ov", false);
        UserManager.serverList.addAll(java.util.Arrays.asList(vip, free1, free2));

        // List order is vip, free1, free2. In the FREE tier the VIP server is skipped, so null
        // gives free1 and free1 gives free2; in the VIP tier null gives vip; with fallback off,
        // the server after free2 is free1.
        manager.setServerType(ServerType.FREE);
        assertEquals(free1, manager.getNextServer(null));
        assertEquals(free2, manager.getNextServer(free1));
        manager.setServerType(ServerType.VIP);
        assertEquals(vip, manager.getNextServer(null));
        manager.setFallbackEnabled(false);
        assertEquals(free1, manager.getNextServer(free2));
    }

    @Test
    public void banningIpsecFallsBackToOpenVpn() {
        manager.setPreferredProtocol("ipsec");
        // Banning ipsec switches the preferred protocol to "ov" and leaves multi-protocol
        // unavailable.
        manager.banIpsecProtocol();

        assertEquals("ov", manager.getPreferredProtocol());
        assertTrue(manager.isIpsecBanned());
        assertFalse(manager.isMultiProtoAvailable());
    }

    @Test
    public void switchedServerIsInsertedAfterTheOldOne() throws Exception {
        initAndFetch();
        ServerInfo old = UserManager.serverList.get(0);
        ServerInfo target = server("127.0.0.5", "ov", false);
        target.area = old.area;
        // serverGroups maps the old server's key to its replacement candidates; the target shares
        // the old server's area.
        UserManager.serverGroups.put(VpnHelper.serverKey(old), new ArrayList<>(Collections.singletonList(target)));

        // switchServer runs on its own thread and is joined; the pump then waits for the list to
        // grow from two servers to three.
        Thread worker = new Thread(() -> UserManager.switchServer(host.app, old));
        worker.start();
        worker.join();
        host.pump(() -> UserManager.serverList.size() == 3, 10000);

        // The server switched away from is left with a delay of 10000.
        assertEquals(10000, old.delay);
        assertTrue(UserManager.serverList.contains(target));
        assertTrue(target.delay > 0);
    }

    @Test
    public void connectionIsReportedAndItsLogUploaded() throws Exception {
        initAndFetch();
        ServerInfo server = UserManager.serverList.get(0);
        connect(server);
        host.pump(() -> !backend.received("/v1/reports/conn/").isEmpty(), 10000);
        JSONObject report = backend.received("/v1/reports/conn/").get(0);
        assertEquals(server.name, report.getString("host"));
        assertTrue(report.getBoolean("success"));

        StatRoomDatabase db = StatRoomDatabase.getInstance(host.app);
        // Database reads go through onWorker, off the main thread, and the pump repeats them until
        // the server's record exists.
        host.pump(() -> VpnTestHost.onWorker(() -> db.serverStatDao().get(server.name)) != null, 10000);
        assertTrue(VpnTestHost.onWorker(() -> db.serverStatDao().get(server.name)).pendingSubmit);
        // Moves the last-submit stamp 37 hours back (37 × 3600 × 1000 = 133,200,000 ms); after
        // submitServerLogs the record is no longer pending, has a score, and the rate upload names
        // the host.
        VpnHelper.putLongPref(host.app, "submit_server_logs_time_stamp", System.currentTimeMillis() - 37 * 3600 * 1000L);
        VpnTestHost.onWorker(() -> {
            VpnHelper.submitServerLogs(host.app);
            return null;
        });

        StatRecord record = VpnTestHost.onWorker(() -> db.serverStatDao().get(server.name));
        assertFalse(record.pendingSubmit);
        assertTrue(record.scoreRecord > 0);
        assertEquals(server.name, backend.received("/upload/v2/turbo/an/rate").get(0).getJSONArray("data").getJSONObject(0).getString("host"));
    }

    @Test
    public void remainTimeRefreshPublishesTheAccount() throws Exception {
        Account account = new Account();
        account.userId = 7;
        account.productId = "vip_monthly";
        account.expireTime = System.currentTimeMillis() + 86400000L;
        UserManager.saveUser(host.app, account);
        // An account expiring a day from now counts as unlimited before the remain-time query.
        assertTrue(UserManager.isUnlimited());

        new RemainTimeQueryThread(host.app, account).start();
        // Compares by identity: the thread publishes this same Account object, after which it is
        // no longer unlimited and the stored expireTime is 0.
        host.pump(() -> UserManager.userInfo == account, 10000);

        assertFalse(UserManager.isUnlimited());
        assertEquals(0, UserManager.loadUser(host.app).expireTime);
        List<JSONObject> queries = backend.received("/v2/query/data/remains/");
        assertEquals(7, queries.get(queries.size() - 1).getInt("user_id"));
    }

    @Test
    public void refusedDeviceFailsToAuthorize() throws Exception {
        backend.setAuthPassed(false);
        manager.init();
        // With auth refused, init reports failure code 7, marks auth failed and leaves the server
        // list empty.
        host.pump(() -> listener.failures.contains(7), 30000);

        assertTrue(manager.isAuthFailed());
        assertTrue(UserManager.serverList.isEmpty());
    }

    // Builds a server without the backend: area "New York", one TCP port 11194, delay 100, and a
    // tier that follows premium.
    static ServerInfo server(String name, String protocol, boolean premium) {
        ServerInfo server = new ServerInfo("US");
        server.area = "New York";
        server.name = name;
        server.protocol = protocol;
        server.premium = premium;
        server.type = premium ? ServerType.VIP : ServerType.FREE;
        server.delay = 100;
        server.addPort(new HostPort(name, "tcp", 11194));
        return server;
    }
}
