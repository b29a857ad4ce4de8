package com.solrozo.qcm.onboardings;

import android.content.DialogInterface;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

class HomeBottomSheetOptionMenuOverviewOnboarding$1$3 implements DialogInterface.OnShowListener {
    final HomeBottomSheetOptionMenuOverviewOnboarding$1 parent;
    final WorkspaceMenuBottomSheetDialog dialog;

    HomeBottomSheetOptionMenuOverviewOnboarding$1$3(HomeBottomSheetOptionMenuOverviewOnboarding$1 parent, WorkspaceMenuBottomSheetDialog dialog) {
        this.parent = parent;
        this.dialog = dialog;
    }

    /**
     * The next step runs 800 ms after the sheet is shown, not at show time.
     */
    public void onShow(DialogInterface dialog2) {

        parent.owner.postDelayed(new HomeBottomSheetOptionMenuOverviewOnboarding$1$3$1(this), 800L);

    }
}
