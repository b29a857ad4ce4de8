/*
 * Keeps a snapshot of a billing history record with its account id. It can rebuild an
 * OwnedPurchase by writing the record's fields into purchase JSON and parsing that with the stored
 * signature.
 */
package com.solrozo.qcm.monetizations.core;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseHistoryEntry {
    private final long purchaseTime;
    private final List skus;
    private final String signature;
    private final String purchaseToken;
    private final String developerPayload;
    private final String accountId;

    PurchaseHistoryEntry(PurchaseHistoryRecord history, String accountId) {
        this.accountId = accountId;
        this.skus = history.getSkus();
        this.purchaseTime = history.getPurchaseTime();
        this.signature = history.getSignature();
        this.purchaseToken = history.getPurchaseToken();
        this.developerPayload = history.getDeveloperPayload();
    }

    public OwnedPurchase toPurchase() {
        try {
            JSONObject rawPurchase = new JSONObject();
            JSONArray productIds = new JSONArray();
            if (skus != null) {
                for (String sku : (List<String>) skus) {
                    productIds.put(sku);
                }
            }
            // Skus are written as a JSON array under productId, and a null sku list gives an empty
            // array.
            rawPurchase.put("productId", productIds);
            rawPurchase.put("purchaseTime", this.purchaseTime);
            rawPurchase.put("purchaseToken", this.purchaseToken);
            rawPurchase.put("developerPayload", this.developerPayload);
            // Any failure here, including a JSON error from the Purchase constructor, makes
            // toPurchase return null.
            Purchase purchase = new Purchase(rawPurchase.toString(), this.signature);
            return new OwnedPurchase(purchase, accountId);
        } catch (Exception e) {

        }
        return null;
    }

    public String firstSku() {
        // Returns null for a null or empty sku list.
        return skus != null && !skus.isEmpty() ? (String) skus.get(0) : null;
    }
}
