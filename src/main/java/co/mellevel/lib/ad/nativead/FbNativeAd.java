/*
 * Wraps a Facebook Audience Network NativeAd, with this object acting as its AdListener. load()
 * replaces the service object. onAdLoaded then copies the title, body, call to action, picture
 * URLs and rating into the BaseNativeAd fields, tells the listeners, and starts the picture
 * downloads. Tap registration and the AdChoices mark are delegated to the current NativeAd, and
 * release() destroys it. BannerNativeAd and FullscreenNativeAd reuse all of this and change only
 * the type name.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import co.mellevel.lib.ad.report.AdReporter;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

/**
 * A Facebook Audience Network native ad ("native_fb"). A click opens the advertised page, so it is
 * reported as clicked and then shown.
 */
public class FbNativeAd extends NativeAdWrapper implements AdListener {
    private final String placementId;
    private NativeAd nativeAd;

    public FbNativeAd(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public String getAdUnitId() {
        return placementId;
    }

    @Override
    public String getAdName() {
        return "native_fb";
    }

    @Override
    public boolean isReady() {
        // Ready only while the current service object reports that it has loaded. After release()
        // the field is null, so this returns false.
        return nativeAd != null && nativeAd.isAdLoaded();
    }

    @Override
    public void load() {
        // The previous NativeAd is destroyed before a new one is made. loading stays true until
        // onAdLoaded or onError reports.
        release();
        loading = true;
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(this);
        nativeAd.loadAd();
        AdReporter.reportEvent(context, "sdk100_load_", getPlacementName(), getAdName());
    }

    @Override
    public void release() {
        super.release();
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    @Override
    public void registerViewForInteraction(View view) {
        // Before a load or after release() there is no service object, so registering does
        // nothing.
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    @Override
    public void attachAdChoices(FrameLayout container) {
        // The container is emptied even when there is no ad, so an old mark is never left on the
        // page.
        container.removeAllViews();
        if (nativeAd != null) {
            container.addView(new AdChoicesView(container.getContext(), nativeAd, true));
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        title = nativeAd.getAdTitle();
        description = nativeAd.getAdBody();
        callToAction = nativeAd.getAdCallToAction();
        // The icon and cover image may be absent. Their URLs then stay null, and loadImages skips
        // them.
        iconUrl = nativeAd.getAdIcon() == null ? null : nativeAd.getAdIcon().getUrl();
        imageUrl = nativeAd.getAdCoverImage() == null ? null : nativeAd.getAdCoverImage().getUrl();
        // When the service gives no star rating, 4.5 is used.
        rating = nativeAd.getAdStarRating() == null ? 4.5f : (float) nativeAd.getAdStarRating().getValue();
        if (adListener != null) {
            adListener.onLoaded();
        }
        // The load time isn't measured, so -1 reports the result as plain "ok".
        notifyLoaded(this, -1L);
        // The pictures are fetched after the load is announced, so they arrive later through the
        // icon and image listeners.
        loadImages();
    }

    @Override
    public void onError(Ad ad, AdError error) {
        // The result is reported as "error_" followed by the service's error code, which also
        // clears loading.
        notifyLoadFailed(this, error.getErrorCode());
    }

    @Override
    public void onAdClicked(Ad ad) {
        // A click opens the advertised page, so the listener hears onAdClicked and then onAdShown.
        notifyClicked(this);
        notifyOpened(this);
    }

    /**
     * Impressions are not reported to the listener or the analytics.
     */
    @Override
    public void onLoggingImpression(Ad ad) {
    }
}
