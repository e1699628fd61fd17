/*
 * Decides when ads are loaded and shown around the main VPN activity, reacting to the activity
 * lifecycle and to VPN connection events. All delayed work goes through one Handler whose message
 * codes lead to ad loads, the polling loop for the full ad after connecting, finishing the
 * activity and dismissing the dialog. The public schedule and cancel methods only post or remove
 * those messages. Lifecycle and VPN callbacks write shared flags (paused, vpnConnecting,
 * firstShow, adShown, delayStep), and the poll and show paths read them. VIP users get no ads: the
 * ad manager is disabled at construction, and every show path checks VIP again.
 */
package free.vpn.unblock.proxy.turbo2020.ad;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BannerNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.FullscreenNativeAd;
import co.mellevel.lib.ad.nativead.NativeAd;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.stat.config.ConfigFetcher;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.turbo2020.activity.VpnMainActivity;
import free.vpn.unblock.proxy.turbo2020.application.AppContext;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;
import free.vpn.unblock.proxy.turbo2020.d.VpnPackageChecker;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as a lifecycle observer of the activity and, from ON_CREATE to ON_DESTROY, as a VPN
 * event listener, so its flags follow both streams.
 */
public class AdController implements LifecycleObserver, VpnEventListener {
    /**
     * Message codes handled by the single callback in initHandler; the cancel methods and onStop
     * remove messages by code, so one kind of delayed work can be dropped without touching the
     * others.
     */
    private static final int MSG_START_FULL_AD = 1000;
    private static final int MSG_RELOAD_ADS = 1001;
    private static final int MSG_PRELOAD_DISCONNECT_ADS = 1002;
    private static final int MSG_PRELOAD_DISCONNECT_CONFIRM = 1003;
    private static final int MSG_RELOAD_CONNECTED_AD = 1004;
    private static final int MSG_FINISH = 1005;
    private static final int MSG_HIDE_PROGRESS = 1006;
    private static final int MSG_RESUME_AD_REQUEST = 1007;

    private VpnMainActivity activity;
    private VpnManager connectionManager;
    private Handler handler;
    /**
     * Set true by each onConnected so the first poll step of MSG_START_FULL_AD passes true for
     * both extra getAd flags; the poll clears it.
     */
    private boolean firstShow = true;
    /**
     * Starts true, so the connected-ad poll keeps waiting until the first ON_RESUME.
     */
    private boolean paused = true;
    private boolean destroyed;
    private ProgressDialog progressDialog;
    /**
     * True once a full ad was opened or clicked; it stops scheduleConnectedAd from posting and
     * sends showReturnAd down its early branch, until onResume clears it.
     */
    private boolean adShown = false;
    private boolean vpnConnecting = false;
    /**
     * Counts the delays handed out by getConnectedDelay since the last onConnect; after four steps
     * the sequence returns 0.
     */
    private int delayStep = 0;

    /**
     * The ad manager is initialised only for non-VIP users, and the profit_type user property is
     * set on each construction to ad_show, premium_plan or remove_ad.
     */
    @SuppressLint("MissingPermission")
    public AdController(VpnMainActivity activity) {
        this.activity = activity;
        this.connectionManager = VpnManager.ensureInstance(activity);

        if (!UserManager.isVip()) {
            AdManager.init(this.activity, AppUtils.getAdConfigKey(this.activity), true);
            FirebaseAnalytics.getInstance(this.activity).setUserProperty("profit_type", "ad_show");
        } else {
            AdManager.disable();
            if (UserManager.isUnlimited()) {
                FirebaseAnalytics.getInstance(this.activity).setUserProperty("profit_type", "premium_plan");
            } else {
                FirebaseAnalytics.getInstance(this.activity).setUserProperty("profit_type", "remove_ad");
            }
        }

        // Handler(Callback) binds to the calling thread's looper, so the handler and the observer
        // registration are made on the main thread; from any other thread they are posted to the
        // UI thread and run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            initHandler();
            activity.getLifecycle().addObserver(AdController.this);
        } else {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initHandler();
                    activity.getLifecycle().addObserver(AdController.this);
                }
            });
        }
    }

    /**
     * Creates the handler once, and the null check makes later calls do nothing. Every message
     * returns true, so no other handling runs after this callback.
     */
    private void initHandler() {
        if (handler == null) {
            handler = new Handler(new Handler.Callback() {

                @Override
                public boolean handleMessage(Message msg) {
                    switch (msg.what) {
                        // Poll step: it posts itself again every 500 ms until an ad is available,
                        // the daily cap allows it, the activity is resumed and no connection is in
                        // progress. The loop ends when an ad is shown or opened, when the user is
                        // VIP, or when onStop or cancelConnectedAd removes the pending message.
                        case MSG_START_FULL_AD:
                            if (UserManager.isVip()) {
                                break;
                            }

                            // The cached placement is preferred. The two firstShow flags are
                            // passed only on the first poll after onConnected, because firstShow is
                            // cleared right after.
                            AdBase homeAd = AdManager.getAd(activity, "vpn_connected_cached", false, false);
                            if (homeAd == null) {
                                homeAd = AdManager.getAd(activity, "vpn_connected", firstShow, firstShow);
                            }
                            firstShow = false;
                            if (homeAd == null || !canShowHomeAd(homeAd) || paused || vpnConnecting) {
                                // E.g. if the activity is paused after scheduleConnectedAd, steps
                                // run at 300, 800, 1300 ms and so on, until onResume clears
                                // paused.
                                handler.sendEmptyMessageDelayed(MSG_START_FULL_AD, 500);
                            } else {
                                // These native types are shown by FullNativeAdActivity, which
                                // receives only the placement name. adShown is set here because no
                                // listener is attached on this branch.
                                if (homeAd instanceof AdmobNativeAd || homeAd instanceof FbNativeAd || homeAd instanceof FullscreenNativeAd) {
                                    adShown = true;
                                    Intent intent = new Intent(activity, FullNativeAdActivity.class);
                                    intent.putExtra("placement_name", homeAd.getPlacementName());
                                    activity.startActivity(intent);
                                } else {
                                    // The show time goes into both the application and
                                    // last_show_full_ad_time; showReturnAd and shouldShowFullAd
                                    // later compare against these.
                                    homeAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdShown() {
                                            super.onAdShown();
                                            ((AppContext) activity.getApplication()).setLastAdShowTime(System.currentTimeMillis());
                                            ((AppContext) activity.getApplication()).setAdShowing(true);
                                            AppUtils.getPrefs(activity).edit().putLong("last_show_full_ad_time", System.currentTimeMillis()).apply();
                                        }

                                        @Override
                                        public void onAdClicked() {
                                            super.onAdClicked();
                                            adShown = true;
                                            ((AppContext) activity.getApplication()).setAdShowing(false);
                                        }

                                        @Override
                                        public void onAdClosed(AdBase ad) {
                                            super.onAdClosed(ad);
                                            // The closed ad is tagged with the reason auto_reload
                                            // and the current VPN state.
                                            ad.setLoadReason("auto_reload");
                                            ad.setVpnConnected(connectionManager.isServiceRunning());
                                        }
                                    });
                                    // Daily cap bookkeeping for FullHomeAd: the count rises on
                                    // each show, and the window timestamp is reset only when the
                                    // stored one is over 24 hours (86,400,000 ms) old, so a window
                                    // starts at the first show after the last one expired.
                                    // canShowHomeAd reads both keys.
                                    if (homeAd instanceof FullHomeAd) {
                                        int showTimes = AppUtils.getPrefs(activity).getInt("home_ad_show_times", 0);
                                        showTimes++;
                                        AppUtils.getPrefs(activity).edit().putInt("home_ad_show_times", showTimes).apply();
                                        long timeStamp = AppUtils.getPrefs(activity).getLong("home_ad_show_time_stamp", 0);
                                        if (System.currentTimeMillis() - timeStamp > 86400_000L) {
                                            AppUtils.getPrefs(activity).edit().putLong("home_ad_show_time_stamp", System.currentTimeMillis()).apply();
                                        }
                                    }

                                    homeAd.show();
                                }
                            }

                            break;

                        // Posted by scheduleAd; reloads the vpn_connected placement with the
                        // reason back_to_foreground, leaving out full_home and the two native
                        // types.
                        case MSG_RELOAD_ADS:
                            AdManager.Builder builder = new AdManager.Builder(activity);
                            builder.setPlacement("vpn_connected")
                                    .excludeTypes("full_home", "native_advanced_admob", "native_fb")
                                    .setVpnConnected(connectionManager.isServiceRunning())
                                    .setLoadReason("back_to_foreground")
                                    .build().load();
                            break;

                        // When isVpnDisallowed is true, a single load covers every type except
                        // native_fb. Otherwise the load is split in two: a preload that leaves out
                        // both native types, and a load limited to native_advanced_admob.
                        case MSG_PRELOAD_DISCONNECT_ADS:
                            if (VpnPackageChecker.isVpnDisallowed(activity)) {
                                new AdManager.Builder(activity).setPlacement("vpn_disconnect_confirm").excludeTypes("native_fb").build().load();
                            } else {
                                //预加载插页广告
                                new AdManager.Builder(activity)
                                        .setPlacement("vpn_disconnect_confirm")
                                        .excludeTypes("native_fb", "native_advanced_admob")
                                        .setPreload(true)
                                        .build().load();

                                //预加载原生广告
                                new AdManager.Builder(activity).setPlacement("vpn_disconnect_confirm").includeTypes("native_advanced_admob").build().load();
                            }
                            break;

                        case MSG_PRELOAD_DISCONNECT_CONFIRM:
                            // Posted from onStart. Below Lollipop, native_fb and native_home are
                            // left out of the disconnect-confirm load; on Lollipop and later every
                            // type is loaded.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                new AdManager.Builder(activity).setPlacement("vpn_disconnect_confirm")
                                        .excludeTypes("native_fb", "native_home")
                                        .build().load();
                            } else {
                                new AdManager.Builder(activity).setPlacement("vpn_disconnect_confirm").build().load();
                            }
                            break;

                        // Posted one second after onConnected; requests the connected placement
                        // with the reason connected, leaving out both native types.
                        case MSG_RELOAD_CONNECTED_AD:
                            new AdManager.Builder(activity).setPlacement("vpn_connected").excludeTypes("native_advanced_admob", "native_fb").setVpnConnected(true).setLoadReason("connected").build().load();
                            break;

                        case MSG_FINISH:
                            activity.finish();
                            break;

                        // Posted 1000 ms after showLoadingDialog has shown the dialog in
                        // showReturnAd.
                        case MSG_HIDE_PROGRESS:
                            try {
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            } catch (Exception ignore) {
                            }
                            break;

                        // Fired 1.5 s after ON_START. The VPN state is checked again here because
                        // it may have changed since onStart posted the message. This loads the
                        // cached placement that MSG_START_FULL_AD and showExitAd try first.
                        case MSG_RESUME_AD_REQUEST:
                            if (connectionManager.isServiceRunning()) {
                                new AdManager.Builder(activity).setPlacement("vpn_connected_cached")
                                        .setRefresh(false)
                                        .setVpnConnected(true)
                                        .setCached(true)
                                        .setLoadReason("back_to_foreground")
                                        .build()
                                        .load();
                            }

                            break;
                    }
                    return true;
                }
            });
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {
        destroyed = false;
        // Listening starts at ON_CREATE and stops at ON_DESTROY, so VPN callbacks reach this
        // controller only while the activity exists.
        connectionManager.addListener(AdController.this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        // From here on, showLoadingDialog refuses to show the dialog.
        destroyed = true;
        connectionManager.removeListener(AdController.this);
        if (progressDialog != null && progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }

        // Unregistering here means no further lifecycle events reach this controller.
        activity.getLifecycle().removeObserver(AdController.this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Coming back to the foreground re-arms the connected ad: clearing adShown lets
        // scheduleConnectedAd post again.
        paused = false;
        adShown = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        // While paused, the connected-ad poll keeps waiting instead of showing.
        paused = true;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Only while the VPN is running and the user is not VIP: disconnect-confirm ads load after
        // 200 ms and the cached connected ad after 1500 ms.
        if (connectionManager.isServiceRunning() && !UserManager.isVip()) {
            handler.sendEmptyMessageDelayed(MSG_PRELOAD_DISCONNECT_CONFIRM, 200);
            handler.sendEmptyMessageDelayed(MSG_RESUME_AD_REQUEST, 1500);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Stopping ends any running connected-ad poll, so no connected ad is shown while the
        // activity is in the background.
        handler.removeMessages(MSG_START_FULL_AD);
        ((AppContext) activity.getApplication()).onActivityStop(activity);
    }

    /**
     * Within 30 s of the last ad, or once adShown is set, nothing is shown and the result is the
     * opposite of fromExit. When isReturnAdDue holds, the splash is shown instead and the result
     * is true. Otherwise the return_app_ad placement is shown after a 1 s delay behind a loading
     * dialog. For non-VIP users, every branch except the splash branch also posts MSG_RELOAD_ADS
     * 1.5 s later.
     */
    public boolean showReturnAd(boolean fromExit) {
        long lastShowTime = ((AppContext) activity.getApplication()).getLastAdShowTime();
        // E.g. if the last ad was shown 20 s ago, 20,000 < 30,000, so the early branch is taken.
        if (System.currentTimeMillis() - lastShowTime < 30_000 || adShown) {
            if (!UserManager.isVip()) {
                scheduleAd(1500);
            }

            return !fromExit;
        }

        if (isReturnAdDue()) {
            activity.showSplash(true);
            return true;
        }

        final AdBase returnAd = AdManager.getAd(activity, "return_app_ad", false, false);
        if (!UserManager.isVip()) {
            scheduleAd(1500);
        }

        if (returnAd == null || UserManager.isVip()) {
            return false;
        }

        // Native return ads other than FullHomeAd are shown only if they are one of the three
        // listed types. They are opened through FullNativeAdActivity for a result with
        // REQUEST_RETURN_AD; any other native type returns false without showing.
        if (returnAd instanceof NativeAd && !(returnAd instanceof FullHomeAd)) {
            if (returnAd instanceof AdmobNativeAd || returnAd instanceof FbNativeAd || returnAd instanceof FullscreenNativeAd) {
                // The dialog is hidden after 1000 ms only when this call showed it; the activity
                // starts at the same 1000 ms mark.
                if (showLoadingDialog(activity.getString(R.string.app_loading_tip))) {
                    handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 1000);
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Intent intent = new Intent(activity, FullNativeAdActivity.class);
                            intent.putExtra("placement_name", "return_app_ad");
                            activity.startActivityForResult(intent, VpnMainActivity.REQUEST_RETURN_AD);
                        } catch (Exception e) {
                            Crashlytics.logException(e);
                        }
                    }
                }, 1000);
                return true;
            }

            return false;
        }

        // Non-native return ads use fullAdListener, which also calls requestConnect once the ad is
        // shown.
        returnAd.setAdListener(fullAdListener);
        if (showLoadingDialog(activity.getString(R.string.app_loading_tip))) {
            handler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, 1000);
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    returnAd.show();
                } catch (Exception e) {
                    Crashlytics.logException(e);
                }
            }
        }, 1000);

        return true;
    }

    /**
     * Only FullHomeAd is capped; every other type passes. Without the home_ad_show_params config,
     * no FullHomeAd is allowed. If the stored window is over 24 hours old, the count is reset to 0
     * and treated as 0. With the default limit of 1, the first FullHomeAd in a window passes (0 <
     * 1) and a second one in the same window is refused (1 < 1 is false).
     */
    private boolean canShowHomeAd(AdBase ad) {
        if (ad instanceof FullHomeAd) {
            JSONObject configObj = ConfigFetcher.getConfig("home_ad_show_params");
            if (configObj == null) {
                return false;
            }

            long timeStamp = AppUtils.getPrefs(activity).getLong("home_ad_show_time_stamp", 0);
            int showTimes = 0;
            if (System.currentTimeMillis() - timeStamp > 86400_000L) {
                AppUtils.getPrefs(activity).edit().putInt("home_ad_show_times", 0).apply();
            } else {
                showTimes = AppUtils.getPrefs(activity).getInt("home_ad_show_times", 0);
            }

            int maxTimes = configObj.optInt("home_ad_show_times_limit", 1);
            return showTimes < maxTimes;
        }

        return true;
    }

    /**
     * True only on Lollipop or later, for non-VIP users, when return_app_ad has nothing or only a
     * BannerNativeAd, the VPN is not running, a last show time has been recorded, and more than
     * the configured interval has passed since then.
     */
    public boolean isReturnAdDue() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        if (UserManager.isVip()) {
            return false;
        }

        AdBase ad = AdManager.getAd(activity, "return_app_ad", false, false);
        JSONObject configObj = ConfigFetcher.getConfig("time_params");
        // interval in milliseconds after which the splash is shown
        long adShowStep = 30 * 60_000;
        if (configObj != null) {
            // The config gives minutes: e.g. 45 gives 45 * 60 * 1000 = 2,700,000 ms, while a
            // missing config keeps the 30-minute default of 1,800,000 ms.
            adShowStep = configObj.optInt("show_splash_mins_interval", 30) * 60 * 1000L;
        }
        long lastShowTime = ((AppContext) activity.getApplication()).getLastAdShowTime();

        return (ad == null || ad instanceof BannerNativeAd)
                && !connectionManager.isServiceRunning()
                && lastShowTime > 0
                && (System.currentTimeMillis() - lastShowTime > adShowStep);
    }

    /**
     * The dialog is created once as non-cancelable and reused with a new message. Returns true
     * only if this call showed it, and false when the activity is destroyed, the dialog is already
     * visible, or show() throws; callers choose their follow-up delays from this result.
     */
    private boolean showLoadingDialog(String msg) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }

        progressDialog.setMessage(msg);
        try {
            if (destroyed || progressDialog.isShowing()) {
                return false;
            }
            progressDialog.show();
            return true;

        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * Lets the activity block the connected ad, and send showReturnAd down its early branch, until
     * the next onResume.
     */
    public void markAdShown() {
        adShown = true;
    }

    /**
     * Posts MSG_RELOAD_ADS; earlier pending reloads are not removed, so repeated calls queue
     * repeated reloads.
     */
    public void scheduleAd(long delay) {
        initHandler();
        handler.sendEmptyMessageDelayed(MSG_RELOAD_ADS, delay);
    }

    /**
     * Starts the connected-ad poll after 300 ms, unless an ad was already shown or clicked since
     * the last resume.
     */
    public void scheduleConnectedAd() {
        initHandler();

        if (!adShown) {
            handler.sendEmptyMessageDelayed(MSG_START_FULL_AD, 300);
        }
    }

    /**
     * Removes any pending poll step, ending the loop while it is waiting.
     */
    public void cancelConnectedAd() {
        initHandler();

        handler.removeMessages(MSG_START_FULL_AD);
    }

    /**
     * Preloads the disconnect-confirm ads one second later.
     */
    public void scheduleDisconnectConfirm() {
        initHandler();
        handler.sendEmptyMessageDelayed(MSG_PRELOAD_DISCONNECT_ADS, 1000);
    }

    /**
     * If the user's country code matches a non-empty entry of the countries list, ignoring case,
     * that entry alone decides: show_without_limit gives true, and otherwise more than
     * show_interval_secs (default 30) must have passed since last_show_full_ad_time. With no
     * config or no match, more than 30 s must have passed and the VPN must be running. E.g. with
     * an interval of 60 and a last show 45 s ago, 45,000 > 60,000 is false, so no ad is shown.
     */
    private boolean shouldShowFullAd() {
        if (UserManager.isVip()) {
            return false;
        }
        JSONObject configObj = ConfigFetcher.getConfig("show_ad_config");

        long lastShowTime = AppUtils.getPrefs(activity).getLong("last_show_full_ad_time", 0);
        long nowTime = System.currentTimeMillis();
        boolean timeLimit = (nowTime - lastShowTime) > 1000 * 30;
        if (configObj != null) {
            JSONArray countries = configObj.optJSONArray("countries");
            if (countries != null) {
                String userCountry = AppUtils.getCountryCode(activity);
                for (int i = 0; i < countries.length(); i++) {
                    String country = countries.optString(i);
                    if (TextUtils.isEmpty(country)) {
                        continue;
                    }

                    if (country.equalsIgnoreCase(userCountry)) {
                        boolean alwaysShow = configObj.optBoolean("show_without_limit", false);
                        if (alwaysShow) {
                            return true;
                        } else {
                            int timeInterval = configObj.optInt("show_interval_secs", 30);
                            if ((nowTime - lastShowTime) > 1000 * timeInterval) {
                                return true;
                            }
                        }
                        return false;

                    }
                }
            }
        }

        return timeLimit && connectionManager.isServiceRunning();
    }

    /**
     * Shows a non-native connected ad, trying the cached placement first, only while the VPN is
     * running, and then finishes the activity. Returns true only when show() was called.
     */
    public boolean showExitAd() {
        initHandler();
        if (!shouldShowFullAd()) {
            return false;
        }

        AdBase ad = AdManager.getAd(activity, "vpn_connected_cached", false, false);
        if (ad == null) {
            ad = AdManager.getAd(activity, "vpn_connected", false, false);
        }

        if (ad != null && !(ad instanceof NativeAd) && connectionManager.isServiceRunning()) {
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdShown() {
                    super.onAdShown();

                    ((AppContext) activity.getApplication()).setAdShowing(true);
                    // Once the ad is shown, the activity finishes 1.5 s after the exit dialog
                    // appears, or at once if the dialog could not be shown.
                    if (showLoadingDialog(activity.getString(R.string.exit_app_tip))) {
                        handler.sendEmptyMessageDelayed(MSG_FINISH, 1500);
                    } else {
                        handler.sendEmptyMessage(MSG_FINISH);
                    }
                    AppUtils.getPrefs(activity).edit().putLong("last_show_full_ad_time", System.currentTimeMillis()).apply();

                }

                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    // A click removes every pending MSG_FINISH, including the 2 s one posted after
                    // show(), so the activity stays open.
                    handler.removeMessages(MSG_FINISH);
                    adShown = true;
                    ((AppContext) activity.getApplication()).setAdShowing(false);
                }

                @Override
                public void onAdClosed(AdBase ad) {
                    super.onAdClosed(ad);
                    ad.setLoadReason("auto_reload");
                    ad.setVpnConnected(connectionManager.isServiceRunning());
                }
            });

            ad.show();
            // A finish is also queued 2 s after show(), independent of onAdShown; whichever
            // pending MSG_FINISH fires first closes the activity.
            handler.sendEmptyMessageDelayed(MSG_FINISH, 2000);
            return true;
        }

        return false;
    }

    @Override
    public void onIntent(Intent intent) {
        // An intent event ends the connecting state, so a waiting connected-ad poll can go on.
        vpnConnecting = false;
    }

    @Override
    public void onConnecting() {
        vpnConnecting = true;
        activity.vpnConnected = false;
    }

    @Override
    public void onConnect(ServerInfo node) {
        // Connecting stays true until onConnected, onDisconnected, onFailure or onIntent clears it,
        // and the connected-ad poll waits for that.
        vpnConnecting = true;
        activity.vpnConnected = false;
        // delayStep restarts for each connection attempt, so getConnectedDelay can hand out its
        // sequence again.
        delayStep = 0;
    }

    /**
     * Returns an extra delay in ms, only for non-VIP users on the ipsec protocol, when no
     * connected ad is ready but one is still loading within 10 s of the connect attempt. On the
     * first step it returns 0 if rating_client and cancel_rate_card are false and connected_count
     * is at most 3. Otherwise successive calls return 2000, 1500, 1000 and 1000 ms, then 0, for at
     * most 5500 ms in total.
     */
    @Override
    public long getConnectedDelay(ServerInfo node) {
        if (node == null || UserManager.isVip()) {
            return 0;
        }
        if (!TextUtils.equals(node.protocol, "ipsec")) {
            return 0;
        }

        AdBase homeAd = AdManager.getAd(activity, "vpn_connected_cached", false, false);
        if (homeAd == null) {
            homeAd = AdManager.getAd(activity, "vpn_connected", false, false);
        }
        if (homeAd != null) {
            return 0;
        }

        if (delayStep <= 0 && !AppUtils.getPrefs(activity).getBoolean("rating_client", false) && AppUtils.getPrefs(activity).getLong("connected_count", 0) <= 3 && !AppUtils.getPrefs(activity).getBoolean("cancel_rate_card", false)) {
            return 0;
        }

        // connectAttemptTime is an absolute timestamp, so this gives the time since the attempt;
        // past 10 s no further delay is given.
        long lastConnectMs = System.currentTimeMillis() - activity.connectAttemptTime;
        if (lastConnectMs > 10_000) {
            return 0;
        }

        List<AdBase> list = AdManager.getAdList("vpn_connected");
        boolean contain = false;
        if (list != null) {
            for (AdBase ad : list) {
                if (ad.isLoading()) {
                    contain = true;
                    break;
                }
            }
        }

        if (!contain) {
            return 0;
        }

        if (delayStep == 0) {
            delayStep++;
            return 2000;
        } else if (delayStep == 1) {
            delayStep++;
            return 1500;
        } else if (delayStep == 2 || delayStep == 3) {
            delayStep++;
            return 1000;
        }
        return 0;
    }

    @Override
    public void onConnected(final ServerInfo node) {
        activity.vpnConnected = true;
        // Resetting firstShow makes the next poll step pass true for both getAd flags.
        firstShow = true;
        vpnConnecting = false;
        handler.sendEmptyMessageDelayed(MSG_RELOAD_CONNECTED_AD, 1000);
        // The options menu is rebuilt only when no current server is set.
        if (activity.currentServer == null) {
            activity.invalidateOptionsMenu();
        }
    }

    @Override
    public void onDisconnected(ServerInfo lastNode) {
        vpnConnecting = false;
        // The menu is rebuilt only on a real change from connected while no current server is set;
        // vpnConnected is cleared either way.
        if (activity.currentServer == null && activity.vpnConnected) {
            activity.vpnConnected = false;
            activity.invalidateOptionsMenu();
        } else {
            activity.vpnConnected = false;
        }
    }

    @Override
    public void onStateChanged() {
        // no-op
    }

    @Override
    public boolean isReady(ServerInfo node) {
        return false;
    }

    @Override
    public boolean onWarning(int code, String msg) {
        return false;
    }

    /**
     * Ads leave failover to the other listeners.
     */
    @Override
    public boolean onSwitchPort(int port, String proto) {
        return false;
    }

    /**
     * Server switching is likewise left to the other listeners.
     */
    @Override
    public boolean onSwitchServer(ServerInfo server) {
        return false;
    }

    @Override
    public void onFailure(int code, String message) {
        // A failed attempt clears connecting, so a waiting connected-ad poll can continue.
        vpnConnecting = false;
        activity.vpnConnected = false;
    }

    /**
     * Attached only to non-native return ads in showReturnAd; unlike the connected-ad listener, it
     * calls requestConnect after recording the show.
     */
    private AdListener fullAdListener = new AdListener() {
        @Override
        public void onAdShown() {
            super.onAdShown();
            ((AppContext) activity.getApplication()).setLastAdShowTime(System.currentTimeMillis());
            ((AppContext) activity.getApplication()).setAdShowing(true);
            AppUtils.getPrefs(activity).edit().putLong("last_show_full_ad_time", System.currentTimeMillis()).apply();
            activity.requestConnect();
        }

        @Override
        public void onAdClicked() {
            super.onAdClicked();
            adShown = true;
            ((AppContext) activity.getApplication()).setAdShowing(false);
        }
    };
}
