/*
 * Logs ad placement, impression and click events through StatLogger. Each event starts from the
 * map built by params, which holds the slot as text. Placement adds the placement id and extra,
 * while impressions and clicks share track and add the impression type.
 */
package com.syveria.ads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.stat.StatLogger;

/**
 * Ad events (placement, impression, click), sent to the app's analytics.
 */
public class AdEventTracker {

    static void trackPlacement(Context context, int slot, String placementId, long extra) {
        Map<String, String> params = params(slot);
        params.put("placement", placementId);
        params.put("extra", String.valueOf(extra));
        StatLogger.logEvent(context, "syveria_ad_placement", params);
    }

    static void trackImpression(Context context, int slotId, String impressionType) {
        track(context, "syveria_ad_impression", slotId, impressionType);
    }

    static void trackClick(Context context, int slotId, String impressionType) {
        track(context, "syveria_ad_click", slotId, impressionType);
    }

    private static void track(Context context, String event, int slotId, String impressionType) {
        Map<String, String> params = params(slotId);
        // String.valueOf turns a null impression type into the text "null" rather than a null
        // parameter.
        params.put("impression_type", String.valueOf(impressionType));
        StatLogger.logEvent(context, event, params);
    }

    /**
     * A new mutable HashMap on every call, so callers such as AdStatsReporter can add their own
     * keys.
     */
    static Map<String, String> params(int slot) {
        Map<String, String> params = new HashMap<>();
        params.put("slot", String.valueOf(slot));
        return params;
    }
}
