package com.google.android.gms.ads.formats;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;

/**
 * Stand-in for Google Mobile Ads (an ad service): a loaded native ad, a plain text ad made from
 * its unit id. A click on its view (see UnifiedNativeAdView) reports clicked and opened, and then
 * closed, since the stand-in has no landing page to stay on.
 */
public class UnifiedNativeAd {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private AdListener listener;

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public String getHeadline() {
        return adUnitId;
    }

    public String getBody() {
        return "Sponsored: " + adUnitId;
    }

    public String getCallToAction() {
        return "Open";
    }

    void performClick() {
        final AdListener current = listener;
        if (current == null) {
            return;
        }
        current.onAdClicked();
        current.onAdOpened();
        handler.post(new Runnable() {
            @Override
            public void run() {
                current.onAdClosed();
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
