package com.syveria.ads;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.List;

/**
 * Pre-parses in-house ads: follows each click URL's redirects to where it lands (a store page),
 * so that a click opens it at once. Each result is broadcast locally as
 * action_notify_preparse_cache_result with ad_id and parse_result_type (1 OK, 2 failed).
 */
public class AdListHelper {
    private static final int MAX_REDIRECTS = 5;

    /**
     * Starts preparing the ads and returns them; ads prepared before are ready at once.
     */
    static List<AdFileResolver> prepareAds(final Context context, List<AdFileResolver> ads) {
        for (final AdFileResolver ad : ads) {
            AdFileResolver prepared = AdCacheManager.getInstance(context).get(ad.id);
            if (prepared != null) {
                ad.targetUrl = prepared.targetUrl;
                ad.status = 2;
                continue;
            }
            ad.status = 1;
            ExecutorManager.submit(new Runnable() {
                @Override
                public void run() {
                    ad.targetUrl = resolve(ad.clickUrl);
                    if (ad.targetUrl != null) {
                        ad.status = 2;
                        AdCacheManager.getInstance(context).put(ad);
                    }
                    Intent result = new Intent("action_notify_preparse_cache_result");
                    result.putExtra("ad_id", ad.id);
                    result.putExtra("parse_result_type", ad.targetUrl != null ? 1 : 2);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(result);
                }
            });
        }
        return ads;
    }

    /**
     * Where the URL lands, null when it can't be followed there.
     */
    private static String resolve(String url) {
        try {
            for (int i = 0; i <= MAX_REDIRECTS; i++) {
                if (!url.startsWith("http")) {
                    return url;
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (code / 100 != 3 || location == null) {
                    return code == HttpURLConnection.HTTP_OK ? url : null;
                }
                url = URI.create(url).resolve(location).toString();
            }
        } catch (IOException | IllegalArgumentException e) {
            // unreachable or malformed: not prepared
        }
        return null;
    }
}
