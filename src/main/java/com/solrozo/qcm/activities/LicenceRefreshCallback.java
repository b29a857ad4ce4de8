package com.solrozo.qcm.activities;

import android.widget.Toast;

import promise.Promise;

import com.solrozo.qcm.engines.QcmMaker;

import java.util.HashMap;

/**
 * Runs after the trial synchronisation resolves. It then refreshes the licences, relaunches
 * WelcomeActivity and finishes the About screen.
 */
class LicenceRefreshCallback implements Promise.PromiseCallback {

    final LicenceRefreshClickListener clickListener;

    LicenceRefreshCallback(LicenceRefreshClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private void showRefreshed(HashMap ids) {
        Toast.makeText(clickListener.activity, "Licences refreshed", Toast.LENGTH_LONG).show();
        WelcomeActivity.launch(clickListener.activity);
        clickListener.activity.finish();
    }

    /**
     * The value resolved by the synchronisation is not inspected here. The licence refresh starts
     * regardless.
     */
    public void subscribe(Promise promise) {
        QcmMaker.getInstance2().getMonetizer().refreshLicences().then((res) -> {
            showRefreshed((HashMap) res);
        });
    }

    @Override
    public void onPromise(Object o) {
        subscribe((Promise) o);
    }
}
