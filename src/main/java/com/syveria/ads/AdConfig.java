package com.syveria.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import co.mellevel.lib.core.VpnHelper;
import io.fabric.sdk.android.services.b.i;

/**
 * The SDK's settings: the bundled asset syveria_ads.json (ad server, placements, excluded
 * sources) and the values it stores, plus what it knows of the user.
 */
public class AdConfig {
    private static final String PREFS = "syveria_ads";
    private static JSONObject config;

    static synchronized JSONObject getConfig(Context context) {
        if (config == null) {
            String text = VpnHelper.readAssetText(context, "syveria_ads.json");
            try {
                config = new JSONObject(text == null ? "{}" : text);
            } catch (JSONException e) {
                config = new JSONObject();
            }
        }
        return config;
    }

    /**
     * The time (epoch seconds) stored by setNextUpdate, 0 when none is.
     */
    static int getLastUpdate(Context context) {
        return prefs(context).getInt("next_update", 0);
    }

    static void setNextUpdate(Context context, int epochSeconds) {
        prefs(context).edit().putInt("next_update", epochSeconds).apply();
    }

    /**
     * The user's country code, "??" when unknown.
     */
    public static String locate(Context context) {
        return VpnHelper.getCountryCode(context);
    }

    /**
     * A rooted device.
     */
    public static boolean isSuspicious(Context context) {
        return i.g(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
