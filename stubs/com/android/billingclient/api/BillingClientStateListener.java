package com.android.billingclient.api;

/**
 * Stands in for Play Billing's BillingClientStateListener: told when the connection is set up or lost.
 */
public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
