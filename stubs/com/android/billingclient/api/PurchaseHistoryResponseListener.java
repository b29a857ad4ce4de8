package com.android.billingclient.api;

import java.util.List;

/**
 * Stands in for Play Billing's PurchaseHistoryResponseListener: receives the purchase history.
 */
public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
