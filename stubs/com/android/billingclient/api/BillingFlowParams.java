package com.android.billingclient.api;

/**
 * Stands in for Play Billing's BillingFlowParams: the product a purchase flow is for.
 */
public class BillingFlowParams {
    private final SkuDetails skuDetails;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    BillingFlowParams(Builder b) {
        skuDetails = b.skuDetails;
        obfuscatedAccountId = b.obfuscatedAccountId;
        obfuscatedProfileId = b.obfuscatedProfileId;
    }

    public SkuDetails getSkuDetails() {
        return skuDetails;
    }

    public String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    public String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Unlike Play Billing's builder, this one has no setting for replacing an existing
     * subscription.
     */
    public static class Builder {
        private SkuDetails skuDetails;
        private String obfuscatedAccountId, obfuscatedProfileId;

        public Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            this.obfuscatedAccountId = id;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            this.obfuscatedProfileId = id;
            return this;
        }

        public BillingFlowParams build() {
            if (skuDetails == null) throw new IllegalArgumentException("SkuDetails must be set");
            return new BillingFlowParams(this);
        }
    }
}
