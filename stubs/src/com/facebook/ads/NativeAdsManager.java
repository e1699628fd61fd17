package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network (an ad service): loads several text ads for one
 * placement (see NativeAd), reporting on the main looper; an empty placement id fails.
 */
public class NativeAdsManager {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Context context;
    private final String placementId;
    private final int count;
    private final List<NativeAd> ads = new ArrayList<>();
    private Listener listener;
    private int next;

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(placementId)) {
                    if (listener != null) {
                        listener.onAdError(new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                    }
                    return;
                }
                ads.clear();
                next = 0;
                // Always makes exactly count filled ads, whereas Audience Network may return fewer
                // ads than asked for.
                for (int i = 0; i < count; i++) {
                    NativeAd ad = new NativeAd(context, placementId);
                    ad.fill();
                    ads.add(ad);
                }
                if (listener != null) {
                    listener.onAdsLoaded();
                }
            }
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    /**
     * The loaded ads in turn, starting again after the last.
     */
    public NativeAd nextNativeAd() {
        if (ads.isEmpty()) {
            return null;
        }
        return ads.get(next++ % ads.size());
    }
}
