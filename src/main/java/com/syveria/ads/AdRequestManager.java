/*
 * Fetches a slot's in-house ads. requestAds calls onStart, builds a GET URL from the configured
 * server, and does the rest on an ExecutorManager thread. There it reads the response, parses it
 * into an AdResponse on status 200, logs the HTTP code, and hands the outcome to the callback
 * through a main-looper Handler. The singleton keeps the application context of whichever context
 * first calls getInstance.
 */
package com.syveria.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.net.HttpClient;
import co.mellevel.lib.stat.StatLogger;

/**
 * Asks the in-house ad server (AdConfig's "server") for the ads of a slot, off the main thread;
 * the callback hears the outcome on the main thread.
 */
public class AdRequestManager {
    /**
     * Prefix of the analytics parameters of a request.
     */
    public static final String DIMENSION_PREFIX = "dim_";

    private static AdRequestManager instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private AdRequestManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized AdRequestManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdRequestManager(context);
        }
        return instance;
    }

    /**
     * Requests up to count ads of the type for the slot; the result is logged as the event
     * eventPrefix + "request".
     */
    public void requestAds(final int slot, String type, final String dimensionPrefix, final String eventPrefix,
                           final ResultCallback<AdResponse> callback, String mode, int count) {
        // onStart runs synchronously on the calling thread, before the URL is built or any network
        // work starts.
        callback.onStart();
        // For example, slot 12, type "native", mode "m" and count 3 give server +
        // "/native?pid=12&mode=m&count=3&sdk=" + the SDK version. With no "server" key the URL
        // begins with "/", so opening it fails in the worker and reaches onFailure.
        final String url = AdConfig.getConfig(context).optString("server") + "/" + type + "?pid=" + slot
                + "&mode=" + mode + "&count=" + count + "&sdk=" + BuildInfo.VERSION;
        ExecutorManager.submit(new Runnable() {
            @Override
            public void run() {
                // Stays -1 when the request fails before a status is read; that -1 is what both
                // the log and the callback get.
                int code = -1;
                AdResponse response = null;
                String error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    code = connection.getResponseCode();
                    // Any other status is not treated as an error: the callback gets onSuccess
                    // with that code and null data.
                    if (code == HttpURLConnection.HTTP_OK) {
                        response = new AdResponse(new JSONObject(new String(HttpClient.readFully(connection.getInputStream()), "UTF-8")));
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    // Any exception, bad JSON included, turns the outcome into a failure. A null
                    // message becomes the text "null", so description is non-null exactly when
                    // something was thrown.
                    error = String.valueOf(e.getMessage());
                }
                Map<String, String> params = new HashMap<>();
                params.put(dimensionPrefix + "slot", String.valueOf(slot));
                params.put(dimensionPrefix + "code", String.valueOf(code));
                // Logged for every request, success or failure. For example, dimensionPrefix
                // "dim_" and eventPrefix "ad_" give the event ad_request with dim_slot and
                // dim_code.
                StatLogger.logEvent(context, eventPrefix + "request", params);

                // Copied into finals because the Runnable posted to the main thread can only
                // capture effectively final locals.
                final int statusCode = code;
                final AdResponse data = response;
                final String description = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (description != null) {
                            callback.onFailure(statusCode, description);
                        } else {
                            callback.onSuccess(statusCode, data);
                        }
                    }
                });
            }
        });
    }
}
