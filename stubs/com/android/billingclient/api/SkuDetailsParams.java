package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for Play Billing's SkuDetailsParams: the product ids and type of a details query.
 */
public class SkuDetailsParams {
    private final String skuType;
    private final List<String> skus;

    SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public String getSkuType() {
        return skuType;
    }

    public List<String> getSkusList() {
        return skus;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skus = new ArrayList<>();

        public Builder setSkusList(List<String> skus) {
            this.skus = new ArrayList<>(skus);
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams build() {
            if (skuType == null) throw new IllegalArgumentException("SKU type must be set");
            return new SkuDetailsParams(skuType, skus);
        }
    }
}
