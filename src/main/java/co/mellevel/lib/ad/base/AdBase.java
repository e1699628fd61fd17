package co.mellevel.lib.ad.base;

import android.content.Context;

import co.mellevel.lib.stat.StatLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * One ad of a placement. Subclasses load it from their ad service and report through the notify
 * helpers, which tell the AdListener and record each load result with why the ad was loaded.
 */
public abstract class AdBase {
    protected Context context;
    protected AdListener adListener;
    protected boolean loading;
    private String placement;
    private String loadReason;
    private boolean vpnConnected;
    private boolean cached;

    public abstract String getAdUnitId();

    /**
     * The ad's type, as the ad configuration names it.
     */
    public abstract String getAdName();

    public abstract boolean isReady();

    public abstract void load();

    public void reload() {
        load();
    }

    /**
     * Shows a full-screen ad. Native ads are shown by the page that binds them, so false.
     */
    public boolean show() {
        return false;
    }

    public boolean isInterstitial() {
        return false;
    }

    /**
     * Drops the ad service's object; load() makes a new one.
     */
    public void release() {
        loading = false;
    }

    public boolean isLoading() {
        return loading;
    }

    public String getPlacementName() {
        return placement;
    }

    public void setPlacementName(String placement) {
        this.placement = placement;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setLoadReason(String loadReason) {
        this.loadReason = loadReason;
    }

    public void setVpnConnected(boolean vpnConnected) {
        this.vpnConnected = vpnConnected;
    }

    public void setCached(boolean cached) {
        this.cached = cached;
    }

    /**
     * @param costMs the load time in ms, -1 when unknown
     */
    protected void notifyLoaded(AdBase ad, long costMs) {
        loading = false;
        report(ad, costMs < 0 ? "ok" : "ok_" + costMs);
    }

    protected void notifyLoadFailed(AdBase ad, int errorCode) {
        loading = false;
        report(ad, "error_" + errorCode);
        if (adListener != null) {
            adListener.onLoadFailed(errorCode);
        }
    }

    protected void notifyOpened(AdBase ad) {
        if (adListener != null) {
            adListener.onAdShown();
        }
    }

    protected void notifyClicked(AdBase ad) {
        if (adListener != null) {
            adListener.onAdClicked();
        }
    }

    protected void notifyClosed(AdBase ad) {
        if (adListener != null) {
            adListener.onAdClosed(ad);
        }
    }

    private void report(AdBase ad, String result) {
        Map<String, String> params = new HashMap<>();
        params.put("ad", ad.getAdName());
        params.put("result", result);
        params.put("reason", ad.loadReason);
        params.put("vpn_connected", String.valueOf(ad.vpnConnected));
        params.put("cached", String.valueOf(ad.cached));
        StatLogger.logEvent(context, "sdk100_result_" + ad.placement, params);
    }
}
