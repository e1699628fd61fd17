package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Play Billing 1.x (a billing service): a store that answers unpaid. Setup succeeds,
 * the store has no catalogue (details come back empty), a purchase flow ends without a purchase
 * and nothing is owned. Only a test's own call to addPurchase makes the store hold a purchase.
 * Answers come on the main looper.
 */
public class BillingClient {
    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface BillingResponse {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    private static final List<Object[]> owned = Collections.synchronizedList(new ArrayList<Object[]>());

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /**
     * For tests: the store holds this purchase of the given type (SkuType).
     */
    public static void addPurchase(String skuType, Purchase purchase) {
        owned.add(new Object[]{skuType, purchase});
    }

    /**
     * For tests: the store holds nothing again.
     */
    public static void clearPurchases() {
        owned.clear();
    }

    /**
     * The context argument is ignored and build() accepts a missing listener, whereas Play
     * Billing's builder throws IllegalArgumentException when the context or the purchases listener
     * is missing.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * The params are never read and the list is always empty, whereas Play Billing asks the store
     * for the details of the products the params name.
     */
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final int code = ready ? BillingResponse.OK : BillingResponse.SERVICE_DISCONNECTED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                detailsListener.onSkuDetailsResponse(code, new ArrayList<SkuDetails>());
            }
        });
    }

    /**
     * The flow's outcome goes to the PurchasesUpdatedListener: the held purchase of that product,
     * or ITEM_UNAVAILABLE, since the store sells nothing.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!ready) {
            return BillingResponse.SERVICE_DISCONNECTED;
        }
        // No purchase screen opens and the activity goes unused, unlike Play Billing; the flow
        // only looks up a purchase that a test already added, so nothing is ever bought here.
        final List<Purchase> bought = new ArrayList<>();
        for (Purchase purchase : owned(params.getSkuType())) {
            if (purchase.getSku().equals(params.getSku())) {
                bought.add(purchase);
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchasesUpdated(bought.isEmpty() ? BillingResponse.ITEM_UNAVAILABLE : BillingResponse.OK,
                        bought.isEmpty() ? null : bought);
            }
        });
        return BillingResponse.OK;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!ready) {
            return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, owned(skuType));
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        boolean found = false;
        synchronized (owned) {
            for (Object[] entry : owned) {
                if (((Purchase) entry[1]).getPurchaseToken().equals(purchaseToken)) {
                    found = owned.remove(entry);
                    break;
                }
            }
        }
        final int code = found ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED;
        handler.post(new Runnable() {
            @Override
            public void run() {
                consumeListener.onConsumeResponse(code, purchaseToken);
            }
        });
    }

    private static List<Purchase> owned(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        synchronized (owned) {
            for (Object[] entry : owned) {
                if (entry[0].equals(skuType)) {
                    purchases.add((Purchase) entry[1]);
                }
            }
        }
        return purchases;
    }
}
