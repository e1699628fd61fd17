package co.mellevel.lib.ad.nativead;

import android.widget.FrameLayout;

/**
 * A native ad from an ad service that asks for its own ad-choices mark on the page.
 */
public abstract class NativeAdWrapper extends BaseNativeAd {

    /**
     * Puts the ad's ad-choices mark into the container, in place of what it held.
     */
    public abstract void attachAdChoices(FrameLayout container);
}
