/*
 * Loads native ads for one slot through the com.facebook.ads NativeAdsManager and caches up to
 * maxCacheSize of them. setCallbackEnabled starts a load only when the network is up, no request
 * is in flight and no valid ad is cached. The listener then wraps each returned ad in
 * FacebookNativeAd, keeps as many as fit, and reports the result with its load time. getStatus
 * counts the valid entries, and getAd hands them all out at once, emptying the cache.
 */
package com.syveria.ads;

import android.content.Context;
import android.os.SystemClock;

import com.syveria.ads.entity.strategy.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class FacebookAdLoader extends AbstractAd {
    NativeAdsManager adsManager;
    /**
     * Every method that iterates or mutates it synchronizes on the list itself, since the listener
     * fills it while callers drain it.
     */
    private List<NativeAd> loadedAds = Collections.synchronizedList(new ArrayList<NativeAd>());

    private long requestStartTime;
    private String placementId;
    private int refreshCount;

    /**
     * Clamped to 1..10 by the constructor; it is both the manager's request size and the cap on
     * cached ads.
     */
    private int maxCacheSize;

    private NativeAdsManager.Listener adsListener = new NativeAdsManager.Listener() {
        FacebookNativeAd nativeAd = null;

        /**
         * Invoked by Facebook when the requested ads have loaded.
         */
        @Override
        public void onAdsLoaded() {
            int nextUpdate = AdConfig.getNextUpdate(context);
            ReentrantLock reentrantLock = new ReentrantLock();
            try {
                reentrantLock.lock();
                // Both values are epoch seconds; a report pushes the gate 86400 seconds ahead,
                // e.g. now 1000 sets it to 87400.
                int now = (int) (System.currentTimeMillis() / 1000);
                // report the placement at most once a day
                if (placementId != null && now > nextUpdate) {
                    AdEventTracker.trackPlacement(context, slot, placementId, extra);
                    AdConfig.setNextUpdate(context, now + 24 * 60 * 60);
                }
            } finally {
                reentrantLock.unlock();
            }

            long loadTime = System.currentTimeMillis();
            int adsCount = adsManager.getUniqueNativeAdCount();
            // This is the free room in the cache: with maxCacheSize 10 and 3 valid ads held,
            // resCount is 7, so at most 7 new ads are kept; expired entries still in the list do
            // not count.
            int resCount = maxCacheSize - getStatus();

            // Ads with equal titles collapse here, since FacebookNativeAd equality uses only the
            // title; the set's iteration order picks which ads fill the free room.
            HashSet<NativeAd> adNatives = new HashSet<>(adsCount);
            for (int i = 0; i < adsCount; i++) {
                com.facebook.ads.NativeAd fbAd = adsManager.nextNativeAd();
                nativeAd = new FacebookNativeAd(fbAd, context, slot, loadTime);
                adNatives.add(nativeAd);
            }

            synchronized (loadedAds) {
                int ready = 0;
                Iterator<NativeAd> it = adNatives.iterator();
                while (it.hasNext() && ready < resCount) {
                    NativeAd ad = it.next();
                    if (ad == null) {
                        it.remove();
                        continue;
                    } else {
                        loadedAds.add(ad);
                        ready++;
                    }
                }
            }

            // Success is reported as code 200, measured from the requestStartTime set when the
            // load began.
            long loadingTime = SystemClock.elapsedRealtime() - requestStartTime;
            AdStatsReporter.reportLoad(context, slot, 200, loadingTime);
            requesting = false;
        }

        /**
         * Invoked by Facebook when the ads fail to load.
         */
        @Override
        public void onAdError(com.facebook.ads.AdError adError) {
            requestFailed = true;
            requesting = false;
            long loadingTime = SystemClock.elapsedRealtime() - requestStartTime;
            AdStatsReporter.reportLoad(context, slot, adError.getErrorCode(), loadingTime);
        }
    };

    public FacebookAdLoader(Context context, int slot, long extra, int maxCacheSize) {
        super(context, slot, extra);
        this.dataCallback = null;
        // Out-of-range sizes fall back to 10: 0 or 15 become 10, while 5 stays 5.
        if (maxCacheSize > 10 || maxCacheSize <= 0) {
            maxCacheSize = 10;
        }
        this.maxCacheSize = maxCacheSize;
        this.placementId = PlacementManager.getInstance(this.context).getPlacementId(slot);
        this.slotIndex = 1;
    }

    @Override
    public void setCallbackEnabled(boolean enabled) {
        super.setCallbackEnabled(enabled);
        if (!AdUtils.isNetworkAvailable(context)) {
            return;
        }

        // The manager is created lazily on the first call made with network, so a loader built
        // offline has no manager until then.
        if (adsManager == null) {
            adsManager = new NativeAdsManager(context, placementId, maxCacheSize);
            adsManager.setListener(adsListener);
        }

        if (requesting) {
            return;
        }

        // Any valid cached ad suppresses a new load; only an empty or fully expired cache triggers
        // one.
        int status = getStatus();
        if (status > 0) {
            return;
        }

        refreshCount++;
        requestFailed = false;
        requestStartTime = SystemClock.elapsedRealtime();
        adsManager.loadAds();
        requesting = true;
        loading = true;
    }

    @Override
    public int getStatus() {
        synchronized (loadedAds) {
            if (loadedAds == null || loadedAds.size() <= 0) {
                return 0;
            }
            int ready = 0;
            Iterator<NativeAd> it = loadedAds.iterator();
            while (it.hasNext()) {
                NativeAd ad = it.next();
                if (ad == null) {
                    it.remove();
                    continue;
                } else {
                    if (ad.isValid()) {
                        ready++;
                    }
                }
            }
            return ready;
        }
    }

    @Override
    public Object getAd() {
        return drainAds();
    }

    private List<NativeAd> drainAds() {
        List<NativeAd> ads = new ArrayList<>();
        synchronized (loadedAds) {
            Iterator<NativeAd> it = loadedAds.iterator();

            while (it.hasNext()) {
                NativeAd ad = it.next();
                if (ad == null) {
                    it.remove();
                    continue;
                }
                if (ad.isValid()) {
                    ads.add(ad);
                } else {
                    it.remove();
                }
            }
            // Clearing after the loop also drops expired entries, so each valid ad is handed out
            // once and the next setCallbackEnabled can load again.
            loadedAds.clear();
        }
        AdStatsReporter.reportFetch(context, ads.size() == 0 ? "FAIL"
                : "OK", slot);
        return ads;
    }

    @Override
    public void clear() {
        synchronized (loadedAds) {
            loadedAds.clear();
        }
    }
}
