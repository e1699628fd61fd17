package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Facebook Audience Network (an ad service). A request with a placement id fills
 * with a plain text ad made from that id (no images, no network); an empty id fails with
 * NO_FILL_ERROR_CODE. Callbacks come on the main looper. A registered view logs an impression and
 * reports clicks.
 */
public class NativeAd implements Ad {
    private static int count;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final String id;
    private AdListener listener;
    private boolean loaded;
    private List<View> registered = Collections.emptyList();

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
        synchronized (NativeAd.class) {
            id = placementId + "#" + (++count);
        }
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(placementId);
                if (listener == null) {
                    return;
                }
                if (loaded) {
                    listener.onAdLoaded(NativeAd.this);
                } else {
                    listener.onError(NativeAd.this, new AdError(AdError.NO_FILL_ERROR_CODE, "No fill"));
                }
            }
        });
    }

    void fill() {
        loaded = true;
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void registerViewForInteraction(View view) {
        registerViewForInteraction(view, Collections.singletonList(view));
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        registered = clickableViews;
        for (View clickable : clickableViews) {
            clickable.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAd.this);
                    }
                }
            });
        }
        // The impression is posted as soon as views are registered, whether or not they are shown,
        // whereas Audience Network logs it only once the ad view is on screen.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoggingImpression(NativeAd.this);
                }
            }
        });
    }

    public void unregisterView() {
        for (View view : registered) {
            view.setOnClickListener(null);
        }
        registered = Collections.emptyList();
    }

    public void destroy() {
        unregisterView();
        listener = null;
        loaded = false;
    }

    public String getId() {
        return id;
    }

    /**
     * Text ads have no images.
     */
    public Image getAdCoverImage() {
        return null;
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return placementId;
    }

    public String getAdBody() {
        return "Sponsored: " + placementId;
    }

    public String getAdCallToAction() {
        return "Learn more";
    }

    public String getAdSocialContext() {
        return "";
    }

    /**
     * Always null here, whereas Audience Network gives the served ad's rating when it has one.
     */
    public Rating getAdStarRating() {
        return null;
    }

    public static class Image {
        private final String url;

        public Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }

    public static class Rating {
        private final double value;

        public Rating(double value) {
            this.value = value;
        }

        public double getValue() {
            return value;
        }
    }
}
