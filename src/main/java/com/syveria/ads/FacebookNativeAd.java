/*
 * Wraps one SDK native ad as a NativeAd, forwarding its assets and lifecycle calls and adding
 * click, impression and error reporting. The constructor installs a listener on the wrapped ad.
 * That listener passes errors and clicks to the callback set by setMobulaAdListener and tracks
 * clicks, while impressions are tracked when a view is registered. Validity depends only on age
 * since loadTime, and equality depends only on the ad title.
 */
package com.syveria.ads;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.View;

import com.syveria.ads.entity.strategy.NativeAd;
import com.syveria.ads.entity.video.DuVideoController;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;

import java.util.List;

public final class FacebookNativeAd implements NativeAd {
    private com.facebook.ads.NativeAd fbAd;
    private long loadTime;
    private String impressionType;
    private Context context;
    private int slotId;
    private DuAdDataCallBack callBack;

    /**
     * The listener reads callBack at event time, so a callback set after construction still
     * receives events; with none set, errors are dropped and clicks are only tracked.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onError(Ad ad, com.facebook.ads.AdError error) {
            // A null SDK error becomes AdError.UNKNOW_ERROR; otherwise its code and message are
            // copied.
            if (error == null) {
                if (callBack != null) {
                    callBack.onAdError(AdError.UNKNOW_ERROR);
                }
            } else {
                if (callBack != null) {
                    callBack.onAdError(new AdError(error.getErrorCode(), error.getErrorMessage()));
                }
            }
        }

        @Override
        public void onAdLoaded(Ad ad) {

        }

        @Override
        public void onAdClicked(Ad ad) {
            if (callBack != null) {
                callBack.onAdClick();
            }
            // Tracking runs even without a callback, using whatever impressionType was last set,
            // possibly null.
            AdEventTracker.trackClick(context, slotId, impressionType);
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    public FacebookNativeAd(com.facebook.ads.NativeAd ad, Context context, int slotId, long loadTime) {
        this.loadTime = loadTime;
        this.fbAd = ad;
        this.context = context;
        this.slotId = slotId;
        // Installing the listener here ties every later click and error on the SDK ad to this
        // wrapper.
        ad.setAdListener(adListener);
    }

    @Override
    public void setMobulaAdListener(DuAdDataCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void setProcessClickUrlCallback(DuClickCallback callback) {

    }

    @Override
    public void registerViewForInteraction(View view) {
        // The impression is tracked only after registration returns; if registration throws, the
        // exception is swallowed and no impression is counted.
        try {
            fbAd.registerViewForInteraction(view);
            AdEventTracker.trackImpression(context, slotId, impressionType);
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    @Override
    public void registerViewForInteraction(View view, List<View> clickableViews) {
        try {
            fbAd.registerViewForInteraction(view, clickableViews);
            AdEventTracker.trackImpression(context, slotId, impressionType);
        } catch (Exception e) {
            // registration failures are ignored
        }
    }

    @Override
    public void unregisterView() {
        fbAd.unregisterView();
    }

    @Override
    public void destroy() {
        fbAd.destroy();
    }

    @Override
    public String getId() {
        return fbAd.getId();
    }

    @Override
    public String getAdCoverImageUrl() {
        // Returns null, rather than failing, when the wrapped ad or its cover image is missing.
        return fbAd != null && fbAd.getAdCoverImage() != null ? fbAd.getAdCoverImage().getUrl() : null;
    }

    @Override
    public String getAdIconUrl() {
        return fbAd != null && fbAd.getAdIcon() != null ? fbAd.getAdIcon().getUrl() : null;
    }

    @Override
    public String getAdSocialContext() {
        return fbAd.getAdSocialContext();
    }

    @Override
    public String getAdCallToAction() {
        return fbAd.getAdCallToAction();
    }

    @Override
    public String getAdBody() {
        return fbAd.getAdBody();
    }

    @Override
    public String getAdTitle() {
        return fbAd.getAdTitle();
    }

    @Override
    public float getAdStarRating() {
        // A missing rating is reported as 4.5 rather than zero.
        com.facebook.ads.NativeAd.Rating rating = fbAd.getAdStarRating();
        if (rating != null) {
            return (float) rating.getValue();
        } else {
            return 4.5f;
        }
    }

    @Override
    public DuVideoController getVideoController() {
        return null;
    }

    @Override
    public boolean isValid() {
        // Age is in milliseconds, measured from the loadTime given by the loader, and is valid
        // only strictly between 0 and one hour. For example, an ad 30 minutes old is valid, while
        // one 61 minutes old or checked in the same millisecond is not.
        long age = System.currentTimeMillis() - loadTime;
        return age < DateUtils.HOUR_IN_MILLIS && age > 0;
    }

    @Override
    public Object getOrgAdData() {
        return fbAd;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers match only when both titles are non-null and equal, so an ad with no title
        // never equals another wrapper.
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        FacebookNativeAd other = (FacebookNativeAd) obj;
        if (other.getAdTitle() != null && this.fbAd.getAdTitle() != null) {
            if (this.fbAd.getAdTitle().equals(other.getAdTitle())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the title alone, matching equals, so a HashSet keeps one ad per title.
        final int prime = 31;
        int result = 1;
        String adTitle = this.fbAd.getAdTitle();
        result = prime * result + ((adTitle == null) ? 0 : adTitle.hashCode());
        return result;
    }

    /**
     * Returns the same SDK object as getOrgAdData.
     */
    @Override
    public Object getRealData() {
        return fbAd;
    }

    @Override
    public String getSourceType() {
        return "facebook";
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
        return 2;
    }

    @Override
    public String getAdSource() {
        return "fb";
    }

    @Override
    public String getPkgName() {
        return null;
    }
}
