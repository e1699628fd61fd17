/*
 * Shows one ready native ad full screen for the placement named by the "placement_name" extra, and
 * closes itself once that ad has been seen and the user comes back. onStart takes the first ready
 * native ad of a supported kind from AdManager and renders it with showAd. AdmobNativeAd ads draw
 * their own layout into rootView; the other kinds fill this activity's own views. The listener-set
 * flags adShown and adFinished steer onResume, which either swaps in another ready ad or finishes.
 * onDestroy detaches listeners and records the close time in preferences.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdWrapper;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.util.List;

public class FullNativeAdActivity extends BaseActivity {

    private Context activityContext;
    private String placementName;
    private TextView titleView;
    private TextView descriptionView;
    /**
     * The ad whose views are currently registered. Icon and image callbacks compare against it to
     * drop results for an ad that has been replaced.
     */
    private BaseNativeAd currentAd;
    private ImageView adIconView;
    private ImageView adImageView;
    private FrameLayout adChoiceContainer;
    private ContentLoadingProgressBar progressBar;
    private TextView actionView;
    /**
     * Both flags are cleared whenever showAd renders an ad, and set together when its listener
     * reports the ad as shown.
     */
    private boolean adFinished = false;
    private boolean adShown = false;
    private ConstraintLayout rootView;
    private Space adSpaceView;
    private Space actionSpace;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityContext = this;
        setContentView(R.layout.activity_full_native_ad);
        bindViews();
        placementName = getIntent().getStringExtra("placement_name");
    }

    private void bindViews() {
        rootView = findViewById(R.id.rootView);
        adImageView = findViewById(R.id.imageViewAdPic);
        adIconView = findViewById(R.id.imageViewAdIcon);
        titleView = findViewById(R.id.textViewAppName);
        descriptionView = findViewById(R.id.textViewAppDesc);
        actionView = findViewById(R.id.textViewAction);
        progressBar = findViewById(R.id.progressForwardingAd);
        adChoiceContainer = findViewById(R.id.adChoiceLayout);
        actionSpace = findViewById(R.id.actionSpace);
        adSpaceView = findViewById(R.id.adSpaceView);
    }

    /**
     * Takes a View so it can serve as a click handler. Any exception from finish is logged rather
     * than thrown.
     */
    public void closePage(View view) {
        try {
            finish();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no placement nothing is rendered. onResume then sees currentAd as null and closes
        // the page.
        if (TextUtils.isEmpty(placementName)) {
            return;
        }

        List<AdBase> ads = AdManager.getAdList(placementName);
        if (ads != null) {
            for (AdBase item : ads) {
                // The first ready ad of a supported native type wins. If rendering it throws, the
                // error is logged and the loop tries the next candidate. RESULT_OK is set only
                // when an ad was rendered.
                if (item.isReady() && (item instanceof FbNativeAd || item instanceof AdmobNativeAd || item instanceof NativeAdWrapper)) {
                    try {
                        showAd((BaseNativeAd) item);
                        setResult(Activity.RESULT_OK);
                        return;
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs right after onStart, so on first entry adShown is false and the page stays
        // open only if an ad was rendered. After an ad has been shown, returning here tries to
        // render the next ready ad; if none is ready, the page closes.
        if (adShown) {
            if (adFinished) {
                List<AdBase> ads = AdManager.getAdList(placementName);
                if (ads != null) {
                    for (AdBase item : ads) {
                        if (item.isReady() && (item instanceof AdmobNativeAd || item instanceof FbNativeAd || item instanceof NativeAdWrapper)) {
                            try {
                                showAd((BaseNativeAd) item);
                                return;
                            } catch (Exception ex) {
                                Crashlytics.logException(ex);
                            }
                        }
                    }
                }
            }

            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        } else if (currentAd == null) {
            try {
                finish();
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
    }

    private void showAdViews() {
        adImageView.setVisibility(View.VISIBLE);
        adIconView.setVisibility(View.VISIBLE);
        titleView.setVisibility(View.VISIBLE);
        descriptionView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.VISIBLE);
        actionSpace.setVisibility(View.VISIBLE);
        actionView.setVisibility(View.VISIBLE);
    }

    private void hideAdViews() {
        adImageView.setVisibility(View.INVISIBLE);
        adIconView.setVisibility(View.INVISIBLE);
        titleView.setVisibility(View.INVISIBLE);
        descriptionView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        adChoiceContainer.setVisibility(View.INVISIBLE);
        actionSpace.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.INVISIBLE);
    }

    private void showAd(final BaseNativeAd adItem) {
        if (currentAd != null)  {
            currentAd.unregisterView();
        }

        // AdmobNativeAd draws its own layout. The built-in views are hidden, and the ad takes
        // adSpaceView's layout params so it occupies that slot in rootView.
        if (adItem instanceof AdmobNativeAd) {
            hideAdViews();
            ViewGroup.LayoutParams adLayoutParams = adSpaceView.getLayoutParams();
            ((AdmobNativeAd)adItem).renderTo(rootView, R.layout.layout_admob_full_native, adLayoutParams);
            adItem.setAdListener(new AdListener() {
                @Override
                public void onAdShown() {
                    super.onAdShown();
                    adFinished = true;
                    adShown = true;
                }

                @Override
                public void onAdClosed(AdBase ad) {
                    super.onAdClosed(ad);
                    // When the ad closes, its listener is detached before reload so a reloaded ad
                    // cannot report back into this page.
                    adItem.setAdListener(null);
                    adItem.reload();
                }
            });
            currentAd = adItem;
            // The flags are cleared after the listener is set, and the early return skips the
            // built-in view setup below.
            adFinished = false;
            adShown = false;
            return;
        }

        // Removes any layout left by a previous AdmobNativeAd so the built-in views are visible
        // again.
        View oldAdView = findViewById(R.id.admobRootView);
        if (oldAdView != null) {
            rootView.removeView(oldAdView);
        }
        showAdViews();

        // The ad-choices container is cleared unless both the old and the new ad are
        // NativeAdWrapper. In that case its content is kept, and attachAdChoices runs further
        // down.
        if ((!(currentAd instanceof NativeAdWrapper) || !(adItem instanceof NativeAdWrapper)) && adChoiceContainer.getChildCount() > 0) {
            adChoiceContainer.removeAllViews();
        }
        if (adItem instanceof FbNativeAd) {
            NativeAd facebookNativeAd = ((FbNativeAd)adItem).getNativeAd();
            adChoiceContainer.addView(new AdChoicesView(activityContext, facebookNativeAd, true));
        }

        titleView.setText(adItem.title);
        // An empty description hides the text view instead of leaving a blank line.
        if (!TextUtils.isEmpty(adItem.description)) {
            descriptionView.setText(adItem.description);
        } else {
            descriptionView.setVisibility(View.INVISIBLE);
        }

        actionView.setText(adItem.callToAction);
        // The icon comes from a decoded bitmap that has not been recycled if one exists. With no
        // icon URL, a fixed placeholder is used. Otherwise a loading placeholder is shown until
        // the listener delivers a bitmap, which is applied only if this ad is still currentAd.
        if (adItem.iconBitmap != null && !adItem.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(adItem.iconBitmap);
        } else if (TextUtils.isEmpty(adItem.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else  {
            adIconView.setImageResource(R.drawable.native_ad_load_icon);
            adItem.setIconLoadListener(new IconLoadListener() {
                @Override
                public void onIconLoaded(BaseNativeAd item, Bitmap bitmap) {
                    if (currentAd != null && currentAd == item) {
                        adIconView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Same three-way choice as for the icon: decoded bitmap, then default image when there is
        // no URL, else loading image plus a listener checked against currentAd.
        if (adItem.imageBitmap != null && !adItem.imageBitmap.isRecycled()) {
            adImageView.setImageBitmap(adItem.imageBitmap);
        } else if (TextUtils.isEmpty(adItem.imageUrl)) {
            adImageView.setImageResource(R.drawable.native_ad_default_image);
        } else {
            adImageView.setImageResource(R.drawable.native_ad_load_image);
            adItem.setImageLoadListener(new ImageLoadListener() {
                @Override
                public void onImageLoaded(BaseNativeAd item, Bitmap bitmap) {
                    if (currentAd != null && currentAd == item) {
                        adImageView.setImageBitmap(bitmap);
                    }
                }
            });
        }

        // Only the call-to-action view is registered for ad clicks.
        adItem.registerViewForInteraction(actionView);
        if (adItem instanceof NativeAdWrapper) {
            ((NativeAdWrapper) adItem).attachAdChoices(adChoiceContainer);
        }

        adFinished = false;
        adShown = false;
        // Once a built-in ad reports being shown, it is unregistered, the action button is
        // replaced by the progress bar, and the ad reloads. The page then waits in a loading state
        // until onResume or a close.
        adItem.setAdListener(new AdListener() {
            @Override
            public void onAdShown() {
                super.onAdShown();
                adFinished = true;
                adShown = true;
                adItem.unregisterView();
                actionView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                adItem.setAdListener(null);
                adItem.reload();
            }
        });
        // currentAd is set last, after all listeners that compare against it have been installed.
        currentAd = adItem;
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (adChoiceContainer.getChildCount() > 0) {
            adChoiceContainer.removeAllViews();
        }
        // An ad that was rendered but never reported as shown is reloaded on stop, but only while
        // the VPN service is running.
        if (VpnManager.ensureInstance(activityContext).isServiceRunning() && !adFinished && currentAd != null) {
            currentAd.reload();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are detached so late callbacks cannot touch the views of a destroyed activity.
        if (currentAd != null) {
            currentAd.setIconLoadListener(null);
            currentAd.setImageLoadListener(null);
            currentAd.setAdListener(null);
        }

        if (currentAd instanceof AdmobNativeAd) {
            ((AdmobNativeAd)currentAd).release();
        }

        // Stores the close time in milliseconds under "last_show_full_ad_time".
        AppUtils.getPrefs(activityContext).edit()
                .putLong("last_show_full_ad_time", System.currentTimeMillis())
                .apply();

        super.onDestroy();
    }
}
