package co.mellevel.lib.ad.nativead;

import android.content.Context;

/**
 * A Facebook native ad shown on a page of its own ("full_fb").
 */
public class FullscreenNativeAd extends FbNativeAd {

    public FullscreenNativeAd(Context context, String placementId) {
        super(context, placementId);
    }

    @Override
    public String getAdName() {
        return "full_fb";
    }
}
