/*
 * Challenge-mode variant of the exam overview onboarding. It reuses the parent's step flow and
 * rewrites its dialogs with challenge texts. It also presents four tap targets over the toolbar
 * and the timer and adds a fifth step that highlights the correction timer. A runner pause at step
 * 4 moves the flow to that step. The step pauses the quiz view's auto-pause timer after 1.5 s, and
 * pauseAutoPauseTimerRunnable is kept so that cancelling or finishing can drop it while it is
 * still pending. Choosing the other play mode launches an ExerciseActivity and starts the exam
 * overview onboarding once a QuizActivity starts.
 */
package com.solrozo.qcm.onboardings;

import quasatro.launch.QuasatroLauncher;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import app.callback.Callback2;

import app.dialog.DialogHelper;

import java.util.ArrayList;
import java.util.List;

import com.android.quasatro.core.uis.utils.ReflectionUtils;

import app.events2.ActivityTaskScheduler;

public class PLayChallengeOverviewOnboarding extends PLayExamOverviewOnboarding {
    /**
     * Name under which this onboarding is identified.
     */
    public static String NAME = "overview_challenge";
    /**
     * Step shown after onRunnerPaused moves the flow from step 4; onStepChanged handles it here
     * instead of in the parent.
     */
    static final int STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER = 5;
    /**
     * Holds the last runnable posted by beginCorrectionTimerTapTarget so that onSequenceCanceled
     * and onFinished can remove it before it runs.
     */
    protected Runnable pauseAutoPauseTimerRunnable;

    /**
     * Returns without effect unless the current activity is a QuizActivity whose quiz view exposes
     * a correction timer view.
     */
    private void beginCorrectionTimerTapTarget() {
        Activity contextActivity = getActivity();
        if (!(contextActivity instanceof QuizActivity)) return;
        final QuizActivity activity = (QuizActivity) getActivity();
        final View target = activity.getQuizView().getCorrectionTimerView();
        if (target == null) return;
        final TapTargetSequence tapTargetsSequence = new TapTargetSequence(activity);

        List<TapTarget> tpTargets = new ArrayList<>();

        tpTargets.add(TapTarget.forView(target,
                activity.getString(ResourceIds.correctionTimerTitle),
                activity.getString(ResourceIds.correctionTimerDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .targetRadius(target.getWidth() / 3)
                .tintTarget(true)
                .cancelable(true)
                .textColor(android.R.color.black)
                .id(target.getId()));

        tapTargetsSequence.targets(tpTargets)
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // Only a click opens the colour code dialog. The auto-pause timer paused
                        // by the delayed runnable is not resumed on this path.
                        if (targetClicked) displayCorrectionColorCodeMessage();
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                        // Undoes the pause applied by the delayed runnable below, and drops it if still pending.
                        if (pauseAutoPauseTimerRunnable != null) removeCallbacks(pauseAutoPauseTimerRunnable);
                        activity.getQuizView().resumeAutoPauseTimer();
                    }
                });

        tapTargetsSequence.start();
        // The assignment inside the call keeps a reference for removal. After 1.5 s the auto-pause
        // timer is paused and focus moves to the target overlay.
        postDelayed(pauseAutoPauseTimerRunnable = new Runnable() {
            @Override
            public void run() {
                activity.getQuizView().pauseAutoPauseTimer();
                try {
                    // The sequence does not expose its current view, so it is read by reflection.
                    final View currentView = (View) ReflectionUtils.getFieldValue(tapTargetsSequence, "currentView");
                    if (currentView != null) currentView.requestFocus();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }, 1500);
    }

    @Override
    protected void beginTapTargetPresentation() {
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }
        View timerViewAnchor = activity.findViewById(StringIds.timerAnchor);
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);

        // If either view is missing, nothing is posted or shown and the step does not advance from
        // here.
        if (timerViewAnchor != null && toolbar != null) {
            // Scheduled 5 s ahead once the checks pass. It is cleared only when the sequence
            // finishes, which then advances the step.
            postDelayed(pauseGameRunnable, 5000L);
            final TapTargetSequence tapTargetsSequence = new TapTargetSequence(activity);

            // The first two targets are looked up inside the toolbar rather than the whole
            // activity.
            View view = toolbar.findViewById(StringIds.toolbarSecondaryItem);
            View primaryItemView = toolbar.findViewById(StringIds.toolbarPrimaryItem);
            tapTargetsSequence.targets(
                    TapTarget.forView(primaryItemView, activity.getString(ResourceIds.toolbarPrimaryItemTitle),
                            activity.getString(ResourceIds.toolbarPrimaryItemDescription))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tapTargetColor)
                            .targetCircleColor(android.R.color.white)
                            .tintTarget(true)
                            .textColor(android.R.color.black)
                            .id(primaryItemView.getId()),
                    TapTarget.forView(view, activity.getString(ResourceIds.toolbarSecondaryItemTitle),
                            activity.getString(ResourceIds.toolbarSecondaryItemDescription))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tapTargetColor)
                            .targetCircleColor(android.R.color.white)
                            .tintTarget(true)
                            .textColor(android.R.color.black)
                            .id(view.getId()),
                    TapTarget.forView(timerViewAnchor, activity.getString(ResourceIds.timerTitle),
                            activity.getString(ResourceIds.timerDescription))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tapTargetColor)
                            .targetCircleColor(android.R.color.white)
                            .targetRadius(timerViewAnchor.getWidth() / 3)
                            .tintTarget(true)
                            .textColor(android.R.color.black)
                            .id(timerViewAnchor.getId()),
                    TapTarget.forToolbarMenuItem(toolbar, StringIds.toolbarMenuItem, activity.getString(ResourceIds.toolbarMenuItemTitle),
                            activity.getString(ResourceIds.toolbarMenuItemDescription))
                            .dimColor(android.R.color.black)
                            .outerCircleColor(ColorIds.tapTargetColor)
                            .targetCircleColor(android.R.color.white)
                            .tintTarget(true)
                            .textColor(android.R.color.black)
                            .id(view.getId())

            )
                    .continueOnCancel(true)
                    .listener(new TapTargetSequence.Listener() {
                        @Override
                        public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                        }

                        @Override
                        public void onSequenceFinish() {
                            // Drops the pause scheduled above if it has not fired yet, then
                            // advances to the next step.
                            removeCallbacks(pauseGameRunnable);
                            moveToNextStep();
                        }

                        @Override
                        public void onSequenceCanceled(TapTarget lastTarget) {

                        }
                    });

            tapTargetsSequence.start();
        }
    }

    protected void displayCorrectionColorCodeMessage() {
        // Registration with the runner happens before the activity check, so it also occurs on the
        // interrupted path.
        QRunner.getInstance().registerStateListener(this, 0);
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        MessageDialog dialog = DialogHelper
                .showWithCallback(activity, LayoutIds.correctionColorCodeImage,
                        activity.getString(ResourceIds.correctionColorCodeTitle),
                        activity.getString(ResourceIds.correctionColorCodeMessage)
                                + "<br/><br/>" + activity.getString(ResourceIds.correctionColorCodeNote),
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer which) {

                            }

                        });

        // No action buttons, locked orientation, and neither back nor an outside touch can dismiss
        // it, while the completion callback does nothing.
        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
    }

    @Override
    protected MessageDialog displayExitDiscoverAnotherPlayMode(FragmentActivity activity) {
        MessageDialog dialog = super.displayExitDiscoverAnotherPlayMode(activity);
        dialog.setMessage(activity.getString(ResourceIds.discoverAnotherPlayModeMessage,
                activity.getString(ResourceIds.firstPlayModeLabel),
                activity.getString(ResourceIds.secondPlayModeLabel)));

        return dialog;
    }

    @Override
    protected MessageDialog displayOverviewEndingMessage() {
        Context context = getActivity();
        MessageDialog dialog = super.displayOverviewEndingMessage();
        dialog.setMessage(context.getString(ResourceIds.challengeOverviewEndingMessage));
        return dialog;
    }

    @Override
    protected MessageDialog displayOverviewExplanation() {
        Context context = getActivity();
        MessageDialog dialog = super.displayOverviewExplanation();
        dialog.setTitle3(context.getString(ResourceIds.challengeOverviewExplanationTitle))
                .setMessage(context.getString(ResourceIds.challengeOverviewExplanationMessage) + "<br/><br/>"
                        + context.getString(ResourceIds.challengeOverviewExplanationNote))
                .clearAction();
        return dialog;
    }

    @Override
    protected boolean onFinished(int reason) {
        // Drops a timer pause that is still pending so it cannot run after the step has finished.
        if (pauseAutoPauseTimerRunnable != null) removeCallbacks(pauseAutoPauseTimerRunnable);
        return super.onFinished(reason);
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        // A pause while at step 4 jumps to STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER; the parent
        // still receives the pause and supplies the returned value.
        if (getStep() == 4) {
            moveToStep(5);
        }
        return super.onRunnerPaused(qPackage, test);
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int exerciseCount) {
        // Delegates unchanged to the parent.
        return super.onRunningExerciseChanged(qPackage, test, exercise, exerciseCount);
    }

    @Override
    protected void onStartPlayerForAnotherPlayMode(final FragmentActivity activity) {
        // Builds a launch of the target package in ExerciseActivity and attaches a listener that
        // shows a toast when the launch happens.
        QcmMaker.getInstance2().createExerciseBuilder()
                .setPackage(getTargetQPackage())
                .setActivityClass(ExerciseActivity.class)
                .addLaunchListener(new QuasatroLauncher.LaunchListener() {
                    @Override
                    public boolean onLaunch(QuasatroLauncher.LaunchRequest request) {

                        ToastHelper.makeToastFromResource(activity, ResourceIds.launchingAnotherPlayMode, Toast.LENGTH_SHORT).show();
                        // Once an activity of class QuizActivity reaches STARTED, the callback
                        // finishes it and starts the exam overview onboarding on it with
                        // targetQPackage.
                        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), QuizActivity.class, new ActivityTaskScheduler.ActivityCallback() {
                            @Override
                            public void onRun(Activity act, int when) {
                                act.finish();
                                OnBoardingManager.getInstance()
                                        .start((FragmentActivity) act,
                                                PLayExamOverviewOnboarding.GROUP,
                                                PLayExamOverviewOnboarding.NAME,
                                                PLayExamOverviewOnboarding.DEBUG, targetQPackage);
                            }
                        }, ActivityTaskScheduler.STARTED);
                        return false;
                    }
                }).getRunner(activity);
    }

    @Override
    protected void onStartShowingCorrection(FragmentActivity activity) {
        // Starts the correction overview onboarding for the same package with 1 as an extra
        // argument.
        OnBoardingManager.getInstance().start(activity, TestCorrectionOverviewOnboarding.GROUP, TestCorrectionOverviewOnboarding.NAME, DEBUG, getTargetQPackage(), 1);
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);

        // Applied after the parent's setup, so this mode never draws attention to the dashboard.
        setShouldDrawAttentionToDashboard(false);
    }

    @Override
    void onStepChanged(int oldStep, int step) {
        // Step 5 is handled only here, and every other step goes to the parent.
        if (step == STEP_DRAW_ATTENTION_ON_AUTO_PAUSE_TIMER) {
            beginCorrectionTimerTapTarget();
        } else {
            super.onStepChanged(oldStep, step);
        }
    }

    @Override
    protected boolean shouldSuggestToPlayToAnotherPlayMode() {
        // True in DEBUG builds or while the exam overview onboarding has not been completed.
        return DEBUG || !OnBoardingManager.isDone(PLayExamOverviewOnboarding.GROUP, PLayExamOverviewOnboarding.NAME);
    }

}
