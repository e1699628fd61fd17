/*
 * Loads a Google Mobile Ads unified native ad and renders it into a page's layout. Every release()
 * increments request, and each callback compares it with the number captured when its load began,
 * so results of superseded loads are destroyed or ignored. On success the ad's headline, body and
 * call to action fill the shared BaseNativeAd text fields. renderTo later binds those fields into
 * an inflated layout and hands the ad to its UnifiedNativeAdView.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.mellevel.lib.ad.report.AdReporter;
import co.mellevel.lib.res.R;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

/**
 * A Google Mobile Ads native ad ("native_advanced_admob"). It renders itself: renderTo puts the
 * page's layout, with the ad's texts in its views ad_headline, ad_body and ad_call_to_action, into
 * the parent as the view admobRootView. A click opens the ad (clicked, shown), and the ad closes
 * when the user comes back.
 */
public class AdmobNativeAd extends BaseNativeAd {
    private final String adUnitId;
    private UnifiedNativeAd nativeAd;
    /**
     * Generation counter for loads. Example: with request at 2, load() calls release() and request
     * becomes 3, so current is 3. A later load or release raises it to 4, and the first load's
     * callback then sees 3 != 4.
     */
    private int request;

    public AdmobNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public String getAdName() {
        return "native_advanced_admob";
    }

    @Override
    public boolean isReady() {
        // Ready once the current load has delivered an ad. release() sets it back to null.
        return nativeAd != null;
    }

    @Override
    public void load() {
        // release() destroys any held ad and increments request, so the current captured below
        // belongs only to this load.
        release();
        loading = true;
        final int current = request;
        new AdLoader.Builder(context, adUnitId)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        // The ad from a superseded load is destroyed at once rather than kept, so
                        // only the newest load's ad is ever held.
                        if (current != request) {
                            ad.destroy();
                            return;
                        }
                        nativeAd = ad;
                        // The texts are copied into the public BaseNativeAd fields, which renderTo
                        // and pages read.
                        title = ad.getHeadline();
                        description = ad.getBody();
                        callToAction = ad.getCallToAction();
                        if (adListener != null) {
                            adListener.onLoaded();
                        }
                        // The load time is not measured, so -1 reports the result as plain "ok".
                        notifyLoaded(AdmobNativeAd.this, -1L);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        // A stale failure is not reported. It would otherwise clear loading for a
                        // newer load still in flight.
                        if (current == request) {
                            notifyLoadFailed(AdmobNativeAd.this, errorCode);
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        notifyClicked(AdmobNativeAd.this);
                    }

                    @Override
                    public void onAdOpened() {
                        notifyOpened(AdmobNativeAd.this);
                    }

                    @Override
                    public void onAdClosed() {
                        notifyClosed(AdmobNativeAd.this);
                    }
                })
                .build()
                .loadAd(new AdRequest.Builder().build());
        AdReporter.reportEvent(context, "sdk100_load_", getPlacementName(), getAdName());
    }

    /**
     * Replaces the parent's admobRootView, if any, with the ad rendered in the layout.
     */
    public void renderTo(ViewGroup parent, @LayoutRes int layout, ViewGroup.LayoutParams params) {
        // Removing the earlier rendered view first makes a repeat call replace the ad's view
        // instead of adding a second one.
        View old = parent.findViewById(R.id.admobRootView);
        if (old != null) {
            parent.removeView(old);
        }
        UnifiedNativeAdView adView = new UnifiedNativeAdView(parent.getContext());
        adView.setId(R.id.admobRootView);
        // The layout is inflated into the UnifiedNativeAdView itself, with attach set to true, so
        // its text views are found under adView by id.
        LayoutInflater.from(parent.getContext()).inflate(layout, adView, true);
        adView.setHeadlineView(bindText(adView, R.id.ad_headline, title));
        adView.setBodyView(bindText(adView, R.id.ad_body, description));
        adView.setCallToActionView(bindText(adView, R.id.ad_call_to_action, callToAction));
        // The ad is handed over only after the headline, body and action views are assigned, so
        // the ad view already has them when it takes the ad.
        adView.setNativeAd(nativeAd);
        parent.addView(adView, params);
    }

    /**
     * Sets the text when the layout has a view with that id and returns that view, or null when it
     * is absent. A layout may therefore leave out any of the three text views.
     */
    private static View bindText(View root, int id, String text) {
        TextView view = root.findViewById(id);
        if (view != null) {
            view.setText(text);
        }
        return view;
    }

    @Override
    public void release() {
        super.release();
        // Incrementing request here, which load() also reaches, invalidates the callbacks of any
        // load still in flight.
        request++;
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }
}
