/*
 * Tells the author, in a non-cancelable dialog, that their profile is ready, naming their display
 * name and the current workspace mode. Confirming the dialog starts a tap target on the toolbar
 * navigation icon, and when the target is passed the activity is finished. The step reports
 * STATE_FINISH_COMPLETED whether the sequence finishes or is canceled. onFinished logs that state
 * through a tracker fetched for the current activity.
 */
package com.solrozo.qcm.onboardings;

import com.quasatro.core.interfaces.Callback;

import app.core.QuasatroApp;
import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import res.DrawableIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.dialogs.Dialogs;

public class ProfileAuthorReadyOnboarding extends OnboardingStep {

    public static final String NAME = "author_ready";

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        // Holds a string resource id: the dual label when the workspace mode is DUAL, and the
        // standard label for any other mode.
        int wMode = QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL ? ResourceIds.workspaceModeDual : ResourceIds.workspaceModeStandard;
        // The message resource is formatted with two arguments, the author's display name and the
        // mode label.
        MessageDialog dialog
                = Dialogs.create(activity, DrawableIds.dialogIconId, activity.getString(ResourceIds.authorReadyTitle),
                activity.getString(ResourceIds.authorReadyMessage, QuasatroApp.getAuthor().getDisplayName(), activity.getString(wMode)),
                new String[]{activity.getString(ResourceIds.dialogConfirmButton)}, new Callback<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {

                        displaySaveEditionTapTarget(activity);
                    }
                });

        // Neither kind of cancel is allowed, so the confirm button, and through it the tap target,
        // is the way out of the dialog.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
    }

    private void displaySaveEditionTapTarget(final FragmentActivity activity){

        // Called from the dialog callback, which may fire after the activity began finishing; then
        // no target is shown and the step is not finished here.
        if(activity.isFinishing())
            return;

        TapTargetSequence sequence = new TapTargetSequence(activity);

        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);
        sequence.targets(
                TapTarget.forToolbarNavigationIcon(toolbar, activity.getString(ResourceIds.authorReadyTargetTitle), activity.getString(ResourceIds.authorReadyTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id( android.R.id.home)
        ).listener(new TapTargetSequence.Listener() {
            // A canceled sequence is reported as completed too, so the logged state is the same
            // either way.
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceFinish() {

                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget
                                               target, boolean targetClicked) {
                // Leave the profile screen once the navigation icon is targeted
                if(activity != null && !activity.isFinishing())
                    activity.finish();
            }
        });

        sequence.start();
    }

    /**
     * No field caches the tracker here; it is looked up from getActivity, and logging is skipped
     * when there is no activity or no tracker.
     */
    @Override
    protected boolean onFinished(int state) {
        FragmentActivity activity = getActivity();
        if(activity != null){
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(activity);
            if( analytics != null)
                analytics.logOnboarding(this, state);
        }
        return super.onFinished(state);
    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
