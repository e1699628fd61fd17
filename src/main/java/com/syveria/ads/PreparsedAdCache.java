/*
 * Fetches a native ad list for one slot through AdRequestManager and keeps the entries that pass
 * source exclusion, validity and AdListHelper.prepareAds. Up to maxCacheSize of them are cached as
 * CachedNativeAd values, keyed by their AdFileResolver in insertion order. A local broadcast
 * receiver removes entries whose parse result comes back as anything but 1. getAd drains the whole
 * cache and hands resolvers with status 2 to AdCacheManager for removal. Every access to cachedAds
 * synchronizes on the map, since the receiver, the request callback and callers all reach it;
 * destroy unregisters the receiver.
 */
package com.syveria.ads;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.syveria.ads.entity.strategy.NativeAd;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PreparsedAdCache extends AbstractAd {
    private LinkedHashMap<AdFileResolver, NativeAd> cachedAds = new LinkedHashMap<>();
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("action_notify_preparse_cache_result".equals(intent.getAction())) {
                // Missing extras default to id -1 and result 0, and 0 counts as a failure, so an
                // entry with a matching id but no result is removed.
                long adId = intent.getLongExtra("ad_id", -1L);
                int parseResult = intent.getIntExtra("parse_result_type", 0);
                synchronized (cachedAds) {
                    if (cachedAds.size() > 0) {
                        Iterator<AdFileResolver> iter = cachedAds.keySet().iterator();
                        while (iter.hasNext()) {
                            AdFileResolver adFile = iter.next();
                            // Every key with that id is dropped unless the result is 1; a result
                            // of 1 leaves the entry cached.
                            if (adFile.id == adId && parseResult != 1) {
                                iter.remove();
                            }
                        }
                    }
                }
            }
        }
    };

    private int maxCacheSize;

    ResultCallback<AdResponse> loadCallback = new ResultCallback<AdResponse>() {
        @Override
        public void onStart() {
            requesting = true;
        }

        @Override
        public void onSuccess(int statusCode, AdResponse data) {
            // A non-200 response only ends the in-flight state; the cache and requestFailed are left
            // as they were.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                requesting = false;
                return;
            }
            List<AdFileResolver> adFileList = new ArrayList<>();
            // Filtering and preparation happen before taking the lock; only the insertion below
            // holds it.
            for (AdFileResolver adFile : data.items) {
                if (!AdUtils.isExcluded(context, adFile.sourceName) && adFile.isValid()) {
                    adFileList.add(adFile);
                }
            }

            List<AdFileResolver> readyList = AdListHelper.prepareAds(context, adFileList);
            synchronized (cachedAds) {
                // An empty prepared list counts as a failed request, unlike a non-200 response.
                if (readyList.size() <= 0) {
                    AdStatsReporter.reportEmpty(context, slot);
                    requestFailed = true;
                    requesting = false;
                } else {
                    // Room is counted from all current entries: with maxCacheSize 10, 4 cached and
                    // 8 ready, the first 6 are added; with 3 ready, all 3 are added.
                    int resCount = maxCacheSize - getStatus();
                    if (readyList.size() <= resCount) {
                        resCount = readyList.size();
                    }
                    for (int i = 0; i < resCount; i++) {
                        AdFileResolver adFile = readyList.get(i);
                        if (adFile != null && adFile.isValid()) {
                            // A resolver already present as an equal key gets a fresh
                            // CachedNativeAd value instead of a second entry.
                            cachedAds.put(adFile, new CachedNativeAd(context, adFile, null, extra));
                        }
                    }
                }
            }
            requesting = false;
        }

        @Override
        public void onFailure(int stateCode, String description) {
            requestFailed = true;
            requesting = false;
        }
    };

    public PreparsedAdCache(Context context, int slot, long extra, int maxCacheSize) {
        super(context, slot, extra);
        // Out-of-range sizes fall back to 10: 0 or 12 become 10, while 7 stays 7.
        if (maxCacheSize > 10 || maxCacheSize <= 0) {
            maxCacheSize = 10;
        }
        this.maxCacheSize = maxCacheSize;
        this.dataCallback = null;
        this.slotIndex = 2;
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(resultReceiver,
                    new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
            // the cache works without the parse result notifications
        }
    }

    @Override
    public void setCallbackEnabled(boolean enabled) {
        super.setCallbackEnabled(enabled);
        if (!AdUtils.isNetworkAvailable(context)) {
            return;
        }

        if (requesting) {
            return;
        }

        // getStatus here counts all entries, not only valid ones, so any cached entry suppresses a
        // new request.
        int status = getStatus();
        if (status > 0) {
            return;
        }

        requestFailed = false;
        // The result arrives through loadCallback, which fills the cache and clears requesting.
        AdRequestManager.getInstance(context).requestAds(slot, "native", AdRequestManager.DIMENSION_PREFIX,
                "native_", loadCallback, "normal", 10);
        requesting = true;
        loading = true;
    }

    @Override
    public int getStatus() {
        synchronized (cachedAds) {
            return cachedAds.size();
        }
    }

    @Override
    public Object getAd() {
        return drainAds();
    }

    private List<NativeAd> drainAds() {
        List<NativeAd> result = new ArrayList<>();
        synchronized (cachedAds) {
            List<AdFileResolver> removeList = new ArrayList<>();
            for (Map.Entry<AdFileResolver, NativeAd> entry : cachedAds.entrySet()) {
                AdFileResolver adFile = entry.getKey();
                NativeAd nativeAd = entry.getValue();
                // Status 2 entries are still returned to the caller; they are only also removed
                // through AdCacheManager.
                if (adFile != null && adFile.status == 2) {
                    removeList.add(adFile);
                }

                if (nativeAd != null) {
                    result.add(nativeAd);
                }
            }

            if (removeList.size() > 0) {
                AdCacheManager.getInstance(context).removeAds(removeList);
            }
            // The cache is emptied whether or not anything was returned, so the next
            // setCallbackEnabled can request again.
            cachedAds.clear();
        }
        // Reports FAIL when the drain produced no ad.
        AdStatsReporter.reportPreparse(context, result.size() == 0 ? "FAIL" : "OK", slot);
        return result;
    }

    @Override
    public void clear() {
        synchronized (cachedAds) {
            cachedAds.clear();
        }
    }

    /**
     * Stops the parse result notifications, which would otherwise keep a dropped cache alive.
     */
    @Override
    public void destroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
    }
}
