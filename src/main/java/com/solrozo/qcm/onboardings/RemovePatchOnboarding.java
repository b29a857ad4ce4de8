/*
 * Highlights the toolbar's patch menu item for a given package and lets the user delete that
 * package. onPrepare accepts the step only when the first argument is a QPackage and stores it.
 * onStarted gets the tracker and, after 800 ms, shows a single tap target on the patch item if it
 * is visible. Tapping the target opens a delete-file dialog, and dismissing the target completes
 * the step. On completion, onFinished starts ManageCompatibilityOnboarding in join mode for the
 * same package.
 */
package com.solrozo.qcm.onboardings;

import app.callback.Callback2;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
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
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.dialogs.QcmDialogs;

public class RemovePatchOnboarding extends OnboardingStep {

    private static final long DURATION_LATENCY_DEFAULT = 800;

    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    public static String NAME = "remove_patch";

    AnalyticsTracker analytics;

    /**
     * Set in onPrepare. It is later cast to QcmFile for the delete dialog and passed on to the
     * next onboarding.
     */
    QPackage targetQp;

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        if (args.length > 0
                && null != args[0] && args[0] instanceof QPackage) {
            targetQp = (QPackage) args[0];

            return super.onPrepare(activity, args);

        }
        // Without a QPackage as the first argument, the step does not prepare.
        return false;
    }


    @Override
    protected void onStarted(final FragmentActivity activity) {
        analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                clearFocus(activity);
                driveAttentionOnPatchItemMenu(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    private boolean clearFocus(FragmentActivity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onFinished(int reason) {
        if (null != analytics)
            analytics.logOnboardingStepAlt(this, reason);

        if (targetQp != null) {
            // A completed finish chains into ManageCompatibilityOnboarding under "project_viewer",
            // with targetQp and MODE_JOIN.
            if (reason == STATE_FINISH_COMPLETED)
                getManager().start(getActivity(), "project_viewer", ManageCompatibilityOnboarding.NAME, true, targetQp, ManageCompatibilityOnboarding.MODE_JOIN);

            // For STATE_FINISH_FAILED_PREPARING, super.onFinished is skipped and false is
            // returned.
            if (reason == STATE_FINISH_FAILED_PREPARING)
                return false;
        }

        return super.onFinished(reason);
    }

    private void driveAttentionOnPatchItemMenu(final FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        if (toolbar == null || activity.isFinishing())
            return;

        Menu menu = toolbar.getMenu();
        // The step returns quietly when the patch item is missing or hidden.
        if (menu == null || menu.findItem(StringIds.patchItem) == null || !menu.findItem(StringIds.patchItem).isVisible()) return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget[] targets = new TapTarget[1];

        String msg = activity.getString(ResourceIds.removePatchTitle) + "?";
        // The target id is the toolbar's id, which onSequenceStep uses to recognize this target.
        targets[0] = TapTarget.forToolbarMenuItem(toolbar, StringIds.patchItem, msg, activity.getString(ResourceIds.removePatchDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(toolbar.getId());

        sequence.targets(targets).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                if (lastTarget.id() == toolbar.getId()) {
                    // A tap opens the delete dialog; a dismissal completes the step directly.
                    if (targetClicked) {
                        displayRemovePatchDialog(activity);
                    } else
                        notifyFinished(STATE_FINISH_COMPLETED);
                }
            }

            @Override
            public void onSequenceFinish() {

            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });

        sequence.start();
    }

    private void displayRemovePatchDialog(final FragmentActivity activity) {
        // Requires targetQp to be a QcmFile because of this cast.
        QcmDialogs.createDeleteFileDialog(activity, (QcmFile) targetQp, new Callback2<Integer>() {
            @Override
            public void onComplete(Integer obj) {
                // The result code is appended to the event name, for example 255 becomes
                // "fix_compatibility_255".
                analytics.logSystemEventName("fix_compatibility_" + obj);
                if (obj == 255) {
                    // invalidateOptionsMenu makes the activity rebuild its toolbar menu.
                    activity.invalidateOptionsMenu();

                }
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        }).setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        });
    }

    @Override
    public void onReset() {
    }
}
