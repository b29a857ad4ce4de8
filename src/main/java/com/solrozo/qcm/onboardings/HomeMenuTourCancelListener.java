package com.solrozo.qcm.onboardings;

import android.content.DialogInterface;

/**
 * Cancelling the bottom sheet skips to the settings phase, as cancelling the sequence does.
 */
class HomeMenuTourCancelListener implements DialogInterface.OnCancelListener {
    final HomeMenuTourListener parent;

    HomeMenuTourCancelListener(HomeMenuTourListener parent) {
        this.parent = parent;
    }

    public void onCancel(DialogInterface dialog) {
        parent.owner.startPresentingNewAppSettingPage(parent.activity);
    }
}
