/*
 * Shows a profile overview dialog a fixed delay after the step starts. Once its single button is
 * pressed, a tap target points at the save-edition view. The sequence ends the step as completed
 * whether it finishes or is canceled. onFinished logs that state through a tracker fetched for the
 * current activity.
 */
package com.solrozo.qcm.onboardings;

import com.quasatro.core.interfaces.Callback;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import res.DrawableIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.dialogs.Dialogs;

public class ProfileOverviewOnboarding extends OnboardingStep {

    public static final String NAME = "overview";

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        // The dialog is only created when the delayed task runs; the 800 here matches the default
        // delay the preview steps use.
        postDelayed((Runnable)() -> {

            MessageDialog dialog
                    = Dialogs.create(activity, DrawableIds.profileDialogIconId, activity.getString(ResourceIds.profileOverviewTitle),
                    activity.getString(ResourceIds.profileOverviewMessage),
                    new String[]{activity.getString(ResourceIds.dialogConfirmButton)}, new Callback<Integer>() {
                        @Override
                        public void onComplete(Integer integer) {

                            displaySaveEditionTapTarget(activity);
                        }
                    });

            // Both cancel paths are turned off, so the button callback, which starts the tap
            // target, is how the dialog is closed.
            dialog.setCanceledOnTouchOutside2(false);
            dialog.setCancelable(false);

        }, 800);

    }

    private void displaySaveEditionTapTarget(final FragmentActivity activity){

        // The button may be pressed as the activity is finishing; then no target is shown and the
        // step is not finished here.
        if(activity.isFinishing())
            return;
        TapTargetSequence sequence = new TapTargetSequence(activity);

        // The view's own id becomes the target id.
        View saveEdition = activity.findViewById(StringIds.saveEditionViewId);
        sequence.targets(
                TapTarget.forView(saveEdition, activity.getString(ResourceIds.saveEditionTargetTitle), activity.getString(ResourceIds.saveEditionTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(saveEdition.getId())
        ).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                // Cancel is reported as completed, the same as finishing.
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceFinish() {

                notifyFinished(STATE_FINISH_COMPLETED);
            }

            // Nothing extra happens when the target is reached; the sequence then finishes and
            // ends the step.
            @Override
            public void onSequenceStep(TapTarget
                                               target, boolean targetClicked) {
            }
        });

        sequence.start();
    }

    /**
     * Looks the tracker up from getActivity each time and skips logging when there is no activity
     * or no tracker.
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
