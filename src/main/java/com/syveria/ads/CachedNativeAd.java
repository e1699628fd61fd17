/*
 * Adapts one AdFileResolver to NativeAd. The getters read the resolver's fields, and
 * registerViewForInteraction installs click listeners that notify the callback and then open the
 * ad. The target is read at click time, so a targetUrl filled in by pre-parsing after registration
 * is still used; until then clickUrl opens. Each registration first clears the previous one, so
 * only one set of views is registered at a time.
 */
package com.syveria.ads;

import android.content.Context;
import android.view.View;

import com.syveria.ads.entity.strategy.NativeAd;
import com.syveria.ads.entity.video.DuVideoController;

import java.util.Collections;
import java.util.List;

import co.mellevel.lib.ad.util.AdReporter;

/**
 * A pre-parsed in-house ad: a click opens where its click URL lands.
 */
public class CachedNativeAd implements NativeAd {
    private final Context context;
    private final AdFileResolver ad;
    private DuAdDataCallBack callBack;
    private String impressionType;
    /**
     * Starts as the empty list, so unregisterView can iterate it even before any registration.
     */
    private List<View> registered = Collections.emptyList();

    public CachedNativeAd(Context context, AdFileResolver ad, DuAdDataCallBack callBack, long extra) {
        this.context = context;
        this.ad = ad;
        this.callBack = callBack;
    }

    @Override
    public void setMobulaAdListener(DuAdDataCallBack callBack) {
        // Replaces the callback given to the constructor; null stops the click notice but not the
        // opening of the URL.
        this.callBack = callBack;
    }

    @Override
    public void setProcessClickUrlCallback(DuClickCallback callback) {
    }

    @Override
    public void registerViewForInteraction(View view) {
        // The single view becomes both the ad view and its only clickable view.
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        // Clearing first keeps views of an earlier registration from still opening this ad.
        unregisterView();
        registered = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (callBack != null) {
                        callBack.onAdClick();
                    }
                    // Read on each click: targetUrl is volatile and written by the pre-parse
                    // thread, so a click after parsing opens the resolved address.
                    AdReporter.openUrl(context, ad.targetUrl != null ? ad.targetUrl : ad.clickUrl);
                }
            });
        }
    }

    @Override
    public void unregisterView() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered = Collections.emptyList();
    }

    @Override
    public void destroy() {
        unregisterView();
    }

    @Override
    public String getId() {
        // The numeric server id as text, e.g. id 42 gives "42".
        return String.valueOf(ad.id);
    }

    @Override
    public String getAdCoverImageUrl() {
        return ad.imageUrl;
    }

    @Override
    public String getAdIconUrl() {
        return ad.iconUrl;
    }

    @Override
    public String getAdSocialContext() {
        return null;
    }

    @Override
    public String getAdCallToAction() {
        return ad.callToAction;
    }

    @Override
    public String getAdBody() {
        return ad.body;
    }

    @Override
    public String getAdTitle() {
        return ad.title;
    }

    @Override
    public float getAdStarRating() {
        return 4.5f;
    }

    @Override
    public DuVideoController getVideoController() {
        return null;
    }

    @Override
    public boolean isValid() {
        return ad.isValid();
    }

    @Override
    public Object getOrgAdData() {
        // Both this and getRealData return the resolver itself, giving callers the raw server
        // fields.
        return ad;
    }

    @Override
    public Object getRealData() {
        return ad;
    }

    @Override
    public String getSourceType() {
        return "native";
    }

    @Override
    public int getInctRank() {
        return -1;
    }

    @Override
    public void setImpressionType(String impressionType) {
        this.impressionType = impressionType;
    }

    @Override
    public String getImpressionType() {
        return impressionType;
    }

    @Override
    public int getAdChannelType() {
        return 1;
    }

    @Override
    public String getAdSource() {
        return ad.sourceName;
    }

    @Override
    public String getPkgName() {
        return ad.pkgName;
    }
}
