/*
 * Runs the whole app under Robolectric, with AppContext as the application, TunShadows in place of
 * the VPN service and its builder, and native graphics so that screenshots hold real pixels. run
 * moves the main activity through splash, main screen, VPN consent and connection, calling show at
 * each stage. show walks the visible views for their texts and draws the window into a PNG. The
 * VpnBackend is started once before the class and stopped after it.
 */
package free.vpn.unblock.proxy.turbo2020;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.VpnBackend;
import co.mellevel.lib.TunShadows;
import co.mellevel.lib.VpnTestHost;
import free.vpn.unblock.proxy.turbo2020.activity.VpnMainActivity;
import free.vpn.unblock.proxy.turbo2020.application.AppContext;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: runs the app in its host, Robolectric, against the
 * backend stand-in. It launches the main screen, lets the user's VPN consent happen, taps
 * connect, prints what the screen shows at each step and saves screenshots under
 * target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppContext.class, shadows = {TunShadows.Service.class, TunShadows.Builder.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private static VpnBackend backend;
    private VpnMainActivity activity;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new VpnBackend().start();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Test
    public void run() throws Exception {
        VpnTestHost host = new VpnTestHost(false);
        activity = Robolectric.buildActivity(VpnMainActivity.class).setup().get();
        show("1-splash");
        // The splash is over once its fragment has left splashContainer, and pump waits up to
        // 60000 ms for that.
        host.pump(() -> activity.getSupportFragmentManager().findFragmentById(R.id.splashContainer) == null, 60000);
        show("2-main");

        // With a prepare result set, VpnService.prepare reports that consent is needed, so the
        // connect tap starts that intent for a result. The result is cleared before the answer is
        // delivered, so the next prepare check finds consent already given.
        Intent consent = new Intent("android.net.vpn.PREPARE");
        ShadowVpnService.setPrepareResult(consent);
        activity.findViewById(R.id.connectButton).performClick();
        host.pump(() -> shadowOf(activity).peekNextStartedActivityForResult() != null, 30000);
        System.out.println("== the system asks for the VPN consent; the user accepts");
        ShadowVpnService.setPrepareResult(null);
        // Delivering RESULT_OK with the started intent plays the user accepting. pump then waits
        // up to 60000 ms for vpnConnected.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, VpnMainActivity.RESULT_OK, null);
        host.pump(() -> activity.vpnConnected, 60000);
        show("3-connected");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted under id 1000 and prints its title and text.
        Notification notification = shadowOf(notifications).getNotification(1000);
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
    }

    /**
     * Prints the texts on screen and saves a screenshot.
     */
    private void show(String step) throws Exception {
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("== " + step + ": " + texts);
        // The bitmap takes the decor view's laid-out size. createBitmap throws if that width or
        // height is zero, so show must run after layout.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + step + ".png");
        // mkdirs creates target/screenshots on the first call. On later calls it just returns
        // false, and its result is unused.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + file);
    }

    // Collects the non-empty texts of shown views depth-first, each parent before its children. A
    // view that isn't shown cuts off its whole subtree, since isShown also requires visible
    // ancestors.
    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
