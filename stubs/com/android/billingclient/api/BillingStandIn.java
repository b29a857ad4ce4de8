package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state behind the Play Billing stand-in: the product details the store knows and the purchases
 * owned, both empty unless a test puts something there itself. Nothing in the app adds to them.
 */
public final class BillingStandIn {
    private static final Map<String, SkuDetails> products = new LinkedHashMap<>();
    private static final Map<String, Owned> owned = new LinkedHashMap<>();

    private BillingStandIn() {
    }

    static final class Owned {
        final Purchase purchase;
        final String type;

        Owned(Purchase purchase, String type) {
            this.purchase = purchase;
            this.type = type;
        }
    }

    /** Makes the store know a product, so queries for its id answer its details. */
    public static synchronized void addProduct(SkuDetails details) {
        products.put(details.getSku(), details);
    }

    /** Records a purchase of the given type ("inapp" or "subs") as owned. For tests only. */
    public static synchronized void recordPurchase(Purchase purchase, String skuType) {
        owned.put(purchase.getPurchaseToken(), new Owned(purchase, skuType));
    }

    public static synchronized void reset() {
        products.clear();
        owned.clear();
    }

    static synchronized List<SkuDetails> details(String type, List<String> skus) {
        List<SkuDetails> out = new ArrayList<>();
        for (String sku : skus) {
            SkuDetails d = products.get(sku);
            if (d != null && (type == null || type.equals(d.getType()))) out.add(d);
        }
        return out;
    }

    static synchronized List<Purchase> purchases(String type) {
        List<Purchase> out = new ArrayList<>();
        for (Owned o : owned.values()) if (type == null || type.equals(o.type)) out.add(o.purchase);
        return out;
    }

    static synchronized boolean acknowledge(String token) {
        Owned o = owned.get(token);
        if (o == null) return false;
        o.purchase.setAcknowledged();
        return true;
    }

    static synchronized boolean consume(String token) {
        return owned.remove(token) != null;
    }
}
