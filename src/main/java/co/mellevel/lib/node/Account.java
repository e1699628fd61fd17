package co.mellevel.lib.node;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activated device account and its subscription state.
 */
public class Account {
    private static final String REMOVE_ADS_PRODUCT = "remove_ads_managed";

    public String token;
    public String activatedAt;
    public int userId;
    public String productId;
    public long expireTime;
    public boolean autoRenewing;
    /**
     * Server time of the last subscription answer, in the local zone.
     */
    public long requestTime;

    public static Account fromJson(JSONObject json) {
        Account account = new Account();
        account.token = json.optString("token", null);
        account.activatedAt = json.optString("activated_at", null);
        account.userId = json.optInt("user_id", 0);
        account.productId = json.optString("product_id", null);
        account.expireTime = json.optLong("expire_time", 0L);
        account.autoRenewing = json.optBoolean("auto_renewing", false);
        account.requestTime = json.optLong("request_time", 0L);
        return account;
    }

    public static JSONObject toJson(Account account) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("token", account.token);
        json.put("activated_at", account.activatedAt);
        json.put("user_id", account.userId);
        json.put("product_id", account.productId);
        json.put("expire_time", account.expireTime);
        json.put("auto_renewing", account.autoRenewing);
        json.put("request_time", account.requestTime);
        return json;
    }

    /**
     * Paid: a running subscription or the one-time ad removal.
     */
    public boolean isVip() {
        return isUnlimited() || TextUtils.equals(productId, REMOVE_ADS_PRODUCT);
    }

    /**
     * The subscription runs past both the server's time of the last answer and the device clock.
     */
    public boolean isUnlimited() {
        return expireTime > requestTime && expireTime > System.currentTimeMillis();
    }
}
