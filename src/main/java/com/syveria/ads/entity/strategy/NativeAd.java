/*
 * Contract for a native ad as handed to callers. They set its listener, register the views that
 * react to clicks, and read its texts and image URLs. When done, they unregister or destroy it.
 * CachedNativeAd implements it for in-house ads.
 */
package com.syveria.ads.entity.strategy;

import android.view.View;

import com.syveria.ads.DuAdDataCallBack;
import com.syveria.ads.DuClickCallback;
import com.syveria.ads.entity.video.DuVideoController;

import java.util.List;

/**
 * One native ad of any source (Facebook, the in-house server), as the lists hand it out.
 */
public interface NativeAd {
    void setMobulaAdListener(DuAdDataCallBack callBack);

    void setProcessClickUrlCallback(DuClickCallback callback);

    void registerViewForInteraction(View view);

    /**
     * CachedNativeAd clears any earlier registration before taking the new clickable views.
     */
    void registerViewForInteraction(View view, List<View> clickableViews);

    void unregisterView();

    void destroy();

    String getId();

    String getAdCoverImageUrl();

    String getAdIconUrl();

    String getAdSocialContext();

    String getAdCallToAction();

    String getAdBody();

    String getAdTitle();

    float getAdStarRating();

    DuVideoController getVideoController();

    boolean isValid();

    Object getOrgAdData();

    Object getRealData();

    String getSourceType();

    int getInctRank();

    void setImpressionType(String impressionType);

    String getImpressionType();

    int getAdChannelType();

    String getAdSource();

    String getPkgName();
}
