/*
 * Guides the user through a test-correction screen as a stepped onboarding. The first step
 * registers activity lifecycle callbacks. Later steps show an explanation dialog, a two-target tap
 * tour, a wait for the drawer to open or the last page to be reached, a dashboard explanation
 * dialog and a final tap target on the finish button. onStepChanged posts each step's work with a
 * delay and keeps the newest pending runnable in toRunRunnable so detachActivity can cancel it.
 * Event-bus signals let it take over the buttons of the test's cancellation and scoring dialogs,
 * and onFinished removes the listeners registered along the way.
 */
package com.solrozo.qcm.onboardings;

import quasatro.launch.QuasatroLauncher;

import app.dialog.MessageDialog;
import app.dialog.DialogHelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import app.coreres.CoreStringIds;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.EventBus;
import app.util2.ScreenUtils;
import app.util2.StringUtils2;

import app.callback.Callback2;

import java.util.ArrayList;
import java.util.List;

/**
 * The four listener roles are registered at different times: the event bus in onStarted, the
 * runner state listener in displayOverviewExplanation, and the page and drawer listeners in
 * beginWaitingForProgressionEvent.
 */
public class TestCorrectionOverviewOnboarding extends SteppedOnboarding implements ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, QRunner.StateListener, EventBus.EventListener {

    /**
     * Steps 0, 1 and 2 are each left through moveToNextStep, so changing these values changes
     * which step follows them.
     */
    public static final int STEP_INITIALIZE = 0;
    public static final int STEP_GENERAL_PRESENTATION = 1;
    public static final int STEP_TAP_TARGET_PRESENTATION_1 = 2;
    /**
     * This step has no timer; it is left when the drawer opens (to step 4) or when the last
     * exercise page is selected (to step 5).
     */
    public static final int STEP_WAIT_FOR_EVENT = 3;
    public static final int STEP_DASHBOARD_EXPLANATION = 4;
    public static final int STEP_COMPLETION = 5;

    /**
     * Bundle key under which onActivitySaveInstanceState stores the current step and
     * onActivityStarted reads it back.
     */
    static final String EXTRA_STEP = "PLayExamOverviewOnboarding.STEP";

    /**
     * Newest delayed step action; detachActivity removes it so it does not run against an activity
     * that is going away.
     */
    Runnable toRunRunnable;
    /**
     * Value returned by ScreenUtils.toggleOrientationLock when a tour locks the screen, later
     * given back to setRequestedOrientation.
     */
    private int originalScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    /**
     * Milliseconds: 800 between the starting toast and the relaunch in another play mode, 200
     * between closing the overview dialog and advancing a step.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800, DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * GROUP and NAME are the keys used with OnBoardingManager.isDone, and GROUP is reused to start
     * the follow-up onboarding.
     */
    public static String GROUP = "exercise";
    public static String NAME = "overview_test_correction";
    AnalyticsTracker analytics;
    QPackage targetQPackage;
    /**
     * Comes from the second prepare parameter; 0 picks QuizActivity and the challenge onboarding
     * for a relaunch, any other value picks ExerciseActivity and the exam onboarding.
     */
    int lastPlayMode;
    /**
     * When true, shouldSuggestToPlayToAnotherPlayMode returns true, and the flag is passed on to
     * the follow-up onboarding.
     */
    static boolean DEBUG;
    /**
     * Cleared on entering STEP_DASHBOARD_EXPLANATION and otherwise changed only through its
     * setter.
     */
    boolean shouldDrawAttentionToDashboard = true;

    /**
     * Posted 5 seconds into the tap-target presentation and removed when that sequence finishes,
     * so it pauses the runner only if the tour is still open by then.
     */
    protected Runnable pauseGameRunnable = new Runnable() {
        @Override
        public void run() {
            QRunner.getInstance().pause();
        }
    };

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {

    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Opening the drawer during the wait step jumps to the dashboard explanation; the listener
        // is removed at once so a later opening does not enter that step again.
        moveToStep(STEP_DASHBOARD_EXPLANATION);
        ((ExerciseActivity) getActivity()).removeDrawerListener(this);
    }

    @Override
    public void onDrawerClosed(View drawerView) {

    }

    @Override
    public void onDrawerStateChanged(int newState) {

    }

    @Override
    public boolean onEvent(String name, Arguments args) {
        // Index 1 carries the signal name and index 2 the dialog; with fewer than two arguments or
        // an empty name the event is ignored.
        String signal = args.length() >= 2 ? args.getStringVariable(1) : null;
        if (TextUtils.isEmpty(signal)) return false;

        switch (signal) {
            case "test_request_cancellation":
                // The cast assumes index 2 holds a Dialog; a null one is skipped and the
                // onboarding keeps running.
                Dialog dialog = (Dialog) args.getVariable(2);
                if (dialog != null) displayFakeTestCancellationDialog(dialog);
                break;
            case "test_end_message_only":
                // A test that ends with just a message completes the onboarding straight away.
                notifyFinished(STATE_FINISH_COMPLETED);
                break;
            case "test_end_scoring":
                dialog = (Dialog) args.getVariable(2);
                if (dialog != null) displayFakeTestScoringDialog(dialog);
                // Completion is reported even when the dialog is null, and after the dialog's
                // buttons were rewired, so those buttons act after the onboarding has ended.
                notifyFinished(STATE_FINISH_COMPLETED);
                break;
        }
        // Returns false for every signal, handled or not.
        return false;
    }

    /**
     * These runner callbacks do nothing and return false; only onResetRunner acts.
     */
    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String label) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult prepareResult) {
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        // A runner reset completes the onboarding; this listener is registered in
        // displayOverviewExplanation and removed in onFinished.
        notifyFinished(STATE_FINISH_COMPLETED);
        return false;
    }

    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int exerciseIndex) {
        return false;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        try {
            // Only selecting the last exercise page advances; with 4 exercises, page 3 moves to
            // STEP_COMPLETION and pages 0 to 2 do nothing.
            if (position == ((ExerciseActivity) getActivity()).getExercises().size() - 1)
                moveToStep(STEP_COMPLETION);
        } catch (Exception e) {
            e.printStackTrace();
            // A failed cast, a null activity or a null exercise list lands here and fails the
            // onboarding instead of crashing the page change.
            notifyFailed(e);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        // Only cleans up; onStarted disables finishing on destroy, so the onboarding outlives the
        // activity and is reattached by onActivityCreated.
        detachActivity();
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] params) {
        // Kept so onFinished can log the finish state.
        analytics = QcmMaker.getAnalytics();

        // Both parameters are optional: a missing or wrongly typed entry leaves targetQPackage
        // null or lastPlayMode 0.
        if (params.length > 0 && params[0] != null && params[0] instanceof QPackage)
            targetQPackage = (QPackage) params[0];
        if (params.length > 1 && params[1] != null && params[1] instanceof Integer)
            lastPlayMode = StringUtils2.toInt(params[1]);

        return super.onPrepare(activity, params);
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);
        // Keeps the onboarding alive across activity recreation, for example a rotation.
        setFinishOnActivityDestroyedEnable(false);
        // Events on "exercise.signal" reach onEvent; onFinished removes this listener.
        EventBus.getInstance().subscribe(this, "exercise.signal");
    }

    @Override
    void onStepChanged(int from, int to) {

        // Presentation steps run after a delay (500 or 1000 ms) so the screen can settle; each
        // runnable is stored in toRunRunnable to be cancellable.
        switch (to) {
            case STEP_DASHBOARD_EXPLANATION:
                // The dashboard has now been reached, so attention to it is no longer needed.
                shouldDrawAttentionToDashboard = false;
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayDashboardExplanation();
                    }
                }, 500);
                break;
            case STEP_COMPLETION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetCompletion();
                    }
                }, 1000);
                break;
            case STEP_WAIT_FOR_EVENT:
                beginWaitingForProgressionEvent();
                break;
            case STEP_GENERAL_PRESENTATION:
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayOverviewExplanation();
                    }
                }, 1000);
                break;
            case STEP_TAP_TARGET_PRESENTATION_1:
                // The runner is resumed before the tour; pauseGameRunnable pauses it again if the
                // tour is still open after 5 seconds.
                QRunner.getInstance().resume();
                postDelayed(toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetPresentation();
                    }
                }, 1000);
                break;
            case STEP_INITIALIZE:
                // Lets a recreated ExerciseActivity be reattached and its saved step restored; the
                // flow then moves on to step 1 at once.
                QcmMaker.getInstance2().registerActivityLifecycleCallbacks(mActivityActivityLifecycleCallbacks);
                moveToNextStep();
                break;
        }
    }

    private void beginWaitingForProgressionEvent() {
        // Assumes the current activity is an ExerciseActivity; both listeners are removed again by
        // detachActivity or on drawer opening.
        ExerciseActivity activity = (ExerciseActivity) getActivity();
        activity.addPageListener(this);
        activity.addDrawerListener(this);
    }

    /**
     * Returns true only when a focused view existed and lost its focus.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            view.clearFocus();
            return true;
        }
        return false;
    }

    private void detachActivity() {
        // Cancels the pending step action and drops the reference so a second call does nothing
        // more.
        if (toRunRunnable != null) removeCallbacks(toRunRunnable);
        toRunRunnable = null;

        ExerciseActivity activity = (ExerciseActivity) getActivity();
        // The activity can already be null here, for example when onFinished runs after it was
        // detached.
        if (activity != null) {
            activity.removeDrawerListener(this);
            activity.removePageListener(this);
        }
    }

    private void releaseExercise(FragmentActivity activity) {
        // ExerciseActivity releases its own test; any other activity is first unregistered as a
        // state listener, then the shared runner is released.
        if (activity instanceof ExerciseActivity)
            ((ExerciseActivity) activity).releaseTest();
        else {
            if (activity instanceof QRunner.StateListener)
                QRunner.getInstance().unregisterStateListener((QRunner.StateListener) activity);
            QRunner.getInstance().release();
        }
    }

    private boolean shouldSuggestToPlayToAnotherPlayMode() {
        // True in debug mode or while this onboarding is not yet marked done.
        return DEBUG || !OnBoardingManager.isDone(GROUP, NAME) || !OnBoardingManager.isDone(GROUP, NAME);
    }

    private void startPlayerForAnotherPlayMode(final FragmentActivity activity) {
        // Duration 0 is Toast.LENGTH_SHORT; the relaunch follows after DURATION_LATENCY_DEFAULT.
        ToastHelper.makeToastFromResource(activity, StringIds.anotherPlayModeStarting, 0).show();
        postDelayed(new Runnable() {
            @Override
            public void run() {
                onStartPlayerForAnotherPlayMode(activity);
            }
        }, DURATION_LATENCY_DEFAULT);

    }

    protected void beginTapTargetCompletion() {

        final FragmentActivity activity = getActivity();
        View finishBtnView = activity.findViewById(ResourceIds.finishButton);

        // Without a finish button the step ends quietly and no orientation lock is taken.
        if (finishBtnView == null) return;
        lockScreenOrientation();

        TapTargetSequence sequence = new TapTargetSequence(activity);
        List<TapTarget> tapTargetList = new ArrayList<>();

        tapTargetList.add(
                TapTarget.forView(finishBtnView, activity.getString(StringIds.completionTargetTitle), activity.getString(StringIds.completionTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorPrimary)
                        .targetCircleColor(android.R.color.white)
                        .targetRadius(finishBtnView.getWidth() / 3)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(finishBtnView.getId()));

        // continueOnCancel keeps the sequence going when a target is dismissed.
        sequence.targets(tapTargetList).continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {

                    }

                    @Override
                    public void onSequenceFinish() {
                        // Finishing this tour only unlocks orientation; the onboarding ends
                        // through an event-bus signal or a runner reset.
                        restoreScreenOriginalOrientation();
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {
                        if (b && tapTarget.id() == ResourceIds.dashboardMenuItem) {
                            ((ExerciseActivity) getActivity()).openDrawerIfClosed();
                        }
                    }
                });
        sequence.start();

    }

    /**
     * The pause is scheduled only once the checks pass. It is cancelled only in onSequenceFinish.
     */
    protected void beginTapTargetPresentation() {

        final FragmentActivity activity = getActivity();
        // A missing or finishing activity cancels the onboarding rather than showing a tour over
        // nothing.
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STATE_FINISH_CANCELED);
            return;
        }

        final View correctionsView = activity.findViewById(ResourceIds.correctionsView);
        final Toolbar toolbar = activity.findViewById(ResourceIds.toolbar);

        // Without the corrections view this returns before locking orientation or scheduling the
        // pause, and the step is left as is.
        if (correctionsView == null) return;
        lockScreenOrientation();
        // 5000 ms.
        postDelayed(pauseGameRunnable, 5000);

        // The toolbar's first TextView supplies the id used for the dashboard target.
        TextView textView = (TextView) QuasatroViewUtils.findFirstTextView(toolbar);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        // Targets are shown in order: the dashboard menu item, then the corrections view.
        sequence.targets(TapTarget.forToolbarMenuItem(toolbar, ResourceIds.dashboardMenuItem, activity.getString(StringIds.dashboardTitle), activity.getString(StringIds.dashboardTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorPrimary)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(textView.getId()),
                TapTarget.forView(correctionsView, activity.getString(StringIds.correctionsTargetTitle), activity.getString(StringIds.correctionsTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorPrimary)
                        .targetCircleColor(android.R.color.white)
                        .targetRadius(correctionsView.getWidth() / 3)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(correctionsView.getId())).continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {

                    }

                    @Override
                    public void onSequenceFinish() {
                        removeCallbacks(pauseGameRunnable);
                        restoreScreenOriginalOrientation();
                        // After both targets the flow advances to STEP_WAIT_FOR_EVENT.
                        moveToNextStep();
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                    }
                });
        sequence.start();
    }

    protected MessageDialog displayDashboardExplanation() {
        // The runner stays paused while the dialog is up; the callback resumes it whatever button
        // closes the dialog.
        QRunner.getInstance().pause();
        FragmentActivity activity = getActivity();

        MessageDialog dialog = DialogHelper.showWithCallback(activity, LayoutIds.onboardingDialog
                , activity.getString(StringIds.dashboardTitle), activity.getString(StringIds.dashboardExplanation),
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer mode) {
                        QRunner.getInstance().resume();
                    }
                });

        // Removes default actions and blocks outside taps and back, so the callback is the only
        // way out.
        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }


    protected MessageDialog displayExitDiscoverAnotherPlayMode(final FragmentActivity activity) {
        // The positive button releases the test and relaunches in another play mode; any other
        // index finishes the activity.
        MessageDialog dialog = DialogHelper.create(activity, LayoutIds.onboardingDialog,
                activity.getString(StringIds.discoverPlayModeTitle), activity.getString(StringIds.discoverPlayModeMessage, activity.getString(StringIds.firstPlayModeName), activity.getString(StringIds.secondPlayModeName)),
                new String[]{activity.getString(StringIds.discoverPlayModeAccept), activity.getString(StringIds.discoverPlayModeDecline)}, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer index) {
                        if (index == DialogInterface.BUTTON_POSITIVE) {
                            releaseExercise(activity);
                            // the other play mode starts after a short delay
                            startPlayerForAnotherPlayMode(activity);
                        } else
                            activity.finish();
                    }
                });

        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }

    protected void displayFakeTestCancellationDialog(final Dialog dialog) {

        // Only an AlertDialog's positive button is replaced; other dialogs keep their own
        // behaviour.
        if (!(dialog instanceof AlertDialog)) return;
        View view = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);
        if (view != null) view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentActivity activity = getActivity();
                // With a live activity, either offers another play mode or completes the
                // onboarding and closes the screen.
                if (activity != null && !activity.isFinishing()) {
                    if (shouldSuggestToPlayToAnotherPlayMode())
                        displayExitDiscoverAnotherPlayMode(activity);
                    else {
                        notifyFinished(STATE_FINISH_COMPLETED);
                        activity.finish();
                    }
                }

                // The dialog is cancelled in every case, even when the activity is gone.
                dialog.cancel();
            }
        });
    }

    /**
     * The scoring dialog's finish (positive) and play-again (neutral) buttons get new click
     * listeners. The activity is captured now. onEvent calls notifyFinished(STATE_FINISH_COMPLETED) right after this,
     * so these listeners run after the onboarding has already finished.
     */
    protected void displayFakeTestScoringDialog(final Dialog dialog) {

        if (!(dialog instanceof AlertDialog)) return;
        // Captured now; the listeners may run later when getActivity could return something else.
        final FragmentActivity activity = getActivity();

        AlertDialog alertDialog = ((AlertDialog) dialog);
        View finishBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        View playAgainButton = alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);

        if (finishBtn != null) {
            finishBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismiss the scoring dialog before showing a follow-up dialog or finishing.
                    dialog.cancel();

                    if (shouldSuggestToPlayToAnotherPlayMode())
                        displayExitDiscoverAnotherPlayMode(activity);
                    else {
                        if (activity != null) activity.finish();
                    }
                }
            });
        }

        if (playAgainButton != null)
            playAgainButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.cancel();

                    if (shouldSuggestToPlayToAnotherPlayMode())
                        displayReplayDiscoverAnotherPlayMode(activity);
                    else if (activity != null) {
                        TestManager testManager = QRunner.getInstance().getTestManager();
                        // Resets the test only if it was started; otherwise the user gets a toast
                        // and the screen closes.
                        if (testManager != null && testManager.wasTestStarted())
                            testManager.resetTest();
                        else {
                            ToastHelper.makeToastFromResource(activity, CoreStringIds.testNotStarted, Toast.LENGTH_LONG).show();
                            activity.finish();
                        }
                    }
                }
            });
    }

    protected MessageDialog displayOverviewExplanation() {

        // Registered here so onResetRunner can end the onboarding; onFinished unregisters it.
        QRunner.getInstance().registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();

        // The message joins two strings with two "<br/>" tags between them.
        final MessageDialog dialog = DialogHelper.create(activity, LayoutIds.onboardingDialog
                , activity.getString(StringIds.overviewTitle), activity.getString(StringIds.overviewExplanation) + "<br/><br/>" + activity.getString(StringIds.overviewExplanationDetails),
                new String[]{activity.getString(StringIds.overviewContinue)},
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer mode) {
                        // Continue moves on after 200 ms, unless the activity is finishing by
                        // then, which completes the onboarding; any other index cancels.
                        if (mode == DialogInterface.BUTTON_POSITIVE) {
                            postDelayed(toRunRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) {
                                        notifyFinished(STATE_FINISH_COMPLETED);
                                        return;
                                    }
                                    // Clears focus before the tour starts on the next step.
                                    clearFocus(activity);
                                    moveToNextStep();
                                }
                            }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                        } else notifyFinished(STATE_FINISH_CANCELED);
                    }
                });

        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }

    protected void displayReplayDiscoverAnotherPlayMode(final FragmentActivity activity) {
        MessageDialog dialog = DialogHelper.create(activity, LayoutIds.onboardingDialog,
                activity.getString(StringIds.discoverPlayModeTitle), activity.getString(StringIds.discoverPlayModeMessage, activity.getString(StringIds.firstPlayModeName), activity.getString(StringIds.secondPlayModeName)),
                new String[]{activity.getString(StringIds.discoverPlayModeAccept), activity.getString(StringIds.discoverPlayModeDecline)}, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer index) {
                        // Positive relaunches in another play mode; declining resets the
                        // ExerciseActivity or, for other activities, the shared runner.
                        if (index == DialogInterface.BUTTON_POSITIVE) {
                            releaseExercise(activity);
                            // the other play mode starts after a short delay
                            startPlayerForAnotherPlayMode(activity);
                        } else if (activity instanceof ExerciseActivity)
                            ((ExerciseActivity) activity).reset();
                        else
                            QRunner.getInstance().reset();
                    }
                });

        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
    }

    protected AnalyticsTracker getAnalytics() {
        return analytics;
    }

    protected QPackage getTargetQPackage() {
        return targetQPackage;
    }

    protected void lockScreenOrientation() {
        // Keeps the value ScreenUtils.toggleOrientationLock returns so
        // restoreScreenOriginalOrientation can reapply it.
        originalScreenOrientation = ScreenUtils.toggleOrientationLock(getActivity());
    }

    /**
     * Logs the finish state, then undoes every registration made by onStarted, onStepChanged,
     * beginWaitingForProgressionEvent and displayOverviewExplanation.
     */
    @Override
    protected boolean onFinished(int state) {
        // Analytics is null if onPrepare never ran.
        if (analytics != null) analytics.logOnboarding(this, state);
        detachActivity();
        // Removes the runner listener, the lifecycle callbacks and the event-bus listener, in
        // addition to what detachActivity clears.
        QRunner.getInstance().unregisterStateListener(this);
        QcmMaker.getInstance2().unregisterActivityLifecycleCallbacks(mActivityActivityLifecycleCallbacks);
        EventBus.getInstance().removeListener(this);
        return super.onFinished(state);
    }

    protected void onStartPlayerForAnotherPlayMode(FragmentActivity oldExerciseActivity) {
        final FragmentActivity finalOldExerciseActivity = oldExerciseActivity;
        QuasatroLauncher exerciseBuilder = QcmMaker.getInstance2().createExerciseBuilder()
                .setPackage(getTargetQPackage());
        // Play mode 0 launches QuizActivity, any other value ExerciseActivity; the same test picks
        // the follow-up onboarding.
        if (lastPlayMode == 0) exerciseBuilder.setActivityClass(QuizActivity.class);
        else exerciseBuilder.setActivityClass(ExerciseActivity.class);

        // The chain ends in getRunner(oldExerciseActivity), which triggers the launch and this
        // listener.
        exerciseBuilder.addLaunchListener(new QuasatroLauncher.LaunchListener() {
            @Override
            public boolean onLaunch(QuasatroLauncher.LaunchRequest launchRequest) {
                ToastHelper.makeToastFromResource(finalOldExerciseActivity, StringIds.playModeLaunching, Toast.LENGTH_SHORT).show();

                //schedule action to close the old Exercise Activity & start the onboarding of the new play mode
                ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), lastPlayMode == 0 ? QuizActivity.class : ExerciseActivity.class, new ActivityTaskScheduler.ActivityCallback() {
                    @Override
                    public void onRun(Activity activity, int state) {

                        // The old screen closes only once the new one is started, then the
                        // matching onboarding starts on the new activity with the same package.
                        finalOldExerciseActivity.finish();

                        OnBoardingManager.getInstance()
                                .start((FragmentActivity) activity, GROUP, lastPlayMode == 0 ? PLayChallengeOverviewOnboarding.NAME : PLayExamOverviewOnboarding.NAME, DEBUG, targetQPackage);
                    }
                }, ActivityTaskScheduler.STARTED);
                // Returns false from onLaunch.
                return false;
            }
        }).getRunner(oldExerciseActivity);
    }

    protected void restoreScreenOriginalOrientation() {
        // Reapplies the saved orientation only to a live ExerciseActivity.
        if (getActivity() instanceof ExerciseActivity && !getActivity().isFinishing())
            getActivity().setRequestedOrientation(originalScreenOrientation);
    }

    protected void setShouldDrawAttentionToDashboard(boolean shouldDrawAttentionToDashboard) {
        this.shouldDrawAttentionToDashboard = shouldDrawAttentionToDashboard;
    }

    protected boolean shouldDrawAttentionToDashboard() {
        return shouldDrawAttentionToDashboard;
    }

    private Application.ActivityLifecycleCallbacks mActivityActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Bundle from the newest ExerciseActivity creation, read when that activity starts.
        Bundle savedInstanceState;

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            if (activity instanceof ExerciseActivity) {
                this.savedInstanceState = bundle;
                // Each new ExerciseActivity instance is attached to this onboarding.
                TestCorrectionOverviewOnboarding.this.getManager().attach(TestCorrectionOverviewOnboarding.this, (FragmentActivity) activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {

            if (activity instanceof ExerciseActivity) {
                // A saved step is restored, defaulting to STEP_GENERAL_PRESENTATION; e.g. a
                // rotation during step 3 saves 3 and the new instance re-enters step 3 and re-adds
                // its listeners. Without a saved step, only step 0 advances.
                if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STEP))
                    moveToStep(savedInstanceState.getInt(EXTRA_STEP, STEP_GENERAL_PRESENTATION));
                else if (getStep() < STEP_GENERAL_PRESENTATION)
                    moveToNextStep();
            }

        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            // The current step is saved on every state save of any activity.
            bundle.putInt(EXTRA_STEP, getStep());
        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

}
