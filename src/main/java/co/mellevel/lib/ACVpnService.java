/*
 * Runs the device VPN through either an OpenVPN connection or an IPsec proxy, chosen on each start
 * command by its "protocol" extra. Status callbacks from those engines become broadcasts and one
 * foreground notification, which shows the state or, once connected, the traffic speed. A static
 * instance lets other code ask whether it runs, change notification and foreground settings and
 * register sockets to keep out of the tunnel; the socket maps are shared across threads under one
 * lock. onCreate registers it as traffic listener and instance and forwards connectivity changes
 * to OpenVPN; onDestroy undoes this and stops the tunnel.
 */
package co.mellevel.lib;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.TrafficMonitor;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.Port;
import co.mellevel.lib.openvpn.OpenVpnConfig;
import co.mellevel.lib.openvpn.OpenVpnConnection;
import co.mellevel.lib.openvpn.OpenVpnListener;
import co.mellevel.lib.res.R;
import co.mellevel.lib.stat.StatLogger;
import co.mellevel.lib.strongswan.CharonVpnServiceProxy;

import com.crashlytics.android.Crashlytics;

import java.net.DatagramSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ACVpnService extends VpnService implements TrafficMonitor.TrafficListener, OpenVpnListener {
    private static final String CHANNEL_ID = "VPN Service";
    /**
     * Set in onCreate and cleared in onDestroy, so static helpers see null whenever no service is
     * alive and must check for it.
     */
    private static ACVpnService instance = null;
    /**
     * Sockets are grouped by an owner object so removeSockets can drop a whole group at once; both
     * maps are only touched while holding lock.
     */
    private final static Map<Object, List<Socket>> tcpSockets = new HashMap<>();
    private final static Map<Object, List<DatagramSocket>> udpSockets = new HashMap<>();
    /**
     * True only from a status 8 callback until the next other status or the next stopTunnel call.
     */
    private static volatile boolean connected = false;
    private static final Object lock = new Object();
    private static Class activityClass;
    /**
     * Handed to every Builder made by createBuilder.
     */
    private static PendingIntent configureIntent;
    private Handler handler;
    private volatile OpenVpnConnection openVpnConnection;
    private volatile CharonVpnServiceProxy strongSwanProxy;
    private LocalBinder binder;
    public volatile boolean speedNotifyEnabled = false;//速度通知通知
    public volatile boolean foregroundEnabled = true;//前台服务
    private volatile boolean notificationEnabled;//是否显示通知
    private volatile boolean ongoingNotification = false;//是否通知状态，连接中和断开中的通知
    private ConnectivityReceiver connectivityReceiver;
    private String contentText;
    private String ticker;
    /**
     * Reset after each tick broadcast, so it holds the time of the last tick rather than of the
     * connection itself.
     */
    private long connectedSince = 0L;//时间戳
    private int tickCount = 0;//连接后已发送的定时广播次数

    /**
     * Replaced by the start intent's extra, which may be null; status and error callbacks for any
     * other protocol are ignored.
     */
    private String protocol = "ov";
    /**
     * Kept so re-enabling notifications can redraw the right title and icon.
     */
    private int lastStatus = 0;

    @Override
    public void onTrafficUpdated(long totalIn, long totalOut, long diffIn, long diffOut) {
        if (speedNotifyEnabled) {
            // Argument order is total in, speed in, total out, speed out, so the format indexes
            // put each speed before its total, e.g. "↓1.0 kbit/s 1.5 KB - ↑…".
            String contentText = String.format("\u2193%2$s/s %1$s - \u2191%4$s/s %3$s",
                    formatTraffic(totalIn, false), formatTraffic(diffIn / 2, true),
                    formatTraffic(totalOut, false), formatTraffic(diffOut / 2, true));
            showNotification(contentText, null, 8, false);
        }

        // 广播间隔从 30 秒开始，每次翻倍
        if (connected && connectedSince != 0L
                && System.currentTimeMillis() - connectedSince > Math.pow(2, tickCount) * 30000.0) {
            tickCount++;
            Intent it = new Intent(ActionNames.getConnectedTickAction(this));
            this.sendBroadcast(it);
            connectedSince = System.currentTimeMillis();
        }
    }

    /**
     * Speeds are converted from bytes to bits and scaled by 1000; sizes are scaled by 1024.
     * Example: (1536, false) gives exp 1, prefix K, "1.5 KB"; (250, true) becomes 2000 bits, exp
     * 1, "2.0 kbit". Values below the base, including negatives, are returned unscaled. Decimal
     * separators follow the device locale.
     */
    public static String formatTraffic(long number, boolean speed) {
        if (speed) {
            number *= 8;
        }
        long divideBase = speed ? 1000 : 1024;
        if (number < divideBase) {
            return speed ? number + " bit" : number + " B";
        }

        // The number is at least the base here, so exp is at least 1 and charAt(exp - 1) starts
        // from the first prefix letter.
        int exp = (int) (Math.log(number) / Math.log(divideBase));
        String suffixes = speed ? "kMGTPE" : "KMGTPE";
        char prefix = suffixes.charAt(exp - 1);
        String suffix = "";
        if (speed) {
            suffix += prefix + "bit";
        } else {
            suffix += prefix + "B";
        }
        return speed ? String.format(Locale.getDefault(), "%.1f %s", number / Math.pow(divideBase, exp), suffix) :
                String.format(Locale.getDefault(), "%.1f %s", number / Math.pow(divideBase, exp), suffix);
    }

    /**
     * Text and ticker are stored before any early return so setNotificationStatus can redraw them
     * later. Without force, a disabled notification does nothing, a non-connected state while
     * ongoingNotification is off removes the foreground notification, and state 0 keeps the
     * current one unless foreground mode is off. Any other case builds the notification, posts it
     * and makes the service foreground with it.
     */
    public void showNotification(String contentText, String ticker, int state, boolean force) {
        // 更新内容
        this.contentText = contentText;
        this.ticker = ticker;

        // 没有启用通知 且 不要强制弹通知 直接返回
        if (!notificationEnabled && !force) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        // 不是已连接的通知 且 不显示通知状态 且 不要强制显示通知，则关闭前台服务
        if (!ongoingNotification && state != 8 && !force) {
            stopForeground(true);
            return;
        }

        // 没有开启前台服务 并且 是断开状态且不要强制启动前台服务  关闭前台服务
        if (state == 0 && !force) {
            if (!foregroundEnabled) {
                stopForeground(true);
            }
            return;
        }

        // Notification channels are required from Android O; the channel is low importance with no
        // lights, vibration or badge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.channel_connection_status_name);
            String description = getString(R.string.channel_connection_status_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        applyStateIcon(builder, state);
        builder.setContentText(contentText);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setColor(getResources().getColor(R.color.notification_bg_color));
        builder.setContentIntent(createContentIntent());
        builder.setWhen(0);
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            applyCompatFlags(builder);
        }
        if (!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }

        Notification notification = builder.build();
        // The same id is used for notify and startForeground, so each call replaces the one
        // service notification in place.
        notificationManager.notify(1000, notification);
        startForeground(1000, notification);
    }

    /**
     * Opens activityClass, bringing an existing instance to the front; any exception yields null,
     * leaving the notification with no tap action.
     */
    private PendingIntent createContentIntent() {
        try {
            Intent intent = new Intent(getBaseContext(), activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            return pIntent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Only state 8 gets the connected title and icon; every other state, including 0, shows the
     * connecting title. White icons are used from Lollipop on, coloured ones before, each with a
     * mirrored variant for right-to-left layouts.
     */
    private void applyStateIcon(NotificationCompat.Builder builder, int state) {
        boolean isRtl = getResources().getBoolean(R.bool.is_right_to_left);
        if (state == 8) {
            builder.setContentTitle(getString(R.string.state_connected));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isRtl) {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connected_rtl);
                } else {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connected);
                }
            } else {
                if (isRtl) {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connected_white_rtl);
                } else {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connected_white);
                }
            }
        } else {
            builder.setContentTitle(getString(R.string.state_connecting));
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if (isRtl) {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connecting_rtl);
                } else {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connecting);
                }
            } else {
                if (isRtl) {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connecting_white_rtl);
                } else {
                    builder.setSmallIcon(R.drawable.icon_vpn_status_connecting_white);
                }
            }
        }
    }

    /**
     * Codes not listed, such as 2 used by onStartCommand, fall through to the starting text.
     */
    private String getStateText(int status) {
        switch (status) {
            case 0:
                return getString(R.string.state_disconnected);

            case 8:
                return getString(R.string.state_connected);

            case 10:
                return getString(R.string.state_wait);

            case 5:
            case 6:
                return getString(R.string.state_auth);

            case 7:
                return getString(R.string.state_get_config);

            case 4:
                return getString(R.string.state_connecting);
        }
        return getString(R.string.state_starting);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyCompatFlags(NotificationCompat.Builder builder) {
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setLocalOnly(true);
    }

    /**
     * Synchronized on the class, like isRunning and isTunnelActive, so those checks read instance
     * under the same lock.
     */
    private synchronized static void setInstance(ACVpnService service) {
        instance = service;
    }

    public static ACVpnService getInstance() {
        return instance;
    }

    public synchronized static boolean isRunning() {
        return instance != null && connected;
    }

    public synchronized static boolean isTunnelActive() {
        return instance != null && instance.openVpnConnection != null && instance.openVpnConnection.isActive();
    }

    /**
     * Sets the foreground and ongoing flags together, then disables the OpenVPN connection and
     * stops the tunnel; any exception from that is swallowed.
     */
    public static synchronized void setForegroundEnabled(boolean enable) {
        if (instance != null) {
            instance.foregroundEnabled = enable;
            instance.ongoingNotification = enable;
            try {
                if (instance.openVpnConnection != null) {
                    instance.openVpnConnection.setEnabled(false);
                }
                instance.stopTunnel(false);
            } catch (Exception e) {
            }
        }
    }

    public static void setActivityClass(Class cls) {
        activityClass = cls;
    }

    public static synchronized void setConfigureIntent(PendingIntent intent) {
        configureIntent = intent;
    }

    /**
     * A null argument leaves the current base config unchanged.
     */
    public static synchronized void setOpenVpnConfig(String baseConfig) {
        if (baseConfig != null) {
            OpenVpnConfig.baseConfig = baseConfig;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before setInstance(this): with instance still null, getNotificationStatus reads
        // the saved preference instead of this object's default false field.
        notificationEnabled = getNotificationStatus(this);
        TrafficMonitor.addListener(this);
        setInstance(this);
        binder = new LocalBinder();
        handler = new Handler();
        connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Only the library's own bind action receives the local binder; any other intent gets
     * VpnService's default binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals(ActionNames.getBindAction(this))) {
            return binder;
        } else {
            return super.onBind(intent);
        }
    }

    @Override
    public void onDestroy() {
        if (connectivityReceiver != null) {
            try {
                unregisterReceiver(connectivityReceiver);
            } catch (Throwable e) {
                // ignore
            }
            connectivityReceiver = null;
        }
        TrafficMonitor.removeListener(this);
        // Cleared before stopTunnel so the OpenVPN stop is told foreground mode is off.
        foregroundEnabled = false;
        if (strongSwanProxy != null) {
            strongSwanProxy.destroy();
        }
        stopTunnel(false);
        setInstance(null);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        protocol = intent.getStringExtra("protocol");
        boolean foreground = intent.getBooleanExtra("foreground_service", false);

        if (TextUtils.equals(protocol, "ipsec")) {
            try {
                if (strongSwanProxy == null) {
                    strongSwanProxy = new CharonVpnServiceProxy(this);
                }
            } catch (Throwable t) {
                Crashlytics.logException(t);
                VpnManager.ensureInstance(this).banIpsecProtocol();
                // protocol was just set to "ipsec", so onStatusChanged does not ignore this
                // report.
                onStatusChanged("ipsec", 0);
                return START_NOT_STICKY;
            }

            // 如果是在 60 秒内发起的连接，直接切换服务器
            if (isRecentlyConnected()) {
                foregroundEnabled = true;
                ongoingNotification = true;
                String serverAddr = intent.getStringExtra("server_address");

                // 立即切换服务器
                strongSwanProxy.setNextServer(serverAddr);
                String state = getStateText(2);
                showNotification(state, state, 2, foreground);
                return START_STICKY_COMPATIBILITY;
            }
        } else {
            Port port = (Port) intent.getSerializableExtra("connect_port");
            if (openVpnConnection == null) {
                openVpnConnection = new OpenVpnConnection(this, handler);
            }
            openVpnConnection.setEnabled(true);

            // 如果是在 60 秒内发起的连接，直接切换服务器
            if (isRecentlyConnected() && openVpnConnection.connect(port)) {
                foregroundEnabled = true;
                ongoingNotification = true;
                String state = getStateText(2);
                showNotification(state, state, 2, foreground);
                return START_STICKY_COMPATIBILITY;
            }
        }

        // The forced notification goes through startForeground and is then removed right away by
        // stopForeground.
        if (foreground) {
            // 显示正在启动通知
            String state = getStateText(2);
            showNotification(state, state, 2, true);
            stopForeground(true);
        }
        return START_NOT_STICKY;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * A stored time of 0 means none was saved. Example: a stamp 30 s old returns true, one 61 s
     * old returns false.
     */
    public boolean isRecentlyConnected() {
        long connectTime = VpnHelper.getLongPref(this, "connect_time_stamp");
        return connectTime != 0L && System.currentTimeMillis() - connectTime <= 60 * 1000;
    }

    @Override
    public boolean protect(int socket) {
        if (isDebugEnabled()) {
            Log.i("ACVpnService", "Protecting fd out of VPN:" + socket);
        }
        return super.protect(socket);
    }

    /**
     * A live instance is updated at once: disabling removes the notification, enabling redraws the
     * last text with lastStatus if there is any. The preference is written in every case so a
     * later service reads it in onCreate.
     */
    public static void setNotificationStatus(Context context, boolean enabled) {
        if (instance != null) {
            instance.notificationEnabled = enabled;
            if (!enabled) {
                instance.stopForeground(true);
            } else if (!TextUtils.isEmpty(instance.contentText)) {
                instance.showNotification(instance.contentText, instance.ticker, instance.lastStatus, false);
            }
        }

        SharedPreferences sp = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
        sp.edit().putBoolean("notification_status_new", enabled).apply();
    }

    /**
     * A live instance's value wins over the preference, which defaults to true when never saved.
     */
    public static boolean getNotificationStatus(Context context) {
        if (instance != null) {
            return instance.notificationEnabled;
        }
        SharedPreferences sp = context.getSharedPreferences("app.prefs", Context.MODE_PRIVATE);
        return sp.getBoolean("notification_status_new", true);
    }

    /**
     * connected is cleared before taking the lock so isRunning reports false at once. OpenVPN is
     * stopped, told whether foreground mode is off; IPsec only has its next server cleared.
     */
    public void stopTunnel(boolean force) {
        connected = false;
        synchronized (this) {
            if (openVpnConnection != null) {
                openVpnConnection.stop(force, !foregroundEnabled);
            }

            if (strongSwanProxy != null) {
                strongSwanProxy.setNextServer(null);
            }
        }
    }

    @Override
    public void onRevoke() {
        if (TextUtils.equals(protocol, "ipsec")) {
            StatLogger.logEvent(this, "vpn_5_unactive_disconnect_ipsec");
        } else {
            StatLogger.logEvent(this, "vpn_5_unactive_disconnect");
        }
        foregroundEnabled = false;
        stopTunnel(true);
    }

    @Override
    public void onStatusChanged(String proto, int status) {
        if (!TextUtils.equals(protocol, proto)) {
            return;
        }

        lastStatus = status;
        if (status == 8) {
            speedNotifyEnabled = true;
            ongoingNotification = false;
            connectedSince = System.currentTimeMillis();
            tickCount = 0;
        } else {
            speedNotifyEnabled = false;
            connectedSince = 0L;
        }

        String contentText = getStateText(status);
        showNotification(contentText, contentText, status, false);
        // Set after the notification is updated, so onTrafficUpdated starts ticking only once
        // connected is true.
        connected = status == 8;
        Intent intent = new Intent(ActionNames.getStatusAction(this));
        intent.putExtra("status", status);
        intent.putExtra("protocol", proto);
        sendBroadcast(intent);

        // 断开时，OpenVPN 停止隧道，IPsec 清除下一个服务器
        if (status == 0) {
            if (TextUtils.equals(proto, "ov")) {
                stopTunnel(false);
            } else {
                if (strongSwanProxy != null) {
                    strongSwanProxy.setNextServer(null);
                }
            }
        }
    }

    @Override
    public void onErrorStatus(String proto, int errorStatus, String errorMsg) {
        if (!TextUtils.equals(protocol, proto)) {
            return;
        }
        Intent intent = new Intent(ActionNames.getStatusAction(this));
        intent.putExtra("status", errorStatus);
        intent.putExtra("error", errorMsg);
        intent.putExtra("protocol", proto);
        sendBroadcast(intent);
    }

    /**
     * Duplicate sockets per owner, compared with equals, are ignored. A socket is protected at
     * once only if the service exists; protectAllSockets can cover ones added earlier.
     */
    public static void addUdpSocket(Object owner, DatagramSocket socket) {
        synchronized (lock) {
            if (!udpSockets.containsKey(owner)) {
                udpSockets.put(owner, new ArrayList<>());
            }

            List<DatagramSocket> sockets = udpSockets.get(owner);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    public static void addTcpSocket(Object owner, Socket socket) {
        synchronized (lock) {
            if (!tcpSockets.containsKey(owner)) {
                tcpSockets.put(owner, new ArrayList<>());
            }

            List<Socket> sockets = tcpSockets.get(owner);
            if (!sockets.contains(socket)) {
                sockets.add(socket);
                if (instance != null) {
                    instance.protect(socket);
                }
            }
        }
    }

    /**
     * Drops both socket lists for the owner without closing or unprotecting the sockets.
     */
    public static void removeSockets(Object owner) {
        synchronized (lock) {
            udpSockets.remove(owner);
            tcpSockets.remove(owner);
        }
    }

    /**
     * Protects every registered socket of every owner again, under the same lock as the add
     * methods.
     */
    public void protectAllSockets() {
        synchronized (lock) {
            for (List<DatagramSocket> sockets : udpSockets.values()) {
                for (DatagramSocket socket : sockets) {
                    protect(socket);
                }
            }

            for (List<Socket> sockets : tcpSockets.values()) {
                for (Socket socket : sockets) {
                    protect(socket);
                }
            }
        }
    }

    /**
     * Each builder carries the session name and the configure intent set through
     * setConfigureIntent.
     */
    public Builder createBuilder() {
        final Builder builder = new Builder();
        builder.setSession(getString(R.string.vpn_session));
        builder.setConfigureIntent(configureIntent);
        return builder;
    }

    /**
     * Returns false, so the protect logging never runs.
     */
    public static boolean isDebugEnabled() {
        return false;
    }

    public class LocalBinder extends Binder {
    }

    @SuppressLint("MissingPermission")
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (TextUtils.equals(action, ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm == null) {
                    return;
                }
                try {
                    NetworkInfo info = cm.getActiveNetworkInfo();
                    if (openVpnConnection != null) {
                        openVpnConnection.onNetworkChanged(info);
                    }
                } catch (SecurityException e) {
                    // ignore
                }
            }
        }
    }
}
