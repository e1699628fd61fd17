package co.mellevel.lib.stat.config;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.core.VpnHelper;

/**
 * Configuration values, read from the bundled asset configs/remote_config.json.
 */
public class ConfigFetcher {
    private static JSONObject config;

    public static synchronized void init(Context context) {
        if (config != null) {
            return;
        }
        String text = VpnHelper.readAssetText(context, "configs/remote_config.json");
        try {
            config = new JSONObject(text == null ? "{}" : text);
        } catch (JSONException e) {
            config = new JSONObject();
        }
    }

    /**
     * Null for a key the configuration lacks, or before init.
     */
    public static synchronized JSONObject getConfig(String key) {
        return config == null ? null : config.optJSONObject(key);
    }
}
