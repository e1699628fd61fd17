package com.syveria.ads.list;

import com.syveria.ads.AdError;
import com.syveria.ads.entity.strategy.NativeAd;

import java.util.List;

/**
 * DuNativeAdsManager forwards both callbacks to whatever listener its caller has set.
 */
public interface AdListArrivalListener {

    /**
     * Called when an Ad is loaded and ready to be displayed.
     */
    void onAdLoaded(List<NativeAd> ads);

    /**
     * Called when an Ad fails to load.
     */
    void onAdError(AdError error);
}
