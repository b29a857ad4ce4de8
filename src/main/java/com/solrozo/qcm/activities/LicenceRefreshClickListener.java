/*
 * Handles clicks on the About screen's licence-refresh view: it toggles the orientation lock,
 * shows a toast and starts trial synchronisation. It passes itself to a LicenceRefreshCallback,
 * which uses the stored activity once the synchronisation resolves.
 */
package com.solrozo.qcm.activities;

import android.view.View;
import android.widget.Toast;

import app.util2.ScreenUtils;

import com.solrozo.qcm.monetizations.core.TrialManager;

class LicenceRefreshClickListener implements View.OnClickListener {

    final AboutActivity activity;

    LicenceRefreshClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        TrialManager tm = TrialManager.getInstance();
        // Without a TrialManager instance the click does nothing.
        if (tm != null) {
            ScreenUtils.toggleOrientationLock(activity);
            Toast.makeText(activity, "Licences refreshing", Toast.LENGTH_LONG).show();
            tm.synchronize(3)
                    .then(new LicenceRefreshCallback(this));
        }
    }
}
