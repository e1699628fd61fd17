/*
 * Drives the VPN through VpnManager, with this activity as the listener for the library's events.
 * connect starts a 20-second progress animation and asks the library to connect; the callbacks
 * onConnected, onDisconnected and onFailure set vpnConnected, refresh the button and labels, and
 * bring up ads, the rating card or the retry dialog. A nonzero connectAttemptTime marks a connect
 * in progress, and is zeroed whenever the user ends the connection, so that case is not counted as
 * a failure. A server change made while connected sets connectWanted and disconnects; the
 * following onDisconnected then reconnects through requestConnect.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnEventListener;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.VpnHelper;
import co.mellevel.lib.node.ServerInfo;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.ad.AdController;
import free.vpn.unblock.proxy.turbo2020.application.AppContext;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;
import free.vpn.unblock.proxy.turbo2020.helper.AnimatorProgressHelper;
import free.vpn.unblock.proxy.turbo2020.helper.DialogHelper;
import free.vpn.unblock.proxy.turbo2020.splash.RatingFragment;
import free.vpn.unblock.proxy.turbo2020.splash.SplashFragment;

/**
 * The launcher: the splash, then the connect button with the connection state, the server the
 * user picked, and the drawer with the other screens. It drives the VPN library and the ads.
 */
public class VpnMainActivity extends AppCompatActivity implements VpnEventListener, View.OnClickListener {
    /**
     * onActivityResult dispatches on these three request codes.
     */
    private static final int REQUEST_VPN_PREPARE = 101;
    private static final int REQUEST_SERVERS = 102;
    public static final int REQUEST_RETURN_AD = 103;

    /**
     * Set from isServiceRunning at creation and afterwards only by onConnected and onDisconnected;
     * updateState renders it.
     */
    public boolean vpnConnected;
    /**
     * Nonzero while an attempt is pending. It is zeroed on a user disconnect, on a refused VPN
     * permission and once a failure has been handled.
     */
    public long connectAttemptTime;
    /**
     * The server the user picked; null lets the library choose the fastest.
     */
    public ServerInfo currentServer;

    private VpnManager vpnManager;
    private AdController adController;
    private DrawerLayout drawer;
    private View splashContainer;
    private SplashFragment splashFragment;
    private boolean splashReturning;
    private boolean splashDeferred;
    private TextView stateView;
    private TextView serverView;
    private Button connectButton;
    private ProgressBar connectProgress;
    private ObjectAnimator progressAnimator;
    /**
     * Set from the saved preference at creation and by connectTo while the service runs;
     * requestConnect consumes it.
     */
    private boolean connectWanted;
    /**
     * Counts failed attempts since the last successful connection and is passed to the retry
     * dialog.
     */
    private int failedConnects;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawerLayout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        for (int id : new int[]{R.id.menuServers, R.id.menuSettings, R.id.menuFaq, R.id.menuVip,
                R.id.menuShare, R.id.menuRate, R.id.menuFacebook, R.id.serverTextView, R.id.connectButton}) {
            findViewById(id).setOnClickListener(this);
        }
        splashContainer = findViewById(R.id.splashContainer);
        stateView = findViewById(R.id.stateTextView);
        serverView = findViewById(R.id.serverTextView);
        connectButton = findViewById(R.id.connectButton);
        connectProgress = findViewById(R.id.connectProgress);
        // Animates the bar from 0 to 90 over 20 s; the last step to 100 is set only in
        // onConnected.
        progressAnimator = ObjectAnimator.ofInt(connectProgress, "progress", 0, 90).setDuration(20000);

        vpnManager = VpnManager.getInstance(this);
        vpnManager.addListener(this);
        adController = new AdController(this);
        // Seeds connectWanted; nothing connects here, since requestConnect acts on the flag later.
        connectWanted = AppUtils.getPrefs(this).getBoolean("connect_when_vpn_starts", false);
        vpnConnected = vpnManager.isServiceRunning();
        updateState();
        // When the avoid dialog is shown, the splash is skipped.
        if (DialogHelper.showAvoidDialog(this)) {
            return;
        }
        showSplash(false);
    }

    @Override
    protected void onDestroy() {
        // Unregisters so the library no longer calls into this destroyed activity.
        vpnManager.removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The return ad shows only when the app is coming back from the background and no splash
        // is up. takeReturnFromBackground clears its flag, so the ad comes once per return.
        if (((AppContext) getApplication()).takeReturnFromBackground() && splashFragment == null) {
            adController.showReturnAd(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (splashFragment == null && !adController.showExitAd()) {
            super.onBackPressed();
        }
    }

    public AdController getAdController() {
        return adController;
    }

    /**
     * The splash covers the screen; as a return ad it doesn't connect when it ends.
     */
    public void showSplash(boolean returning) {
        // splashReturning is read later by hideSplash, and splashDeferred by loadDeferredSplash.
        splashReturning = returning;
        splashDeferred = ((AppContext) getApplication()).isSplashDeferred();
        splashFragment = new SplashFragment();
        splashContainer.setVisibility(View.VISIBLE);
        // commitAllowingStateLoss lets this run even after state has been saved, without throwing.
        getSupportFragmentManager().beginTransaction().replace(R.id.splashContainer, splashFragment).commitAllowingStateLoss();
    }

    public void hideSplash() {
        splashContainer.setVisibility(View.GONE);
        // The upgrade dialog follows only the launch splash, not a return splash.
        if (!splashReturning) {
            DialogHelper.showUpgradeDialog(this, null);
        }
    }

    public void removeSplash() {
        if (splashFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            // Nulling the field lets onStart and onBackPressed treat the splash as gone.
            splashFragment = null;
        }
    }

    public void lockDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void unlockDrawer() {
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    /**
     * With the VPN already on, the connected ad takes the place of a connect.
     */
    public boolean tryShowConnectAd() {
        // false tells the caller that nothing was scheduled because the service isn't running.
        if (!vpnManager.isServiceRunning()) {
            return false;
        }
        adController.scheduleConnectedAd();
        return true;
    }

    /**
     * Connects when a connect is wanted: at launch with "connect when VPN starts", or after a
     * server change that had to end the running connection first.
     */
    public void requestConnect() {
        // The flag is cleared before connecting, so each wanted connect is made once; later
        // onDisconnected calls find it false.
        if (connectWanted && !vpnManager.isServiceRunning()) {
            connectWanted = false;
            connect();
        }
    }

    private void connect() {
        // This timestamp is what onDisconnected and onFailure test to tell a failed attempt from a
        // user disconnect.
        connectAttemptTime = System.currentTimeMillis();
        connectProgress.setProgress(0);
        AnimatorProgressHelper.animateProgress(this, progressAnimator, 90);
        stateView.setText(R.string.state_connecting);
        // A null currentServer is passed through as is.
        vpnManager.connect(currentServer);
    }

    private void connectTo(ServerInfo server) {
        currentServer = server;
        updateState();
        // While connected, the change is made in two steps: mark the connect as wanted and
        // disconnect; onDisconnected then calls requestConnect, which connects to the newly stored
        // server.
        if (vpnManager.isServiceRunning()) {
            connectWanted = true;
            vpnManager.disconnect();
        } else {
            connect();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        drawer.closeDrawer(GravityCompat.START);
        if (id == R.id.connectButton) {
            // A tap while the service runs, or while the progress bar is still animating,
            // disconnects instead. Zeroing the time first makes onDisconnected treat this as a
            // user disconnect, not a failure.
            if (vpnManager.isServiceRunning() || AnimatorProgressHelper.isAnimating(progressAnimator)) {
                connectAttemptTime = 0;
                vpnManager.disconnect();
            } else {
                connect();
            }
        } else if (id == R.id.menuServers || id == R.id.serverTextView) {
            startActivityForResult(new Intent(this, ServersActivity.class), REQUEST_SERVERS);
        } else if (id == R.id.menuSettings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.menuFaq) {
            startActivity(new Intent(this, FaqActivity.class));
        } else if (id == R.id.menuVip) {
            startActivity(new Intent(this, SubscriptionActivity.class).putExtra("from", "menu"));
        } else if (id == R.id.menuShare) {
            startActivity(Intent.createChooser(AppUtils.buildShareIntent(this), getString(R.string.menu_share)));
        } else if (id == R.id.menuRate) {
            AppUtils.openPlayStore(this, getPackageName());
        } else if (id == R.id.menuFacebook) {
            startActivity(AppUtils.buildFacebookIntent(this, getString(R.string.facebook_page)));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Among canceled results, only the VPN permission request is acted on: the attempt is
        // dropped and the progress bar reset. Other canceled results are ignored.
        if (resultCode != RESULT_OK) {
            if (requestCode == REQUEST_VPN_PREPARE) {
                // Zeroed before disconnect so the resulting onDisconnected doesn't count a
                // failure.
                connectAttemptTime = 0;
                vpnManager.disconnect();
                AnimatorProgressHelper.cancelAnimation(progressAnimator);
                connectProgress.setProgress(0);
                updateState();
            }
            return;
        }
        if (requestCode == REQUEST_VPN_PREPARE) {
            // The permission was granted, so the connect is made again.
            connect();
        } else if (requestCode == REQUEST_SERVERS && data != null) {
            // Three outcomes: a chosen server is connected to; the reset flag connects with no
            // server chosen; otherwise the choice is cleared and nothing connects.
            if (data.hasExtra("vpn_server")) {
                connectTo((ServerInfo) data.getSerializableExtra("vpn_server"));
            } else if (data.getBooleanExtra("reset_current_server", false)) {
                connectTo(null);
            } else {
                currentServer = null;
                updateState();
            }
        } else if (requestCode == REQUEST_RETURN_AD) {
            ((AppContext) getApplication()).setLastAdShowTime(System.currentTimeMillis());
            // The ad time is recorded first, then any connect that was wanted is made.
            requestConnect();
        }
    }

    private void updateState() {
        connectButton.setText(vpnConnected ? R.string.button_disconnect : R.string.button_connect);
        connectButton.setBackgroundColor(getResources().getColor(vpnConnected ? R.color.main_connected : R.color.main_disconnected));
        stateView.setText(vpnConnected ? R.string.state_connected : R.string.state_disconnected);
        // With no chosen server, the label shows the fastest_server string; otherwise the country
        // name, a space and the server's area.
        serverView.setText(currentServer == null ? getString(R.string.fastest_server)
                : VpnHelper.getCountryName(currentServer.country) + " " + currentServer.area);
    }

    /**
     * A deferred splash starts once the library is ready or has failed.
     */
    private void loadDeferredSplash() {
        // Runs at most once, because the flag is cleared, and only while the splash fragment still
        // exists.
        if (splashDeferred && splashFragment != null) {
            splashDeferred = false;
            splashFragment.loadSplashAd(this);
        }
    }

    @Override
    public void onConnected(ServerInfo server) {
        vpnConnected = true;
        // A success resets the failure count, so the retry dialog's count starts over.
        failedConnects = 0;
        AnimatorProgressHelper.cancelAnimation(progressAnimator);
        connectProgress.setProgress(100);
        updateState();
        // The stored count is raised by one per connection; for example, the third connection
        // stores 3 and can still show the rating card, while the fourth stores 4 and skips it.
        long count = AppUtils.getPrefs(this).getLong("connected_count", 0) + 1;
        AppUtils.getPrefs(this).edit().putLong("connected_count", count).apply();
        adController.scheduleConnectedAd();
        adController.scheduleDisconnectConfirm();
        showRatingIfDue(count);
    }

    /**
     * The rating card follows the first three connections until the user rates or dismisses it.
     */
    private void showRatingIfDue(long connectedCount) {
        // Skipped after the third connection, or once either saved flag is set.
        if (connectedCount > 3 || AppUtils.getPrefs(this).getBoolean("rating_client", false)
                || AppUtils.getPrefs(this).getBoolean("cancel_rate_card", false)) {
            return;
        }
        // An existing rating fragment is shown again instead of a second one being added under the
        // same tag.
        Fragment rating = getSupportFragmentManager().findFragmentByTag("rating");
        if (rating == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.ratingContainer, new RatingFragment(), "rating").commitAllowingStateLoss();
        } else {
            getSupportFragmentManager().beginTransaction().show(rating).commitAllowingStateLoss();
        }
    }

    @Override
    public void onDisconnected(ServerInfo server) {
        // Counts as a failure only if the service was not connected and an attempt was pending. A
        // pending connect that ends gives true; a user disconnect, with the time zeroed, gives
        // false; a drop after connecting gives false because vpnConnected was true.
        boolean failed = !vpnConnected && connectAttemptTime > 0;
        vpnConnected = false;
        AnimatorProgressHelper.cancelAnimation(progressAnimator);
        connectProgress.setProgress(0);
        updateState();
        if (failed) {
            // Zeroed so the same attempt isn't counted again by a later callback.
            connectAttemptTime = 0;
            onConnectFailed();
        }
        // Called after every disconnect; this is where a server change made while connected
        // reconnects.
        requestConnect();
    }

    /**
     * After repeated failures the retry dialog may offer a promoted app.
     */
    private void onConnectFailed() {
        // Raised before the dialog, so the first failure passes 1.
        failedConnects++;
        DialogHelper.showRetryAdDialog(this, failedConnects, new DialogHelper.RetryListener() {
            @Override
            public void onRetry() {
                // Retries with the same currentServer.
                connect();
            }

            @Override
            public void onOpenUrl() {
            }
        });
    }

    @Override
    public void onFailure(int code, String error) {
        // A failure resets the progress bar but leaves vpnConnected as it was.
        AnimatorProgressHelper.cancelAnimation(progressAnimator);
        connectProgress.setProgress(0);
        updateState();
        // A deferred splash also starts when the library fails.
        loadDeferredSplash();
        // Code 4 gets its own dialog instead of the retry dialog; any other code shows the retry
        // dialog only while an attempt is pending.
        if (code == 4) {
            DialogHelper.showNoVpnSupportDialog(this);
        } else if (connectAttemptTime > 0) {
            onConnectFailed();
        }
    }

    @Override
    public void onIntent(Intent intent) {
        // The library's intent is started for a result, which onActivityResult handles under
        // REQUEST_VPN_PREPARE.
        startActivityForResult(intent, REQUEST_VPN_PREPARE);
    }

    @Override
    public void onConnect(ServerInfo server) {
        stateView.setText(R.string.state_connecting);
    }

    @Override
    public void onConnecting() {
        stateView.setText(R.string.state_connecting);
    }

    @Override
    public void onStateChanged() {
        updateState();
        // A state change refreshes the screen and may start a deferred splash.
        loadDeferredSplash();
    }

    /**
     * These callbacks give fixed answers: isReady true, onWarning false, getConnectedDelay 0, and
     * onSwitchPort and onSwitchServer true.
     */
    @Override
    public boolean isReady(ServerInfo server) {
        return true;
    }

    @Override
    public boolean onWarning(int code, String message) {
        return false;
    }

    @Override
    public long getConnectedDelay(ServerInfo server) {
        return 0;
    }

    @Override
    public boolean onSwitchPort(int port, String proto) {
        return true;
    }

    @Override
    public boolean onSwitchServer(ServerInfo server) {
        return true;
    }
}
