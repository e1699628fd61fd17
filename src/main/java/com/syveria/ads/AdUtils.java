/*
 * Small helpers for the ad code: network state from VpnHelper, and a lookup of a source name in
 * the configuration's excluded_sources array.
 */
package com.syveria.ads;

import android.content.Context;

import org.json.JSONArray;

import co.mellevel.lib.core.VpnHelper;

public class AdUtils {

    static boolean isNetworkAvailable(Context context) {
        return VpnHelper.isNetworkConnected(context);
    }

    /**
     * Whether ads of this source are turned off (the config's excluded_sources).
     */
    static boolean isExcluded(Context context, String sourceName) {
        JSONArray excluded = AdConfig.getConfig(context).optJSONArray("excluded_sources");
        // The configuration is read on every call. With no array, or no equal entry, the source is
        // not excluded; a non-string entry is compared by its string form.
        for (int i = 0; excluded != null && i < excluded.length(); i++) {
            if (excluded.optString(i).equals(sourceName)) {
                return true;
            }
        }
        return false;
    }
}
