package free.vpn.unblock.proxy.turbo2020.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.UserManager;

import free.vpn.unblock.proxy.turbo2020.activity.VpnMainActivity;

/**
 * Starts the VPN library with the saved account, and keeps what the ads need to know across
 * screens: when a full ad was last shown, whether one is on screen, and whether the app went to
 * the background and came back.
 */
public class AppContext extends Application implements Application.ActivityLifecycleCallbacks {
    private long lastAdShowTime;
    private boolean adShowing;
    private int startedActivities;
    private boolean inBackground;

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        UserManager.userInfo = UserManager.loadUser(this);
        ACVpnService.setActivityClass(VpnMainActivity.class);
        VpnManager.getInstance(this).init();
    }

    /**
     * On the first launch the splash waits for the device's activation and its server list.
     */
    public boolean isSplashDeferred() {
        return UserManager.userInfo == null;
    }

    public long getLastAdShowTime() {
        return lastAdShowTime;
    }

    public void setLastAdShowTime(long time) {
        lastAdShowTime = time;
    }

    public void setAdShowing(boolean showing) {
        adShowing = showing;
    }

    /**
     * Once the main screen's stop has run through, the app is in the background when none of its
     * screens is left started and no full-screen ad is what covers it.
     */
    public void onActivityStop(Activity activity) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (startedActivities == 0 && !adShowing) {
                    inBackground = true;
                }
            }
        });
    }

    /**
     * True once after the app came back from the background.
     */
    public boolean takeReturnFromBackground() {
        boolean returned = inBackground && startedActivities > 0;
        if (returned) {
            inBackground = false;
        }
        return returned;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    /**
     * A screen of the app in front means no full-screen ad covers it any more.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        adShowing = false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
