package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x: the product a purchase flow buys, and the ones it replaces.
 */
public class BillingFlowParams {
    private String sku;
    private String skuType;
    /**
     * Nothing in this stub reads oldSkus back, whereas Play Billing uses it to name the
     * subscriptions the new purchase replaces.
     */
    private List<String> oldSkus;

    public String getSku() {
        return sku;
    }

    public String getSkuType() {
        return skuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSku(String sku) {
            params.sku = sku;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public Builder setOldSkus(List<String> oldSkus) {
            params.oldSkus = oldSkus;
            return this;
        }

        public BillingFlowParams build() {
            return params;
        }
    }
}
