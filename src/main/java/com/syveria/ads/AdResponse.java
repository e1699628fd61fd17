/*
 * Parses the server's JSON answer into AdFileResolver items, one per element of the "ads" array. A
 * missing array leaves the list empty.
 */
package com.syveria.ads;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's answer: its ads.
 */
public class AdResponse {
    public final List<AdFileResolver> items = new ArrayList<>();

    AdResponse(JSONObject response) {
        JSONArray ads = response.optJSONArray("ads");
        for (int i = 0; ads != null && i < ads.length(); i++) {
            items.add(new AdFileResolver(ads.optJSONObject(i)));
        }
    }
}
