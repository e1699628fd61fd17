/*
 * Wraps the Play Billing client and routes all of its results to one BillingClientListener given
 * at construction. connect marks the state as connecting and starts the connection;
 * onBillingSetupFinished then sets connected or not connected, reports the setup result and, on
 * success, queries the purchases the store holds. Purchase results and failed flow launches both
 * go through onPurchasesUpdated, which sorts response codes into four listener methods. state
 * tracks the connection for callers, while isReady asks the library directly.
 */
package free.vpn.unblock.proxy.turbo2020.billing;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClient.SkuType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's connection to Play Billing. Results go to one BillingClientListener; purchases the
 * store already holds are handed on after each setup, so unverified orders get verified.
 */
public class BillingClient implements BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Fully qualified because this class has the same simple name.
     */
    private com.android.billingclient.api.BillingClient client;
    private BillingClientListener listener;
    /**
     * 0 not connected, 1 connecting, 2 connected.
     */
    private int state = 0;

    public BillingClient(AppCompatActivity activity, BillingClientListener listener) {
        this.listener = listener;
        // Built on the application context rather than the activity, with this object as the
        // purchases listener.
        client = com.android.billingclient.api.BillingClient.newBuilder(activity.getApplicationContext()).setListener(this).build();
    }

    public int getState() {
        return state;
    }

    public void connect() {
        // Stays 1 until the setup callback or a disconnect sets it again.
        state = 1;
        client.startConnection(this);
    }

    public void retryConnection() {
        // Ends the current connection before starting a fresh one.
        client.endConnection();
        connect();
    }

    public void release() {
        client.endConnection();
        state = 0;
    }

    public boolean isReady() {
        return client.isReady();
    }

    public void querySkuDetails(String skuType, List<String> skus, SkuDetailsResponseListener l) {
        // Asynchronous; the result goes to the callback passed in, not to the stored listener.
        client.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(skus).setType(skuType).build(), l);
    }

    public void launchPurchase(Activity activity, String sku, String skuType) {
        // A null oldSkus list makes this a plain purchase with no SKUs being replaced.
        launchPurchase(activity, sku, null, skuType);
    }

    public void launchPurchase(Activity activity, String sku, List<String> oldSkus, String skuType) {
        // launchBillingFlow returns a code at once. A non-OK code is fed through
        // onPurchasesUpdated with a null list, so the listener hears of it the same way as a flow
        // result; for example, USER_CANCELED reaches onPurchaseError. After an OK launch, the
        // outcome arrives later through onPurchasesUpdated.
        int code = client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSku(sku).setType(skuType).setOldSkus(oldSkus).build());
        if (code != BillingResponse.OK) {
            onPurchasesUpdated(code, null);
        }
    }

    public void consumeToken(String purchaseToken) {
        client.consumeAsync(purchaseToken, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String token) {
                // Reports the consume result with the token the library returns.
                listener.onConsumeFinished(token, responseCode);
            }
        });
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        // Any code other than OK leaves the state at 0.
        state = responseCode == BillingResponse.OK ? 2 : 0;
        listener.onSetupFinished(responseCode);
        if (responseCode == BillingResponse.OK) {
            List<Purchase> purchases = new ArrayList<>();
            // Queries subscriptions, then in-app products. A type whose query fails or returns no
            // list is skipped, and the listener still receives the combined list, even when it is
            // empty.
            for (String type : new String[]{SkuType.SUBS, SkuType.INAPP}) {
                Purchase.PurchasesResult result = client.queryPurchases(type);
                if (result.getResponseCode() == BillingResponse.OK && result.getPurchasesList() != null) {
                    purchases.addAll(result.getPurchasesList());
                }
            }
            listener.onPurchasesUpdated(purchases);
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only marks the state; no reconnect is attempted here.
        state = 0;
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        // OK passes the purchases on; USER_CANCELED goes to onPurchaseError; the three service or
        // billing unavailable codes go to onGmsError; any other code goes to onBillingError.
        switch (responseCode) {
            case BillingResponse.OK:
                listener.onPurchasesUpdated(purchases);
                break;
            case BillingResponse.USER_CANCELED:
                listener.onPurchaseError(responseCode);
                break;
            case BillingResponse.SERVICE_DISCONNECTED:
            case BillingResponse.SERVICE_UNAVAILABLE:
            case BillingResponse.BILLING_UNAVAILABLE:
                listener.onGmsError(responseCode);
                break;
            default:
                listener.onBillingError(responseCode);
                break;
        }
    }

    public interface BillingClientListener {
        void onSetupFinished(int billingResponse);

        void onConsumeFinished(String purchaseToken, int responseCode);

        void onPurchasesUpdated(List<Purchase> purchases);

        void onGmsError(int errorCode);

        void onPurchaseError(int responseCode);

        void onBillingError(int responseCode);
    }
}
