package com.android.billingclient.api;

import java.util.List;

/**
 * Stand-in for Play Billing 1.x: which products a details query asks for.
 */
public class SkuDetailsParams {
    /**
     * Neither field is ever read back; this stub's queries ignore both.
     */
    private List<String> skus;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final SkuDetailsParams params = new SkuDetailsParams();

        public Builder setSkusList(List<String> skus) {
            params.skus = skus;
            return this;
        }

        public Builder setType(String skuType) {
            params.skuType = skuType;
            return this;
        }

        public SkuDetailsParams build() {
            return params;
        }
    }
}
