/*
 * Keeps one shared ad pool per placement id in a process-wide singleton, creating each pool on its
 * first request and removing it on destroy. A pool takes its sources from PlacementManager: a
 * FacebookAdLoader when the pid is a key of pidMap, and a PreparsedAdCache when pidSet contains
 * it. loadList enables the sources' callbacks and then polls them on the main thread, every 200
 * ms, collecting the ads of every source whose status is above zero. Once any ads are found they
 * go to the listener in one list; if none are found after 50 checks, the listener gets error 1001
 * instead.
 */
package com.syveria.ads.list.cache;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.syveria.ads.AbstractAd;
import com.syveria.ads.AdError;
import com.syveria.ads.FacebookAdLoader;
import com.syveria.ads.PlacementManager;
import com.syveria.ads.PreparsedAdCache;
import com.syveria.ads.entity.strategy.NativeAd;
import com.syveria.ads.list.AdListArrivalListener;

import java.util.ArrayList;
import java.util.List;

/**
 * One shared pool of native ads per list placement id, fed by the sources that serve it:
 * Facebook (PlacementManager.pidMap) and the in-house ad server (pidSet).
 */
public class DuNativeAdsCache {
    /**
     * Created by the first getInstance call; the context given then is kept for every pool built
     * later.
     */
    private static DuNativeAdsCache instance;
    private final Context context;
    /**
     * Keyed by placement id; SparseArray has no locking of its own, so every access goes through
     * the synchronized methods.
     */
    private final SparseArray<INativeListRequest> pools = new SparseArray<>();

    private DuNativeAdsCache(Context context) {
        this.context = context;
    }

    public static synchronized DuNativeAdsCache getInstance(Context appContext) {
        if (instance == null) {
            instance = new DuNativeAdsCache(appContext);
        }
        return instance;
    }

    /**
     * poolSize counts only when the pool is first created; a later call with another size gets the
     * existing pool unchanged.
     */
    public synchronized INativeListRequest getCachePool(int pid, int poolSize) {
        INativeListRequest pool = pools.get(pid);
        if (pool == null) {
            pool = new Pool(context, pid, poolSize);
            pools.put(pid, pool);
        }
        return pool;
    }

    /**
     * Empties the pool of the pid, ends its sources' notifications and forgets it.
     */
    public synchronized void destroy(int pid) {
        // The cast holds because getCachePool only ever stores Pool instances.
        Pool pool = (Pool) pools.get(pid);
        if (pool != null) {
            pool.clear();
            for (AbstractAd source : pool.sources) {
                source.destroy();
            }
            // Once removed, the next getCachePool for this pid builds a fresh pool with new
            // sources.
            pools.remove(pid);
        }
    }

    private static class Pool implements INativeListRequest, Runnable {
        private static final long POLL_MS = 200;
        /**
         * With these two values, run checks the sources 50 times: the first check runs at once and
         * 49 more follow 200 ms apart, so the error comes about 9.8 s after loadList.
         */
        private static final int MAX_POLLS = 50;

        /**
         * Bound to the main looper, so every poll, and so every listener call from run, happens on
         * the main thread.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<AbstractAd> sources = new ArrayList<>();
        private AdListArrivalListener listener;
        private int polls;

        /**
         * A pid on both lists gets two sources. A pid on neither gets none, so every poll finds
         * nothing and loadList ends in the error.
         */
        Pool(Context context, int pid, int poolSize) {
            PlacementManager manager = PlacementManager.getInstance(context);
            if (manager.pidMap.indexOfKey(pid) >= 0) {
                sources.add(new FacebookAdLoader(context, pid, 0, poolSize));
            }
            if (manager.pidSet.contains(pid)) {
                sources.add(new PreparsedAdCache(context, pid, 0, poolSize));
            }
        }

        @Override
        public void setListener(AdListArrivalListener listener) {
            this.listener = listener;
        }

        @Override
        public void loadList() {
            fillList();
            polls = 0;
            // Removing any queued poll first keeps a second loadList from starting a second
            // polling chain that shares the same counter.
            handler.removeCallbacks(this);
            handler.post(this);
        }

        @Override
        public void fillList() {
            for (AbstractAd source : sources) {
                source.setCallbackEnabled(true);
            }
        }

        /**
         * Hands the ready ads out, or waits for them up to MAX_POLLS times.
         */
        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            // Without a listener the chain stops and is not posted again; a later loadList starts
            // it over.
            if (listener == null) {
                return;
            }
            List<NativeAd> ads = new ArrayList<>();
            for (AbstractAd source : sources) {
                // Only sources with a status above zero add ads. The cast is unchecked, so the
                // element type is not verified here.
                if (source.getStatus() > 0) {
                    ads.addAll((List<NativeAd>) source.getAd());
                }
            }
            // Ads from all ready sources are joined in source order and handed over in one call,
            // which ends the chain.
            if (!ads.isEmpty()) {
                listener.onAdLoaded(ads);
            } else if (++polls < MAX_POLLS) {
                handler.postDelayed(this, POLL_MS);
            } else {
                listener.onAdError(new AdError(1001, "No fill"));
            }
        }

        void clear() {
            for (AbstractAd source : sources) {
                source.clear();
            }
        }

        @Override
        public void destroy() {
            // Removing the queued poll and nulling the listener means a poll already dequeued
            // returns at the listener check.
            handler.removeCallbacks(this);
            listener = null;
            clear();
        }
    }
}
