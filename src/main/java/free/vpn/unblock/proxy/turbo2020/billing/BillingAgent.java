/*
 * Runs in-app purchases for a stack of activities through one shared instance that wraps a
 * BillingClient. It starts purchase flows, holding one request until the client is ready, and
 * hands each new purchase to a background thread. That thread posts the purchase to the
 * verify-order API and updates the stored user. Purchase tokens move through string sets in the
 * "billing.prefs" preferences (pending, finished, illegal, pending-consumed), and these decide on
 * each purchases update whether a token is verified again, consumed or skipped. Progress, error
 * and success dialogs are shown on the topmost tracked activity, mostly closing one another, and
 * analytics events are logged by purchase source.
 */
package free.vpn.unblock.proxy.turbo2020.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.net.VpnStep;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;
import free.vpn.unblock.proxy.turbo2020.d.ToastUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Observes the lifecycle of every tracked activity, so the resume and destroy handlers below run
 * once for each such activity's event.
 */
public class BillingAgent implements LifecycleObserver {
    /**
     * The shared agent; onDestroy sets it to null once the last tracked activity is gone, so the
     * next getInstance builds a fresh agent and client.
     */
    private static BillingAgent instance;
    /**
     * Activities in registration order; the last one hosts every dialog, purchase launch and
     * preference read below.
     */
    private LinkedList<AppCompatActivity> activityStack;
    private BillingClient billingClient;
    /**
     * A purchase requested while the client was not ready; onSetupFinished replays it once setup
     * reports 0.
     */
    private String pendingSku;
    private String pendingExtraSku;
    private String pendingSource;
    /**
     * The last list the client reported; it may be null before the first update and is replayed to
     * each newly added listener.
     */
    private List<Purchase> purchases;
    private Dialog processDialog;
    /**
     * Set by launchPurchase and cleared by any observed destroy; the congrats, process, error and
     * services dialogs show only while it is true, so verifications started outside a user flow
     * stay silent.
     */
    private boolean inFlow = false;
    private AlertDialog gmsErrorDialog;
    private Dialog verifyErrorDialog;
    private AlertDialog congratsDialog;
    private DialogInterface.OnDismissListener dismissListener;
    /**
     * Chooses the analytics event name in reportSuccess and reportFailure; only setSource writes
     * it, not the source passed to launchPurchase.
     */
    private String source;
    /**
     * The sku most recently passed to launchPurchase, reported as vip_type for every success or
     * failure event.
     */
    private String sku;

    private List<PurchaseListener> listeners = new ArrayList<>();

    /**
     * Registers the first activity and builds the client with a listener that calls back into this
     * agent; the contains check always passes on the fresh list.
     */
    private BillingAgent(AppCompatActivity activity) {
        activityStack = new LinkedList<>();
        BillingListener listener = new BillingListener();
        if (!activityStack.contains(activity)) {
            activityStack.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }
        billingClient = new BillingClient(activity, listener);
    }

    /**
     * The activity argument creates the client only on the first call; later calls just add an
     * activity not already tracked and observe its lifecycle.
     */
    public static BillingAgent getInstance(AppCompatActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        if (!instance.activityStack.contains(activity)) {
            instance.activityStack.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }
        return instance;
    }

    /**
     * A newly added listener is called at once with the current purchases, which may be null; null
     * and duplicate listeners are ignored.
     */
    public void addListener(PurchaseListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            listener.onPurchasesUpdated(purchases);
        }
    }

    public void removeListener(PurchaseListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Because every tracked activity is observed, the resume of any of them reconnects the client,
     * but only while getState() returns 0.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        if (billingClient != null && billingClient.getState() == 0) {
            billingClient.connect();
        }
    }

    /**
     * Runs on the destroy of any tracked activity. It removes at most the first finishing one, so
     * an activity destroyed without finishing stays in the stack. Once the stack is empty the
     * client is released and the singleton cleared.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        inFlow = false;
        if (!activityStack.isEmpty()) {
            for (AppCompatActivity ac : activityStack) {
                if (ac != null && ac.isFinishing()) {
                    ac.getLifecycle().removeObserver(this);
                    activityStack.remove(ac);
                    // Breaking right after the removal keeps the for-each loop from going on over
                    // the modified LinkedList, which would throw ConcurrentModificationException.
                    break;
                }
            }
        }

        if (activityStack.isEmpty()) {
            if (billingClient != null) {
                billingClient.release();
            }
            instance = null;
        }
    }

    /**
     * Forwards straight to the client; results arrive on the caller's listener, not through this
     * agent.
     */
    public void querySkuDetails(String skuType, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingClient != null) {
            billingClient.querySkuDetails(skuType, skuList, listener);
        }
    }

    /**
     * Called from the verification worker thread, so the body is posted to the UI thread. It
     * closes the progress, error and services dialogs before showing success. The dismiss listener
     * is attached only when the dialog is built, so a later setDismissListener does not reach a
     * dialog that already exists.
     */
    @SuppressLint("InflateParams")
    private void showCongratsDialog() {
        if (activityStack.isEmpty()) {
            return;
        }
        final Activity activity = activityStack.getLast();
        if (!inFlow || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProcessDialog();
                dismissErrorDialog();
                dismissGmsDialog();

                if (congratsDialog == null) {
                    View view = activity.getLayoutInflater().inflate(R.layout.layout_congrat_remove_ad, null);
                    congratsDialog = new AlertDialog.Builder(activity)
                            .setView(view)
                            .create();
                    if (dismissListener != null) {
                        congratsDialog.setOnDismissListener(dismissListener);
                    }
                    view.findViewById(R.id.congratsBtn).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Clearing the field makes the next success build a new dialog on
                            // whichever activity is then on top.
                            if (congratsDialog.isShowing()) {
                                congratsDialog.dismiss();
                                congratsDialog = null;
                            }
                        }
                    });
                    congratsDialog.setCanceledOnTouchOutside(false);
                    if (congratsDialog.getWindow() != null) {
                        congratsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    }
                }

                if (!congratsDialog.isShowing()) {
                    // The host may finish between posting and running, and show() then throws; the
                    // exception is swallowed so the purchase path does not crash.
                    try {
                        congratsDialog.show();
                    } catch (Exception ignored) {

                    }
                }
            }
        });
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Does nothing if the dialog is already up, no activity is tracked, the top activity is
     * finishing, no flow is active, or the success dialog is showing, so progress never covers
     * success. Back can cancel it but an outside touch cannot.
     */
    private void showProcessDialog() {
        if (processDialog != null && processDialog.isShowing()) {
            return;
        }

        if (activityStack.isEmpty()) {
            return;
        }

        final AppCompatActivity activity = activityStack.getLast();
        if (activity.isFinishing() || !inFlow) {
            return;
        }

        if (congratsDialog != null && congratsDialog.isShowing()) {
            return;
        }

        if (processDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            builder.setView(R.layout.layout_billing_process);
            processDialog = builder.create();
            processDialog.setCanceledOnTouchOutside(false);
        }
        try {
            dismissGmsDialog();
            dismissErrorDialog();
            processDialog.show();
        } catch (Exception ignored) {

        }
    }

    /**
     * Posted to the UI thread because the verification worker also calls it; the field is cleared
     * only when the dialog was showing, so the next show builds on the current top activity.
     */
    private void dismissProcessDialog() {
        if (activityStack.isEmpty()) {
            return;
        }
        activityStack.getLast().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (processDialog != null && processDialog.isShowing()) {
                    try {
                        processDialog.dismiss();
                    } catch (Exception ignored) {

                    }
                    processDialog = null;
                }
            }
        });

    }

    /**
     * Records a token whose verification got a server reply; callers pass purchase tokens despite
     * the parameter name.
     */
    private static void addFinishedOrder(Context ctx, String orderId) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("finished_order", new HashSet<String>());
        // The set from getStringSet must not be changed in place, so it is copied; a write happens
        // only when add changes the set.
        orders = new HashSet<>(orders);
        if (orders.add(orderId)) {
            preferences.edit().putStringSet("finished_order", orders).apply();
        }
    }

    /**
     * Used when a consume succeeds, so the token is no longer treated as already verified.
     */
    private static void removeFinishedOrder(Context ctx, String orderId) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("finished_order", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.remove(orderId)) {
            preferences.edit().putStringSet("finished_order", orders).apply();
        }
    }

    private static boolean hasFinishedOrder(Context ctx, String orderId) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("finished_order", new HashSet<String>());
        return orders.contains(orderId);
    }

    /**
     * Marks a token whose verification thread has started; VerifyOrderTask removes the mark when
     * it ends, whatever the outcome.
     */
    private static void addPendingSku(Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("pending_sku", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.add(token)) {
            preferences.edit().putStringSet("pending_sku", orders).apply();
        }
    }

    private static void removePendingSku(Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("pending_sku", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.remove(token)) {
            preferences.edit().putStringSet("pending_sku", orders).apply();
        }
    }

    private static boolean hasPendingSku(Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("pending_sku", new HashSet<String>());
        return orders.contains(token);
    }

    /**
     * True while any token still awaits a successful consume callback.
     */
    public static boolean hasPendingConsumed(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("order_pending_consumed", new HashSet<String>());
        return !orders.isEmpty();
    }

    /**
     * Holds tokens queued for consumption; only onConsumeFinished with code 0 removes one.
     */
    private static void addPendingConsumed(Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("order_pending_consumed", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.add(token)) {
            preferences.edit().putStringSet("order_pending_consumed", orders).apply();
        }
    }

    private static void removePendingConsumed(Context ctx, String token) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("order_pending_consumed", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.remove(token)) {
            preferences.edit().putStringSet("order_pending_consumed", orders).apply();
        }
    }

    /**
     * Tokens for which the server answered code 6, 3 or 7; nothing here removes them, so they stay
     * marked across launches.
     */
    private static void addIllegalOrder(Context ctx, String orderId) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("illegal_orders", new HashSet<String>());
        orders = new HashSet<>(orders);
        if (orders.add(orderId)) {
            preferences.edit().putStringSet("illegal_orders", orders).apply();
        }
    }

    private static boolean hasIllegalOrder(Context ctx, String orderId) {
        SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
        Set<String> orders = preferences.getStringSet("illegal_orders", new HashSet<String>());
        return orders.contains(orderId);
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * Logs nothing when source or vipType is empty, no activity is tracked, or the source matches
     * no case. vpn_connected is written as "true" or "false".
     */
    private void reportSuccess(String vipType) {
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(vipType) && activityStack != null && !activityStack.isEmpty()) {
            Activity activity = activityStack.getLast();
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", vipType);
            params.put("vpn_connected", String.valueOf(VpnManager.ensureInstance(activity).isServiceRunning()));
            switch (source) {
                case "menu":
                    AppUtils.logEvent(activity, "vip_menu_page_succ", params);
                    break;
                case "server":
                    AppUtils.logEvent(activity, "vip_server_page_succ", params);
                    break;
                case "festival":
                    AppUtils.logEvent(activity, "vip_server_festival_page_succ", params);
                    break;
                case "server_try":
                    AppUtils.logEvent(activity, "vip_server_try_succ", params);
                    break;
                case "festival_try":
                    AppUtils.logEvent(activity, "vip_server_festival_try_succ", params);
                    break;
                case "home":
                    AppUtils.logEvent(activity, "vip_connected_page_succ", params);
                    break;
                case "guide":
                    AppUtils.logEvent(activity, "vip_guide_succ", params);
                    break;
                case "home_try_free":
                    AppUtils.logEvent(activity, "vip_home_try_free_succ", params);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Unlike reportSuccess, it has no cases for "server_try" or "festival_try", so those sources
     * log no failure event; reason carries the raw response code.
     */
    private void reportFailure(String vipType, int reason) {
        if (!TextUtils.isEmpty(source) && !TextUtils.isEmpty(vipType) && activityStack != null && !activityStack.isEmpty()) {
            Activity activity = activityStack.getLast();
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", vipType);
            params.put("vpn_connected", String.valueOf(VpnManager.ensureInstance(activity).isServiceRunning()));
            params.put("reason", String.valueOf(reason));
            switch (source) {
                case "menu":
                    AppUtils.logEvent(activity, "vip_menu_page_fail", params);
                    break;
                case "server":
                    AppUtils.logEvent(activity, "vip_server_page_fail", params);
                    break;
                case "festival":
                    AppUtils.logEvent(activity, "vip_server_festival_page_fail", params);
                    break;
                case "home":
                    AppUtils.logEvent(activity, "vip_connected_page_fail", params);
                    break;
                case "guide":
                    AppUtils.logEvent(activity, "vip_guide_fail", params);
                    break;
                case "home_try_free":
                    AppUtils.logEvent(activity, "vip_home_try_free_fail", params);
                    break;
                default:
                    break;
            }
        }
    }

    public void startPurchase(String sku, String source) {
        launchPurchase(sku, null, source);
    }

    /**
     * Marks a flow active and stores the sku for reports. With a ready client it launches now,
     * passing a non-empty extraSku as a one-element list. Otherwise it stores the request and
     * shows progress until onSetupFinished replays it. Nothing happens when no activity is
     * tracked.
     */
    public void launchPurchase(final String sku, final String extraSku, final String source) {
        if (activityStack.isEmpty()) {
            return;
        }
        AppCompatActivity activity = activityStack.getLast();
        inFlow = true;
        this.sku = sku;

        if (billingClient != null && billingClient.isReady()) {
            if (TextUtils.isEmpty(extraSku)) {
                billingClient.launchPurchase(activity, sku, source);
            } else {
                List<String> skuList = new ArrayList<>();
                skuList.add(extraSku);
                billingClient.launchPurchase(activity, sku, skuList, source);
            }
            pendingSku = null;
            pendingSource = null;
        } else {
            pendingSku = sku;
            pendingSource = source;
            pendingExtraSku = extraSku;
            showProcessDialog();
        }
    }

    /**
     * True for every sku, null included, except "remove_ads_managed"; only that sku is consumed
     * after verification.
     */
    private static boolean isConsumableSku(String sku) {
        return !TextUtils.equals(sku, "remove_ads_managed");
    }

    /**
     * Does the network verification off the main thread. It keeps the application context so no
     * activity is held, and a weak agent reference so a released agent can still be collected.
     */
    private static class VerifyOrderTask extends Thread {
        private Context appContext;
        private WeakReference<BillingAgent> agentRef;
        private Purchase purchase;

        VerifyOrderTask(Context ctx, BillingAgent agent, Purchase purchase) {
            appContext = ctx.getApplicationContext();
            agentRef = new WeakReference<>(agent);
            this.purchase = purchase;
            SharedPreferences preferences = ctx.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
            // The start time is stored under the token itself; onPurchasesUpdated reads it to
            // space out repeat verifications.
            preferences.edit().putLong(purchase.getPurchaseToken(), System.currentTimeMillis()).apply();
        }

        @Override
        public void run() {
            super.run();
            VpnHelper.loadBackupApiServers();
            try {
                JSONObject params = new JSONObject();
                params.put("user_id", UserManager.userInfo.userId);
                params.put("token", UserManager.userInfo.token);
                params.put("orderId", purchase.getOrderId());
                params.put("packageName", purchase.getPackageName());
                params.put("productId", purchase.getSku());
                params.put("purchaseTime", purchase.getPurchaseTime());
                params.put("purchaseToken", purchase.getPurchaseToken());
                params.put("data_signature", purchase.getSignature());
                String url = ApiServers.getUrl(ApiServers.ApiType.VERIFY_ORDER);
                Map<String, String> headers = new HashMap<>();
                headers.put("Accept-Encoding", "gzip");
                String jsonStr = HttpClient.getInstance().postJson(url, headers, params);
                JSONObject response = new JSONObject(jsonStr);
                // Any parseable reply marks the token finished before its code is read; a network
                // or JSON failure skips this and lands in the catch.
                BillingAgent.addFinishedOrder(appContext, purchase.getPurchaseToken());
                int code = response.getInt("code");
                BillingAgent agent = agentRef.get();
                if (code == 0) {
                    JSONObject data = response.getJSONObject("data");
                    String productId = data.optString("product_id");
                    long expireTime = data.optLong("expire_time", 0L);
                    boolean autoRenewing = data.optBoolean("auto_renewing", false);
                    long requestTime = data.optLong("request_time", 0L);
                    boolean originalVip = UserManager.isUnlimited();
                    UserManager.userInfo.productId = productId;
                    UserManager.userInfo.expireTime = expireTime;
                    UserManager.userInfo.autoRenewing = autoRenewing;
                    // Shifts the server time by the default zone's offset at expireTime. Example:
                    // at +8h, a requestTime of 1,000,000 becomes 1,000,000 + 28,800,000 =
                    // 29,800,000. If either value is missing, the device's current time is used.
                    if (requestTime != 0 && expireTime != 0) {
                        UserManager.userInfo.requestTime = requestTime + TimeZone.getDefault().getOffset(expireTime);
                    } else {
                        UserManager.userInfo.requestTime = System.currentTimeMillis();
                    }
                    UserManager.saveUser(appContext, UserManager.userInfo);
                    // Broadcasts the refresh step so other components reload the user info just
                    // saved.
                    Intent intent = new Intent(ActionNames.getAction(appContext));
                    intent.putExtra("step", VpnStep.STEP_REFRESH_USER_INFO);
                    appContext.sendBroadcast(intent);

                    // Success dialog, event and server refresh happen only when the user moves
                    // from not unlimited to unlimited; a purchase for an already unlimited user
                    // updates silently.
                    if (!originalVip && UserManager.isUnlimited()) {
                        Map<String, String> params2 = new HashMap<>();
                        params2.put("vip_type", purchase.getSku());
                        params2.put("vpn_connected", String.valueOf(VpnManager.ensureInstance(appContext).isServiceRunning()));
                        AppUtils.logEvent(appContext, "vip_change_succ", params2);

                        if (agent != null) {
                            agent.showCongratsDialog();
                        }

                        // A running fetch is asked to restart, so the server list is fetched after
                        // the new status rather than before it.
                        if (ServerListFetcher.isRunning()) {
                            ServerListFetcher.requestRestart();
                        } else {
                            VpnManager.ensureInstance(appContext).fetchServers(true);
                        }
                    }
                } else {
                    // These codes mark the token illegal, so onPurchasesUpdated stops verifying
                    // it. Other non-zero codes leave it finished but not illegal, and it is
                    // verified again unless the user is VIP.
                    if (code == 6
                            || code == 3
                            || code == 7) {
                        BillingAgent.addIllegalOrder(appContext, purchase.getPurchaseToken());
                    }
                }

                // For the one sku that isConsumableSku rejects, the token is queued for
                // consumption whatever the server code was.
                if (!isConsumableSku(purchase.getSku())) {
                    BillingAgent.addPendingConsumed(appContext, purchase.getPurchaseToken());
                    if (agent != null) {
                        agent.consumePurchase(purchase);
                    }
                }

                // The progress dialog is closed here only on a reply; on an exception, the error
                // dialog closes it instead.
                if (agent != null) {
                    agent.dismissProcessDialog();
                }
            } catch (Exception e) {
                // Any network, JSON or missing-field error opens the retry dialog, if the agent
                // still exists, and logs a failure event.
                if (agentRef.get() != null) {
                    agentRef.get().showVerifyErrorDialog(purchase);
                }

                Map<String, String> params = new HashMap<>();
                params.put("vip_type", purchase.getSku());
                params.put("vpn_connected", String.valueOf(VpnManager.ensureInstance(appContext).isServiceRunning()));
                AppUtils.logEvent(appContext, "vip_change_fail", params);
            }
            // The pending mark is cleared on both paths, so the next purchases update uses the
            // 60-second rule, not the 120-second one, for this token.
            removePendingSku(appContext, purchase.getPurchaseToken());
        }
    }

    /**
     * Not posted to the UI thread; it is called from UI runnables and from showProcessDialog. The
     * field is cleared even when the dialog was not showing.
     */
    private void dismissErrorDialog() {
        if ((verifyErrorDialog != null) && (verifyErrorDialog.isShowing())) {
            try {
                verifyErrorDialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        verifyErrorDialog = null;
    }

    /**
     * Called from the worker thread, so the dialog is built on the UI thread, and not at all while
     * success is showing. Retry starts a fresh task, which also resets the token's start time. The
     * other button opens feedback.
     */
    private void showVerifyErrorDialog(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }

        final Activity activity = activityStack.getLast();
        if (activity.isFinishing() || !inFlow) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProcessDialog();
                dismissErrorDialog();
                dismissGmsDialog();

                if (congratsDialog != null && congratsDialog.isShowing()) {
                    return;
                }

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            showProcessDialog();
                            new VerifyOrderTask(activity, BillingAgent.this, purchase).start();
                        } else {
                            AppUtils.openFeedback(activity);
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.vip_sync_failed);
                builder.setMessage(R.string.vip_error_verify_order);
                builder.setPositiveButton(R.string.retry, listener);
                builder.setNegativeButton(R.string.unable_connect_feedback, listener);
                verifyErrorDialog = builder.show();
            }
        });
    }

    /**
     * Posted to the UI thread because the worker calls it. If the client is not ready nothing is
     * consumed, and the token stays queued; onPurchasesUpdated retries it for tokens that are
     * finished and either illegal or held by a VIP user.
     */
    private void consumePurchase(final Purchase purchase) {
        if (activityStack.isEmpty()) {
            return;
        }
        Activity activity = activityStack.getLast();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {
                    billingClient.consumeToken(purchase.getPurchaseToken());
                }
            }
        });
    }

    /**
     * Receives the client's callbacks and drives dialogs, preferences and verification through the
     * enclosing agent's state.
     */
    private class BillingListener implements BillingClient.BillingClientListener {

        @Override
        public void onSetupFinished(int billingResponse) {
            dismissProcessDialog();
            if (activityStack.isEmpty()) {
                return;
            }

            Activity activity = activityStack.getLast();

            // Availability is stored as false only for response 3 and true for every other
            // response, errors included.
            if (billingResponse == 3) {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putBoolean("is_billing_available", false).apply();
            } else {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE).edit().putBoolean("is_billing_available", true).apply();
            }

            if (billingResponse == -1) {
                showGmsErrorDialog();
            }

            // Replays the request held by launchPurchase and then clears it, so a later setup does
            // not launch it a second time.
            if (billingResponse == 0 && !activity.isFinishing() && !TextUtils.isEmpty(pendingSku) && !TextUtils.isEmpty(pendingSource)) {
                launchPurchase(pendingSku, pendingExtraSku, pendingSource);
                pendingSku = null;
                pendingSource = null;
                pendingExtraSku = null;
            }
        }

        @Override
        public void onConsumeFinished(String purchaseToken, int responseCode) {
            if (activityStack.isEmpty()) {
                return;
            }
            Activity activity = activityStack.getLast();
            // Only code 0 clears both marks; any other code keeps the token queued and finished
            // for a later retry.
            if (responseCode == 0) {
                BillingAgent.removePendingConsumed(activity, purchaseToken);
                BillingAgent.removeFinishedOrder(activity, purchaseToken);
            }
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            BillingAgent.this.purchases = purchases;
            for (PurchaseListener l : listeners) {
                l.onPurchasesUpdated(BillingAgent.this.purchases);
            }

            if (activityStack.isEmpty()) {
                return;
            }
            Activity activity = activityStack.getLast();

            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    if (BillingAgent.hasFinishedOrder(activity, purchase.getPurchaseToken())) {
                        // A finished token that is illegal, or held by a VIP user, is never
                        // verified again; it is only consumed if it is the rejected sku.
                        if (hasIllegalOrder(activity, purchase.getPurchaseToken()) || UserManager.isVip()) {
                            if (!isConsumableSku(purchase.getSku())) {
                                addPendingConsumed(activity, purchase.getPurchaseToken());
                                billingClient.consumeToken(purchase.getPurchaseToken());
                            }
                            continue;
                        }
                    }
                    // Don't re-verify a token within a minute of its last verification start.
                    SharedPreferences preferences = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
                    long saveTime = preferences.getLong(purchase.getPurchaseToken(), 0L);
                    // A pending token whose thread started more than 120 s ago (say 130 s) is
                    // verified again; at 70 s it is skipped. A never-verified token reads a
                    // saveTime of 0, so its elapsed time is huge and it goes straight to
                    // verification.
                    if (hasPendingSku(activity, purchase.getPurchaseToken())) {
                        if (System.currentTimeMillis() - saveTime > 120 * 1000L) {
                            reportSuccess(sku);
                            addPendingSku(activity, purchase.getPurchaseToken());
                            showProcessDialog();
                            new VerifyOrderTask(activity, BillingAgent.this, purchase).start();
                        }
                        continue;
                    } else if (System.currentTimeMillis() - saveTime <= 60 * 1000L) {
                        continue;
                    }

                    // The success event uses the last launched sku, not this purchase's sku.
                    reportSuccess(sku);
                    addPendingSku(activity, purchase.getPurchaseToken());
                    showProcessDialog();
                    new VerifyOrderTask(activity, BillingAgent.this, purchase).start();
                }
            }
        }

        @Override
        public void onGmsError(int errorCode) {
            // Shows the services dialog (only during a flow) and reports the failure with the
            // error code as reason.
            showGmsErrorDialog();
            reportFailure(sku, errorCode);
        }

        @Override
        public void onPurchaseError(int responseCode) {
            reportFailure(sku, responseCode);
        }

        /**
         * With no tracked activity, nothing is reported. The toast appears only when a progress
         * dialog was showing, which ties it to a purchase the user is waiting on.
         */
        @Override
        public void onBillingError(int responseCode) {
            if (activityStack.isEmpty()) {
                return;
            }
            reportFailure(sku, responseCode);
            Activity activity = activityStack.getLast();

            if (processDialog != null && processDialog.isShowing()) {
                dismissProcessDialog();
                ToastUtil.showToast(activity, R.string.google_play_console_error);
            }
        }
    }

    /**
     * Clears the field only when the dialog was showing; one closed by its own buttons is kept and
     * reused.
     */
    private void dismissGmsDialog() {
        if (gmsErrorDialog != null && gmsErrorDialog.isShowing()) {
            try {
                gmsErrorDialog.dismiss();
            } catch (Exception ignored) {
            }
            gmsErrorDialog = null;
        }
    }

    /**
     * Not shown over itself or the success dialog, or outside a flow. Retry shows progress and
     * reconnects; onSetupFinished then closes that progress. Cancel has an empty handler, so its
     * click only closes the dialog.
     */
    private void showGmsErrorDialog() {
        if (gmsErrorDialog != null && gmsErrorDialog.isShowing()) {
            return;
        }

        if (congratsDialog != null && congratsDialog.isShowing()) {
            return;
        }

        if (activityStack.isEmpty()) {
            return;
        }

        final Activity activity = activityStack.getLast();
        if (!inFlow || activity.isFinishing()) {
            return;
        }

        if (gmsErrorDialog == null) {
            gmsErrorDialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.vip_google_play_service_unavailable)
                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (billingClient != null) {
                                showProcessDialog();
                                billingClient.retryConnection();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .create();
            gmsErrorDialog.setCanceledOnTouchOutside(false);
        }
        try {
            dismissErrorDialog();
            dismissProcessDialog();
            gmsErrorDialog.show();
        } catch (Exception ignored) {
        }
    }
}
