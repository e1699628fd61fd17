/*
 * Robolectric tests run VpnMainActivity end to end: the splash and its ad, VPN consent, connecting
 * and disconnecting, server choice, full-screen ads, the rating card and the dialogs shown on
 * startup or on failure. A single VpnBackend is started once for the whole class, and the library
 * state is reset before it starts and again after every test. The application is AppContext, and
 * TunShadows replaces the VPN service and its builder. Most tests begin with launch(), which waits
 * until the splash has gone and a server list has arrived. tapConnectUntil clicks connect and
 * waits until the screen and the service agree on the new state.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.Locale;

import backend.VpnBackend;
import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.TunShadows;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.net.ServerListFetcher;
import co.mellevel.lib.node.ServerInfo;
import co.mellevel.lib.stat.config.ConfigFetcher;
import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.application.AppContext;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = {TunShadows.Service.class, TunShadows.Builder.class})
public class VpnMainActivityTest {
    // Static, so every test in the class shares the one backend started in startBackend.
    private static VpnBackend backend;
    private VpnTestHost host;
    private ActivityController<VpnMainActivity> controller;
    private VpnMainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        // The library is reset before the backend starts, so no state from another test class
        // reaches it.
        VpnTestHost.resetLibrary();
        backend = new VpnBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost(false);
    }

    @After
    public void tearDown() throws Exception {
        // chinaLocaleIsTurnedAway changes the JVM-wide default locale, so it is set back to US
        // here before the library reset.
        Locale.setDefault(Locale.US);
        VpnTestHost.resetLibrary();
    }

    private TextView text(int id) {
        return activity.findViewById(id);
    }

    /**
     * Launches the app as the host does and waits until the splash has handed over.
     */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        activity = controller.get();
        // Both conditions are needed: the splash fragment being gone, and a server list present to
        // connect to.
        host.pump(() -> activity.getSupportFragmentManager().findFragmentById(R.id.splashContainer) == null
                && !UserManager.serverList.isEmpty(), 30000);
    }

    private void tapConnectUntil(boolean connected) throws Exception {
        activity.findViewById(R.id.connectButton).performClick();
        // Waiting on both the activity's vpnConnected and the service's running state makes the
        // caller see the screen and the service in the same state.
        host.pump(() -> activity.vpnConnected == connected && VpnManager.ensureInstance(activity).isServiceRunning() == connected, 30000);
    }

    @Test
    public void launchShowsTheSplashAdThenTheMainScreen() throws Exception {
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        activity = controller.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // The drawer stays locked closed while the splash is on screen, and the check further down
        // expects it unlocked once the splash has gone.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(GravityCompat.START));
        host.pump(() -> text(R.id.ad_headline) != null, 30000);
        // split("#")[0] keeps only the text before the first '#'. For example,
        // "admob_native_splash#1" gives "admob_native_splash", so only the placement part of the
        // headline is compared.
        assertEquals("admob_native_splash", text(R.id.ad_headline).getText().toString().split("#")[0]);

        host.pump(() -> activity.getSupportFragmentManager().findFragmentById(R.id.splashContainer) == null, 30000);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(GravityCompat.START));
        assertEquals("Connect", text(R.id.connectButton).getText().toString());
    }

    @Test
    public void vipUserGetsNoSplashAd() throws Exception {
        // Waiting for a user and for the server list fetch to finish means the product change
        // below is made after that fetch, not before it.
        host.pump(() -> UserManager.userInfo != null && !ServerListFetcher.isRunning(), 30000);
        // The product "remove_ads_managed" makes the user VIP, as the assertion below confirms,
        // and a VIP user gets no splash ad list.
        UserManager.userInfo.productId = "remove_ads_managed";
        UserManager.saveUser(host.app, UserManager.userInfo);
        launch();

        assertNull(AdManager.getAdList("splash"));
        assertTrue(UserManager.isVip());
    }

    @Test
    public void connectAfterConsentThenDisconnect() throws Exception {
        launch();
        Intent consent = new Intent("android.net.vpn.PREPARE");
        // A non-null prepare result means consent is still missing, so the click must start that
        // intent for a result.
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.connectButton).performClick();
        host.pump(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        assertEquals(consent, shadowOf(activity).getNextStartedActivityForResult().intent);

        // Clearing the prepare result means that, once the consent result arrives, consent counts
        // as already granted.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(activity).receiveResult(consent, VpnMainActivity.RESULT_OK, null);
        host.pump(() -> activity.vpnConnected, 30000);
        assertEquals("Connected", text(R.id.stateTextView).getText().toString());
        assertEquals("Disconnect", text(R.id.connectButton).getText().toString());
        assertEquals(100, ((android.widget.ProgressBar) activity.findViewById(R.id.connectProgress)).getProgress());
        // This is the first connection in this test's state, so the connection counter stands at
        // exactly 1.
        assertEquals(1, AppUtils.getPrefs(activity).getLong("connected_count", 0));
        assertNotNull(ACVpnService.getInstance());

        tapConnectUntil(false);
        assertEquals("Disconnected", text(R.id.stateTextView).getText().toString());
    }

    @Test
    public void refusedConsentReturnsToDisconnectedAndAsksAgain() throws Exception {
        launch();
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.findViewById(R.id.connectButton).performClick();
        host.pump(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled consent returns the screen to Disconnected at once, with no pumping, and
        // resets the progress to 0.
        shadowOf(activity).receiveResult(consent, VpnMainActivity.RESULT_CANCELED, null);
        assertEquals("Disconnected", text(R.id.stateTextView).getText().toString());
        assertEquals(0, ((android.widget.ProgressBar) activity.findViewById(R.id.connectProgress)).getProgress());
        // The prepare result is still set, so a second tap asks for consent again.
        activity.findViewById(R.id.connectButton).performClick();
        host.pump(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 10000);
        assertEquals(consent.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void pickedServerIsConnectedAndTheFastestRowClearsIt() throws Exception {
        launch();
        // The last server in the list is picked, so the connection cannot simply be the default
        // first one.
        ServerInfo picked = UserManager.serverList.get(UserManager.serverList.size() - 1);
        activity.findViewById(R.id.serverTextView).performClick();
        // The servers screen is started for a result at once on click, so no wait is needed before
        // reading it.
        Intent servers = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ServersActivity.class.getName(), servers.getComponent().getClassName());

        shadowOf(activity).receiveResult(servers, VpnMainActivity.RESULT_OK, new Intent().putExtra("vpn_server", picked));
        host.pump(() -> activity.vpnConnected, 30000);
        assertEquals(picked.name, VpnManager.ensureInstance(activity).getCurrentServer().name);

        activity.findViewById(R.id.serverTextView).performClick();
        servers = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A reset_current_server extra clears the chosen server and brings back the "fastest"
        // label without disconnecting.
        shadowOf(activity).receiveResult(servers, VpnMainActivity.RESULT_OK, new Intent().putExtra("reset_current_server", false));
        assertNull(activity.currentServer);
        assertEquals(activity.getString(R.string.fastest_server), text(R.id.serverTextView).getText().toString());
        assertTrue(activity.vpnConnected);
    }

    @Test
    public void connectedAdIsShownAfterConnecting() throws Exception {
        launch();
        tapConnectUntil(true);
        // last_show_full_ad_time is written once the connected ad is shown, and home_ad_show_times
        // then counts that single showing.
        host.pump(() -> AppUtils.getPrefs(activity).getLong("last_show_full_ad_time", 0) > 0, 15000);
        assertEquals(1, AppUtils.getPrefs(activity).getInt("home_ad_show_times", 0));
    }

    @Test
    public void fullScreenNativeAdPageBindsTheAd() throws Exception {
        launch();
        Intent page = new Intent(activity, FullNativeAdActivity.class).putExtra("placement_name", "vpn_connected");
        FullNativeAdActivity adPage = Robolectric.buildActivity(FullNativeAdActivity.class, page).setup().get();

        TextView title = adPage.findViewById(R.id.textViewAppName);
        assertEquals("fb_full_connected", title.getText().toString().split("#")[0]);
        // The ad page sets RESULT_OK on itself while it binds the vpn_connected ad.
        assertEquals(VpnMainActivity.RESULT_OK, shadowOf(adPage).getResultCode());
    }

    @Test
    public void returningFromTheBackgroundShowsTheReturnAd() throws Exception {
        launch();
        // Pausing and stopping puts the app into the background, and restarting it later is what
        // should bring up the return ad.
        controller.pause().stop();
        host.pump(() -> true, 1000);
        controller.restart().start().resume();
        host.pump(() -> {
            // Peeking does not remove the started intent, so the intent can be read twice within
            // one poll.
            Intent next = shadowOf(activity).peekNextStartedActivityForResult() == null ? null
                    : shadowOf(activity).peekNextStartedActivityForResult().intent;
            return next != null && "return_app_ad".equals(next.getStringExtra("placement_name"));
        }, 10000);
    }

    @Test
    public void backShowsTheExitAdWhileConnected() throws Exception {
        launch();
        tapConnectUntil(true);
        host.pump(() -> AppUtils.getPrefs(activity).getLong("last_show_full_ad_time", 0) > 0, 15000);
        // Clearing the time the connected ad wrote means the check after back can only pass if the
        // exit ad writes it again.
        AppUtils.getPrefs(activity).edit().putLong("last_show_full_ad_time", 0).apply();
        // The exit ad needs the cached vpn_connected ad to be ready before back is pressed.
        host.pump(() -> AdManager.getAd(activity, "vpn_connected_cached", false, false) != null, 10000);

        activity.onBackPressed();
        host.pump(activity::isFinishing, 10000);
        assertTrue(AppUtils.getPrefs(activity).getLong("last_show_full_ad_time", 0) > 0);
    }

    @Test
    public void ratingCardFollowsAConnection() throws Exception {
        launch();
        tapConnectUntil(true);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("rating"));
        host.pump(() -> activity.findViewById(R.id.imageViewStar5).isShown(), 10000);
        // The network country is set to Germany before the stars are tapped, so the rating flow
        // runs with that country.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");

        // Two stars bring up the rate text, which leads to the feedback screen and cancels the
        // card.
        activity.findViewById(R.id.imageViewStar2).performClick();
        assertTrue(activity.findViewById(R.id.textViewRate).isShown());
        activity.findViewById(R.id.textViewRate).performClick();
        assertTrue(started(ACFeedbackActivity.class.getName()));
        assertTrue(AppUtils.getPrefs(activity).getBoolean("cancel_rate_card", false));

        // Five stars set rating_client and start an activity whose component or data contains the
        // app's package name.
        activity.findViewById(R.id.imageViewStar5).performClick();
        host.pump(() -> AppUtils.getPrefs(activity).getBoolean("rating_client", false), 5000);
        assertTrue(started(activity.getPackageName()));
    }

    @Test
    public void ratingHintLoopStopsWithTheCardsViewAndItsCancel() throws Exception {
        launch();
        tapConnectUntil(true);
        Fragment rating = activity.getSupportFragmentManager().findFragmentByTag("rating");
        // The handler and loopRunnable fields are private, so they are read by reflection to see
        // whether the hint loop is posted.
        Handler handler = (Handler) field(rating, "handler");
        Runnable loop = (Runnable) field(rating, "loopRunnable");
        host.pump(() -> handler.hasCallbacks(loop), 10000);

        // Detaching the fragment destroys its view, and that must remove the loop, while attaching
        // it again must post it again.
        activity.getSupportFragmentManager().beginTransaction().detach(rating).commitNow();
        assertFalse(handler.hasCallbacks(loop));
        activity.getSupportFragmentManager().beginTransaction().attach(rating).commitNow();
        assertTrue(handler.hasCallbacks(loop));

        rating.getView().findViewById(R.id.cancelImageView).performClick();
        assertFalse(handler.hasCallbacks(loop));
    }

    @Test
    public void leavingDuringTheSplashEndsItsTimers() throws Exception {
        controller = Robolectric.buildActivity(VpnMainActivity.class).setup();
        activity = controller.get();
        // The activity is destroyed while the splash is still on screen, then 10000 of host time
        // passes. The splash container staying visible shows its timers did not go on to hand
        // over.
        controller.pause().stop().destroy();
        host.advance(10000);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splashContainer).getVisibility());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself, so a field inherited from a
        // superclass would throw NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Whether an activity the main screen started names the text, in its class or its data.
     */
    private boolean started(String text) {
        Intent intent;
        // Each call to getNextStartedActivity removes that intent from the queue, so later calls
        // do not see intents already checked. The loop stops at the first match and leaves any
        // later intents queued.
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // String.valueOf turns a null component or null data into "null", so intents without
            // either are compared as that text and do not throw.
            if (String.valueOf(intent.getComponent()).contains(text) || String.valueOf(intent.getData()).contains(text)) {
                return true;
            }
        }
        return false;
    }

    private static String dialogText(int id) {
        // Only the most recent dialog is read, and with no dialog shown this throws a
        // NullPointerException.
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getText().toString();
    }

    @Test
    public void dialogsAppearOnTheirConditions() throws Exception {
        // version_code 99 is written into the live static config before launch, and the test
        // expects the upgrade dialog titled "Update" on start.
        JSONObject upgrade = new JSONObject("{\"title\": \"Update\", \"content\": \"A new version\", \"upgrade_btn\": \"Update now\", \"version_code\": 99}");
        Field field = ConfigFetcher.class.getDeclaredField("config");
        field.setAccessible(true);
        ((JSONObject) field.get(null)).put("upgrade_config", upgrade);
        launch();
        assertEquals("Update", dialogText(android.support.v7.appcompat.R.id.alertTitle));
        ShadowDialog.getLatestDialog().dismiss();

        // The failures are counted from this attempt time.
        activity.connectAttemptTime = System.currentTimeMillis();
        // Three failures of code 2 show no new dialog. The latest dialog is still the dismissed
        // upgrade dialog, which is why isShowing is false.
        for (int i = 0; i < 3; i++) {
            activity.onFailure(2, "VPN_SERVER_INVALID");
        }
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The fourth failure brings up the connection timeout dialog.
        activity.onFailure(2, "VPN_SERVER_INVALID");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertEquals(activity.getString(R.string.connect_timeout_title), dialogText(android.support.v7.appcompat.R.id.alertTitle));

        // Code 4 with OS_INCOMPATIBLE replaces that dialog with one saying the system has no VPN
        // support.
        activity.onFailure(4, "OS_INCOMPATIBLE");
        assertEquals(activity.getString(R.string.no_vpn_support_system), dialogText(android.R.id.message));
    }

    @Test
    public void chinaLocaleIsTurnedAway() {
        Locale.setDefault(Locale.CHINA);
        activity = Robolectric.buildActivity(VpnMainActivity.class).setup().get();

        assertEquals(activity.getString(R.string.text_dlg_avoid_msg), dialogText(android.R.id.message));
        // With the China locale, only the avoid dialog appears and the splash fragment is never
        // added.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.splashContainer));
    }
}
