package com.solrozo.qcm.onboardings;

import androidx.fragment.app.FragmentActivity;

import app.resid.StringIds;

import com.solrozo.qcm.activities.HomeActivity2;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

/**
 * Listener of the first-phase sequence. Cancelling skips to the settings phase; a step on the home
 * menu target either builds the bottom sheet with these flags in HomeActivity2 or clicks the real
 * view with that id.
 */
class HomeMenuTourListener implements TapTargetSequence.Listener {
    final HomeBottomSheetOptionMenuOverviewOnboarding owner;
    final FragmentActivity activity;
    final int optionFlags;

    HomeMenuTourListener(HomeBottomSheetOptionMenuOverviewOnboarding owner, FragmentActivity activity, int optionFlags) {
        this.owner = owner;
        this.activity = activity;
        this.optionFlags = optionFlags;
    }

    public void onSequenceCanceled(TapTarget targets) {
        owner.startPresentingNewAppSettingPage(activity);
    }

    public void onSequenceFinish() {


    }

    public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
        if (tapTarget.id() == StringIds.home_menu_button) {
            if (activity instanceof HomeActivity2) {

                // The sheet is built here with the tour's menu listener; its show listener
                // continues the tour.
                final WorkspaceMenuBottomSheetDialog dialog = WorkspaceMenuBottomSheetDialog.createInstance(activity, new HomeMenuTourIndexListener(this), optionFlags);


                dialog.addOnCancelListener(new HomeMenuTourCancelListener(this));
                dialog.addOnShowListener(new HomeMenuTourShowListener(this, dialog));


            } else

                activity.findViewById(tapTarget.id()).performClick();

        }


    }
}
