package com.solrozo.qcm.onboardings;

import android.content.DialogInterface;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

class HomeMenuTourShowListener implements DialogInterface.OnShowListener {
    final HomeMenuTourListener parent;
    final WorkspaceMenuBottomSheetDialog dialog;

    HomeMenuTourShowListener(HomeMenuTourListener parent, WorkspaceMenuBottomSheetDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    /**
     * The next step runs 800 ms after the sheet is shown, not at show time.
     */
    public void onShow(DialogInterface dialogInterface) {

        parent.owner.postDelayed(new HomeMenuTourShowRunnable(this), 800L);

    }
}
