package com.android.billingclient.api;

import java.util.List;

/**
 * Stands in for Play Billing's PurchasesResponseListener: receives the purchases owned.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
