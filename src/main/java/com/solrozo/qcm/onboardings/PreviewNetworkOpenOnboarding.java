/*
 * Runs a one-target tap-target tour that points at the download item of the toolbar menu, some
 * time after the step starts. onStarted caches the analytics tracker and posts a delayed task.
 * That task gives up if the activity is finishing; otherwise it clears focus and builds the
 * sequence. The sequence listener records a step code in lastStep and calls notifyFinished, which
 * reaches onFinished to log the final state before the base class handles it. If building the tap
 * target throws, the step ends at once with STEP_PRESENTATION as its state, and the activity
 * lifecycle hooks are empty.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public  class PreviewNetworkOpenOnboarding extends OnboardingStep {

    /**
     * Step codes stored in lastStep are 2 for completed, -2 for canceled and 3 while the target is
     * up; the completed code is also passed as the finish state.
     */
    public static final int STEP_PRESENTATION_COMPLETED = 2;
    public static final int STEP_PRESENTATION_CANCELED = -2;
    public static final int STEP_PRESENTATION = 3;
    /**
     * Delay handed to postDelayed in onStarted before the tap target is built.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    /**
     * Set in onStarted, so it stays null if the step finishes without starting; onFinished checks
     * for that.
     */
    AnalyticsTracker analytics;
    final static int STEP_INITIAL = 0;
    int lastStep;

    public static final String NAME_ONBOARDING_NETWORK_OPEN = "network_open";

    public PreviewNetworkOpenOnboarding() {
        lastStep = STEP_INITIAL;

    }



    @Override
    public void onReset() {

    }

    @Override
    protected void  onStarted(FragmentActivity activity){
        analytics = AnalyticsTracker.getInstance(activity);
        postDelayed(new Runnable() {
            @Override
            public void run() {

                // The task runs after the delay, so the activity may be closing by then; in that
                // case nothing is shown and notifyFinished is not called here.
                if(activity.isFinishing())
                    return;
                clearFocus(activity);

                // Any exception while finding the toolbar or building and starting the sequence is
                // printed and ends the step, with STEP_PRESENTATION (3) as its finish state.
                try {
                    driveAttentionToDownloadMenuItem(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFinished(STEP_PRESENTATION);
                }
            }
        }, DURATION_LATENCY_DEFAULT);


    }


    private boolean clearFocus(FragmentActivity activity){

        View focus = activity.getCurrentFocus();
        if(focus != null){
            focus.clearFocus();
            return true;
        }

        return false;
    }

    /**
     * Builds and starts a single-target sequence on the download item; lastStep becomes
     * STEP_PRESENTATION only after start returns.
     */
    private void driveAttentionToDownloadMenuItem(final FragmentActivity activity){
        TapTargetSequence sequence = new TapTargetSequence(activity);

        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);
        sequence.targets(
                TapTarget.forToolbarMenuItem(toolbar, StringIds.downloadItemId, activity.getString(ResourceIds.downloadTargetTitle), activity.getString(ResourceIds.downloadTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(StringIds.downloadItemId)
        ).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                // A cancel records -2 and finishes with the base class's canceled state.
                notifyStepChanged(STEP_PRESENTATION_CANCELED);
                notifyFinished(STATE_FINISH_CANCELED);
            }

            @Override
            public void onSequenceFinish() {

                // Completion uses code 2 both as the step and as the finish state.
                notifyStepChanged(STEP_PRESENTATION_COMPLETED);
                notifyFinished(STEP_PRESENTATION_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget
                                               target, boolean targetClicked) {
                // Open the download menu item once its target has been shown
                toolbar.getMenu().performIdentifierAction(StringIds.downloadItemId, 0);
            }
        });

        sequence.start();

        notifyStepChanged(STEP_PRESENTATION);
    }

    private void notifyStepChanged(int newStep){
        lastStep = newStep;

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

    /**
     * Logs the final state when onStarted has run and set analytics, then returns whatever the
     * base class decides.
     */
    @Override
    protected boolean onFinished(int state) {
        if( analytics != null)
            analytics.logOnboarding(this, state);
        return super.onFinished(state);
    }


}
