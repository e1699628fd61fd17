/*
 * Loads native ad lists for one placement id through a pooled request taken from the shared ads
 * cache, and relays results to a caller-set listener. The constructor checks the pid against
 * PlacementManager, and only when it is found obtains the pool and attaches an internal forwarding
 * listener. load and fill delegate to that pool, and destroy swaps in a no-op listener before
 * destroying the request.
 */
package com.syveria.ads.list;

import android.content.Context;
import android.util.Log;

import com.syveria.ads.AdError;
import com.syveria.ads.PlacementManager;
import com.syveria.ads.entity.strategy.NativeAd;
import com.syveria.ads.list.cache.DuNativeAdsCache;
import com.syveria.ads.list.cache.INativeListRequest;

import java.util.List;

public class DuNativeAdsManager {

    /**
     * No-op listener that destroy installs, so later results go nowhere.
     */
    private static AdListArrivalListener EMPTY_LISTENER = new AdListArrivalListener() {

        public void onAdLoaded(List<NativeAd> ads) {
        }

        public void onAdError(AdError error) {
        }
    };
    private Context context;
    private int pid;
    private INativeListRequest listRequest;
    private DuNativeAdsCache cache;
    private boolean valid;
    /**
     * Registered once with the pool, it reads externalListener at callback time, so setListener
     * works whether it is called before or after load.
     */
    private AdListArrivalListener internalListener = new AdListArrivalListener() {
        public void onAdLoaded(List<NativeAd> ads) {
            if (externalListener != null) {
                externalListener.onAdLoaded(ads);
            }
        }

        public void onAdError(AdError error) {
            if (externalListener != null) {
                externalListener.onAdError(error);
            }
        }
    };
    private AdListArrivalListener externalListener;

    /**
     * Constructor
     *
     * @param context   Context
     * @param pid       List type of placement id
     *                  <p>
     *                  Create an instance to load a Native List Ad.
     */
    public DuNativeAdsManager(Context context, int pid, int poolSize) {
        this.context = context;
        this.pid = pid;

        PlacementManager manager = PlacementManager.getInstance(this.context);
        // A pid is valid if it is a key in pidMap or a member of pidSet.
        valid = manager.pidMap.indexOfKey(pid) >= 0 || manager.pidSet.contains(pid);
        if (!valid) {
            Log.e("DAP", "DAP Pid:" + this.pid + "cannot found in List configuration json file");
            // For an invalid pid, cache and listRequest stay null. load and fill guard on valid,
            // while clearCache and destroy null-check instead.
            return;
        }

        cache = DuNativeAdsCache.getInstance(this.context.getApplicationContext());
        listRequest = cache.getCachePool(pid, poolSize);
        listRequest.setListener(internalListener);
    }

    /**
     * Make a request to load Ad. If at least one Ad is ready, onAdLoaded will be
     * called.
     */
    public void load() {
        if (!valid) {
            Log.e("DAP", "DAP Pid:" + this.pid + "cannot found in List configuration json file");
            return;
        }

        listRequest.loadList();
    }

    public void fill() {
        if (!valid) {
            Log.e("DAP", "DAP Pid:" + this.pid + "cannot found in List configuration json file");
            return;
        }

        listRequest.fillList();
    }

    /**
     * Discards this pid's entries in the shared cache, and does nothing when the pid was invalid.
     */
    public void clearCache() {
        if (cache != null) {
            cache.destroy(pid);
        }
    }

    /**
     * Set the listener for when an Ad becomes available.
     */
    public void setListener(AdListArrivalListener listener) {
        externalListener = listener;
    }

    /**
     * Call this when you are done with this instance.
     */
    public void destroy() {
        externalListener = EMPTY_LISTENER;
        if (listRequest != null) {
            listRequest.destroy();
        }
    }
}
