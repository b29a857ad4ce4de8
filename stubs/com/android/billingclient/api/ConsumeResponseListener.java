package com.android.billingclient.api;

/**
 * Stands in for Play Billing's ConsumeResponseListener: told the outcome of a consumption.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
