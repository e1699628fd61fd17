package com.syveria.ads;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * One in-house ad as the ad server sends it, with the state of its preparation: status 1 while
 * its click URL is being resolved, 2 once resolved (targetUrl; AdCacheManager holds it too).
 */
public class AdFileResolver {
    public final long id;
    public final String sourceName;
    public final String pkgName;
    public final String title;
    public final String body;
    public final String iconUrl;
    public final String imageUrl;
    public final String callToAction;
    public final String clickUrl;
    public volatile String targetUrl;
    public volatile int status;

    public AdFileResolver(JSONObject ad) {
        id = ad.optLong("id");
        sourceName = ad.optString("source");
        pkgName = ad.optString("pkg");
        title = ad.optString("title");
        body = ad.optString("desc");
        iconUrl = ad.optString("icon", null);
        imageUrl = ad.optString("image", null);
        callToAction = ad.optString("cta");
        clickUrl = ad.optString("click_url");
    }

    /**
     * An ad that can be shown and clicked.
     */
    public boolean isValid() {
        return id > 0 && !TextUtils.isEmpty(title) && !TextUtils.isEmpty(clickUrl);
    }
}
