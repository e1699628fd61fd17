/*
 * Tests AdManager's placements and several ad classes under Robolectric with the "ad_config_all"
 * configuration. setUp clears AdManager's static placements, config key and disabled flag, so
 * every test starts before init. Tests build loads through AdManager.Builder, idle the main looper
 * so loads and callbacks run, then check each ad's ready and loading flags or the order of
 * callbacks recorded by Events.
 */
package co.mellevel.lib.ad;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.google.android.gms.ads.reward.RewardItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.ad.admob.AdmobRewardedAd;
import co.mellevel.lib.ad.base.AdBase;
import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.full.FullHomeAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FbNativeAd;
import co.mellevel.lib.ad.nativead.FullscreenNativeAd;
import free.vpn.unblock.proxy.turbo2020.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        VpnTestHost.setStatic(AdManager.class, "placements", null);
        VpnTestHost.setStatic(AdManager.class, "configKey", null);
        VpnTestHost.setStatic(AdManager.class, "disabled", false);
        // Also clears the rewarded-video field on MobileAds, so rewarded tests do not share one
        // from an earlier test.
        VpnTestHost.setStatic(com.google.android.gms.ads.MobileAds.class, "rewardedVideoAd", null);
    }

    /**
     * Logs each AdListener callback as a short label in call order, so tests compare whole
     * sequences.
     */
    static class Events extends AdListener {
        final List<String> log = new ArrayList<>();

        @Override
        public void onLoaded() {
            log.add("loaded");
        }

        @Override
        public void onLoadFailed(int errorCode) {
            log.add("failed " + errorCode);
        }

        @Override
        public void onAdShown() {
            log.add("shown");
        }

        @Override
        public void onAdClicked() {
            log.add("clicked");
        }

        @Override
        public void onAdClosed(AdBase ad) {
            log.add("closed");
        }
    }

    /**
     * Runs tasks already due on the main looper without moving the clock; the tests' ad loads
     * complete here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AdManager.Builder builder(String placement) {
        return new AdManager.Builder(app).setPlacement(placement);
    }

    @Test
    public void initPreloadsEveryPlacement() {
        assertNull(AdManager.getAdList("return_app_ad"));
        // With preload on, init plus one idle leaves a ready ad of the configured class in each
        // placement checked.
        AdManager.init(app, "ad_config_all", true);
        idle();
        assertTrue(AdManager.getAd(app, "return_app_ad", false, false) instanceof FullscreenNativeAd);
        assertTrue(AdManager.getAd(app, "vpn_disconnect_confirm", false, false) instanceof FullHomeAd);
        assertTrue(AdManager.getAd(app, "splash", false, false) instanceof AdmobNativeAd);
    }

    @Test
    public void loadFillsThePlacementAndCancelDropsALoad() {
        AdManager.init(app, "ad_config_all", false);
        // Nothing is loaded yet, so getAd returns null while the list's first ad starts loading;
        // cancelLoad leaves the placement empty even after idle.
        assertNull(AdManager.getAd(app, "splash", true, true));
        assertTrue(AdManager.getAdList("splash").get(0).isLoading());
        AdManager.cancelLoad(app, "splash");
        idle();
        assertNull(AdManager.getAd(app, "splash", false, false));

        builder("vpn_connected").setLoadReason("connected").build().load();
        idle();
        AdBase ad = AdManager.getAd(app, "vpn_connected", false, false);
        assertTrue(ad instanceof FullscreenNativeAd);
        assertEquals("vpn_connected", ad.getPlacementName());
        assertEquals("fb_full_connected", ((FullscreenNativeAd) ad).title);
    }

    @Test
    public void typeListsPreloadAndRefreshChooseWhatLoads() {
        AdManager.init(app, "ad_config_all", false);
        // Three ads in config order; includeTypes loads only index 1, and excluding "full_fb" then
        // loads the rest except index 0.
        List<AdBase> ads = AdManager.getAdList("vpn_connected");
        builder("vpn_connected").includeTypes("native_advanced_admob").build().load();
        idle();
        assertEquals(Arrays.asList(false, true, false), readiness(ads));
        builder("vpn_connected").excludeTypes("full_fb").build().load();
        idle();
        assertEquals(Arrays.asList(false, true, true), readiness(ads));

        // With setPreload(true), index 0 is not started loading.
        builder("vpn_connected").setPreload(true).build().load();
        assertFalse(ads.get(0).isLoading());
        // Without refresh only the unready index 0 loads; ready ads are left alone.
        builder("vpn_connected").setRefresh(false).build().load();
        assertEquals(Arrays.asList(true, false, false), loading(ads));
        // With refresh the ready ad at index 2 is reloaded, so it is loading and not ready.
        builder("vpn_connected").includeTypes("full_home").setRefresh(true).build().load();
        assertTrue(ads.get(2).isLoading());
        assertFalse(ads.get(2).isReady());
    }

    /**
     * Snapshots each ad's isReady in list order; loading below does the same for isLoading.
     */
    private static List<Boolean> readiness(List<AdBase> ads) {
        List<Boolean> ready = new ArrayList<>();
        for (AdBase ad : ads) {
            ready.add(ad.isReady());
        }
        return ready;
    }

    private static List<Boolean> loading(List<AdBase> ads) {
        List<Boolean> loading = new ArrayList<>();
        for (AdBase ad : ads) {
            loading.add(ad.isLoading());
        }
        return loading;
    }

    @Test
    public void disabledAdsStayOff() {
        AdManager.init(app, "ad_config_all", false);
        builder("splash").build().load();
        idle();
        AdBase ad = AdManager.getAd(app, "splash", false, false);
        // disable turns an already loaded ad unready, and a later init with preload and a load
        // leave the placement without a list or an ad.
        AdManager.disable();
        assertFalse(ad.isReady());
        AdManager.init(app, "ad_config_all", true);
        builder("splash").build().load();
        idle();
        assertFalse(ad.isReady());
        assertNull(AdManager.getAdList("splash"));
        assertNull(AdManager.getAd(app, "splash", false, true));
    }

    @Test
    public void nativeAdsBindIntoViewsAndReportTheirEvents() {
        AdManager.init(app, "ad_config_all", false);
        builder("splash").build().load();
        idle();
        // In the splash list, index 0 is the AdMob native ad and index 1 the Facebook one.
        FbNativeAd fb = (FbNativeAd) AdManager.getAdList("splash").get(1);
        assertEquals(Arrays.asList("fb_native_splash", "Sponsored: fb_native_splash", "Learn more", null),
                Arrays.asList(fb.title, fb.description, fb.callToAction, fb.iconUrl));
        fb.setAdListener(events);
        TextView action = new TextView(app);
        fb.registerViewForInteraction(action);
        // Only the click made while the view is registered reaches events, giving "clicked" then
        // "shown"; the click after unregisterView adds nothing.
        action.performClick();
        FrameLayout choices = new FrameLayout(app);
        fb.attachAdChoices(choices);
        // Attaching AdChoices twice still leaves a single child view.
        fb.attachAdChoices(choices);
        assertEquals(1, choices.getChildCount());
        assertTrue(choices.getChildAt(0) instanceof AdChoicesView);
        fb.unregisterView();
        action.performClick();
        assertEquals(Arrays.asList("clicked", "shown"), events.log);

        AdmobNativeAd admob = (AdmobNativeAd) AdManager.getAdList("splash").get(0);
        assertEquals("admob_native_splash", admob.title);
        FrameLayout page = new FrameLayout(app);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(100, 50);
        admob.renderTo(page, android.R.layout.simple_list_item_1, params);
        // Rendering twice also leaves one child, and the given layout params (width 100) land on
        // the view with id admobRootView.
        admob.renderTo(page, android.R.layout.simple_list_item_1, params);
        assertEquals(1, page.getChildCount());
        View rendered = page.findViewById(R.id.admobRootView);
        assertEquals(100, rendered.getLayoutParams().width);
        events.log.clear();
        admob.setAdListener(events);
        // A click on the rendered view yields "clicked", "shown" and "closed" once the looper
        // idles.
        rendered.performClick();
        idle();
        assertEquals(Arrays.asList("clicked", "shown", "closed"), events.log);
    }

    @Test
    public void fullScreenAdShowsClosesAndLoadsTheNext() {
        AdManager.init(app, "ad_config_all", false);
        builder("vpn_connected_cached").setVpnConnected(true).setCached(true).build().load();
        idle();
        AdBase ad = AdManager.getAd(app, "vpn_connected_cached", false, false);
        ad.setAdListener(events);
        // show returns true and the ad is unready while displayed; after idle it has closed and
        // loaded a replacement, so it is ready again.
        assertTrue(ad.show());
        assertFalse(ad.isReady());
        idle();
        assertEquals(Arrays.asList("shown", "closed", "loaded"), events.log);
        assertTrue(ad.isReady());
    }

    @Test
    public void rewardedVideoDeliversItsRewardAndCloseToTheAsker() {
        AdmobRewardedAd video = new AdmobRewardedAd(app, "video_unit");
        final List<String> asker = new ArrayList<>();
        video.setRewardListener(new AdmobRewardedAd.RewardListener() {
            @Override
            public void onAdClosed(boolean rewardCompleted) {
                asker.add("closed " + rewardCompleted);
            }

            @Override
            public void onRewardEarned(RewardItem rewardItem) {
                asker.add("reward");
            }
        });
        video.setAdListener(events);
        video.load();
        idle();
        assertTrue(video.show());
        idle();
        // The reward arrives before the close, which reports a completed reward; the ad then
        // reloads and ends ready.
        assertEquals(Arrays.asList("reward", "closed true"), asker);
        assertEquals(Arrays.asList("loaded", "shown", "closed", "loaded"), events.log);
        assertTrue(video.isReady());
    }

    @Test
    public void failedLoadIsReported() {
        ShadowLog.clear();
        AdmobRewardedAd video = new AdmobRewardedAd(app, "");
        video.setAdListener(events);
        // This load ends in failure code 3: the ad stays unready, show returns false, and a result
        // line goes to the "FirebaseAnalytics" log tag.
        video.load();
        idle();
        assertFalse(video.isReady());
        assertFalse(video.show());
        assertEquals(Arrays.asList("failed 3"), events.log);
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            // The |= keeps reported true once any entry matches.
            reported |= item.msg.contains("sdk100_result_") && item.msg.contains("result=error_3");
        }
        assertTrue(reported);
    }
}
