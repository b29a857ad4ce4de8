package com.solrozo.qcm.activities;

import async.Deferred;

import android.widget.Toast;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.LicenseInfo;

import java.util.HashMap;

/**
 * Runs after the trial sync. It refreshes all licences, then toasts and recreates the activity so
 * the screen is rebuilt from the new state.
 */
class LicenceRefreshCallback implements Deferred.Callback<LicenseInfo> {

    final TrialRefreshClickListener listener;

    LicenceRefreshCallback(TrialRefreshClickListener listener) {
        this.listener = listener;
    }

    private void showRefreshed(HashMap map) {
        Toast.makeText(listener.activity, "Licences refreshed", Toast.LENGTH_LONG).show();
        listener.activity.recreate();
    }

    @Override
    public void onPromise(LicenseInfo info) {
        LicenceManager manager = QcmMaker.getInstance2().getMonetizer();
        manager.syncLicences().then(this::showRefreshed);
    }
}
