package com.solrozo.qcm.onboardings;

import promise.Promise;

import android.content.DialogInterface;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

/**
 * Bottom-sheet menu listener for the tour. Only index 0 starts the walkthrough of the menu items,
 * and false is returned for every index.
 */
class HomeBottomSheetOptionMenuOverviewOnboarding$1$1 implements WorkspaceMenuBottomSheetDialog.IndexMenuListener {
    final HomeBottomSheetOptionMenuOverviewOnboarding$1 parent;

    HomeBottomSheetOptionMenuOverviewOnboarding$1$1(HomeBottomSheetOptionMenuOverviewOnboarding$1 parent) {
        this.parent = parent;
    }

    public boolean onIndexMenuClicked(DialogInterface dialog, int which, Promise desc) {

        if (which != 0) return false;

        parent.owner.startPresentingMenuOptions(parent.activity, (WorkspaceMenuBottomSheetDialog) dialog);
        return false;
    }
}
