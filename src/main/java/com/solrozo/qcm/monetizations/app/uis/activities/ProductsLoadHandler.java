/*
 * Continues a shop product load once the billing connection resolves. It fetches in-app products
 * through the stored BillingProductManager, resolves the activity's load promise with them,
 * schedules them for display and shows the list. Fetch errors go to the activity's error callback.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import promise.Promise;

import app.util.DefaultPromise;

import android.view.View;

import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.core.BillingManager;

import java.util.List;

class ProductsLoadHandler implements Promise.PromiseCallback {
    final ActivationCodeShopActivity activity;
    final BillingProductManager manager;
    final DefaultPromise promise;
    final Promise.PromiseCallback errorCallback;

    ProductsLoadHandler(ActivationCodeShopActivity activity, BillingProductManager manager, DefaultPromise promise, Promise.PromiseCallback errorCallback){
        this.activity = activity;
        this.manager = manager;
        this.promise = promise;
        this.errorCallback = errorCallback;
    }

    /**
     * The list is made visible without a null check, so this must run after the activity's
     * onCreate has set recyclerView.
     */
    private void handleProducts(DefaultPromise promise, List products){
        promise.resolve(products);
        activity.scheduleDisplayPacks(products);
        activity.recyclerView.setVisibility(View.VISIBLE);
    }
    public void loadProducts(BillingManager billingManager){
        manager.fetchInAppProducts()
                .onResolved((products) -> handleProducts(promise, (List)products))
                .onError(errorCallback);
    }

    @Override
    public void onPromise(Object data) {
        loadProducts((BillingManager)data);
    }
}
