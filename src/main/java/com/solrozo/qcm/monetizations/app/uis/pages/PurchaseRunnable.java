/*
 * Starts the purchase of one product. It shows a pending-purchase toast, then launches the billing
 * subscription flow for the product's SKU and SKU type. It passes itself to a
 * PurchaseResultListener so the result can reach the fragment and the clicked position.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;

import resources.Strings;

class PurchaseRunnable implements Runnable {
    final PremiumProductsFragment fragment;
    final ProductDetails details;
    final int position;

    PurchaseRunnable(PremiumProductsFragment fragment, ProductDetails details, int position) {
        this.fragment = fragment;
        this.details = details;
        this.position = position;
    }

    @Override
    public void run() {
        // requireContext and requireActivity need the fragment to still be attached when this
        // runs.
        ToastHelper.makeToastFromResource(fragment.requireContext(), Strings.purchasePending, Toast.LENGTH_LONG).show();

        BillingManager.requireInstance()
                .launchSubscriptionFlow(
                        fragment.requireActivity(),
                        details.getSku(),
                        details.getSkuType(),
                        new PurchaseResultListener(this)
                );
    }
}
