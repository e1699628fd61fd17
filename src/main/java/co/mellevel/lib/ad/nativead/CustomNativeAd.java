package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.report.AdReporter;

import org.json.JSONObject;

/**
 * An in-house native ad ("native_home") written out in its ad configuration entry: title,
 * description, action, icon, image and the url it opens.
 */
public class CustomNativeAd extends BaseNativeAd {
    private final String url;
    private boolean ready;
    private View registered;

    public CustomNativeAd(Context context, JSONObject entry) {
        this.context = context;
        url = entry.optString("url");
        iconUrl = entry.optString("icon", null);
        imageUrl = entry.optString("image", null);
        title = entry.optString("title");
        description = entry.optString("description");
        callToAction = entry.optString("action");
    }

    /**
     * Without an action of its own the ad offers to view what it advertises.
     */
    public boolean useViewAction() {
        return TextUtils.isEmpty(callToAction);
    }

    @Override
    public String getAdUnitId() {
        return url;
    }

    @Override
    public String getAdName() {
        return "native_home";
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    /**
     * An entry without a url has nothing to advertise and fails to load.
     */
    @Override
    public void load() {
        AdReporter.reportEvent(context, "sdk100_load_", getPlacementName(), getAdName());
        ready = !TextUtils.isEmpty(url);
        if (!ready) {
            notifyLoadFailed(this, -1);
            return;
        }
        if (adListener != null) {
            adListener.onLoaded();
        }
        notifyLoaded(this, 0L);
        loadImages();
    }

    @Override
    public void release() {
        super.release();
        unregisterView();
        ready = false;
    }

    @Override
    public void registerViewForInteraction(View view) {
        unregisterView();
        registered = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyClicked(CustomNativeAd.this);
                notifyOpened(CustomNativeAd.this);
                co.mellevel.lib.ad.util.AdReporter.openUrl(context, url);
            }
        });
    }

    @Override
    public void unregisterView() {
        if (registered != null) {
            registered.setOnClickListener(null);
            registered = null;
        }
    }
}
