package com.solrozo.qcm.activities;

import android.widget.Toast;

import promise.Promise;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;

import java.util.HashMap;

/**
 * Runs after the trial synchronisation resolves. From the About screen it refreshes the licences,
 * relaunches WelcomeActivity and finishes the About screen. From the welcome screen it syncs all
 * licences, then toasts and recreates the activity so the screen is rebuilt from the new state.
 */
class LicenceRefreshCallback implements Promise.PromiseCallback {

    final LicenceRefreshClickListener clickListener;
    final TrialRefreshClickListener listener;

    LicenceRefreshCallback(LicenceRefreshClickListener clickListener) {
        this.clickListener = clickListener;
        this.listener = null;
    }

    LicenceRefreshCallback(TrialRefreshClickListener listener) {
        this.clickListener = null;
        this.listener = listener;
    }

    private void showRefreshed(HashMap ids) {
        if (listener != null) {
            Toast.makeText(listener.activity, "Licences refreshed", Toast.LENGTH_LONG).show();
            listener.activity.recreate();
            return;
        }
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
        if (listener != null) {
            LicenceManager manager = QcmMaker.getInstance2().getMonetizer();
            manager.syncLicences().then(res -> showRefreshed((HashMap) res));
            return;
        }
        subscribe((Promise) o);
    }
}
