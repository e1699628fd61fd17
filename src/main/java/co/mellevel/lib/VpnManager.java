/*
 * Manages one process-wide VPN session. It loads and sorts the cached server lists, picks a server
 * and port for the preferred protocol, and starts ACVpnService with an Intent. It then reacts to
 * status broadcasts by retrying another port or server, reporting statistics and notifying
 * VpnEventListener objects. Control runs connect() → startConnection() → chooseServer() →
 * startVpnService(), and a status-0 broadcast loops back through retryWithNextPort() →
 * ReconnectRunnable → startVpnService(). The server lists live in static UserManager fields shared
 * with ServerListFetcher, and ActionReceiver resumes a deferred connect (pendingConnect) when
 * fetching or pinging reports progress. Listener callbacks are posted to the Handler made in the
 * constructor, while init() does its loading off the main thread.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.net.ConnectionReportTask;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.VpnStep;
import co.mellevel.lib.node.Port;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.node.ServerType;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.stat.config.ConfigFetcher;

public class VpnManager {
    @SuppressLint("StaticFieldLeak")
    private static volatile VpnManager instance;

    private Context appContext;
    private Handler handler;
    private List<VpnEventListener> listeners;
    /**
     * Time in milliseconds that timeoutCheck waits after each service start before it treats a
     * service that has not started as timed out.
     */
    private long connectTimeout = 20 * 1000;
    private ServerType serverType;
    private StatusReceiver statusReceiver;
    private String remoteHost;
    private ServerInfo currentServer;
    /**
     * Index into currentServer.getPorts(). It is reset to 0 whenever a new server is chosen and
     * advanced by retryWithNextPort for OpenVPN port retries.
     */
    private int currentPortIndex;
    /**
     * Set by disconnect() and cleared by connect(). While it is true, startConnection,
     * retryWithNextPort and ReconnectRunnable all do nothing.
     */
    private volatile boolean manualStop;
    private long connectStartTime;
    /**
     * A connect request that is waiting for server lists or a server. It is consumed by init(), by
     * ActionReceiver on ping or finish steps, or by startConnection itself.
     */
    private volatile boolean pendingConnect = false;
    /**
     * True from connect() until a status-8 broadcast or disconnect(). Together with
     * connectPending, it gates whether failures are retried.
     */
    private volatile boolean connecting = false;
    private boolean autoSwitchEnabled = true;
    private boolean unifiedMode;
    private boolean authFailed = false;
    /**
     * True until init() has loaded the cached lists. connect() defers by setting pendingConnect
     * while it holds.
     */
    private volatile boolean loading = true;
    /**
     * When false, getNextServer only moves among servers that isSimilar to the failed one.
     */
    private boolean fallbackEnabled = true;
    private ExecutorService executor;
    private boolean multiProtoEnabled;
    private volatile String preferredProtocol;
    private volatile boolean openVpnBanned;
    private boolean ipsecBanned;
    /**
     * Set by markConnectStarted(). The next retry then moves to another server instead of another
     * port, and ReconnectRunnable starts the service in background mode.
     */
    private volatile boolean connectPending = false;
    /**
     * True from a background reconnect start until a status 8 or 0 broadcast. It is used only to
     * log the reconnect success event.
     */
    private volatile boolean reconnecting = false;
    /**
     * Set by resetServerState(true) so that the next status-0 broadcast skips its failure report.
     * It is then cleared.
     */
    private volatile boolean resetting = false;

    /**
     * Posted connectTimeout after each service start. If the service is still not running and
     * either the user stopped or the window has passed, it schedules stopCheck 10 s later.
     */
    private Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            if (ACVpnService.isRunning()) return;
            if (manualStop || isConnectTimedOut()) {
                // Foreground mode is switched off for a manual stop and left on when only the
                // timeout expired.
                ACVpnService.setForegroundEnabled(!manualStop);
                // Removing before posting keeps at most one stopCheck pending. disconnect and the
                // status-0 path use the same pattern.
                handler.removeCallbacks(stopCheck);
                handler.postDelayed(stopCheck, 10 * 1000);
            }
        }
    };

    private Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            // Stops the service only if an instance exists and it is neither running nor holding
            // an active tunnel. A connection that came up in the 10 s delay is therefore left
            // alone.
            if (ACVpnService.getInstance() == null) return;
            if (!ACVpnService.isRunning() && !ACVpnService.isTunnelActive()) {
                Intent intent = new Intent(appContext, ACVpnService.class);
                appContext.stopService(intent);
            }
        }
    };

    private VpnManager(Context context) {
        // Only the application context is kept, so the static instance does not hold an Activity.
        appContext = context.getApplicationContext();
        ConfigFetcher.init(appContext);
        // The no-argument Handler binds to the calling thread's Looper, so the first getInstance
        // call must come from a thread that has one. Every notifier runnable then runs on that
        // thread.
        handler = new Handler();
        listeners = new ArrayList<>();
        multiProtoEnabled = VpnHelper.getPrefs(appContext).getBoolean("multi_proto_enabled", true);
        preferredProtocol = VpnHelper.getStringPrefOrDefault(appContext, "preferred_protocol", "ov");
        openVpnBanned = VpnHelper.getPrefs(appContext).getBoolean("ban_openvpn1", false);
        ipsecBanned = VpnHelper.getPrefs(appContext).getBoolean("ban_ipsec", false);
        // A stored preference of "oc" is migrated to "ipsec" and saved back through
        // setPreferredProtocol.
        if (TextUtils.equals(preferredProtocol, "oc")) {
            setPreferredProtocol("ipsec");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ActionNames.getStepAction(appContext));
        intentFilter.addAction(ActionNames.getServerUpdateAction(appContext));
        // ActionReceiver is registered on the application context here. Step and server-update
        // broadcasts therefore reach this object from construction on, before connect() is ever
        // called.
        appContext.registerReceiver(new ActionReceiver(), intentFilter);
    }

    public static VpnManager getInstance(Context context) {
        if (instance == null) {
            synchronized (VpnManager.class) {
                if (instance == null) {
                    instance = new VpnManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the same object as getInstance. It only skips the call when the instance already
     * exists.
     */
    public static VpnManager ensureInstance(Context context) {
        if (instance == null) {
            getInstance(context);
        }

        return instance;
    }

    public void init() {
        // When called on the main thread, init re-submits itself to the executor and returns, so
        // the disk loading below never runs on the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    init();
                }
            }, false);
            return;
        }

        // Order matters here. The lists are loaded first, then loading is cleared, and only then
        // is a deferred connect served, so startConnection sees filled lists.
        loading = true;
        ApiServers.init(appContext);
        applyAsusIpsecFix();
        unifiedMode = UserManager.isUnlimited();
        serverType = unifiedMode ? ServerType.UNIFIED : ServerType.FREE;
        UserManager.serverList = VpnHelper.loadValidServers(appContext);
        if (!UserManager.serverList.isEmpty()) {
            for (ServerInfo server : UserManager.serverList) {
                // Free servers flagged premium are retyped as VIP before sorting. isServerUsable's
                // VIP case then matches them, and the FREE case rejects them.
                if (server.type == ServerType.FREE && server.premium) {
                    server.type = ServerType.VIP;
                }
            }
            // Sorted by ServerInfo's natural ordering. getNextServer walks the lists in this
            // order, so index 0 is the first choice.
            Collections.sort(UserManager.serverList);
        }

        UserManager.backupServers = VpnHelper.loadValidIpsecServers(appContext);
        if (!UserManager.backupServers.isEmpty()) {
            Collections.sort(UserManager.backupServers);
        }

        loading = false;
        UserManager.serverGroups.clear();
        UserManager.serverGroups.putAll(VpnHelper.loadBackupServerGroups(appContext));
        // A connect() made while loading was true only set pendingConnect, and it is served here
        // once the lists exist.
        if (pendingConnect) {
            startConnection(false);
        }

        // Runs after the deferred connect so that a fetch triggered here does not delay a
        // connection that the cached list can already serve.
        refreshServers();
        VpnHelper.submitServerLogs(appContext);
        VpnHelper.deleteUnusedFiles(appContext);
    }

    // Asus devices on Android 5.x are switched to IPsec
    private void applyAsusIpsecFix() {
        String brand = Build.BRAND;
        int sdkVersion = Build.VERSION.SDK_INT;
        // Needs all of these to hold: IPsec not banned, isForceProtocolSwitch true, SDK 21 or 22,
        // and a matching brand. disableDefaultProtocol then leaves later forced switching to the
        // remote "protocol_config".
        if (!ipsecBanned && isForceProtocolSwitch() && (sdkVersion == Build.VERSION_CODES.LOLLIPOP || sdkVersion == Build.VERSION_CODES.LOLLIPOP_MR1)
                && !TextUtils.isEmpty(brand) && brand.equalsIgnoreCase("asus")) {
            setPreferredProtocol("ipsec");
            disableDefaultProtocol();
        }
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isFallbackEnabled() {
        return fallbackEnabled;
    }

    public void setFallbackEnabled(boolean fallbackEnabled) {
        this.fallbackEnabled = fallbackEnabled;
    }

    public void setServerType(ServerType serverType) {
        this.serverType = serverType;
    }

    public ServerType getServerType() {
        return serverType;
    }

    public void setRemoteHost(String host) {
        remoteHost = host;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public boolean isIpsecBanned() {
        return ipsecBanned;
    }

    public boolean isAutoSwitchEnabled() {
        return autoSwitchEnabled;
    }

    public void addListener(VpnEventListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public boolean removeListener(VpnEventListener listener) {
        return listener != null && listeners.remove(listener);
    }

    /**
     * On Android O and later, connectPending is set only when the service's notification status
     * allows it. Background restarts there go through startForegroundService, which needs a
     * notification.
     */
    public void markConnectStarted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ACVpnService.getNotificationStatus(appContext)) {
                connectPending = true;
                VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
            }
        } else {
            connectPending = true;
            VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
        }
    }

    private void refreshServers() {
        fetchServers(false);
    }

    /**
     * With a valid cache and no priority, listeners are notified at once and a fetch starts only
     * if the fetcher is idle. Otherwise a fetch starts unless one is already running. From the
     * main thread the fetcher is start()ed; elsewhere run() is called inline on the caller's
     * thread.
     */
    public void fetchServers(boolean priority) {
        if (isServerCacheValid() && !priority) {
            handler.post(new StateChangedNotifier());
            if (ServerListFetcher.isIdle(appContext)) {
                if (Looper.getMainLooper() == Looper.myLooper()) {
                    new ServerListFetcher(appContext).start();
                } else {
                    new ServerListFetcher(appContext).run();
                }
            }
        } else if (!ServerListFetcher.isRunning()) {
            if (Looper.getMainLooper() == Looper.myLooper()) {
                new ServerListFetcher(appContext).start();
            } else {
                new ServerListFetcher(appContext).run();
            }
        }
    }

    private boolean isServerCacheValid() {
        // The cache counts as valid only if cached servers exist and the saved version code equals
        // the app's current one. After an app update, the first fetch therefore takes the
        // non-cache branch.
        int versionCode = VpnHelper.getPrefs(appContext).getInt("valid_servers_version_code", 0);
        return UserManager.hasCachedServers(appContext) && versionCode == VpnHelper.getVersionCode(appContext);
    }

    /**
     * Records a fresh connect timestamp and clears every stop or retry flag before choosing a
     * server. The status receiver is registered once, lazily, and kept for later sessions.
     */
    public void connect(ServerInfo server) {
        VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
        connecting = true;
        connectPending = false;
        reconnecting = false;
        manualStop = false;
        currentServer = server;
        if (statusReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(ActionNames.getVpnStatusAction(appContext));
            statusReceiver = new StatusReceiver();
            appContext.registerReceiver(statusReceiver, intentFilter);
        }

        // foregroundAllowed is true here, so an IllegalStateException from starting the service
        // reaches the caller of connect() instead of being turned into disconnect().
        if (!loading && UserManager.hasCachedServers(appContext)) {
            startConnection(true);
        } else {
            pendingConnect = true;
            // While loading, init() serves pendingConnect itself, so a fetch is requested only
            // when loading has finished but no cached servers exist.
            if (!loading) {
                refreshServers();
            }
        }
    }

    public void disconnect() {
        // A timestamp of 0 marks "no connection requested". The service is not stopped directly;
        // stopCheck stops it 10 s later if it is no longer running.
        VpnHelper.putLongPref(appContext, "connect_time_stamp", 0L);
        manualStop = true;
        connecting = false;
        connectPending = false;
        reconnecting = false;
        ACVpnService.setForegroundEnabled(false);
        handler.removeCallbacks(stopCheck);
        handler.postDelayed(stopCheck, 10 * 1000);
    }

    public boolean isServiceRunning() {
        return ACVpnService.isRunning();
    }

    public void setOpenVpnConfig(String baseConfig) {
        ACVpnService.setOpenVpnConfig(baseConfig);
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        ACVpnService.setConfigureIntent(pendingIntent);
    }

    public ServerInfo getCurrentServer() {
        return currentServer;
    }

    private void startConnection(boolean foregroundAllowed) {
        pendingConnect = false;
        // Returns early after a manual stop or when a tunnel is already up, so repeated triggers
        // from init or ActionReceiver cannot start a second connection.
        if (manualStop || ACVpnService.isTunnelActive()) return;

        currentServer = chooseServer();
        if (currentServer == null) {
            // No server is available for the current protocol. A priority fetch is requested and
            // pendingConnect waits for ActionReceiver's ping or finish step to call back in.
            pendingConnect = true;
            fetchServers(true);
            return;
        }

        try {
            // A non-null Intent means the user must still grant VPN consent. PrepareNotifier hands
            // it to listeners, and nothing is retried here.
            Intent intent = VpnService.prepare(appContext);
            if (intent != null) {
                handler.post(new PrepareNotifier());
                return;
            }
        } catch (Throwable error) {
            // A failure while checking consent is reported to listeners as error code 4.
            handler.post(new ErrorNotifier(4));
            return;
        }

        currentPortIndex = 0;
        try {
            if (startVpnService(false)) {
                handler.post(new ConnectingNotifier());
            }
        } catch (IllegalStateException e) {
            // Background callers (init, ActionReceiver) pass false, so an IllegalStateException
            // from starting the service there ends in disconnect() instead of a crash.
            if (foregroundAllowed) {
                throw e;
            }
            disconnect();
        }
    }

    private ServerInfo chooseServer() {
        // Order of choice: the UserManager.currentServer with the same name; the first server of
        // the new list when the protocol changed; the list entry with the same name; otherwise
        // getNextServer. Example: preferred "ipsec" with currentServer.protocol "ov" returns
        // backupServers.get(0).
        if (currentServer != null && UserManager.currentServer != null
                && TextUtils.equals(UserManager.currentServer.name, currentServer.name)) {
            return UserManager.currentServer;
        }

        List<ServerInfo> serverList;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            serverList = UserManager.backupServers;
        } else {
            serverList = UserManager.serverList;
        }
        if (serverList == null || serverList.isEmpty()) {
            return null;
        }

        if (currentServer != null) {
            if (!TextUtils.equals(preferredProtocol, currentServer.protocol)) {
                return serverList.get(0);
            }

            for (ServerInfo info : serverList) {
                if (TextUtils.equals(info.name, currentServer.name)) {
                    return info;
                }
            }
        }
        return getNextServer(currentServer);
    }

    /**
     * Picks from backupServers when the preferred protocol is "ipsec", otherwise from serverList,
     * starting after lastBadServer. It returns null when nothing fits. Example with FREE type and
     * list [A, B, C]: lastBadServer B gives pos 2, and C is returned if it is not premium. If C is
     * premium, the scan ends and null is returned.
     */
    public ServerInfo getNextServer(ServerInfo lastBadServer) {
        List<ServerInfo> serverList;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            serverList = UserManager.backupServers;
        } else {
            serverList = UserManager.serverList;
        }

        if (serverList != null && serverList.size() > 0) {
            // With fallback disabled, only servers isSimilar to the failed one count. The first
            // similar server after it by name is taken, wrapping to the first similar server in
            // the list.
            if (!fallbackEnabled && lastBadServer != null) {
                ServerInfo nextServer = null;
                boolean found = false;
                for (ServerInfo info : serverList) {
                    if (!info.isSimilar(lastBadServer)) {
                        continue;
                    }
                    if (found) {
                        nextServer = info;
                        break;
                    } else if (TextUtils.equals(info.name, lastBadServer.name)) {
                        found = true;
                    }
                }

                if (nextServer == null) {
                    for (ServerInfo info : serverList) {
                        if (info.isSimilar(lastBadServer)) {
                            nextServer = info;
                            break;
                        }
                    }
                }
                return nextServer;
            }

            // With no previous server, or when a FREE server failed while a non-FREE type is
            // selected, the search restarts from the top of the list.
            if (lastBadServer == null || (lastBadServer.type == ServerType.FREE && serverType != ServerType.FREE)) {
                for (ServerInfo info : serverList) {
                    if (isServerUsable(info)) {
                        return info;
                    }
                }

                // An unlimited user with nothing usable gets the first server anyway. The type
                // drops to FREE only while no fetch is running, because a running fetch may still
                // supply usable servers.
                if (UserManager.isUnlimited()) {
                    if (!ServerListFetcher.isRunning()) {
                        setServerType(ServerType.FREE);
                    }
                    return serverList.get(0);
                }
                return null;
            }

            // indexOf relies on ServerInfo equality. A server that is not in the current list, for
            // example after the lists were reloaded, restarts the search from the top.
            int pos = serverList.indexOf(lastBadServer);
            if (pos == -1) {
                for (ServerInfo info : serverList) {
                    if (isServerUsable(info)) {
                        return info;
                    }
                }
                return null;
            }

            pos++;
            // Past the end of the list, for example lastBadServer being the last of three, it
            // wraps to the first usable server and requests a priority refresh.
            if (pos >= serverList.size()) {
                ServerInfo nextServer = null;
                for (ServerInfo info : serverList) {
                    if (isServerUsable(info)) {
                        nextServer = info;
                        break;
                    }
                }
                fetchServers(true);
                return nextServer;
            }

            for (int i = pos; i < serverList.size(); i++) {
                ServerInfo info = serverList.get(i);
                if (isServerUsable(info)) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Returns the next server only when currentServer differs by name from
     * UserManager.currentServer. Otherwise it returns null, which ends the retries in
     * retryWithNextPort.
     */
    private ServerInfo chooseFallbackServer() {
        List<ServerInfo> serverList;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            serverList = UserManager.backupServers;
        } else {
            serverList = UserManager.serverList;
        }
        if (serverList == null || serverList.isEmpty()) {
            return null;
        }

        if (currentServer != null) {
            if (UserManager.currentServer == null || !TextUtils.equals(UserManager.currentServer.name, currentServer.name)) {
                return getNextServer(currentServer);
            }
        }
        return null;
    }

    /**
     * UNIFIED accepts premium servers that are not Netflix servers. VIP and CUSTOM need an exact
     * type match and also exclude Netflix servers. FREE accepts any non-premium server. Any other
     * type yields false.
     */
    private boolean isServerUsable(ServerInfo info) {
        boolean usable = false;
        switch (serverType) {
            case UNIFIED:
                usable = !info.isNetflix() && info.premium;
                break;
            case VIP:
            case CUSTOM:
                usable = !info.isNetflix() && info.type == serverType;
                break;
            case FREE:
                usable = !info.premium;
                break;
        }
        return usable;
    }

    private boolean startVpnService(boolean background) {
        // Clearing the previous timeout first leaves exactly one pending timeoutCheck per start
        // attempt.
        handler.removeCallbacks(timeoutCheck);
        int serverSwitchCount = 0;
        boolean availableChanged = false;
        try {
            // The starting name is captured before the loop, so availableChanged reflects a switch
            // away from the server this call began with.
            String currentName = currentServer.name;
            // Once all ports of a server have failed, move on to the next server (at most 5 times)
            while (currentPortIndex >= currentServer.getPorts().size() && serverSwitchCount < 5) {
                serverSwitchCount++;
                currentPortIndex = 0;
                currentServer = getNextServer(currentServer);
                // No further server exists. The call still returns true because the deferred
                // connect via pendingConnect takes over once a priority fetch completes.
                if (currentServer == null) {
                    pendingConnect = true;
                    fetchServers(true);
                    return true;
                } else if (!TextUtils.equals(currentName, currentServer.name)) {
                    // A different server with its port index reset ends the loop if it has ports.
                    // If it has none, the condition holds again and another switch is tried, up to
                    // five in total.
                    availableChanged = true;
                    continue;
                }
                // getNextServer returned a server with the same name, so switching further would
                // not help and the loop stops.
                availableChanged = true;
                break;
            }

            if (availableChanged) {
                // Both stored timestamps are zeroed whenever a switch to another server happened.
                VpnHelper.putLongPref(appContext, "key_last_query_remain_time_stamp", 0L);
                VpnHelper.putLongPref(appContext, "server_ping_time", 0L);
            }

            handler.removeCallbacks(stopCheck);
            Intent intent;
            if (TextUtils.equals(currentServer.protocol, "ipsec")) {
                intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ipsec");
                intent.putExtra("server_address", currentServer.name);
                // Foreground start is used only on Android O and later, for background restarts,
                // and when the notification status allows it. Other calls use startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && background
                        && ACVpnService.getNotificationStatus(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                // connectStartTime feeds isConnectTimedOut. timeoutCheck fires connectTimeout (20
                // s by default) after this start.
                connectStartTime = System.currentTimeMillis();
                handler.postDelayed(timeoutCheck, connectTimeout);
                return true;
            } else {
                // Throws IndexOutOfBoundsException when the port index is still beyond the list,
                // for example after five switches to servers without ports. That case is handled
                // below as a deferred connect.
                Port port = currentServer.getPorts().get(currentPortIndex);
                intent = new Intent(appContext, ACVpnService.class);
                intent.putExtra("protocol", "ov");
                intent.putExtra("connect_port", port);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && background
                        && ACVpnService.getNotificationStatus(appContext)) {
                    intent.putExtra("foreground_service", true);
                    appContext.startForegroundService(intent);
                } else {
                    appContext.startService(intent);
                }
                connectStartTime = System.currentTimeMillis();
                handler.postDelayed(timeoutCheck, connectTimeout);
                return true;
            }
        } catch (Throwable e) {
            if (e instanceof IndexOutOfBoundsException) {
                pendingConnect = true;
                fetchServers(true);
                return true;
            } else if (e instanceof IllegalStateException) {
                // Rethrown so that startConnection can either pass it to connect()'s caller or
                // turn it into disconnect().
                throw e;
            } else {
                // Any other failure is sent to Crashlytics, and listeners get error code 3 after 1
                // s. The false return tells startConnection not to post ConnectingNotifier.
                Crashlytics.logException(e);
                handler.postDelayed(new ErrorNotifier(3), 1000);
            }
        }
        return false;
    }

    private boolean isConnectTimedOut() {
        // Example: with connectTimeout 20000 and a start at time T, a check at T + 20001 with the
        // service not running returns true. A connectStartTime of 0 (never started) never times
        // out.
        return !isServiceRunning() && connectStartTime > 0
                && System.currentTimeMillis() - connectStartTime > connectTimeout;
    }

    public boolean isAuthFailed() {
        return authFailed;
    }

    /**
     * Returns true only when a ReconnectRunnable has been scheduled. The status-0 handler then
     * skips its disconnect notification.
     */
    private boolean retryWithNextPort() {
        if (currentServer == null) return false;
        if (manualStop || (!connecting && !connectPending)) return false;

        Intent intent;
        try {
            // A non-null consent Intent means VPN permission was revoked, so no automatic retry is
            // attempted.
            intent = VpnService.prepare(appContext);
        } catch (Throwable e) {
            return false;
        }
        if (intent != null) return false;

        // IPsec retries wait 2 s instead of 1 s.
        long delay = 1 * 1000;
        if (TextUtils.equals(preferredProtocol, "ipsec")) {
            delay = 2 * 1000;
        }
        // Only foreground OpenVPN attempts try the next port. The first listener that accepts
        // onSwitchPort gets the reconnect. Example: with 3 ports, index 2 becomes 3, so it falls
        // through to the fallback server.
        if (!connectPending && !TextUtils.equals(preferredProtocol, "ipsec")) {
            currentPortIndex++;
            if (currentPortIndex < currentServer.getPorts().size()) {
                Port port = currentServer.getPorts().get(currentPortIndex);
                for (VpnEventListener l : listeners) {
                    if (l.onSwitchPort(port.portNumber, port.protocol)) {
                        VpnManager.this.handler.postDelayed(new ReconnectRunnable(),
                                delay);
                        return true;
                    }
                }
            }
            currentPortIndex = 0;
            currentServer = chooseFallbackServer();
        } else {
            // Background or IPsec retries skip the port stage and move straight to the next
            // server.
            currentPortIndex = 0;
            currentServer = getNextServer(currentServer);
        }
        if (currentServer == null) return false;

        // A server switch needs a listener to accept it through onSwitchServer. With no listeners
        // registered, only background retries go ahead.
        if (!listeners.isEmpty()) {
            for (VpnEventListener l : listeners) {
                if (l.onSwitchServer(currentServer)) {
                    handler.postDelayed(new ReconnectRunnable(), delay);
                    return true;
                }
            }
        } else if (connectPending) {
            handler.postDelayed(new ReconnectRunnable(), delay);
            return true;
        }

        return false;
    }

    public void resetServerState(boolean notice) {
        // Drops to free service: premium servers are removed from both lists, and the lists are
        // re-sorted and saved before any new server is chosen.
        unifiedMode = false;
        setServerType(ServerType.FREE);
        List<ServerInfo> serverList = UserManager.serverList;
        List<ServerInfo> freeList = new ArrayList<>();
        for (ServerInfo serverInfo : serverList) {
            if (!serverInfo.premium) {
                freeList.add(serverInfo);
            }
        }
        UserManager.serverList = freeList;
        Collections.sort(UserManager.serverList);
        VpnHelper.saveValidServers(appContext, UserManager.serverList);

        List<ServerInfo> ipsecList = UserManager.backupServers;
        freeList = new ArrayList<>();
        for (ServerInfo serverInfo : ipsecList) {
            if (!serverInfo.premium) {
                freeList.add(serverInfo);
            }
        }
        UserManager.backupServers = freeList;
        Collections.sort(UserManager.backupServers);
        VpnHelper.saveValidIpsecServers(appContext, UserManager.backupServers);

        serverType = ServerType.FREE;
        fallbackEnabled = true;
        currentPortIndex = 0;
        // Re-chosen only if a server was in use. The result may be null, which stops later
        // retries.
        if (currentServer != null) {
            currentServer = chooseFallbackServer();
        }

        // With notice set, the stored user is marked expired and STEP_REFRESH_USER_INFO is
        // broadcast to ActionReceiver. resetting suppresses the failure report of the connection
        // this reset ends.
        if (notice && UserManager.userInfo != null) {
            resetting = true;
            UserManager.userInfo.expireTime = 0L;
            UserManager.saveUser(appContext, UserManager.userInfo);
            Intent intent = new Intent(ActionNames.getStepAction(appContext));
            intent.putExtra("step", VpnStep.STEP_REFRESH_USER_INFO);
            appContext.sendBroadcast(intent);
        }
    }

    public void setPreferredProtocol(String protocol) {
        // Only "ipsec" and "ov" are accepted; any other value is ignored without error. Listeners
        // are not told here; onProtocolChanged does that.
        if (TextUtils.equals(protocol, "ipsec") || TextUtils.equals(protocol, "ov")) {
            VpnHelper.getPrefs(appContext).edit().putString("preferred_protocol", protocol).apply();
            this.preferredProtocol = protocol;
        }
    }

    public void banIpsecProtocol() {
        // The ban is persisted under the key the constructor reads, so it outlives restarts and
        // also makes isMultiProtoAvailable false.
        ipsecBanned = true;
        setPreferredProtocol("ov");
        disableDefaultProtocol();
        VpnHelper.getPrefs(appContext).edit().putBoolean("ban_ipsec", true).apply();
    }

    public void banOpenVpnProtocol() {
        openVpnBanned = true;
        setPreferredProtocol("ipsec");
        disableDefaultProtocol();
        VpnHelper.getPrefs(appContext).edit().putBoolean("ban_openvpn1", true).apply();
    }

    /**
     * Turning multi-protocol off also forces the OpenVPN protocol.
     */
    public void setMultiProtoEnabled(boolean multiProtoEnabled) {
        VpnHelper.getPrefs(appContext).edit().putBoolean("multi_proto_enabled", multiProtoEnabled).apply();
        this.multiProtoEnabled = multiProtoEnabled;
        if (!this.multiProtoEnabled) {
            setPreferredProtocol("ov");
        }
    }

    public void disableDefaultProtocol() {
            // Once stored as false, isForceProtocolSwitch no longer returns true on its own and
            // defers to remote config.
            VpnHelper.getPrefs(appContext).edit().putBoolean("apply_default_protocol", false).apply();
    }

    public boolean isForceProtocolSwitch() {
        // The local flag defaults to true. When it is false, the remote "protocol_config" value
        // "force_to_switch" decides. A missing config or a missing key yields false.
        boolean switchEnable = VpnHelper.getPrefs(appContext).getBoolean("apply_default_protocol", true);
        if (switchEnable) {
            return true;
        }

        JSONObject obj = ConfigFetcher.getConfig("protocol_config");
        return obj != null ? obj.optBoolean("force_to_switch", false) : switchEnable;
    }

    public boolean isMultiProtoAvailable() {
        return multiProtoEnabled && !ipsecBanned && !openVpnBanned;
    }

    public String getPreferredProtocol() {
        return preferredProtocol;
    }

    /**
     * After setPreferredProtocol: the listeners are told, and a running connection is restarted
     * on the new protocol's servers once the old tunnel is down.
     */
    public void onProtocolChanged() {
        // A restart happens when a connection is in progress or the service is running. connect()
        // later clears the manualStop flag that disconnect() sets here.
        boolean restart = connecting || isServiceRunning();
        if (restart) {
            disconnect();
        }
        handler.post(new StateChangedNotifier());
        if (restart) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // connect() goes back through chooseServer, which picks from the list of the
                    // newly preferred protocol when currentServer's protocol differs.
                    connect(currentServer);
                }
            }, 1000);
        }
    }

    private void runAsync(Runnable runnable, boolean shutdown) {
        // A pool of three threads is created lazily, and again after a shutdown. With shutdown
        // set, already submitted tasks still run, but the next call creates a new pool.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.submit(runnable);
        if (shutdown) {
            executor.shutdown();
        }
    }


    private class ReconnectRunnable implements Runnable {

        @Override
        public void run() {
            // The guards are checked again at run time because a disconnect or a success may have
            // happened during the posted delay.
            if (currentServer == null) return;
            if (manualStop || (!connecting && !connectPending)) return;

            // A background reconnect consumes connectPending and marks reconnecting, so that
            // status 8 can log the reconnect success.
            boolean background = connectPending;
            if (connectPending) {
                connectPending = false;
                reconnecting = true;
                StatLogger.logEvent(appContext, "vpn_5_reconnect_start");
            }
            startVpnService(background);
        }
    }

    private class DisconnectNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnEventListener l : listeners) {
                // currentServer is read when the runnable runs, not when it was posted.
                l.onDisconnected(currentServer);
            }
        }
    }

    private class ConnectedNotifier implements Runnable {

        @Override
        public void run() {
            // The service is checked again at run time, so a connection that dropped during
            // ProgressPollRunnable's wait produces no onConnected.
            if (ACVpnService.isRunning()) {
                for (VpnEventListener l : listeners) {
                    l.onConnected(currentServer);
                }
            }
        }
    }

    private class ProgressPollRunnable implements Runnable {

        @Override
        public void run() {
            // Waits for the largest delay any listener asks for, reposting itself until every
            // listener returns 0. Example: listeners returning 500 and 0 cause a repost in 500 ms.
            long delay = 0;
            for (VpnEventListener l : listeners) {
                long tempDelay = l.getConnectedDelay(currentServer);
                if (tempDelay > delay) {
                    delay = tempDelay;
                }
            }
            if (delay == 0) {
                handler.post(new ConnectedNotifier());
            } else {
                handler.postDelayed(this, delay);
            }
        }
    }

    private class StatusReceiver extends BroadcastReceiver {
        /**
         * lastStatus lets repeated broadcasts of the same status be handled once. statusTime marks
         * the start of the current attempt and is used for elapsed-time stats.
         */
        private int lastStatus = 0;
        private long statusTime = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            int status = intent.getIntExtra("status", 0);
            // Status 11 only logs the error text with the elapsed seconds since statusTime.
            // Example: 35 s elapsed is logged as ">20", and 7 s as "7".
            if (status == 11) {
                String error = intent.getStringExtra("error");
                if (!TextUtils.isEmpty(error)) {
                    Map<String, String> params = new HashMap<>();
                    params.put("error", error);
                    long intervalTime = (System.currentTimeMillis() - statusTime) / 1000;
                    if (intervalTime > 20) {
                        params.put("time_used", ">20");
                    } else {
                        params.put("time_used", String.valueOf(intervalTime));
                    }
                    StatLogger.logEventWithParams(appContext, "vpn_ipsec_error_info", params);
                }
            } else if (status == 2) {
                lastStatus = status;
                statusTime = System.currentTimeMillis();
            } else if (status == 8) {
                // Only the first status 8 after another status notifies listeners and reports
                // success. Repeated 8s just cancel the timeout again.
                if (lastStatus != status) {
                    lastStatus = status;
                    handler.post(new ProgressPollRunnable());
                    // Success report on a pool that is shut down after this task.
                    runAsync(new ConnectionReportTask(context, statusTime, currentServer, currentPortIndex, true), true);

                    // Success stats are skipped in unified mode. They are logged under the IPsec
                    // event name when IPsec is preferred.
                    if (currentServer != null && !unifiedMode) {
                        Map<String, String> infos = new HashMap<>();
                        // Rounded seconds since the attempt started. Example: 4600 ms gives 5.
                        int estimateTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0f);
                        infos.put("conn_time", estimateTime + "");
                        infos.put("host", currentServer.name);
                        infos.put("isWifi", VpnHelper.isWifiConnected(context) + "");
                        infos.put("type", "success");

                        if (TextUtils.equals(preferredProtocol, "ipsec")) {
                            StatLogger.logEventWithParams(context, "vpn_5_connection_info_ipsec", infos);
                        } else {
                            StatLogger.logEventWithParams(context, "vpn_5_connection_info", infos);
                        }
                    }
                }

                handler.removeCallbacks(timeoutCheck);
                connecting = false;
                if (reconnecting) {
                    reconnecting = false;
                    StatLogger.logEvent(appContext, "vpn_5_reconnect_success");
                }
            } else if (status == 0) {
                if (reconnecting) {
                    reconnecting = false;
                }

                // A failure is reported only for an attempt that never reached status 8, and not
                // while a reset is in progress.
                if (currentServer != null && lastStatus != 8 && !resetting) {
                    JSONObject config = ConfigFetcher.getConfig("connect_vpn_param");
                    // Defaults to 9 s and can be overridden by the "timeout" value of the remote
                    // "connect_vpn_param" config.
                    long shutDownInterval = 9 * 1000;
                    if (config != null) {
                        shutDownInterval = config.optLong("timeout", 9 * 1000);
                    }

                    if (manualStop || TextUtils.equals(preferredProtocol, "ipsec")) {
                        // For manual stops or IPsec, only attempts running longer than the
                        // interval are reported. Example: statusTime 12 s ago against 9 s is
                        // reported, 5 s ago is not. statusTime is then reset so a quick repeat is
                        // not counted twice.
                        if (System.currentTimeMillis() - statusTime > shutDownInterval) {
                            runAsync(new ConnectionReportTask(context, statusTime, currentServer, currentPortIndex, false), false);
                            Map<String, String> infos = new HashMap<>();
                            int estimateTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0f);
                            infos.put("conn_time", estimateTime + "");
                            infos.put("host", currentServer.name);
                            infos.put("isWifi", VpnHelper.isWifiConnected(context) + "");
                            infos.put("type", "shut_down");

                            if (TextUtils.equals(preferredProtocol, "ipsec")) {
                                StatLogger.logEventWithParams(context, "vpn_5_connection_info_ipsec", infos);
                            } else {
                                StatLogger.logEventWithParams(context, "vpn_5_connection_info", infos);
                            }

                            statusTime = System.currentTimeMillis();
                        }
                    } else {
                        // OpenVPN failures without a manual stop are always reported, with type
                        // "error".
                        runAsync(new ConnectionReportTask(context, statusTime, currentServer, currentPortIndex, false), false);

                        Map<String, String> infos = new HashMap<>();
                        int estimateTime = Math.round((System.currentTimeMillis() - statusTime) / 1000.0f);
                        infos.put("conn_time", estimateTime + "");
                        infos.put("host", currentServer.name);
                        infos.put("isWifi", VpnHelper.isWifiConnected(context) + "");
                        infos.put("type", "error");
                        StatLogger.logEventWithParams(context, "vpn_5_connection_info", infos);
                        statusTime = System.currentTimeMillis();
                    }
                }
                // Cleared regardless, so resetting covers only this one status-0 broadcast.
                resetting = false;

                // When a retry is scheduled, lastStatus is reset quietly. Otherwise, if an attempt
                // was under way, listeners get onDisconnected and stopCheck is armed. A duplicate
                // 0 with lastStatus already 0 does nothing.
                if (retryWithNextPort()) {
                    lastStatus = 0;
                } else if (lastStatus != 0) {
                    lastStatus = 0;
                    handler.post(new DisconnectNotifier());
                    handler.removeCallbacks(stopCheck);
                    handler.postDelayed(stopCheck, 10 * 1000);
                }
            } else if (status == 9) {
                // Status 9 starts the timing of a new attempt and tells listeners that a
                // connection is starting.
                lastStatus = status;
                statusTime = System.currentTimeMillis();
                for (VpnEventListener l : listeners) {
                    l.onConnecting();
                }
            }
        }
    }

    private class PrepareNotifier implements Runnable {
        @Override
        public void run() {
            // The consent Intent is fetched again at run time, and listeners are told only while
            // consent is still missing.
            Intent intent = ACVpnService.prepare(appContext);
            if (intent != null) {
                for (VpnEventListener l : listeners) {
                    l.onIntent(intent);
                }
            }
        }
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ActionNames.getStepAction(context))) {
                VpnStep step = (VpnStep) intent.getSerializableExtra("step");
                if (step == VpnStep.STEP_REFRESH_USER_INFO) {
                    // Acts only when the unlimited state differs from unifiedMode. Gaining it
                    // selects UNIFIED. Losing it also runs resetServerState(false), which strips
                    // premium servers and forces FREE.
                    boolean curUnifiedMode = UserManager.isUnlimited();
                    if (unifiedMode != curUnifiedMode) {
                        if (unifiedMode) {
                            setServerType(ServerType.FREE);
                        } else {
                            setServerType(ServerType.UNIFIED);
                        }
                        unifiedMode = curUnifiedMode;
                        if (!unifiedMode) {
                            resetServerState(false);
                        }
                    }

                    StatLogger.setUserUnlimited(unifiedMode);
                } else if (step == VpnStep.STEP_PING_SERVER_SUCCESS_IPSEC) {
                    // An IPsec ping success matters only while IPsec is preferred and backup
                    // servers exist. It then either resumes a deferred connect with a fresh
                    // timestamp or tells listeners the state changed.
                    boolean isServerReady = TextUtils.equals(preferredProtocol, "ipsec")
                            && UserManager.backupServers != null && !UserManager.backupServers.isEmpty();
                    if (!isServerReady) return;

                    if (pendingConnect) {
                        VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                        startConnection(false);
                    } else {
                        handler.post(new StateChangedNotifier());
                    }
                } else if (step == VpnStep.STEP_PING_SERVER_SUCCESS) {
                    // Mirror of the IPsec case for OpenVPN and serverList.
                    boolean isServerReady = TextUtils.equals(preferredProtocol, "ov")
                            && UserManager.serverList != null && !UserManager.serverList.isEmpty();
                    if (!isServerReady) return;

                    if (pendingConnect) {
                        VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                        startConnection(false);
                    } else {
                        handler.post(new StateChangedNotifier());
                    }
                } else if (step == VpnStep.STEP_FINISH) {
                    // When fetching ends and the preferred protocol's list is empty, it switches
                    // to the other protocol if forced switching is on, that list is not empty and
                    // the protocol is not banned. Otherwise error code 2 is reported.
                    if (TextUtils.equals(preferredProtocol, "ipsec")) {
                        if (UserManager.backupServers == null || UserManager.backupServers.isEmpty()) {
                            if (isForceProtocolSwitch()
                                    && UserManager.serverList != null && !UserManager.serverList.isEmpty()
                                    && !openVpnBanned) {
                                setPreferredProtocol("ov");

                                if (pendingConnect) {
                                    VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                    startConnection(false);
                                } else {
                                    handler.post(new StateChangedNotifier());
                                }
                            } else {
                                handler.post(new ErrorNotifier(2));
                            }
                        }
                    } else {
                        if (UserManager.serverList == null || UserManager.serverList.isEmpty()) {
                            if (isForceProtocolSwitch()
                                    && UserManager.backupServers != null && !UserManager.backupServers.isEmpty()
                                    && !ipsecBanned) {
                                setPreferredProtocol("ipsec");

                                if (pendingConnect) {
                                    VpnHelper.putLongPref(appContext, "connect_time_stamp", System.currentTimeMillis());
                                    startConnection(false);
                                } else {
                                    handler.post(new StateChangedNotifier());
                                }
                            } else {
                                handler.post(new ErrorNotifier(2));
                            }
                        }
                    }

                    // authFailed is cleared on every finished fetch, including the error-2 paths
                    // above.
                    authFailed = false;
                } else if (step == VpnStep.STEP_FAIL_TO_AUTHORIZE) {
                    // Authorization failure is reported as error code 7 and zeroes the stored ping
                    // time.
                    authFailed = true;
                    handler.post(new ErrorNotifier(7));
                    VpnHelper.putLongPref(context, "server_ping_time", 0L);
                }
            } else if (TextUtils.equals(action, ActionNames.getServerUpdateAction(context))) {
                ServerInfo oldServer = (ServerInfo) intent.getSerializableExtra("old_server");
                ServerInfo newServer = (ServerInfo) intent.getSerializableExtra("new_server");
                // Both servers must be present, and updates are ignored while a fetch is running
                // because it will replace the list anyway.
                if (oldServer == null || newServer == null) return;

                if (ServerListFetcher.isRunning()) return;

                boolean update = false;
                for (int i = 0; i < UserManager.serverList.size(); i++) {
                    ServerInfo curServer = UserManager.serverList.get(i);
                    if (TextUtils.equals(curServer.name, oldServer.name)) {
                        // When newServer compares no better than the old entry, it is inserted
                        // right after it. Otherwise it is appended and the list is re-sorted.
                        // Either way the old entry's delay becomes 10000 and the scan stops at the
                        // first matching name.
                        if (newServer.compareScore(curServer) <= 0) {
                            UserManager.serverList.add(i + 1, newServer);
                        } else {
                            UserManager.serverList.add(newServer);
                            Collections.sort(UserManager.serverList);
                        }
                        curServer.delay = 10000;
                        update = true;
                        break;
                    }
                }

                if (update) {
                    // If no pool is live, the pool created for this save is shut down right after
                    // it. A live pool is left running.
                    boolean shutdown = executor == null || executor.isShutdown();
                    // A copy is saved so that the background write does not read the shared list
                    // while the main thread changes it.
                    final List<ServerInfo> servers = new ArrayList<>(UserManager.serverList);
                    runAsync(new Runnable() {
                        @Override
                        public void run() {
                            VpnHelper.saveValidServers(appContext, servers);
                        }
                    }, shutdown);
                }
            }
        }
    }

    private class ErrorNotifier implements Runnable {
        private int errorCode;

        ErrorNotifier(int errorCode) {
            this.errorCode = errorCode;
        }

        @Override
        public void run() {
            for (VpnEventListener l : listeners) {
                // The code is passed together with the name VpnErrorCodes gives it.
                l.onFailure(errorCode, VpnErrorCodes.getErrorName(errorCode));
            }
        }
    }

    private class ConnectingNotifier implements Runnable {
        @Override
        public void run() {
            for (VpnEventListener l : listeners) {
                // Reports the server that startVpnService chose, which may differ from the one
                // passed to connect().
                l.onConnect(currentServer);
            }
        }
    }

    private class StateChangedNotifier implements Runnable {

        @Override
        public void run() {
            for (VpnEventListener l : listeners) {
                // Posted when server lists or the protocol change, so that listeners can re-read
                // the current state.
                l.onStateChanged();
            }
        }
    }
}
