package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x: the outcome of a purchase flow.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
