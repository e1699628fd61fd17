package co.mellevel.lib.ad.util;

import android.content.Context;

import org.json.JSONObject;

import co.mellevel.lib.stat.config.ConfigFetcher;

/**
 * The app promoted in place of an ad (promote_app_config): btn_action, app_pkg_name, app_url and
 * use_track_url. Null when nothing is promoted.
 */
public class PromoteAppConfig {

    public static JSONObject getConfig(Context context) {
        return ConfigFetcher.getConfig("promote_app_config");
    }
}
