package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * Told when a native ad's image has been downloaded, on the main looper.
 */
public interface ImageLoadListener {
    void onImageLoaded(BaseNativeAd ad, Bitmap bitmap);
}
