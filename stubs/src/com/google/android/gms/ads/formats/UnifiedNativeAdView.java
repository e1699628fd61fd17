package com.google.android.gms.ads.formats;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Mobile Ads (an ad service): the view that holds a native ad's asset views.
 * Taps on it or on any asset view go to the ad.
 */
public class UnifiedNativeAdView extends FrameLayout {
    private final List<View> assetViews = new ArrayList<>();

    public UnifiedNativeAdView(Context context) {
        super(context);
        assetViews.add(this);
    }

    public void setHeadlineView(View view) {
        addAssetView(view);
    }

    public void setBodyView(View view) {
        addAssetView(view);
    }

    public void setCallToActionView(View view) {
        addAssetView(view);
    }

    private void addAssetView(View view) {
        if (view != null) {
            assetViews.add(view);
        }
    }

    public void setNativeAd(final UnifiedNativeAd ad) {
        View.OnClickListener click = ad == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.performClick();
            }
        };
        for (View view : assetViews) {
            view.setOnClickListener(click);
        }
    }
}
