/*
 * Shows the subscription screen: either the plans a user can buy with localized prices, or the
 * current subscription's plan, auto-renew status and renew or expire date. onCreate builds the
 * views through initViews and refreshUi. For users who are not unlimited, loadPrices then picks
 * the monthly product for the user's country with applyProductConfig and shows cached prices or
 * asks the billing agent for fresh ones. PriceResponseListener fills the price fields and the
 * "billing.prefs" cache, and a 3.5 second handler timeout draws fallback prices if no answer
 * comes. The static monthSku and introductoryActive are shared between the activity and that
 * listener, and clicks, purchase updates and refresh broadcasts update the screen later.
 */
package free.vpn.unblock.proxy.turbo2020.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.ActionNames;
import co.mellevel.lib.core.UserManager;
import co.mellevel.lib.net.VpnStep;
import co.mellevel.lib.stat.config.ConfigFetcher;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.crashlytics.android.Crashlytics;

import free.vpn.unblock.proxy.turbo2020.R;
import free.vpn.unblock.proxy.turbo2020.billing.BillingAgent;
import free.vpn.unblock.proxy.turbo2020.billing.BillingHelper;
import free.vpn.unblock.proxy.turbo2020.billing.PurchaseListener;
import free.vpn.unblock.proxy.turbo2020.d.AppUtils;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionActivity extends BaseActivity implements View.OnClickListener, PurchaseListener {
    /**
     * Monthly product id offered on this screen. applyProductConfig may replace it with a
     * country-specific id. Being static, the value carries over to later instances, and the static
     * PriceResponseListener reads it to match query results.
     */
    private static String monthSku = "sub_1_month";
    /**
     * Set by applyProductConfig when the introductory offer applies to the user's country. The
     * price listener clears it when the store reports no introductory price. It is static so the
     * listener can read and change it even after the activity is gone.
     */
    private static boolean introductoryActive = false;

    private TextView layoutTryVip;
    private TextView noCommitmentText;
    private LinearLayout layout1Month;
    private LinearLayout layout12Months;
    private LinearLayout layoutSubscription;
    private ProgressBar progressBar1Month;
    private ProgressBar progressBar12Months;
    private TextView price1MonthText;
    private TextView price12MonthsText;
    private TextView savePercentText;
    private TextView introductoryText;
    private TextView noAdText;
    private TextView fasterConnectionText;
    private TextView worldWideText;
    private TextView deviceLimitsText;
    private TextView vipPlanText;
    private TextView renewTitleText;
    private TextView renewDayText;
    private TextView subscriptionStatusText;

    private RefreshReceiver refreshReceiver;

    private BillingAgent billingAgent;
    private Context context;

    private String fromSource;

    /**
     * Defaults used when neither the config nor the store gives a value. savedPercent must end in
     * exactly one character after the number, as in "75%", because the listener strips the last
     * character before parsing it.
     */
    private String savedPercent = "75%";
    private String monthPrice = "$11.99";
    private String introductoryAfterPrice = "$4.99";
    /**
     * Localized price strings from the cache or the store. Null or empty means refreshPriceViews
     * shows the config or default price instead.
     */
    private String price1Month;
    private String price12Months;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        billingAgent = BillingAgent.getInstance(this);

        Intent intent = getIntent();
        // Entry point given by the caller. It is passed to the billing agent on each purchase and
        // picks the analytics event in reportVipClick. A null value means no event is logged.
        fromSource = intent.getStringExtra("from");

        setContentView(R.layout.activity_subscription);

        // Must run before loadPrices, because applyProductConfig changes layout12Months' params
        // and refreshPriceViews writes to the price views bound here.
        initViews();

        // Unlimited users see their subscription panel instead of the plans, so no prices are
        // loaded for them.
        if (!UserManager.isUnlimited()) {
            loadPrices();
        }

        // The receiver and billing listener registered here are released in onDestroy; the two
        // steps must stay paired.
        refreshReceiver = new RefreshReceiver();
        registerReceiver(refreshReceiver, new IntentFilter(ActionNames.getRefreshAction(context)));
        billingAgent.addListener(this);
    }

    /**
     * Chooses between cached prices and a fresh store query. Prices are fetched again when the
     * cache is older than 24 hours (86,400,000 ms), when either plan price is missing, or when the
     * introductory offer is active but its post-offer price was never cached. Otherwise the cached
     * strings are drawn at once.
     */
    private void loadPrices() {
        // Must run first, since it may change monthSku, which is the cache key for the monthly
        // price read next.
        applyProductConfig();

        price1Month = context.getSharedPreferences("billing.prefs", MODE_PRIVATE).getString(monthSku, null);
        price12Months = context.getSharedPreferences("billing.prefs", MODE_PRIVATE).getString("sub_12_months", null);
        String cachedAfterPrice = context.getSharedPreferences("billing.prefs", MODE_PRIVATE).getString(monthSku + "_after_introductory", null);
        if (!TextUtils.isEmpty(cachedAfterPrice)) {
            introductoryAfterPrice = cachedAfterPrice;
        }
        // A missing timestamp reads as 0, so the elapsed time is far over a day and the first open
        // always queries the store.
        long refreshTime = context.getSharedPreferences("billing.prefs", MODE_PRIVATE).getLong("refresh_sku_prices_time", 0);
        boolean needRefresh = System.currentTimeMillis() - refreshTime > 24 * 60 * 60 * 1000;
        if (needRefresh || TextUtils.isEmpty(price1Month) || TextUtils.isEmpty(price12Months) || (introductoryActive && TextUtils.isEmpty(cachedAfterPrice))) {
            List<String> skuList = new ArrayList<>();
            skuList.add(monthSku);
            skuList.add("sub_12_months");

            // The listener answers asynchronously. Delayed message 0 acts as a 3.5 second timeout
            // that draws fallback prices if no answer arrives, and refreshPriceViews removes it
            // once prices are drawn.
            billingAgent.querySkuDetails(BillingClient.SkuType.SUBS, skuList, new PriceResponseListener(this));
            handler.sendEmptyMessageDelayed(0, 3500);
        } else {
            refreshPriceViews();
        }
    }

    /**
     * Resolves the monthly product and display prices for the user's country from two remote
     * config objects. The introductory config is checked first, and only for users with no current
     * product id; a matching country wins and returns early with introductoryActive set. Otherwise
     * the flag is cleared and the regular product config is tried. If no country matches in
     * either, the price fields keep their current values.
     */
    private void applyProductConfig() {
        JSONObject introductoryConfig = ConfigFetcher.getConfig("introductory_product_config");
        String userCountry = AppUtils.getCountryCode(context);
        if (introductoryConfig != null && introductoryConfig.optBoolean("enabled", false)
                && (UserManager.userInfo == null || TextUtils.isEmpty(UserManager.userInfo.productId))) {
            try {
                JSONArray countryArray = introductoryConfig.optJSONArray("countries_applied");
                // The null check inside the loop condition makes a missing "countries_applied"
                // array skip the loop without a separate branch.
                for (int i = 0; countryArray != null && i < countryArray.length(); i++) {
                    String country = countryArray.getString(i);
                    // The country match ignores case, so "us" in the config matches a country code
                    // "US".
                    if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(userCountry)) {
                        monthSku = introductoryConfig.optString("product_id", "sub_1_month");

                        monthPrice = introductoryConfig.optString("introductory_price", "$0.99");
                        introductoryAfterPrice = introductoryConfig.optString("price", "$4.99");
                        savedPercent = introductoryConfig.optString("saved_percent", "40%");

                        // Zeroing goneBottomMargin removes the bottom margin the 12-month block
                        // would keep whenever its bottom constraint target is gone, which changes
                        // its spacing in introductory mode.
                        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) layout12Months.getLayoutParams();
                        layoutParams.goneBottomMargin = 0;
                        layout12Months.setLayoutParams(layoutParams);

                        introductoryActive = true;
                        return;
                    }
                }

            } catch (JSONException e) {
                // ignore
            }
        }

        // Reached when the offer is disabled, the user already has a product, or no country
        // matched. Clearing the flag here stops a true value from an earlier instance from
        // surviving, since the field is static.
        introductoryActive = false;

        JSONObject productConfig = ConfigFetcher.getConfig("purchase_product_config");
        try {
            if (productConfig != null) {
                JSONArray countryArray = productConfig.optJSONArray("countries_applied");
                for (int i = 0; countryArray != null && i < countryArray.length(); i++) {
                    String country = countryArray.getString(i);
                    if (!TextUtils.isEmpty(country) && country.equalsIgnoreCase(userCountry)) {
                        monthSku = productConfig.optString("product_id", "sub_1_month");
                        savedPercent = productConfig.optString("saved_percent", "40%");
                        monthPrice = productConfig.optString("price", "$11.99");
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            //ignore
        }
    }

    /**
     * Price timeout handler. Message 0, posted by loadPrices, forces refreshPriceViews with
     * whatever prices are known. Any other message code is left unhandled.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 0) {
                refreshPriceViews();
                return true;
            }
            return false;
        }
    });

    /**
     * Replaces the spinners with price labels and fills them. An empty store price, or one longer
     * than 10 characters, is replaced by the config monthPrice or a fixed 12-month figure. In
     * introductory mode the savings label is hidden and the offer text shows the first-period
     * price and then the later price. Otherwise the savings percent is shown.
     */
    private void refreshPriceViews() {
        // Cancels a pending timeout so it does not redraw the views after real prices were set.
        handler.removeMessages(0);

        progressBar1Month.setVisibility(View.GONE);
        progressBar12Months.setVisibility(View.GONE);
        price1MonthText.setVisibility(View.VISIBLE);
        price12MonthsText.setVisibility(View.VISIBLE);

        // For example "$11.99" (6 characters) is shown as it is, while an empty cache falls back
        // to monthPrice.
        if (TextUtils.isEmpty(price1Month) || price1Month.length() > 10) {
            price1MonthText.setText(getString(R.string.vip_text_price_per_month, monthPrice));
        } else {
            price1MonthText.setText(getString(R.string.vip_text_price_per_month, price1Month));
        }

        if (TextUtils.isEmpty(price12Months) || price12Months.length() > 10) {
            price12MonthsText.setText(getString(R.string.vip_text_price_per_month, "$2.99"));
        } else {
            price12MonthsText.setText(getString(R.string.vip_text_price_per_month, price12Months));
        }

        if (introductoryActive) {
            savePercentText.setVisibility(View.INVISIBLE);

            introductoryText.setVisibility(View.VISIBLE);

            // The description always needs a later price, so an empty value is reset to the
            // default first.
            if (TextUtils.isEmpty(introductoryAfterPrice)) {
                introductoryAfterPrice = "$4.99";
            }
            if (TextUtils.isEmpty(price1Month)) {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description, monthPrice, introductoryAfterPrice));
            } else {
                introductoryText.setText(getString(R.string.vip_text_introductory_purchase_description, price1Month, introductoryAfterPrice));
            }
        } else {
            savePercentText.setVisibility(View.VISIBLE);

            introductoryText.setVisibility(View.GONE);

            savePercentText.setText(getString(R.string.vip_text_money_saved_percent, savedPercent));
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        billingAgent.removeListener(this);
        super.onDestroy();
    }

    /**
     * Binds views and click handlers, then draws the first state with refreshUi(true), so the
     * auto-renew status is set from the stored user info.
     */
    private void initViews() {
        findViewById(R.id.imageViewCancel).setOnClickListener(this);

        layout1Month = findViewById(R.id.layout1Month);
        layout1Month.setOnClickListener(this);
        layout12Months = findViewById(R.id.layout12Months);
        layout12Months.setOnClickListener(this);

        layoutTryVip = findViewById(R.id.layoutTryVip);
        layoutTryVip.setOnClickListener(this);

        noAdText = findViewById(R.id.textViewNoAd);
        fasterConnectionText = findViewById(R.id.textViewFasterConnection);
        worldWideText = findViewById(R.id.textViewWorldWide);
        deviceLimitsText = findViewById(R.id.textViewDeviceLimits);

        layoutSubscription = findViewById(R.id.layoutSubscription);
        vipPlanText = findViewById(R.id.textViewVipPlan);
        renewTitleText = findViewById(R.id.textViewRenewTitle);
        renewDayText = findViewById(R.id.textViewRenewDay);
        subscriptionStatusText = findViewById(R.id.textViewSubscriptionStatus);

        savePercentText = findViewById(R.id.textViewSavePercent);
        progressBar1Month = findViewById(R.id.progressbar1Month);
        progressBar12Months = findViewById(R.id.progressbar12Months);
        price1MonthText = findViewById(R.id.textView1MonthPrice);
        price12MonthsText = findViewById(R.id.textView12MonthsPrice);
        noCommitmentText = findViewById(R.id.noCommitmentTextView);
        introductoryText = findViewById(R.id.introductoryTextView);

        refreshUi(true);

        // Tall screens get extra top padding on the VIP image. For example 2160 by 1080 pixels
        // gives a ratio of 2.0, which passes 1.9, and at density 3 the padding is 45 × 3 = 135 px.
        float screenWidth = getResources().getDisplayMetrics().widthPixels;
        float screenHeight = getResources().getDisplayMetrics().heightPixels;
        if (screenHeight / screenWidth >= 1.9f) {
            ImageView vipImage = findViewById(R.id.vipIndicatorImg);
            int topPadding = (int) (45 * getResources().getDisplayMetrics().density);
            vipImage.setPadding(0, topPadding, 0, 0);
        }
    }

    /**
     * Switches between the subscriber panel and the plan offer. Unlimited users get every feature
     * icon in its "done" form, hidden plan choices, and their plan name, status and date. Other
     * users see the plans; the no-ad icon is marked done only for VIP users, and the trial button
     * appears only when the user is not VIP and a free trial is available. setStatus decides
     * whether the auto-renew text is taken from the stored user info.
     */
    private void refreshUi(boolean setStatus) {
        // Icons go at the right side for right-to-left layouts and at the left otherwise.
        // setCompoundDrawables needs bounds already set, which is why each drawable first gets its
        // intrinsic size.
        final boolean isRtl = getResources().getBoolean(R.bool.is_right_to_left);

        if (UserManager.isUnlimited()) {
            Drawable drawableNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
            drawableNoAd.setBounds(0, 0, drawableNoAd.getIntrinsicWidth(), drawableNoAd.getIntrinsicHeight());
            Drawable drawableFasterConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection_done);
            drawableFasterConnection.setBounds(0, 0, drawableFasterConnection.getIntrinsicWidth(), drawableFasterConnection.getIntrinsicHeight());
            Drawable drawableWorldwideLocation = context.getResources().getDrawable(R.drawable.ic_worldwide_location_done);
            drawableWorldwideLocation.setBounds(0, 0, drawableWorldwideLocation.getIntrinsicWidth(), drawableWorldwideLocation.getIntrinsicHeight());
            Drawable drawableDevicesLimitation = context.getResources().getDrawable(R.drawable.ic_devices_limitation_done);
            drawableDevicesLimitation.setBounds(0, 0, drawableDevicesLimitation.getIntrinsicWidth(), drawableDevicesLimitation.getIntrinsicHeight());

            if (isRtl) {
                noAdText.setCompoundDrawables(null, null, drawableNoAd, null);
                fasterConnectionText.setCompoundDrawables(null, null, drawableFasterConnection, null);
                worldWideText.setCompoundDrawables(null, null, drawableWorldwideLocation, null);
                deviceLimitsText.setCompoundDrawables(null, null, drawableDevicesLimitation, null);
            } else {
                noAdText.setCompoundDrawables(drawableNoAd, null, null, null);
                fasterConnectionText.setCompoundDrawables(drawableFasterConnection, null, null, null);
                worldWideText.setCompoundDrawables(drawableWorldwideLocation, null, null, null);
                deviceLimitsText.setCompoundDrawables(drawableDevicesLimitation, null, null, null);
            }


            layout1Month.setVisibility(View.INVISIBLE);
            layout12Months.setVisibility(View.INVISIBLE);
            layoutTryVip.setVisibility(View.INVISIBLE);
            noCommitmentText.setVisibility(View.INVISIBLE);
            layoutSubscription.setVisibility(View.VISIBLE);
            savePercentText.setVisibility(View.INVISIBLE);
            introductoryText.setVisibility(View.GONE);
            // Every branch below replaces this text with a plan label.
            vipPlanText.setText(UserManager.userInfo.productId);
            if (setStatus) {
                if (UserManager.userInfo.autoRenewing) {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_on);
                    renewTitleText.setText(R.string.vip_text_renew_day);
                } else {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_off);
                    renewTitleText.setText(R.string.vip_text_expire_day);
                }
            }

            // The month abbreviation uses the US locale whatever the device language is, and
            // expireTime is read as epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd,yyyy", Locale.US);
            renewDayText.setText(sdf.format(new Date(UserManager.userInfo.expireTime)));
            // Any product id other than the 12-month and trial ids, including country-specific
            // monthly ids, is labelled as the 1-month plan.
            if (TextUtils.equals(UserManager.userInfo.productId, "sub_12_months")) {
                vipPlanText.setText(R.string.vip_text_12_months_plan);
            } else if (TextUtils.equals(UserManager.userInfo.productId, "sub_1_month_trial")) {
                vipPlanText.setText(R.string.vip_text_free_vip_trial);
            } else {
                vipPlanText.setText(R.string.vip_text_1_month_plan);
            }
        } else {
            // The trial offer appears only for non-VIP users for whom BillingHelper reports a free
            // trial available.
            if (!UserManager.isVip() && BillingHelper.isFreeTrialAvailable(context)) {
                layoutTryVip.setVisibility(View.VISIBLE);
                noCommitmentText.setVisibility(View.VISIBLE);
            } else {
                layoutTryVip.setVisibility(View.GONE);
                noCommitmentText.setVisibility(View.GONE);
            }

            if (UserManager.isVip()) {
                Drawable drawableNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad_done);
                drawableNoAd.setBounds(0, 0, drawableNoAd.getIntrinsicWidth(), drawableNoAd.getIntrinsicHeight());
                if (isRtl) {
                    noAdText.setCompoundDrawables(null, null, drawableNoAd, null);
                } else {
                    noAdText.setCompoundDrawables(drawableNoAd, null, null, null);
                }
            } else {
                Drawable drawableNoAd = context.getResources().getDrawable(R.drawable.ic_no_ad);
                drawableNoAd.setBounds(0, 0, drawableNoAd.getIntrinsicWidth(), drawableNoAd.getIntrinsicHeight());
                if (isRtl) {
                    noAdText.setCompoundDrawables(null, null, drawableNoAd, null);
                } else {
                    noAdText.setCompoundDrawables(drawableNoAd, null, null, null);
                }
            }

            Drawable drawableFasterConnection = context.getResources().getDrawable(R.drawable.ic_faster_connection);
            drawableFasterConnection.setBounds(0, 0, drawableFasterConnection.getIntrinsicWidth(), drawableFasterConnection.getIntrinsicHeight());
            Drawable drawableWorldwideLocation = context.getResources().getDrawable(R.drawable.ic_worldwide_location);
            drawableWorldwideLocation.setBounds(0, 0, drawableWorldwideLocation.getIntrinsicWidth(), drawableWorldwideLocation.getIntrinsicHeight());
            Drawable drawableDevicesLimitation = context.getResources().getDrawable(R.drawable.ic_devices_limitation);
            drawableDevicesLimitation.setBounds(0, 0, drawableDevicesLimitation.getIntrinsicWidth(), drawableDevicesLimitation.getIntrinsicHeight());

            if (isRtl) {
                fasterConnectionText.setCompoundDrawables(null, null, drawableFasterConnection, null);
                worldWideText.setCompoundDrawables(null, null, drawableWorldwideLocation, null);
                deviceLimitsText.setCompoundDrawables(null, null, drawableDevicesLimitation, null);
            } else {
                fasterConnectionText.setCompoundDrawables(drawableFasterConnection, null, null, null);
                worldWideText.setCompoundDrawables(drawableWorldwideLocation, null, null, null);
                deviceLimitsText.setCompoundDrawables(drawableDevicesLimitation, null, null, null);
            }

            layout1Month.setVisibility(View.VISIBLE);
            layout12Months.setVisibility(View.VISIBLE);

            layoutSubscription.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Each plan button gives the entry point to the billing agent before buying. Existing VIP
     * users go through launchPurchase, with their current product id as the second argument;
     * everyone else goes through startPurchase. The trial button always uses startPurchase, and
     * every purchase click is then reported.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imageViewCancel:
                onBackPressed();
                break;
            case R.id.layout1Month:
                billingAgent.setSource(fromSource);
                if (UserManager.isVip()) {
                    // Uses monthSku as resolved by applyProductConfig, so the product bought
                    // matches the monthly price shown.
                    billingAgent.launchPurchase(monthSku, UserManager.userInfo.productId, BillingClient.SkuType.SUBS);
                } else {
                    billingAgent.startPurchase(monthSku, BillingClient.SkuType.SUBS);
                }
                reportVipClick(monthSku);
                break;
            case R.id.layout12Months:
                billingAgent.setSource(fromSource);
                if (UserManager.isVip()) {
                    billingAgent.launchPurchase("sub_12_months", UserManager.userInfo.productId, BillingClient.SkuType.SUBS);
                } else {
                    billingAgent.startPurchase("sub_12_months", BillingClient.SkuType.SUBS);
                }
                reportVipClick("sub_12_months");
                break;
            case R.id.layoutTryVip:
                billingAgent.setSource(fromSource);
                billingAgent.startPurchase("sub_1_month_trial", BillingClient.SkuType.SUBS);
                reportVipClick("sub_1_month_trial");
                break;
        }
    }

    /**
     * Logs one analytics event per click, with the product id and whether the VPN service is
     * running. Nothing is logged without a source, and sources other than the four listed give no
     * event.
     */
    private void reportVipClick(String vipType) {
        if (TextUtils.isEmpty(fromSource)) return;
        Map<String, String> params = new HashMap<>();
        params.put("vip_type", vipType);
        params.put("vpn_connected", String.valueOf(VpnManager.ensureInstance(this).isServiceRunning()));
        switch (fromSource) {
            case "menu":
                AppUtils.logEvent(context, "vip_menu_page_click", params);
                break;
            case "server":
                AppUtils.logEvent(context, "vip_server_page_click", params);
                break;
            case "festival":
                AppUtils.logEvent(context, "vip_server_festival_page_click", params);
                break;
            case "home":
                AppUtils.logEvent(context, "vip_connected_page_click", params);
                break;
        }
    }

    /**
     * Matters only for unlimited users, who see the subscription panel. It finds the purchase
     * whose sku equals the stored product id and updates the auto-renew status and date title from
     * it, stopping at the first match. A null list or no match leaves the text unchanged.
     */
    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        if (purchases == null || !UserManager.isUnlimited()) return;
        for (Purchase purchase : purchases) {
            if (TextUtils.equals(purchase.getSku(), UserManager.userInfo.productId)) {
                if (purchase.isAutoRenewing()) {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_on);
                    renewTitleText.setText(R.string.vip_text_renew_day);
                } else {
                    subscriptionStatusText.setText(R.string.vip_text_subscription_status_off);
                    renewTitleText.setText(R.string.vip_text_expire_day);
                }
                return;
            }
        }
    }

    /**
     * Static, holding the activity only through a weak reference, so a pending store query does
     * not keep the activity alive. On an OK response it stamps the refresh time, then either
     * writes the prices to the cache alone if the activity is gone, or also sets the activity's
     * fields and redraws. Other response codes do nothing, leaving the timeout to draw fallbacks.
     */
    private static class PriceResponseListener implements SkuDetailsResponseListener {
        private WeakReference<SubscriptionActivity> activityRef;

        private Context appContext;

        PriceResponseListener(SubscriptionActivity activity) {
            appContext = activity.getApplicationContext();
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Builds a scaled price with the store's currency prefix, which is every character before
         * the first digit of the formatted price. Example: "$59.99" with 59,990,000 micros and
         * ratio 1/12 gives 4.9991..., formatted as "5.00", so the result is "$5.00". A price that
         * starts with a digit gets an empty prefix, and an empty price returns null.
         */
        private String formatPrice(SkuDetails skuDetails, float ratio) {
            String price = skuDetails.getPrice();
            if (!TextUtils.isEmpty(price)) {
                int pos;
                for (pos = 0; pos < price.length(); pos++) {
                    if (Character.isDigit(price.charAt(pos))) {
                        break;
                    }
                }

                // When the price contains no digit at all, the loop ends at the length and the
                // currency code is used as the prefix.
                String currencySymbol = pos == price.length() ? skuDetails.getPriceCurrencyCode() : price.substring(0, pos);
                // Micros are millionths of the currency unit, so dividing by 1,000,000 gives the
                // amount before scaling.
                float money = skuDetails.getPriceAmountMicros() / 1000000f * ratio;

                return currencySymbol + String.format(Locale.US, "%.2f", money);
            }
            return null;
        }

        @Override
        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            if (responseCode == BillingClient.BillingResponse.OK) {
                // Written on every OK response, so loadPrices skips the query for the next 24
                // hours.
                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putLong("refresh_sku_prices_time", System.currentTimeMillis()).apply();

                SubscriptionActivity activity = activityRef.get();
                // The activity is gone, so prices are only cached for the next time the screen
                // opens.
                if (activity == null) {
                    for (SkuDetails details : skuDetailsList) {
                        // The plain monthly id is matched before monthSku, so when monthSku equals
                        // it, this branch takes it and the introductory branch is not reached.
                        if (TextUtils.equals(details.getSku(), "sub_1_month")) {
                            appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString("sub_1_month", details.getPrice()).apply();
                        } else if (TextUtils.equals(details.getSku(), monthSku)) {
                            // With an introductory price, the offer price is cached under monthSku
                            // and the full price under the "_after_introductory" key. Without one,
                            // the offer counts as unavailable and the flag is cleared.
                            if (introductoryActive) {
                                String introductoryPrice = details.getIntroductoryPrice();
                                if (!TextUtils.isEmpty(introductoryPrice)) {
                                    appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().
                                            putString(monthSku, introductoryPrice).
                                            putString(monthSku + "_after_introductory", details.getPrice()).apply();
                                } else {
                                    appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString(monthSku, details.getPrice()).apply();
                                    introductoryActive = false;
                                }
                            } else {
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString(monthSku, details.getPrice()).apply();
                            }
                        } else if (TextUtils.equals(details.getSku(), "sub_12_months")) {
                            // The 12-month price is cached as a per-month figure, one twelfth of
                            // the yearly amount.
                            String price = formatPrice(details, 1 / 12f);
                            if (!TextUtils.isEmpty(price)) {
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString("sub_12_months", price).apply();
                            }
                        }
                    }

                    return;
                }

                for (SkuDetails details : skuDetailsList) {
                    if (TextUtils.equals(details.getSku(), "sub_1_month")) {
                        appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString("sub_1_month", details.getPrice()).apply();

                        activity.price1Month = details.getPrice();
                        // If the 12-month price is still unknown, it is estimated as a quarter of
                        // the monthly price: $11.99 × 0.25 = 2.9975, shown as "$3.00".
                        if (!TextUtils.isEmpty(activity.price1Month) && TextUtils.isEmpty(activity.price12Months)) {
                            activity.price12Months = formatPrice(details, 0.25f);
                        }
                    } else if (TextUtils.equals(details.getSku(), monthSku)) {
                        if (introductoryActive) {
                            String introductoryPrice = details.getIntroductoryPrice();
                            if (!TextUtils.isEmpty(introductoryPrice)) {
                                activity.price1Month = introductoryPrice;
                                activity.introductoryAfterPrice = details.getPrice();
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().
                                        putString(monthSku, introductoryPrice).
                                        putString(monthSku + "_after_introductory", activity.introductoryAfterPrice).apply();
                            } else {
                                activity.price1Month = details.getPrice();
                                introductoryActive = false;
                                appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString(monthSku, activity.price1Month).apply();
                            }
                        } else {
                            activity.price1Month = details.getPrice();
                            appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString(monthSku, activity.price1Month).apply();
                        }
                        // The 12-month estimate comes from savedPercent: "75%" becomes "75", then
                        // (100 − 75) / 100 = 0.25. Only ratios strictly between 0 and 1 are used,
                        // and a parse failure is logged and skipped.
                        if (!TextUtils.isEmpty(activity.price1Month) && TextUtils.isEmpty(activity.price12Months)
                                && !TextUtils.isEmpty(activity.savedPercent)) {
                            try {
                                float ratio = (100 - Integer.parseInt(activity.savedPercent.substring(0, activity.savedPercent.length() - 1))) / 100f;
                                if (ratio > 0 && ratio < 1) {
                                    activity.price12Months = formatPrice(details, ratio);
                                }
                            } catch (Exception e) {
                                Crashlytics.logException(e);
                            }
                        }
                    } else if (TextUtils.equals(details.getSku(), "sub_12_months")) {
                        // A real 12-month result replaces any estimate set earlier in the loop,
                        // because it is assigned unconditionally.
                        activity.price12Months = formatPrice(details, 1 / 12f);
                    }
                }
                // The final 12-month value, real or estimated, is cached once after the loop.
                if (!TextUtils.isEmpty(activity.price12Months)) {
                    appContext.getSharedPreferences("billing.prefs", MODE_PRIVATE).edit().putString("sub_12_months", activity.price12Months).apply();
                }
                // Draws the prices and cancels the pending timeout.
                activity.refreshPriceViews();
            }
        }
    }

    /**
     * An inner class so it can call refreshUi. It reacts only to broadcasts whose "step" extra is
     * the user-info refresh step, and passes false so the auto-renew status text is not rewritten
     * from stored info.
     */
    private class RefreshReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            VpnStep step = (VpnStep) intent.getSerializableExtra("step");
            if (step == VpnStep.STEP_REFRESH_USER_INFO) {
                refreshUi(false);
            }
        }
    }
}
