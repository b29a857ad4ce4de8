package com.solrozo.qcm.activities;

import android.view.View;

import app.util2.ClickDialogs;

import com.solrozo.qcm.monetizations.core.TrialManager;

class TrialRefreshClickListener implements ClickDialogs.ClickCallback {
    final WelcomeActivity activity;

    TrialRefreshClickListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClicked(View v) {
        final TrialManager m = TrialManager.getInstance();
        if (m != null) {
            m.synchronize(3).then(new LicenceRefreshCallback(this));
        }
    }
}
