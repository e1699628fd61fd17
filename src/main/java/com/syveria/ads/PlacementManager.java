package com.syveria.ads;

import android.content.Context;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The placements of the configuration (AdConfig): pidMap holds the slots served by Facebook,
 * with their Facebook placement ids; pidSet the slots served by the in-house ad server.
 */
public class PlacementManager {
    private static PlacementManager instance;

    public final SparseArray<String> pidMap = new SparseArray<>();
    public final Set<Integer> pidSet = new HashSet<>();

    private PlacementManager(Context context) {
        JSONObject config = AdConfig.getConfig(context);
        JSONObject facebook = config.optJSONObject("fb_placements");
        if (facebook != null) {
            for (Iterator<String> it = facebook.keys(); it.hasNext(); ) {
                String pid = it.next();
                pidMap.put(Integer.parseInt(pid), facebook.optString(pid));
            }
        }
        JSONArray inHouse = config.optJSONArray("native_pids");
        for (int i = 0; inHouse != null && i < inHouse.length(); i++) {
            pidSet.add(inHouse.optInt(i));
        }
    }

    public static synchronized PlacementManager getInstance(Context context) {
        if (instance == null) {
            instance = new PlacementManager(context);
        }
        return instance;
    }

    /**
     * The Facebook placement id of a slot, null when Facebook doesn't serve it.
     */
    String getPlacementId(int slot) {
        return pidMap.get(slot);
    }
}
