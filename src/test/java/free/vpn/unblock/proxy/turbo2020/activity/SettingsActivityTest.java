/*
 * Drives SettingsActivity and AboutActivity on a fresh host that has VpnManager created, checking
 * what each click stores or starts. Screens are built through open, which gives each activity an
 * explicit intent and runs it through setup. Started activities are read back from the shadow's
 * next-started queue, so each check must follow its own click.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestHost;
import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings, About and the pages About leads to.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private VpnTestHost host;

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
        // VpnManager is created before any screen opens, and the protocol check later reads the
        // preferred protocol from this same instance.
        VpnManager.getInstance(host.app);
    }

    private <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(host.app, type)).setup().get();
    }

    @Test
    public void switchesPersistAndProtocolChoiceChangesProtocol() {
        SettingsActivity settings = open(SettingsActivity.class);
        // The click must store connect_when_vpn_starts in AppUtils' prefs. The false default makes
        // the check fail if nothing was written.
        settings.findViewById(R.id.connect_vpn_starts_btn).performClick();
        assertTrue(AppUtils.getPrefs(host.app).getBoolean("connect_when_vpn_starts", false));

        // Turned off, the notification stays off unless the dialog's "No" turns it back on.
        SwitchCompat notification = settings.findViewById(R.id.switchNotification);
        // The click turns the stored notification status off at once and shows an alert dialog.
        notification.performClick();
        assertFalse(ACVpnService.getNotificationStatus(host.app));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the dialog's positive button, advancing 10 ms lets the resulting work run before
        // the switch and the stored status are read.
        host.advance(10);
        assertTrue(notification.isChecked());
        assertTrue(ACVpnService.getNotificationStatus(host.app));

        // The protocol radio group must be visible, and picking IPsec sets the preferred protocol
        // to "ipsec".
        assertEquals(View.VISIBLE, settings.findViewById(R.id.rgMode).getVisibility());
        settings.findViewById(R.id.rbIPsec).performClick();
        assertEquals("ipsec", VpnManager.getInstance(host.app).getPreferredProtocol());

        // The about entry must start AboutActivity as the next activity.
        settings.findViewById(R.id.textview_about_us).performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aboutShowsVersionAndOpensPrivacyPolicyWhichLoadsItsPage() throws Exception {
        AboutActivity about = open(AboutActivity.class);
        // The version line is expected to be about_version formatted with "1.0".
        assertEquals(about.getString(R.string.about_version, "1.0"), ((TextView) about.findViewById(R.id.textViewVersion)).getText().toString());

        about.findViewById(R.id.textViewPrivacyPolicy).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        // The started intent is used unchanged to build PrivacyPolicyActivity. Its WebView is
        // expected to load the bundled privacy_policy.html asset, which must exist.
        PrivacyPolicyActivity policy = Robolectric.buildActivity(PrivacyPolicyActivity.class, started).setup().get();
        WebView page = policy.findViewById(R.id.privacy_policy_webview);
        assertEquals("file:///android_asset/privacy_policy.html", shadowOf(page).getLastLoadedUrl());
        assertNotNull(AppUtils.readAssetFile(host.app, "privacy_policy.html"));
    }

    @Test
    public void aboutSharesTheAppAndOpensItsStoreAndFacebookPages() {
        AboutActivity about = open(AboutActivity.class);
        String pkg = host.app.getPackageName();
        about.findViewById(R.id.textViewShare).performClick();
        // The share click starts a chooser whose wrapped EXTRA_INTENT is the send intent. Its text
        // must end with the store details query for this package.
        Intent share = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + pkg));

        about.findViewById(R.id.textViewRate).performClick();
        // The rate click and the social page click each start a view intent, checked through its
        // data string.
        assertEquals("market://details?id=" + pkg, shadowOf(about).getNextStartedActivity().getDataString());

        about.findViewById(R.id.textViewFacebook).performClick();
        assertEquals("https://m.facebook.com/" + about.getString(R.string.facebook_page), shadowOf(about).getNextStartedActivity().getDataString());
    }
}
