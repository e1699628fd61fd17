package com.android.billingclient.api;

/**
 * Stand-in for Play Billing 1.x: the outcome of a connection to the store.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
