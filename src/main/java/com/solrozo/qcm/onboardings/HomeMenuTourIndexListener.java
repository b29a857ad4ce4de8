package com.solrozo.qcm.onboardings;

import promise.Promise;

import android.content.DialogInterface;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

/**
 * Bottom-sheet menu listener for the tour. Only index 0 starts the walkthrough of the menu items,
 * and false is returned for every index.
 */
class HomeMenuTourIndexListener implements WorkspaceMenuBottomSheetDialog.IndexMenuListener {
    final HomeMenuTourListener parent;

    HomeMenuTourIndexListener(HomeMenuTourListener parent) {
        this.parent = parent;
    }

    public boolean onIndexMenuClicked(DialogInterface dialog, int which, Promise desc) {

        if (which != 0) return false;

        parent.owner.startPresentingMenuOptions(parent.activity, (WorkspaceMenuBottomSheetDialog) dialog);
        return false;
    }
}
