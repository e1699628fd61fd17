package co.mellevel.lib.ad.nativead;

import android.content.Context;

/**
 * A Facebook native ad in banner size ("native_banner"), too small to stand for a full-screen ad.
 */
public class BannerNativeAd extends FbNativeAd {

    public BannerNativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public String getAdName() {
        return "native_banner";
    }
}
