package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x: the answer to a details query.
 */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
