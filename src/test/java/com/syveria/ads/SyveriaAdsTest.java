/*
 * Tests the ad library's loaders and helpers against a local AdServer, started once for the class,
 * with a fresh VpnTestHost for each test. A loader is created with a pid and a size and switched
 * on by setCallbackEnabled. The host is then pumped until the loader's status or the shared
 * AdCacheManager changes, after which each test reads what getAd hands out. Further tests cover
 * the package-added broadcast, WeatherUtils' country and isSus checks, and the thread that
 * ExecutorManager runs work on.
 */
package com.syveria.ads;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;

import com.syveria.ads.entity.strategy.NativeAd;
import com.syveria.ads.internal.utils.WeatherUtils;
import com.syveria.ads.list.AdListArrivalListener;
import com.syveria.ads.list.DuNativeAdsManager;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServer;
import co.mellevel.lib.VpnTestHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("unchecked")
public class SyveriaAdsTest {
    private static AdServer server;
    private VpnTestHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AdServer().start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
    }

    @Test
    public void facebookLoaderFillsItsPoolAndHandsEachAdOutOnce() throws Exception {
        FacebookAdLoader loader = new FacebookAdLoader(host.app, 101, 0, 5);
        // Enabling the callback is what starts the request, as the retry test shows through
        // requesting. pump then waits up to 5000 ms for a positive status.
        loader.setCallbackEnabled(true);
        host.pump(() -> loader.getStatus() > 0, 5000);
        // the placement is reported once a day
        assertTrue(AdConfig.getNextUpdate(host.app) > System.currentTimeMillis() / 1000 + 86000);

        List<NativeAd> ads = (List<NativeAd>) loader.getAd();
        // the stand-in's ads share their title, so they count as one
        assertEquals(1, ads.size());
        assertEquals("101_list_native", ads.get(0).getAdTitle());
        assertTrue(ads.get(0).isValid());
        // A second getAd returns an empty list: each ad is handed out once, and the pool does not
        // refill within this test.
        assertTrue(((List<NativeAd>) loader.getAd()).isEmpty());
    }

    @Test
    public void failedFacebookRequestLetsTheNextCallRetry() throws Exception {
        // The server does not serve pid 999, so this request fails. Once requestFailed turns true,
        // requesting must be clear, and a further setCallbackEnabled must start a new request
        // rather than stay stuck.
        FacebookAdLoader loader = new FacebookAdLoader(host.app, 999, 0, 5);
        loader.setCallbackEnabled(true);
        assertTrue(loader.requesting);
        host.pump(() -> loader.requestFailed, 5000);
        assertFalse(loader.requesting);
        loader.setCallbackEnabled(true);
        assertTrue(loader.requesting);
    }

    @Test
    public void preparsedCacheKeepsPreparedAdsOfAllowedSourcesOnly() throws Exception {
        PreparsedAdCache cache = new PreparsedAdCache(host.app, 101, 0, 10);
        cache.setCallbackEnabled(true);
        // ads 1 and 3 are prepared; 2 (excluded source) and 4 (no title) never enter; 3's click
        // leads nowhere, so it is dropped
        host.pump(() -> cache.getStatus() == 1 && AdCacheManager.getInstance(host.app).get(1) != null, 10000);

        List<NativeAd> ads = (List<NativeAd>) cache.getAd();
        assertEquals(1, ads.size());
        assertEquals("Turbo Cleaner", ads.get(0).getAdTitle());
        // Handing the ad out removes its prepared entry from AdCacheManager and drops the cache's
        // status back to 0.
        assertNull(AdCacheManager.getInstance(host.app).get(1));
        assertEquals(0, cache.getStatus());

        // Clicking a registered view is expected to start a store page for the ad's app as the
        // next activity.
        View view = new View(host.app);
        ads.get(0).registerViewForInteraction(view);
        view.performClick();
        assertEquals("market://details?id=com.example.cleaner", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void listManagerLoadsAKnownPidAndRefusesAnUnknownOne() throws Exception {
        List<Object> known = new ArrayList<>();
        DuNativeAdsManager manager = new DuNativeAdsManager(host.app, 101, 5);
        manager.setListener(recorder(known));
        manager.load();
        host.pump(() -> !known.isEmpty(), 10000);
        assertFalse(((List<NativeAd>) known.get(0)).isEmpty());

        List<Object> unknown = new ArrayList<>();
        // pid 999 gets both load and fill, then the clock is advanced 15000 ms. The listener must
        // hear nothing, neither ads nor an error, and no request to the server may carry that pid.
        DuNativeAdsManager refused = new DuNativeAdsManager(host.app, 999, 5);
        refused.setListener(recorder(unknown));
        refused.load();
        refused.fill();
        host.advance(15000);
        assertTrue(unknown.isEmpty());
        for (String request : server.requests()) {
            assertFalse(request.contains("pid=999"));
        }
    }

    @Test
    public void packageAddedBroadcastForgetsThatAppsPreparedAds() throws Exception {
        AdCacheManager cache = AdCacheManager.getInstance(host.app);
        // Two prepared entries, keyed 8 and 9, each for a different package.
        cache.put(new AdFileResolver(new JSONObject("{\"id\":8,\"pkg\":\"com.example.game\"}")));
        cache.put(new AdFileResolver(new JSONObject("{\"id\":9,\"pkg\":\"com.example.other\"}")));
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.game"));
        // the system's part, as the manifest declares it (Robolectric's delivery drops data schemes)
        List<ResolveInfo> receivers = host.app.getPackageManager().queryBroadcastReceivers(added, 0);
        assertEquals(1, receivers.size());
        ((BroadcastReceiver) Class.forName(receivers.get(0).activityInfo.name).newInstance()).onReceive(host.app, added);
        assertNull(cache.get(8));
        assertNotNull(cache.get(9));
    }

    @Test
    public void weatherUtilsAnswersFromAdConfig() {
        // The network country "de" is expected back upper-cased.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("de");
        assertEquals("DE", WeatherUtils.getLocation(host.app));
        assertFalse(WeatherUtils.isSus(host.app));
        // isSus turns true once the build tags are set to test-keys, having been false under the
        // default tags.
        ShadowBuild.setTags("test-keys");
        assertTrue(WeatherUtils.isSus(host.app));
    }

    @Test
    public void executorManagerRunsSubmittedWork() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        String[] thread = new String[1];
        // The latch lets the test wait up to 5 seconds for the task. The one-element array carries
        // the worker's thread name out of the lambda, which cannot assign a local variable.
        ExecutorManager.submit(() -> {
            thread[0] = Thread.currentThread().getName();
            done.countDown();
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // The expected prefix shows that submitted work runs on ExecutorManager's own named
        // thread, not on the test thread.
        assertTrue(thread[0].startsWith("TooboxThread"));
    }

    /**
     * Puts ads lists and errors into the same list, so an empty list alone shows that neither
     * outcome arrived.
     */
    private static AdListArrivalListener recorder(List<Object> results) {
        return new AdListArrivalListener() {
            @Override
            public void onAdLoaded(List<NativeAd> ads) {
                results.add(ads);
            }

            @Override
            public void onAdError(AdError error) {
                results.add(error);
            }
        };
    }
}
