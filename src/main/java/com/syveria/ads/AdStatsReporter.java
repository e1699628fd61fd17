/*
 * Logs ad-cache statistics through StatLogger, reusing AdEventTracker.params so every event
 * carries the slot. reportLoad adds the result code and the load time in milliseconds. Fetch,
 * empty and preparse share report, which adds a result only when one is given, so the empty event
 * carries the slot alone.
 */
package com.syveria.ads;

import android.content.Context;

import java.util.Map;

import co.mellevel.lib.stat.StatLogger;

/**
 * Statistics of the ad caches (loads, fetches, empty answers, pre-parsed hand-outs), sent to the
 * app's analytics.
 */
public class AdStatsReporter {

    static void reportLoad(Context context, int slot, int code, long loadingMs) {
        Map<String, String> params = AdEventTracker.params(slot);
        params.put("code", String.valueOf(code));
        params.put("ms", String.valueOf(loadingMs));
        StatLogger.logEvent(context, "syveria_ad_load", params);
    }

    static void reportFetch(Context context, String result, int slot) {
        report(context, "syveria_ad_fetch", result, slot);
    }

    static void reportEmpty(Context context, int slot) {
        report(context, "syveria_ad_empty", null, slot);
    }

    static void reportPreparse(Context context, String result, int slot) {
        report(context, "syveria_ad_preparse", result, slot);
    }

    private static void report(Context context, String event, String result, int slot) {
        Map<String, String> params = AdEventTracker.params(slot);
        if (result != null) {
            params.put("result", result);
        }
        StatLogger.logEvent(context, event, params);
    }
}
