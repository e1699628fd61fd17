package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * Told when a native ad's icon has been downloaded, on the main looper.
 */
public interface IconLoadListener {
    void onIconLoaded(BaseNativeAd ad, Bitmap bitmap);
}
