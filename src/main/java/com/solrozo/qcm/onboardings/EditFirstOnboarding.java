/*
 * Deprecated step that points a first-time user at the create button on a project list page.
 * onPrepare accepts the step only when the activity is a PageController showing a
 * ProjectListFragment. onStarted finishes the step at once as completed when the app directory
 * engine already has content. Otherwise it shows an info dialog and, once that completes, puts a
 * tap target over the create button. Cancelling the dialog or the target ends the step as
 * canceled.
 */
package com.solrozo.qcm.onboardings;

import app.core.QuasatroApp;

import app.callback.Callback2;
import common.PageController;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.dialogs.InfoDialog;
import app.zalmerel.ProjectListFragment;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

@Deprecated
public class EditFirstOnboarding extends OnboardingStep {


    final boolean DEBUG = false;

    /**
     * Set only in onStarted, so a step that finishes before it starts skips analytics logging.
     */
    AnalyticsTracker analytics;
    PageController pageHolder;
    ProjectListFragment page;

    /**
     * The target is tagged with the create button's id so that onSequenceStep can find the same
     * button again.
     */
    private void displayFirstCreationProposition(final FragmentActivity activity) {

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        TapTarget[] targets = new TapTarget[1];

        targets[0] = TapTarget.forView(activity.findViewById(StringIds.createButton), activity.getString(ResourceIds.createTargetTitle), activity.getString(ResourceIds.createTargetDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.primary)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(StringIds.createButton);
        tapTargetSequence.targets(targets).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // Tapping the target is forwarded as a real click on the create button. After
                // that, as the only target, the sequence finishes and the step completes.
                if (lastTarget.id() == StringIds.createButton) {
                    activity.findViewById(lastTarget.id()).performClick();
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyFinished(STATE_FINISH_CANCELED);

            }
        });
        tapTargetSequence.start();
    }

    /**
     * The callback shows the create-button target whatever value it receives. Cancelling the
     * dialog instead ends the step as canceled.
     */
    private void showPagePresentationDialog(final FragmentActivity activity) {
        InfoDialog messageDialog = InfoDialog.showWithCallback(
                activity,
                LayoutIds.warningIcon,
                activity.getString(ResourceIds.pagePresentationTitle),
                activity.getString(ResourceIds.pagePresentationMessage), new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer data) {
                        displayFirstCreationProposition(activity);
                    }
                });
        messageDialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFinished(STATE_FINISH_CANCELED);

            }
        });
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * Logs only if onStarted has already fetched a tracker, then passes on the base class's
     * result.
     */
    @Override
    protected boolean onFinished(int state) {
        if (analytics != null) {
            analytics.logOnboarding(this, state);
        }
        return super.onFinished(state);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extra) {
        // Stores the controller and checks its current page. A negative page index, for example
        // -1, makes preparation fail with false. A page that holds a ProjectListFragment succeeds
        // with true. Any other case falls through to the base implementation.
        if (activity instanceof PageController) {
            pageHolder = (PageController) activity;
            final int mode = pageHolder.getCurrentPage();
            if (mode < 0) {
                return false;
            }

            Fragment fragment = pageHolder.getFragment(mode);
            if (fragment instanceof ProjectListFragment) {
                page = (ProjectListFragment) fragment;
                return true;
            }
        }

        return super.onPrepare(activity, extra);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        analytics = AnalyticsTracker.getInstance(activity);
        // Existing content in the app directory is treated as a sign that the user already has
        // data, so the presentation is skipped and the step counts as completed.
        boolean oldDatabaseFound = QuasatroApp.getAppDirEngine().hasContent();
        if (oldDatabaseFound) {
            notifyFinished(STATE_FINISH_COMPLETED);
        } else {
            showPagePresentationDialog(activity);
        }

    }
}
