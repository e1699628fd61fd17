package co.mellevel.lib;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.stat.StatRoomDatabase;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host for the library in tests: a signed app with the user's VPN consent, and the
 * system's part of starting and stopping ACVpnService on the intents the library sends.
 */
public class VpnTestHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public ServiceController<ACVpnService> service;

    /**
     * A fresh library state for this test's application.
     */
    public VpnTestHost() throws Exception {
        this(true);
    }

    /**
     * Without a fresh library, the state is the one the app itself started (see resetLibrary).
     */
    public VpnTestHost(boolean freshLibrary) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("30820122300d06092a864886f70d01010105000382010f00")};
        ShadowVpnService.setPrepareResult(null);
        if (freshLibrary) {
            resetLibrary();
        }
    }

    /**
     * Ends the last service and clears the library's and the ads' static state. Tests that let
     * the app start the library call it before and after each test, so that the next app starts
     * clean.
     */
    public static void resetLibrary() throws Exception {
        if (ACVpnService.getInstance() != null) {
            ACVpnService.getInstance().onDestroy();
        }
        TunShadows.protectedSockets.clear();
        for (Class<?> type : new Class<?>[]{VpnManager.class, StatRoomDatabase.class, ACVpnService.class}) {
            setStatic(type, "instance", null);
        }
        UserManager.userInfo = null;
        UserManager.currentServer = null;
        UserManager.serverList = new ArrayList<>();
        UserManager.backupServers = new ArrayList<>();
        UserManager.serverGroups.clear();
        setStatic(UserManager.class, "vip", false);
        setStatic(UserManager.class, "unlimited", false);
        setStatic(UserManager.class, "previousServer", null);
        setStatic(co.mellevel.lib.net.ServerListFetcher.class, "running", false);
        setStatic(co.mellevel.lib.stat.config.ConfigFetcher.class, "config", null);
        setStatic(co.mellevel.lib.ad.AdManager.class, "placements", null);
        setStatic(co.mellevel.lib.ad.AdManager.class, "configKey", null);
        setStatic(co.mellevel.lib.ad.AdManager.class, "disabled", false);
        for (String sockets : new String[]{"tcpSockets", "udpSockets"}) {
            Field field = ACVpnService.class.getDeclaredField(sockets);
            field.setAccessible(true);
            ((java.util.Map<?, ?>) field.get(null)).clear();
        }
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Runs the main looper and hands started services their intents until the condition holds.
     */
    public void pump(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        ShadowApplication shadowApp = shadowOf(app);
        while (true) {
            advance(50);
            Intent started;
            while ((started = shadowApp.getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(ACVpnService.class, started).create();
                }
                service.get().onStartCommand(started, 0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (shadowApp.getNextStoppedService() != null && service != null) {
                service.destroy();
                service = null;
            }
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /**
     * Runs work off the main thread, as the library does with its database and uploads.
     */
    public static <T> T onWorker(Callable<T> work) throws Exception {
        java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
        try {
            return worker.submit(work).get();
        } finally {
            worker.shutdown();
        }
    }

    /**
     * Lets the delayed work of the next seconds run.
     */
    public void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
