/*
 * Points the user at the toolbar's overflow menu as a one-target onboarding step for a given
 * QPackage. onPrepare requires the package as the first argument and reads a mode from the second.
 * onStarted waits 800 ms, clears focus and shows the overflow tap target through
 * driveAttentionOnPatchItemMenu. Whether the target is tapped or dismissed, the step ends as
 * canceled, and a tap also opens the overflow menu. onFinished logs the cause and, when the cause
 * is completed, starts the project_viewer onboarding with the same package.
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
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.util2.StringUtils2;

public class ManageCompatibilityOnboarding extends OnboardingStep {
    private static final long DURATION_LATENCY_DEFAULT = 800;
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;
    public static String NAME = "manage_compatibility";
    /**
     * Built once at class initialisation from NAME's value at that time, giving
     * allow_onboarding_manage_compatibility; reassigning NAME later does not change this key.
     */
    private static String PREF_KEY_IS_ALLOWED = "allow_onboarding_".concat(NAME);
    public static int MODE_TOTAL = 0, MODE_JOIN = 1;

    int mode = MODE_TOTAL;
    QPackage targetQp;
    AnalyticsTracker analytics;

    /**
     * Drops focus from the focused view before the tap target appears; returns true only when a
     * view had focus.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View currentFocus = activity.getCurrentFocus();

        if (currentFocus != null) {
            currentFocus.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * Shows a single tap target on the toolbar's overflow button, styled like the other onboarding
     * targets. Without a toolbar it returns early and the callback is never called.
     */
    public static void driveAttentionOnPatchItemMenu(final FragmentActivity activity, String title, String
            tipMessage, TapTargetSequence.Listener callback) {

        Toolbar toolbar = activity.findViewById(StringIds.toolbar);

        if (toolbar == null)
            return;


        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        TapTarget tapTargetView = TapTarget.forToolbarOverflow(toolbar, title, tipMessage)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tap_target)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(toolbar.getId());


        // continueOnCancel is not set here, so a dismissal reaches the listener's
        // onSequenceCanceled.
        tapTargetSequence
                .targets(tapTargetView)
                .listener(callback);

        tapTargetSequence.start();
    }


    /**
     * Reads false until setEnable(true) has been stored.
     */
    public static boolean isEnable() {
        return QcmMaker.getInstance().getPreferences().getBoolean(PREF_KEY_IS_ALLOWED, false);
    }

    public static void setEnable(boolean able) {
        QcmMaker.getInstance().getPreferences().putBoolean(PREF_KEY_IS_ALLOWED, able);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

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
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // The first argument must be a QPackage, or preparation fails. The mode defaults to 0
        // (MODE_TOTAL) when there is no second argument, while args {qp, 1} selects MODE_JOIN.
        if (args.length > 0 && (args[0] != null && args[0] instanceof QPackage)) {
            targetQp = (QPackage) args[0];
            mode = StringUtils2.toInt(args.length >= 2 ? args[1] : 0);
            return super.onPrepare(activity, args);
        } else
            return false;
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        // Kept for onFinished, which logs only when a tracker was obtained here.
        analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {

                // The activity may finish during the 800 ms wait; the target is then skipped.
                if (activity.isFinishing())
                    return;

                clearFocus(activity);

                String message = activity.getString(ResourceIds.title_manage_compatibility) + "!",
                        tipMessage = activity.getString(ResourceIds.message_manage_compatibility);

                driveAttentionOnPatchItemMenu(activity,
                        message,
                        tipMessage,

                        new TapTargetSequence.Listener() {
                            @Override
                            public void onSequenceFinish() {

                            }

                            @Override
                            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                                // A tap opens the real overflow menu through the toolbar's
                                // overflow button. Tapped or not, the step then ends as canceled.
                                if (targetClicked) {
                                    Toolbar toolbar = activity.findViewById(StringIds.toolbar);

                                    if (toolbar != null) {
                                        View overflowButton = QuasatroViewUtils.findOverflowButton(toolbar);
                                        if (overflowButton != null) {
                                            overflowButton.performClick();
                                        }
                                    }
                                }
                                notifyFinished(STATE_FINISH_CANCELED);
                            }

                            @Override
                            public void onSequenceCanceled(TapTarget lastTarget) {

                                notifyFinished(STATE_FINISH_CANCELED);
                            }
                        }
                );

            }
        }, DURATION_LATENCY_DEFAULT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected boolean onFinished(int cause) {
        // Uses the tracker saved in onStarted, so nothing is logged if the step finishes before it
        // starts.
        if (analytics != null)
            analytics.logOnboardingStepAlt(this, cause);

        // With a package set, a completed cause chains into the project_viewer onboarding with the
        // same package. A preparing failure returns false and skips super.onFinished.
        if (targetQp != null) {
            if (cause == STATE_FINISH_COMPLETED) {
                getManager().start(getActivity(), "project_viewer", NAME, true, targetQp);
            }
            if (cause == STATE_FINISH_FAILED_PREPARING)
                return false;
        }

        return super.onFinished(cause);
    }
}
