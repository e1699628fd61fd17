package co.mellevel.lib.ad.report;

import android.content.Context;

import co.mellevel.lib.stat.StatLogger;

/**
 * Analytics events of the ads.
 */
public class AdReporter {

    /**
     * Logs prefix + placement with the ad's type as its value.
     */
    public static void reportEvent(Context context, String prefix, String placement, String adName) {
        StatLogger.logEvent(context, prefix + placement, adName);
    }

    /**
     * The user came back within moments of leaving for an ad.
     */
    public static void reportQuickReturn(Context context) {
        StatLogger.logEvent(context, "sdk100_quick_return");
    }
}
