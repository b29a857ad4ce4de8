/*
 * Pairs a Play Billing Purchase with the account id it belongs to and exposes the purchase fields
 * that Entitlement.fromPurchase reads. The sku is the first one the purchase lists.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;

import java.util.List;

public class OwnedPurchase {
    Purchase purchase;
    String accountId;

    OwnedPurchase(Purchase purchase, String accountId) {
        this.purchase = purchase;
        this.accountId = accountId;
    }

    /**
     * Returns null when the purchase lists no skus.
     */
    public static String firstSkuOf(Purchase purchase) {
        final List<String> skus = purchase.getSkus();
        return skus.isEmpty() ? null : skus.get(0);
    }

    public String getOrderId() {
        return purchase.getOrderId();
    }

    public String getDeveloperPayload() {
        return purchase.getDeveloperPayload();
    }

    public String getSku() {
        return firstSkuOf(purchase);
    }

    long getPurchaseTime() {
        return purchase.getPurchaseTime();
    }

    public String getPurchaseToken() {
        return purchase.getPurchaseToken();
    }

    public String getSignature() {
        return purchase.getSignature();
    }

    public String getAccountId() {
        return accountId;
    }

    public boolean isAutoRenewing() {
        return purchase.isAutoRenewing();
    }
}
