package co.mellevel.lib.fb.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.stat.config.ConfigFetcher;

/**
 * The feedback configuration (configuration key "ac_fb_config") and the details that go with a
 * feedback.
 */
public class FeedbackUtils {
    public static JSONObject getConfig(Context context) {
        ConfigFetcher.init(context);
        return ConfigFetcher.getConfig("ac_fb_config");
    }

    /**
     * Null when the configuration lacks the key.
     */
    public static String getConfigString(Context context, String key) {
        JSONObject config = getConfig(context);
        return config == null ? null : config.optString(key, null);
    }

    /**
     * User id, app version, system and device, one a line.
     */
    public static String formatUserInfo(Context context, int userId) {
        return "User ID: " + userId
                + "\nApp: " + VpnHelper.getVersionName(context) + " (" + VpnHelper.getVersionCode(context) + ")"
                + "\nAndroid: " + Build.VERSION.RELEASE
                + "\nDevice: " + Build.MANUFACTURER + " " + Build.MODEL;
    }
}
