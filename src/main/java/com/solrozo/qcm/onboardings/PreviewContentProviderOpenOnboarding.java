/*
 * Onboarding step that highlights the toolbar's download menu item with a single tap target. 800
 * ms after onStarted it clears the current focus and starts the sequence. Any step of the sequence
 * triggers the download menu action. Finishing or cancelling records a step in lastStep and
 * reports the finish. The analytics tracker fetched at start logs the finish reason.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import app.resid.StringIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

public class PreviewContentProviderOpenOnboarding extends OnboardingStep {
    public static final String NAME_ONBOARDING_CONTENT_PROVIDER_OPEN = "content_provider_open";
    /**
     * Progress values recorded in lastStep; cancellation uses a negative value so it cannot be
     * confused with a completed step.
     */
    public static final int STEP_PRESENTATION_COMPLETED = 2,
            STEP_PRESENTATION = 3,
            STEP_PRESENTATION_CANCELED = -2;
    /**
     * Delay in milliseconds between onStarted and presenting the target.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    static final int STEP_INITIAL = 0;
    /**
     * Set in onStarted, so a finish reported before the step starts logs nothing.
     */
    AnalyticsTracker analytics;

    /**
     * Moves from STEP_INITIAL to STEP_PRESENTATION when the sequence starts, then to
     * STEP_PRESENTATION_COMPLETED or STEP_PRESENTATION_CANCELED.
     */
    int lastStep = STEP_INITIAL;

    /**
     * Returns true only when some view held focus and lost it.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View focusableView = activity.getCurrentFocus();
        if (focusableView != null) {
            focusableView.clearFocus();
            return true;
        }
        return false;
    }

    private void driveAttentionToDownloadMenuItem(FragmentActivity activity) {
        TapTargetSequence tapTargetsSequence = new TapTargetSequence(activity);

        Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        tapTargetsSequence.targets(

                TapTarget.forToolbarMenuItem(toolbar, StringIds.downloadMenuItem, activity.getString(ResourceIds.downloadMenuItemTitle),
                        activity.getString(ResourceIds.downloadMenuItemDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.tapTargetColor)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(StringIds.downloadMenuItem))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Performs the download action whether or not targetClicked is set.
                        toolbar.getMenu().performIdentifierAction(StringIds.downloadMenuItem, 0);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_PRESENTATION_COMPLETED);
                        // The finish reason given here is STEP_PRESENTATION_COMPLETED itself,
                        // while the cancel path passes STATE_FINISH_CANCELED.
                        notifyFinished(STEP_PRESENTATION_COMPLETED);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        notifyStepChanged(STEP_PRESENTATION_CANCELED);
                        notifyFinished(STATE_FINISH_CANCELED);
                    }
                });

        tapTargetsSequence.start();
        // Recorded after start() returns, so lastStep reads STEP_PRESENTATION while the target is
        // on screen.
        notifyStepChanged(STEP_PRESENTATION);
    }

    private void notifyStepChanged(int step) {
        lastStep = step;
    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onReset() {

    }

    @Override
    protected boolean onFinished(int reason) {
        // Skips logging when onStarted never ran, then defers to the base class.
        if (analytics != null) {
            analytics.logOnboarding(this, reason);
        }

        return super.onFinished(reason);
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // A finishing activity just returns, without reporting any finish.
                if (activity.isFinishing()) return;
                clearFocus(activity);
                try {
                    driveAttentionToDownloadMenuItem(activity);
                } catch (Exception e) {
                    // A failure while building the sequence, such as a missing toolbar, ends the
                    // step as interrupted.
                    e.printStackTrace();
                    notifyFinished(STATE_FINISH_INTERRUPTED);
                }
            }
        }, DURATION_LATENCY_DEFAULT);

    }
}
