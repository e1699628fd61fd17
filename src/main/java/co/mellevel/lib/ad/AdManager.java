package co.mellevel.lib.ad;

import android.content.Context;

import co.mellevel.lib.ad.admob.AdmobRewardedAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BannerNativeAd;
import co.mellevel.lib.ad.nativead.CustomNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.FullscreenNativeAd;
import co.mellevel.lib.ad.report.AdReporter;
import co.mellevel.lib.stat.config.ConfigFetcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The ads of every placement, made from the ad configuration named at init: an object whose keys
 * are placements, each a list of ads {"type", "id"} in order of preference. After disable() (VIP
 * users) nothing is returned or loaded again.
 */
public class AdManager {
    private static Map<String, List<AdBase>> placements;
    private static String configKey;
    private static boolean disabled;

    /**
     * Makes the placements' ads once per configuration; with preload, each placement that holds no
     * ready ad loads.
     */
    public static synchronized void init(Context context, String configKey, boolean preload) {
        if (disabled) {
            return;
        }
        if (placements == null || !String.valueOf(configKey).equals(AdManager.configKey)) {
            ConfigFetcher.init(context);
            JSONObject config = ConfigFetcher.getConfig(configKey);
            Map<String, List<AdBase>> made = new HashMap<>();
            Iterator<String> names = config == null ? new ArrayList<String>().iterator() : config.keys();
            while (names.hasNext()) {
                String name = names.next();
                JSONArray entries = config.optJSONArray(name);
                List<AdBase> ads = new ArrayList<>();
                for (int i = 0; entries != null && i < entries.length(); i++) {
                    AdBase ad = createAd(context, entries.optJSONObject(i));
                    if (ad != null) {
                        ad.setPlacementName(name);
                        ads.add(ad);
                    }
                }
                made.put(name, ads);
            }
            placements = made;
            AdManager.configKey = String.valueOf(configKey);
        }
        if (preload) {
            for (String name : placements.keySet()) {
                new Builder(context).setPlacement(name).setPreload(true).setLoadReason("init").build().load();
            }
        }
    }

    private static AdBase createAd(Context context, JSONObject entry) {
        if (entry == null) {
            return null;
        }
        String id = entry.optString("id");
        switch (entry.optString("type")) {
            case "native_advanced_admob":
                return new AdmobNativeAd(context, id);
            case "native_fb":
                return new FbNativeAd(context, id);
            case "full_fb":
                return new FullscreenNativeAd(context, id);
            case "native_banner":
                return new BannerNativeAd(context, id);
            case "native_home":
                return new CustomNativeAd(context, entry);
            case "full_home":
                return new FullHomeAd(context, id);
            case "video_admob":
                return new AdmobRewardedAd(context, id);
            default:
                return null;
        }
    }

    /**
     * Releases every ad; from now on nothing is returned or loaded.
     */
    public static synchronized void disable() {
        disabled = true;
        if (placements != null) {
            for (String name : placements.keySet()) {
                release(name);
            }
        }
        placements = null;
    }

    /**
     * The placement's ads, loaded or not: null before init and after disable().
     */
    public static synchronized List<AdBase> getAdList(String placement) {
        if (disabled || placements == null) {
            return null;
        }
        List<AdBase> ads = placements.get(placement);
        return ads == null ? new ArrayList<AdBase>() : ads;
    }

    /**
     * The placement's first ready ad, or null.
     *
     * @param reportChance report this chance to show an ad, and which ad got it
     * @param loadIfNone   load the placement when no ad is ready
     */
    public static AdBase getAd(Context context, String placement, boolean reportChance, boolean loadIfNone) {
        List<AdBase> ads = getAdList(placement);
        if (ads == null) {
            return null;
        }
        AdBase found = null;
        for (AdBase ad : ads) {
            if (ad.isReady()) {
                found = ad;
                break;
            }
        }
        if (reportChance) {
            AdReporter.reportEvent(context, "sdk100_chance_", placement, found == null ? "none" : found.getAdName());
        }
        if (found == null && loadIfNone) {
            new Builder(context).setPlacement(placement).build().load();
        }
        return found;
    }

    /**
     * Stops the placement's loads in progress; their results are dropped.
     */
    public static void cancelLoad(Context context, String placement) {
        List<AdBase> ads = getAdList(placement);
        if (ads == null) {
            return;
        }
        for (AdBase ad : ads) {
            if (ad.isLoading()) {
                ad.release();
                AdReporter.reportEvent(context, "sdk100_cancel_", placement, ad.getAdName());
            }
        }
    }

    /**
     * Drops the placement's ads and their listeners; a later load makes them again.
     */
    public static synchronized void release(String placement) {
        List<AdBase> ads = placements == null ? null : placements.get(placement);
        if (ads == null) {
            return;
        }
        for (AdBase ad : ads) {
            ad.setAdListener(null);
            ad.release();
        }
    }

    /**
     * A load of one placement. Only the included types (all when none are named) that are not
     * excluded load. A preload does nothing while one of them is ready; without refresh, ready ads
     * are kept. Ads already loading are left to finish.
     */
    public static class Builder {
        private String placement;
        private List<String> includeTypes;
        private List<String> excludeTypes;
        private boolean preload;
        private boolean refresh;
        private boolean vpnConnected;
        private boolean cached;
        private String loadReason;

        /**
         * The ads load with the context they were made with at init.
         */
        public Builder(Context context) {
        }

        public Builder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public Builder includeTypes(String... types) {
            includeTypes = Arrays.asList(types);
            return this;
        }

        public Builder excludeTypes(String... types) {
            excludeTypes = Arrays.asList(types);
            return this;
        }

        public Builder setPreload(boolean preload) {
            this.preload = preload;
            return this;
        }

        public Builder setRefresh(boolean refresh) {
            this.refresh = refresh;
            return this;
        }

        public Builder setVpnConnected(boolean vpnConnected) {
            this.vpnConnected = vpnConnected;
            return this;
        }

        public Builder setCached(boolean cached) {
            this.cached = cached;
            return this;
        }

        public Builder setLoadReason(String loadReason) {
            this.loadReason = loadReason;
            return this;
        }

        public Request build() {
            return new Request(this);
        }
    }

    public static class Request {
        private final Builder builder;

        private Request(Builder builder) {
            this.builder = builder;
        }

        public void load() {
            List<AdBase> ads = getAdList(builder.placement);
            if (ads == null) {
                return;
            }
            List<AdBase> chosen = new ArrayList<>();
            for (AdBase ad : ads) {
                String type = ad.getAdName();
                if ((builder.includeTypes == null || builder.includeTypes.contains(type))
                        && (builder.excludeTypes == null || !builder.excludeTypes.contains(type))) {
                    if (builder.preload && ad.isReady()) {
                        return;
                    }
                    chosen.add(ad);
                }
            }
            for (AdBase ad : chosen) {
                if (ad.isLoading() || !builder.refresh && ad.isReady()) {
                    continue;
                }
                ad.setLoadReason(builder.loadReason);
                ad.setVpnConnected(builder.vpnConnected);
                ad.setCached(builder.cached);
                ad.load();
            }
        }
    }
}
