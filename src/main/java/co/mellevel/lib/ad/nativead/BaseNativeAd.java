/*
 * Holds the content that native ad subclasses fill in after loading and that pages bind into their
 * views: texts, picture URLs, downloaded bitmaps and a rating. Subclasses call loadImages() once
 * the URLs are set. It downloads both pictures on a background thread, then on the main looper
 * stores the bitmaps and tells the icon and image listeners. The interaction hooks do nothing here
 * and are overridden by ads that handle taps.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.io.InputStream;
import java.net.URL;

/**
 * A native ad's texts and pictures, which the page binds into its views. Pictures given by URL are
 * downloaded once the ad has loaded, and the load listeners are told.
 */
public abstract class BaseNativeAd extends NativeAd {
    public String title;
    public String description;
    public String callToAction;
    public String iconUrl;
    public String imageUrl;
    public Bitmap iconBitmap;
    public Bitmap imageBitmap;
    public float rating;
    private IconLoadListener iconLoadListener;
    private ImageLoadListener imageLoadListener;

    public void setIconLoadListener(IconLoadListener iconLoadListener) {
        this.iconLoadListener = iconLoadListener;
    }

    public void setImageLoadListener(ImageLoadListener imageLoadListener) {
        this.imageLoadListener = imageLoadListener;
    }

    /**
     * Taps on the view go to the ad. An ad that renders its own view registers that one instead.
     */
    public void registerViewForInteraction(View view) {
    }

    public void unregisterView() {
    }

    protected void loadImages() {
        // The URLs are captured before the thread starts, so the downloads use the values present
        // at this call even if the fields change later.
        final String icon = iconUrl;
        final String image = imageUrl;
        // There is nothing to fetch when both URLs are null or empty, because TextUtils.isEmpty
        // treats null as empty.
        if (TextUtils.isEmpty(icon) && TextUtils.isEmpty(image)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both downloads run one after the other on the same new thread, and a single post
                // then delivers both results.
                final Bitmap iconLoaded = download(icon);
                final Bitmap imageLoaded = download(image);
                // Results are delivered on the main looper, so the fields and listeners are
                // touched on the UI thread, where pages update their views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // A picture that failed leaves its bitmap field unchanged and its listener
                        // uncalled, while the other picture is still delivered. Listeners are read
                        // when the post runs, so a listener set during the download still gets the
                        // result.
                        if (iconLoaded != null) {
                            iconBitmap = iconLoaded;
                            if (iconLoadListener != null) {
                                iconLoadListener.onIconLoaded(BaseNativeAd.this, iconLoaded);
                            }
                        }
                        if (imageLoaded != null) {
                            imageBitmap = imageLoaded;
                            if (imageLoadListener != null) {
                                imageLoadListener.onImageLoaded(BaseNativeAd.this, imageLoaded);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    private static Bitmap download(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        // Try-with-resources closes the stream. Any failure (bad URL, network or read error)
        // returns null, and so does decodeStream when the data isn't an image.
        try (InputStream in = new URL(url).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return null;
        }
    }
}
