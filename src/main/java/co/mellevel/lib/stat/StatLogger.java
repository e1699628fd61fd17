/*
 * Wraps Firebase Analytics in static overloads. The event-only, single-value and map overloads
 * each build a Bundle and end in the private Bundle overload. That overload alone stores the
 * application context and sends the event, and setUserUnlimited relies on that stored context.
 */
package co.mellevel.lib.stat;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * Analytics events of the library, sent to Firebase Analytics.
 */
public class StatLogger {
    /**
     * Rewritten by every logged event, from whichever thread logs it.
     */
    private static Context appContext;

    public static void logEvent(Context context, String event) {
        logEvent(context, event, new Bundle());
    }

    public static void logEvent(Context context, String event, String value) {
        Bundle bundle = new Bundle();
        // The single value always goes under the key "value".
        bundle.putString("value", value);
        logEvent(context, event, bundle);
    }

    public static void logEvent(Context context, String event, Map<String, String> params) {
        Bundle bundle = new Bundle();
        // A null map still logs the event, with an empty Bundle.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        logEvent(context, event, bundle);
    }

    public static void logEventWithParams(Context context, String event, Map<String, String> params) {
        logEvent(context, event, params);
    }

    public static void logEventWithValue(Context context, String event, String value) {
        logEvent(context, event, value);
    }

    private static void logEvent(Context context, String event, Bundle bundle) {
        // Keeping the application context stops the static field from holding on to an Activity or
        // Service passed in.
        appContext = context.getApplicationContext();
        FirebaseAnalytics.getInstance(appContext).logEvent(event, bundle);
    }

    /**
     * Marks the user as subscribed or not, once any event has given the library a context.
     */
    public static void setUserUnlimited(boolean unlimited) {
        if (appContext != null) {
            FirebaseAnalytics.getInstance(appContext).setUserProperty("user_unlimited", String.valueOf(unlimited));
        }
    }
}
