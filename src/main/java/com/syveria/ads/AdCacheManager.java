package com.syveria.ads;

import android.content.Context;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The prepared in-house ads by id, so that an ad the server sends again is ready at once. An ad
 * handed out leaves it, so its click is resolved afresh the next time.
 */
public class AdCacheManager {
    private static AdCacheManager instance;
    private final Map<Long, AdFileResolver> prepared = new LinkedHashMap<>();

    public static synchronized AdCacheManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdCacheManager();
        }
        return instance;
    }

    synchronized AdFileResolver get(long id) {
        return prepared.get(id);
    }

    synchronized void put(AdFileResolver ad) {
        prepared.put(ad.id, ad);
    }

    public synchronized void removeAds(List<AdFileResolver> ads) {
        for (AdFileResolver ad : ads) {
            prepared.remove(ad.id);
        }
    }

    synchronized void removePackage(String pkgName) {
        for (Iterator<AdFileResolver> it = prepared.values().iterator(); it.hasNext(); ) {
            if (it.next().pkgName.equals(pkgName)) {
                it.remove();
            }
        }
    }
}
