/*
 * Shows a splash screen with a spreading logo, tries to show a native splash ad on it, then fades
 * the screen out and hands control back to the hosting activity. One Handler runs three timed
 * jobs, chosen by message code: it polls the ad manager for a splash ad, counts down to closing
 * the splash, and preloads ads for the connected screen. onViewCreated arms these messages 3200 ms
 * out, and loadSplashAd arms them when the splash is deferred. The flags adReady, pendingHide and
 * adDisplayed are set by the ad click listeners. onResume and checkPendingAd read them to decide
 * whether to show another ad or close the splash. hideSplash fades the root out, then tells the
 * activity to remove the splash and either show a connect ad or request a connection.
 */
package free.vpn.unblock.proxy.turbo2020.splash;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.BaseNativeAd;
import co.mellevel.lib.ad.nativead.CustomNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.IconLoadListener;
import co.mellevel.lib.ad.nativead.ImageLoadListener;
import co.mellevel.lib.ad.nativead.NativeAdWrapper;
import co.mellevel.lib.ad.report.AdReporter;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.net.ServerListFetcher;

import com.crashlytics.android.Crashlytics;
import com.facebook.ads.AdChoicesView;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.activity.VpnMainActivity;
import free.vpn.unblock.proxy.turbo2020.application.AppContext;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;
import free.vpn.unblock.proxy.turbo2020.views.SpreadImageView;

import java.util.List;

/**
 * The host must be a VpnMainActivity whose application context is an AppContext, because
 * onViewCreated and hideSplash cast to both.
 */
public class SplashFragment extends Fragment implements View.OnClickListener {
    private ConstraintLayout rootLayout;
    private ImageView cancelImageView;
    private SpreadImageView logoView;
    private Context context;

    // ad related
    private boolean adReady = false;
    /**
     * Time of the last hideSplash call that was accepted. Calls within 500 ms of it are ignored,
     * so the fade and the activity callbacks run once per burst. Its initial 0 lets the first call
     * through.
     */
    private long lastHideTime = 0;
    /**
     * Set by an ad click together with adReady. onResume then either closes the splash or polls
     * for the next ad, and checkPendingAd may clear it again.
     */
    private boolean pendingHide = false;
    /**
     * Becomes true only when an ad is clicked. hideIfAdDisplayed checks it.
     */
    private boolean adDisplayed = false;
    private LinearLayout adLayout;
    private View adPicLayout;
    private ImageView adPicView;
    private ImageView adIconView;
    private TextView appNameView;
    private TextView appDescView;
    private TextView actionView;
    private ContentLoadingProgressBar forwardingProgress;
    /**
     * The ad currently on screen. The icon and image callbacks compare against it, so bitmaps for
     * an ad that has since been replaced are dropped.
     */
    private BaseNativeAd currentAd;
    private FrameLayout adChoiceLayout;
    private RatingBar ratingBar;
    private ProgressBar circularProgress;
    /**
     * Budget for the 1001 countdown. Trace with an ad on screen: the tick at 3200 ms only takes 4
     * to 3. The ticks at 4200, 5200 and 6200 ms show the progress ring and take it to 2, 1 and 0.
     * The tick at 7200 ms finds 0 and closes the splash.
     */
    private int retryCount = 4;
    /**
     * Taken from the inflated layout in onViewCreated, so adLayout and an AdMob view can be added
     * again with the same params after being removed.
     */
    private ViewGroup.LayoutParams adLayoutParams;
    private ImageView adBadgeView;
    /**
     * Time of the last Facebook ad click. onResume compares against it.
     */
    private long adClickTime = 0;

    // 1000: poll for a splash ad, 1001: splash countdown, 1002: preload ads for the connected screen
    private final Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1000:
                    try {
                        // getAd may return null or a non-native ad. In both cases the poll repeats
                        // every 300 ms. An exception from the ad manager is logged and closes the
                        // splash instead.
                        AdBase adBase = AdManager.getAd(context, "splash", false, false);
                        if (adBase instanceof BaseNativeAd) {
                            showAd((BaseNativeAd) adBase);
                            return true;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                        hideSplash();
                        return true;
                    }
                    // Polling stops once the fragment is no longer visible.
                    if (isVisible()) {
                        messageHandler.sendEmptyMessageDelayed(1000, 300);
                    }
                    break;
                case 1001:
                    List<AdBase> cacheList = AdManager.getAdList("splash");
                    // VIP users, and a splash placement with no ads, end the countdown at once.
                    if (UserManager.isVip() || cacheList == null || cacheList.isEmpty()) {
                        hideSplash();
                        break;
                    }

                    // The first tick only spends one count and waits a second, giving the 1000
                    // poll one more chance to show an ad.
                    if (retryCount == 4) {
                        retryCount--;
                        messageHandler.sendEmptyMessageDelayed(1001, 1000);
                        break;
                    }

                    // After that grace second, if no ad has been shown, the pending splash load is
                    // cancelled and the splash closes.
                    if (currentAd == null) {
                        AdManager.cancelLoad(context, "splash");
                        hideSplash();
                        break;
                    }

                    // Showing the ring and the cancel icon lets the user skip. onClick handles
                    // taps on both.
                    circularProgress.setVisibility(View.VISIBLE);
                    cancelImageView.setVisibility(View.VISIBLE);

                    if (retryCount > 0) {
                        retryCount--;
                        // The animation starts only while progress is still 0, so later ticks
                        // don't restart it. Its 3000 ms matches the three remaining one-second
                        // ticks.
                        if (circularProgress.getProgress() == 0) {
                            ObjectAnimator animator = ObjectAnimator.ofInt(circularProgress, "progress", 0, 100);
                            animator.setDuration(3000);
                            animator.setInterpolator(new AccelerateInterpolator());
                            animator.start();
                        }
                        messageHandler.sendEmptyMessageDelayed(1001, 1000);
                    } else {
                        hideSplash();
                    }
                    break;
                case 1002:
                    // Runs only for non-VIP users whose stored "connected_count" is above 3. While
                    // a server list fetch is running it waits one second, but only when msg.obj is
                    // set. The resend is an empty message with no obj, so it retries at most once
                    // before dropping the preload.
                    if (!UserManager.isVip() && AppUtils.getPrefs(context).getLong("connected_count", 0) > 3) {
                        if (!ServerListFetcher.isRunning()) {
                            new AdManager.Builder(context)
                                    .setPlacement("vpn_connected")
                                    .includeTypes("native_advanced_admob", "full_fb")
                                    .build()
                                    .load();
                        } else if (msg.obj != null) {
                            messageHandler.sendEmptyMessageDelayed(1002, 1000);
                        }
                    }
                    break;
                default:
                    // Unknown codes return false, so the Handler's own handleMessage can process
                    // them.
                    return false;
            }

            return true;
        }
    });

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity is kept as the context for ad calls and for the casts to
        // VpnMainActivity.
        context = getActivity();
    }

    /**
     * Starts a splash preload for non-VIP users, then, if the view exists, re-arms the three timed
     * messages. Each one is removed first, so repeat calls don't stack duplicates. Unlike
     * onViewCreated, it arms 1000 and 1002 only when the splash placement has ads.
     */
    public void loadSplashAd(Context context) {
        List<AdBase> cacheList = null;
        if (!UserManager.isVip()) {
            cacheList = AdManager.getAdList("splash");
            // A null list triggers ad manager initialisation with the app's config key, followed
            // by one more query.
            if (cacheList == null) {
                AdManager.init(context, AppUtils.getAdConfigKey(context), false);
                cacheList = AdManager.getAdList("splash");
            }
            if (cacheList != null && !cacheList.isEmpty()) {
                // The plain preload is used when at most two splash ads are cached, or when no
                // fetch runs and the server list is fresh and cached. Otherwise the load also
                // leaves out the "native_home" type.
                if (cacheList.size() <= 2 || !ServerListFetcher.isRunning() && ServerListFetcher.isServerCacheFresh(context) && UserManager.hasCachedServers(context)) {
                    new AdManager.Builder(context).setPlacement("splash").setPreload(true).build().load();
                } else {
                    new AdManager.Builder(context).setPlacement("splash").setPreload(true).excludeTypes("native_home").build().load();
                }
            }
        }

        // logoView is only set in onViewCreated, so before the view exists only the preload runs.
        if (logoView != null) {
            messageHandler.removeMessages(1001);
            messageHandler.sendEmptyMessageDelayed(1001, 3200);

            if (cacheList != null && !cacheList.isEmpty()) {
                messageHandler.removeMessages(1000);
                messageHandler.sendEmptyMessageDelayed(1000, 3200);

                messageHandler.removeMessages(1002);
                Message msg = Message.obtain();
                msg.what = 1002;
                msg.obj = "retry";
                messageHandler.sendMessageDelayed(msg, 3200);
            }

            logoView.startSpread();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A view built earlier is returned instead of inflating a new one, which keeps any ad
        // views already added to it.
        if (rootLayout != null) return rootLayout;
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The root of fragment_splash must be a ConstraintLayout, since removeStaleViews and the
        // ad renders work on its children.
        rootLayout = (ConstraintLayout) view;
        cancelImageView = rootLayout.findViewById(R.id.cancelImageView);
        logoView = rootLayout.findViewById(R.id.logoImgView);
        cancelImageView.setOnClickListener(this);
        ((VpnMainActivity) context).lockDrawer();

        adLayout = rootLayout.findViewById(R.id.layoutAd);
        adPicLayout = rootLayout.findViewById(R.id.layoutAdPic);
        adPicView = rootLayout.findViewById(R.id.imageViewAdPic);
        adIconView = rootLayout.findViewById(R.id.imageViewAdIcon);
        appNameView = rootLayout.findViewById(R.id.textViewAppName);
        appDescView = rootLayout.findViewById(R.id.textViewAppDesc);
        actionView = rootLayout.findViewById(R.id.textViewAction);
        forwardingProgress = rootLayout.findViewById(R.id.progressForwarding);
        adChoiceLayout = view.findViewById(R.id.adChoiceLayout);
        ratingBar = view.findViewById(R.id.ratingBar);
        circularProgress = view.findViewById(R.id.circularProgressbar);
        circularProgress.setOnClickListener(this);
        adBadgeView = view.findViewById(R.id.adBadgeImgView);
        // Saved before any call to removeStaleViews can detach adLayout.
        adLayoutParams = adLayout.getLayoutParams();

        AppContext appContext = (AppContext) context.getApplicationContext();
        // When the application defers the splash, no timers start here and the logo doesn't
        // spread. loadSplashAd can start them later.
        if (!appContext.isSplashDeferred()) {
            messageHandler.sendEmptyMessageDelayed(1001, 3200);
            if (!UserManager.isVip()) {
                messageHandler.sendEmptyMessageDelayed(1000, 3200);

                Message msg = Message.obtain();
                msg.what = 1002;
                msg.obj = "retry";
                messageHandler.sendMessageDelayed(msg, 3200);
            }

            logoView.startSpread();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // adClickTime is set only when an FbNativeAd is clicked, and its initial 0 keeps this false
        // until then. Returning within 3000 ms of that click is reported as a quick return and
        // ends the splash.
        if (System.currentTimeMillis() - adClickTime <= 3000) {
            AdReporter.reportQuickReturn(context);
            hideSplash();
            return;
        }

        // After a click, the splash closes if no ad was readied or the splash placement has no ad.
        // Otherwise a poll is queued at once to show the next ad, unless one is already queued.
        if (pendingHide) {
            if (!adReady || AdManager.getAd(context, "splash", false, false) == null) {
                hideSplash();
                return;
            }

            if (!messageHandler.hasMessages(1000)) {
                messageHandler.sendEmptyMessage(1000);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Listeners and queued messages are cleared so late icon, image, click, countdown, poll
        // or preload callbacks no longer reach this fragment.
        messageHandler.removeCallbacksAndMessages(null);
        // Listeners are cleared so late icon, image or click callbacks don't touch this fragment's
        // views.
        if (currentAd != null) {
            currentAd.setIconLoadListener(null);
            currentAd.setImageLoadListener(null);
            currentAd.setAdListener(null);
        }
        AdManager.release("splash");
        super.onDestroy();
    }

    /**
     * Runs after the splash fades. It loads the vpn_connected placement with the full_home, AdMob
     * advanced native and Facebook native types left out, refresh off, and load reason "launch".
     * VIP users are skipped.
     */
    private void loadLaunchAd() {
        if (UserManager.isVip()) return;
        new AdManager.Builder(context)
                .setPlacement("vpn_connected")
                .excludeTypes("full_home", "native_advanced_admob", "native_fb")
                .setRefresh(false)
                .setLoadReason("launch")
                .build()
                .load();
    }

    /**
     * Removes every child of rootLayout except the cancel icon, the progress ring, the logo and
     * reservedViewId. Each removal shifts the indices, so the scan restarts recursively and break
     * ends the old loop. With -1, children that have no id (View.NO_ID is -1) are also kept.
     */
    private void removeStaleViews(int reservedViewId) {
        for (int i = 0; i < rootLayout.getChildCount(); i++) {
            View view = rootLayout.getChildAt(i);
            int id = view.getId();
            if (id != R.id.cancelImageView
                    && id != R.id.circularProgressbar
                    && id != R.id.logoImgView
                    && id != reservedViewId) {
                rootLayout.removeViewAt(i);
                removeStaleViews(reservedViewId);
                break;
            }
        }
    }

    /**
     * Puts the given native ad on the splash. AdMob ads get their own rendered layout. Every other
     * ad fills the shared adLayout views and gets a click listener.
     */
    private void showAd(final BaseNativeAd ad) {
        if (UserManager.isVip()) return;

        // The previous ad is unregistered so its views stop tracking clicks.
        if (currentAd != null) currentAd.unregisterView();

        // The AdMob view is reserved from removal and rendered into rootLayout with the saved
        // params. The method then returns without touching adLayout.
        if (ad instanceof AdmobNativeAd) {
            removeStaleViews(R.id.admobRootView);
            ((AdmobNativeAd) ad).renderTo(rootLayout, R.layout.layout_admob_splash, adLayoutParams);
            ad.setAdListener(new AdListenerAdapter() {
                @Override
                public void onAdClicked() {
                    super.onAdClicked();
                    messageHandler.removeMessages(1001);
                    circularProgress.setVisibility(View.INVISIBLE);
                    // A click stops the countdown and sets the flags that onResume and
                    // checkPendingAd act on.
                    adReady = true;
                    pendingHide = true;
                    adDisplayed = true;
                }

                @Override
                public void onAdClosed(AdBase closedAd) {
                    super.onAdClosed(closedAd);

                    // On close, the listener is dropped before reload, so the reloaded ad can't
                    // fire this handler again.
                    ad.setAdListener(null);
                    ad.reload();
                }
            });
            currentAd = ad;
            adReady = false;
            return;
        }

        // The ad choices content is kept only when a NativeAdWrapper replaces a NativeAdWrapper;
        // any other change clears it.
        if (!(currentAd instanceof NativeAdWrapper) || !(ad instanceof NativeAdWrapper)) {
            if (adChoiceLayout.getChildCount() > 0) {
                adChoiceLayout.removeAllViews();
            }
        }

        boolean isFbAd = ad instanceof FbNativeAd;
        if (isFbAd) {
            FbNativeAd nativeAd = (FbNativeAd) ad;
            // Facebook ads get the SDK's AdChoicesView added to the choices container.
            AdChoicesView adChoicesView = new AdChoicesView(context, nativeAd.getNativeAd(), true);
            adChoiceLayout.addView(adChoicesView);
        }

        // An earlier AdMob render may have removed adLayout. Other ad views are cleared before it
        // is added back with the saved params.
        if (rootLayout.indexOfChild(adLayout) == -1) {
            // 先移除 rootLayout 中的其他 ad View
            removeStaleViews(-1);
            rootLayout.addView(adLayout, adLayoutParams);
        }

        // The badge image is chosen by a resource boolean for right-to-left layouts.
        if (context.getResources().getBoolean(R.bool.is_right_to_left)) {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge_rtl);
        } else {
            adBadgeView.setImageResource(R.drawable.ic_ad_badge);
        }

        // The tag marks adLayout as already faded in, so the 200 ms fade plays only the first
        // time.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0F, 1F);
            animator.setDuration(200);
            animator.start();
        }
        adLayout.setVisibility(View.VISIBLE);

        adPicLayout.setVisibility(View.VISIBLE);
        forwardingProgress.setVisibility(View.GONE);
        actionView.setVisibility(View.VISIBLE);

        appNameView.setText(ad.title);
        // With no description, the rating is shown instead. INVISIBLE rather than GONE keeps the
        // layout's space.
        if (TextUtils.isEmpty(ad.description)) {
            ratingBar.setRating(ad.rating);
            ratingBar.setVisibility(View.VISIBLE);
            appDescView.setVisibility(View.INVISIBLE);
        } else {
            appDescView.setText(ad.description);
            appDescView.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.INVISIBLE);
        }

        // deal action view and click area
        if (ad instanceof CustomNativeAd) {
            CustomNativeAd nativeAd = (CustomNativeAd) ad;
            // A CustomNativeAd can force the literal label "View" instead of its call to action.
            if (nativeAd.useViewAction()) {
                actionView.setText("View");
            } else {
                actionView.setText(ad.callToAction);
            }
        } else {
            actionView.setText(ad.callToAction);
        }


        // A cached bitmap is used only if it isn't recycled. Otherwise a placeholder is shown, and
        // when a URL exists a listener fills in the bitmap later. The image below follows the same
        // rule.
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            adIconView.setImageBitmap(ad.iconBitmap);
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                adIconView.setImageResource(R.drawable.ad_load_icon);
            } else {
                adIconView.setImageResource(R.drawable.native_ad_load_icon);
                ad.setIconLoadListener(new IconLoadListener() {
                    @Override
                    public void onIconLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        if (currentAd == null || currentAd != ad) {
                            return;
                        }
                        adIconView.setImageBitmap(bitmap);
                    }
                });
            }
        }

        if (ad.imageBitmap != null && !ad.imageBitmap.isRecycled()) {
            adPicView.setImageBitmap(ad.imageBitmap);
        } else {
            if (TextUtils.isEmpty(ad.imageUrl)) {
                adPicView.setImageResource(R.drawable.native_ad_default_image);
            } else {
                adPicView.setImageResource(R.drawable.native_ad_load_image);
                ad.setImageLoadListener(new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(BaseNativeAd ad, Bitmap bitmap) {
                        if (currentAd == null || currentAd != ad) {
                            return;
                        }
                        adPicView.setImageBitmap(bitmap);
                    }
                });
            }
        }

        // Facebook ads make only the action view clickable; every other ad registers the whole
        // adLayout.
        if (isFbAd) {
            ad.registerViewForInteraction(actionView);
        } else {
            ad.registerViewForInteraction(adLayout);
        }

        if (ad instanceof NativeAdWrapper) {
            ((NativeAdWrapper) ad).attachAdChoices(adChoiceLayout);
        }

        // adReady stays false until this ad is clicked.
        adReady = false;
        ad.setAdListener(new AdListenerAdapter() {
            @Override
            public void onAdClicked() {
                super.onAdClicked();
                // On click, the ad is unregistered and its action is replaced by a forwarding
                // spinner. Its listener is dropped and the ad reloaded, and the countdown stops.
                // Facebook clicks also record the time for the quick-return check in onResume.
                adReady = true;
                pendingHide = true;
                ad.unregisterView();

                actionView.setVisibility(View.GONE);
                forwardingProgress.setVisibility(View.VISIBLE);

                ad.setAdListener(null);
                ad.reload();

                messageHandler.removeMessages(1001);
                circularProgress.setVisibility(View.INVISIBLE);
                adDisplayed = true;

                if (ad instanceof FbNativeAd) {
                    adClickTime = System.currentTimeMillis();
                }
            }
        });
        currentAd = ad;
    }

    /**
     * Acts only after a click on an ad on screen. If the splash placement has no ad, it marks the
     * splash to close on the next onResume. Otherwise it clears pendingHide and polls at once to
     * show the next ad.
     */
    public void checkPendingAd() {
        if (currentAd == null || !adReady) return;

        if (AdManager.getAd(context, "splash", false, false) == null) {
            pendingHide = true;
            adReady = false;
        } else {
            pendingHide = false;
            if (!messageHandler.hasMessages(1000)) {
                messageHandler.sendEmptyMessage(1000);
            }
        }
    }

    /**
     * Stops polling first. The fade runs only when the view exists and more than 500 ms have
     * passed since the last accepted call.
     */
    public void hideSplash() {
        messageHandler.removeMessages(1000);
        if (rootLayout != null && System.currentTimeMillis() - lastHideTime > 500) {
            lastHideTime = System.currentTimeMillis();

            rootLayout.animate().alpha(0F).setDuration(230);

            // Only this animator carries the end listener, which drives the activity hand-off and
            // the launch ad load.
            ObjectAnimator animator = ObjectAnimator.ofFloat(rootLayout, View.ALPHA, 1F, 0F);
            animator.setDuration(230);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    // The activity hides and removes the splash and unlocks the drawer. A
                    // connection is requested only when tryShowConnectAd returns false.
                    if (context != null) {
                        ((VpnMainActivity) context).hideSplash();
                        ((VpnMainActivity) context).unlockDrawer();
                        ((VpnMainActivity) context).removeSplash();

                        if (!((VpnMainActivity) context).tryShowConnectAd()) {
                            ((VpnMainActivity) context).requestConnect();
                        }
                    }

                    loadLaunchAd();
                }
            });
            animator.start();
        }
    }

    /**
     * Closes the splash only once an ad has been clicked.
     */
    public void hideIfAdDisplayed() {
        if (adDisplayed) {
            hideSplash();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both views skip the splash, and the countdown is stopped so it can't call hideSplash
        // again. Tapping the ring while no ad is on screen also cancels the splash load.
        if (id == R.id.cancelImageView || id == R.id.circularProgressbar) {
            messageHandler.removeMessages(1001);
            hideSplash();
            if (id == R.id.circularProgressbar && currentAd == null) {
                AdManager.cancelLoad(context, "splash");
            }
        }
    }
}
