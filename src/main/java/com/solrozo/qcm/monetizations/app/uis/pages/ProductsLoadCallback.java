/*
 * Continues a product load once a billing connection is ready. It asks BillingProductManager for
 * the product triplet, hands it to the fragment's createApplyTask, and switches the fragment from
 * the loading view to the list. Failures of the fetch go to the error callback supplied by the
 * fragment.
 */
package com.solrozo.qcm.monetizations.app.uis.pages;

import android.view.View;

import promise.Promise;

import app.util.Triplet;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.models.PremiumFeatureProduct;
import com.solrozo.qcm.monetizations.core.BillingManager;

import java.util.List;

class ProductsLoadCallback implements Promise.PromiseCallback {
    final PremiumProductsFragment fragment;
    final BillingProductManager manager;
    final Promise.PromiseCallback errorCallback;

    ProductsLoadCallback(PremiumProductsFragment fragment, BillingProductManager manager, Promise.PromiseCallback errorCallback) {
        this.fragment = fragment;
        this.manager = manager;
        this.errorCallback = errorCallback;
    }

    /**
     * The views are switched right after the background apply task starts, not when it completes.
     */
    private void applyProducts(Triplet<List<PremiumFeatureProduct>, List<PremiumFeatureProduct>, List<PremiumFeatureProduct>> t) {
        fragment.createApplyTask(t);
        fragment.productList.setVisibility(View.VISIBLE);
        fragment.loadingView.setVisibility(View.GONE);
    }

    public void onSourceReady(BillingManager b) {
        manager.getProductSource()
                .then(this::applyProducts)
                .onError(errorCallback);
    }

    @Override
    public void onPromise(Object arg) {
        onSourceReady((BillingManager) arg);
    }
}
