/*
 * Robolectric tests drive SubscriptionActivity and BillingHelper against a test host, held billing
 * purchases and, in one test, a local VPN backend. They check the shown prices, how a failed
 * purchase verification ends, the view a subscriber sees and when a free trial is offered. setUp
 * drops the BillingAgent singleton and all held purchases before it initialises VpnManager and
 * ApiServers, so no billing state carries over between tests. restoreConfig rebuilds
 * ConfigFetcher's static config, which some tests overwrite. buyHeldMonth puts a purchase in the
 * store after the screen is open and then clicks the one-month plan.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.VpnBackend;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.VpnTestHost;
import co.mellevel.lib.core.ApiServers;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.node.Account;
import co.mellevel.lib.stat.config.ConfigFetcher;
import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.billing.BillingAgent;
import free.vpn.unblock.proxy.turbo2020.billing.BillingHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {
    private VpnTestHost host;
    private SubscriptionActivity activity;

    @Before
    public void setUp() throws Exception {
        host = new VpnTestHost();
        // Nulling the static instance and clearing the purchases keeps an agent or a purchase from
        // an earlier test out of this one.
        VpnTestHost.setStatic(BillingAgent.class, "instance", null);
        BillingClient.clearPurchases();
        VpnManager.getInstance(host.app);
        ApiServers.init(host.app);
    }

    @After
    public void restoreConfig() throws Exception {
        // Setting config to null and calling init again undoes any JSONObject a test injected with
        // setStatic, so it cannot leak into the next test.
        VpnTestHost.setStatic(ConfigFetcher.class, "config", null);
        ConfigFetcher.init(host.app);
    }

    private void open() throws Exception {
        // The extra "from" = "menu" marks the screen as opened from the menu, and setup() runs it
        // through create, start and resume.
        activity = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(host.app, SubscriptionActivity.class).putExtra("from", "menu")).setup().get();
        // The price texts fill in later than setup() returns, so the assertions on prices depend
        // on this wait for the one-month price to become visible.
        host.pump(() -> activity.findViewById(R.id.textView1MonthPrice).getVisibility() == View.VISIBLE, 10000);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * User id 7 is the value refusedVerificationLeavesTheUserUnpaid expects to find as user_id in
     * the verification request.
     */
    private static Account account(String productId, long expireTime) {
        Account account = new Account();
        account.userId = 7;
        account.token = "token7";
        account.productId = productId;
        account.expireTime = expireTime;
        account.requestTime = System.currentTimeMillis();
        account.autoRenewing = true;
        return account;
    }

    /**
     * The user buys one month; the store holds the purchase this test gives it.
     */
    private void buyHeldMonth() throws Exception {
        // With no product and an expiry of 0, the user starts out as a non-subscriber.
        UserManager.userInfo = account(null, 0);
        open();
        // The orderId "GPA.1" and token "pt1" are what the verification tests later look for, in
        // the backend request and in illegal_orders.
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, new Purchase("{\"orderId\": \"GPA.1\", \"productId\": \"sub_1_month\","
                + " \"purchaseToken\": \"pt1\", \"purchaseTime\": 1, \"autoRenewing\": true}", "sig"));
        activity.findViewById(R.id.layout1Month).performClick();
    }

    @Test
    public void showsConfiguredIntroductoryPricesAndAPurchaseEndsUnpaid() throws Exception {
        // The injected config offers "sub_1_month" at an introductory $0.99 instead of $5.99, but
        // only in the countries listed.
        VpnTestHost.setStatic(ConfigFetcher.class, "config", new JSONObject("{\"introductory_product_config\": {\"enabled\": true,"
                + " \"countries_applied\": [\"US\"], \"product_id\": \"sub_1_month\", \"introductory_price\": \"$0.99\", \"price\": \"$5.99\"}}"));
        // The network country is the lower-case "us", yet the assertions below expect it to match
        // the config's "US".
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        open();
        assertEquals(activity.getString(R.string.vip_text_price_per_month, "$0.99"), text(R.id.textView1MonthPrice));
        assertEquals(activity.getString(R.string.vip_text_price_per_month, "$2.99"), text(R.id.textView12MonthsPrice));
        assertEquals(activity.getString(R.string.vip_text_introductory_purchase_description, "$0.99", "$5.99"), text(R.id.introductoryTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutTryVip).getVisibility());

        // No purchase is held in this test, so the click must leave the user unpaid and raise no
        // dialog.
        activity.findViewById(R.id.layout1Month).performClick();
        host.advance(500);
        assertFalse(UserManager.isVip());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void refusedVerificationLeavesTheUserUnpaid() throws Exception {
        VpnBackend backend = new VpnBackend().start();
        try {
            buyHeldMonth();
            // Both conditions are needed: the request reaching the backend, and the rejected order
            // being recorded in the billing prefs.
            host.pump(() -> !backend.received("/v2/service/purchase/").isEmpty()
                    && host.app.getSharedPreferences("billing.prefs", 0).getStringSet("illegal_orders", null) != null, 10000);
            JSONObject order = backend.received("/v2/service/purchase/").get(0);
            assertEquals("GPA.1", order.getString("orderId"));
            assertEquals(7, order.getInt("user_id"));
        } finally {
            // Stopping in finally frees the backend even when an assertion above fails.
            backend.stop();
        }
        host.advance(500);
        assertFalse(UserManager.isVip());
        assertFalse(UserManager.isUnlimited());
        // The rejected purchase is recorded by its purchase token "pt1", not by its order id.
        assertTrue(host.app.getSharedPreferences("billing.prefs", 0).getStringSet("illegal_orders", null).contains("pt1"));
    }

    @Test
    public void unreachableVerificationShowsItsRetryDialog() throws Exception {
        // No backend runs in this test, so verification cannot reach a server.
        buyHeldMonth();
        String expected = activity.getString(R.string.vip_error_verify_order);
        // Each step checks for null because the dialog, or its message view, may not exist yet
        // while the host pumps.
        host.pump(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && expected.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()), 15000);
        assertFalse(UserManager.isVip());
    }

    @Test
    public void subscriberSeesTheirCurrentPlan() throws Exception {
        // 30 * 86400000L is 2,592,000,000 ms, or 30 days. That exceeds Integer.MAX_VALUE
        // (2,147,483,647), so the L suffix keeps the product from overflowing int.
        UserManager.userInfo = account("sub_12_months", System.currentTimeMillis() + 30 * 86400000L);
        UserManager.saveUser(host.app, UserManager.userInfo);
        // The screen opens without the "from" extra and without the price wait, since a subscriber
        // gets the plan view instead of the price list.
        activity = Robolectric.buildActivity(SubscriptionActivity.class, new Intent(host.app, SubscriptionActivity.class)).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSubscription).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout1Month).getVisibility());
        assertEquals(activity.getString(R.string.vip_text_12_months_plan), text(R.id.textViewVipPlan));
        assertEquals(activity.getString(R.string.vip_text_subscription_status_on), text(R.id.textViewSubscriptionStatus));
    }

    @Test
    public void freeTrialOnlyWhileBillingWorksAndNoProductWasEverHeld() {
        // Nothing in setUp sets a user, so this first check expects a trial with billing in its
        // default state.
        assertTrue(BillingHelper.isFreeTrialAvailable(host.app));
        UserManager.userInfo = account("sub_1_month", 0);
        // A product id alone, even with an expiry of 0, counts as a product held and removes the
        // trial.
        assertFalse(BillingHelper.isFreeTrialAvailable(host.app));
        UserManager.userInfo = account(null, 0);
        host.app.getSharedPreferences("billing.prefs", 0).edit().putBoolean("is_billing_available", false).apply();
        assertFalse(BillingHelper.isFreeTrialAvailable(host.app));
    }
}
