/*
 * Receives the outcome of a successful subscription purchase and updates the product page. The
 * item at the position captured in PurchaseRunnable is removed from the adapter. If it is a
 * PremiumFeatureProduct, it is added to the fragment's selected products and reported to the
 * selection listener when one is set.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.solrozo.qcm.monetizations.core.ProductDetails;

class PurchaseResultListener implements BillingManager.PurchaseCallback {
    final PurchaseRunnable purchaseRunnable;

    PurchaseResultListener(PurchaseRunnable purchaseRunnable) {
        this.purchaseRunnable = purchaseRunnable;
    }

    public void handlePurchase(BillingManager.PurchaseInfo purchaseInfo) {

        // If the adapter now holds no more items than that position, nothing changes.
        if (purchaseRunnable.fragment.productAdapter.getItemCount() > purchaseRunnable.position) {
            ProductDetails detail = (ProductDetails) purchaseRunnable.fragment.productAdapter.removeItemAt(purchaseRunnable.position);
            if (detail instanceof PremiumFeatureProduct) {
                PremiumFeatureProduct product = (PremiumFeatureProduct) detail;
                purchaseRunnable.fragment.selectedProducts.add(product);
                if (purchaseRunnable.fragment.selectionListener != null)
                    purchaseRunnable.fragment.selectionListener.onProductSelected(product);
            }
        }

    }

    @Override
    public void onSuccess(Object arg) {
        handlePurchase((BillingManager.PurchaseInfo) arg);
    }
}
