/*
 * On a background thread, posts the account's user id to the remain API and copies the returned
 * product id, expiry time, auto-renew flag and an adjusted request time into the account. The
 * account is then saved through UserManager, the query time is stored in preferences, and a
 * STEP_REFRESH_USER_INFO step broadcast is sent. isRemainTimeStale uses that stored time and the
 * static running flag to tell callers whether to query again, and start refuses to run while
 * another query is in progress.
 */
package co.mellevel.lib.net;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.Account;

public class RemainTimeQueryThread extends Thread {
    private Context context;
    private Account user;
    /**
     * Static and volatile, so every instance and thread sees one flag; run sets it on entry and
     * clears it at the end.
     */
    private static volatile boolean running = false;

    /**
     * True when the last successful query was more than two hours (7,200,000 ms) ago and no query
     * is running. With no stored timestamp the value read is 0, so the first call returns true.
     */
    public static boolean isRemainTimeStale(Context context) {
        long lastTime = VpnHelper.getPrefs(context).getLong("key_last_query_remain_time_stamp", 0L);
        // 两小时没更新过
        return (System.currentTimeMillis() - lastTime) > 2 * 60 * 60 * 1000L && !running;
    }

    public RemainTimeQueryThread(Context context, Account user) {
        this.context = context.getApplicationContext();
        this.user = user;
    }

    @Override
    public synchronized void start() {
        // Returns silently, without starting the thread, when there is no account or a query is
        // running.
        if (user == null || running) {
            return;
        }
        super.start();
    }

    @Override
    public void run() {
        super.run();
        running = true;
        VpnHelper.loadBackupApiServers();
        String serviceId = null;
        try {
            boolean autoRenewing = false;
            long expireTIme = 0;
            long requestTime = 0;
            JSONObject data = new JSONObject();
            data.put("user_id", user.userId);
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            String jsonStr = HttpClient.getInstance().postJson(ApiServers.getUrl(ApiServers.ApiType.REMAIN), headers, data);
            JSONObject jsonObject = new JSONObject(jsonStr);
            // Written only after the response parses as JSON, so a failed request leaves the old
            // timestamp and lets isRemainTimeStale return true again.
            VpnHelper.getPrefs(context).edit().putLong("key_last_query_remain_time_stamp", System.currentTimeMillis()).apply();
            serviceId = jsonObject.optString("product_id");
            expireTIme = jsonObject.optLong("expire_time", 0);
            autoRenewing = jsonObject.optBoolean("auto_renewing", false);
            requestTime = jsonObject.optLong("request_time", 0);
            user.productId = serviceId;
            user.expireTime = expireTIme;
            user.autoRenewing = autoRenewing;
            // If either field is missing or zero, the device clock is used. Otherwise the server
            // time is shifted by the default time zone's offset at the expiry instant, for example
            // plus 28,800,000 ms in a UTC+8 zone.
            if (requestTime == 0 || expireTIme == 0) {
                requestTime = System.currentTimeMillis();
            } else {
                TimeZone tz = TimeZone.getDefault();
                requestTime += tz.getOffset(expireTIme);
            }
            user.requestTime = requestTime;
            // Replaces the shared account reference and saves it before broadcasting, so receivers
            // see the new values.
            UserManager.userInfo = user;
            UserManager.saveUser(context, user);
            Intent intent = new Intent(ActionNames.getStepAction(context));
            intent.putExtra("step", VpnStep.STEP_REFRESH_USER_INFO);
            context.sendBroadcast(intent);
        } catch (Exception ignored) {
        }
        // Also reached when the request or parsing throws an Exception, because the catch above
        // swallows it.
        running = false;
    }
}
