/*
 * Wraps a Google Mobile Ads interstitial in the AdBase contract. load() swaps in a fresh
 * InterstitialAd, and the anonymous listener forwards the service's events to the notify helpers
 * and the caller's AdListener. show() displays only a loaded interstitial. The load callbacks
 * compare the ad captured at load time with the current field, so results from an object that was
 * replaced or released are ignored. Closing the ad starts the next load.
 */
package co.mellevel.lib.ad.full;

import android.content.Context;

import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.report.AdReporter;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The home screen's full-screen ad ("full_home"), a Google Mobile Ads interstitial. It loads the
 * next one once it is closed.
 */
public class FullHomeAd extends AdBase {
    private final String adUnitId;
    private InterstitialAd interstitialAd;

    public FullHomeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdName() {
        return "full_home";
    }

    @Override
    public boolean isInterstitial() {
        return true;
    }

    @Override
    public boolean isReady() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    public boolean show() {
        if (!isReady()) {
            return false;
        }
        interstitialAd.show();
        return true;
    }

    @Override
    public void load() {
        // release() first drops the previous interstitial. Setting loading afterwards makes
        // AdManager's Request skip this ad until a result arrives.
        release();
        loading = true;
        final InterstitialAd ad = new InterstitialAd(context);
        interstitialAd = ad;
        ad.setAdUnitId(adUnitId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // A late result from an interstitial that a later load() replaced, or that
                // release() cleared, is dropped so it cannot mark the current load as done.
                if (interstitialAd != ad) {
                    return;
                }
                if (adListener != null) {
                    adListener.onLoaded();
                }
                // The load time isn't measured, so -1 makes the result report plain "ok".
                notifyLoaded(FullHomeAd.this, -1L);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (interstitialAd == ad) {
                    notifyLoadFailed(FullHomeAd.this, errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                notifyOpened(FullHomeAd.this);
            }

            @Override
            public void onAdClicked() {
                notifyClicked(FullHomeAd.this);
            }

            @Override
            public void onAdClosed() {
                notifyClosed(FullHomeAd.this);
                // Closing immediately loads a replacement interstitial, so the ad can be ready
                // again for the next chance to show.
                load();
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
        // The load event uses the placement name set at init, and is logged only after the request
        // has been issued.
        AdReporter.reportEvent(context, "sdk100_load_", getPlacementName(), getAdName());
    }

    @Override
    public void release() {
        super.release();
        interstitialAd = null;
    }
}
