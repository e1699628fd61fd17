package com.syveria.ads;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.stat.config.ConfigFetcher;
import io.fabric.sdk.android.services.b.i;

/**
 * The SDK's settings: the syveria_ads configuration (ad server, placements, excluded
 * sources) and the values it stores, plus what it knows of the user.
 */
public class AdConfig {
    private static final String PREFS = "syveria_ads";

    static JSONObject getConfig(Context context) {
        ConfigFetcher.init(context);
        JSONObject config = ConfigFetcher.getConfig("syveria_ads");
        return config != null ? config : new JSONObject();
    }

    /**
     * The time (epoch seconds) stored by setNextUpdate, 0 when none is.
     */
    static int getNextUpdate(Context context) {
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
