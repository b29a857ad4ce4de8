/*
 * Runs a step-by-step guided tour of the exam play screen. It opens with an intro dialog,
 * highlights the toolbar text and the exercise view, and shows an ending message. It then waits
 * for page and drawer events and test signals before a final highlight sequence. Each step change
 * in onStepChanged posts one delayed action and keeps it in toRunRunnable, so detachActivity and
 * onFinishRunning can cancel it. Throughout, the tour pauses and resumes the shared QRunner
 * singleton, and it rewires the end-of-test dialogs to steer the player towards the correction
 * tour or the challenge play mode tour. onFinished removes every listener that the steps
 * registered.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.MessageDialog;

import app.dialog.DialogHelper;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import resid.StringIds;

import coreresources.CoreStrings;

import app.util2.ScreenUtils;

import quasatro.launch.QuasatroLauncher;

import app.callback.Callback2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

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

import java.util.ArrayList;
import java.util.List;

/**
 * One instance listens to the exercise pager, the drawer, the runner and the event bus, so each of
 * these sources can move the tour to another step; none of its runner callbacks returns true.
 */
public class PLayExamOverviewOnboarding extends SteppedOnboarding implements
        ViewPager.OnPageChangeListener, DrawerLayout.DrawerListener, QRunner.StateListener,
        EventBus.EventListener {
    /**
     * When true, both shouldSuggest methods return true whatever was already completed, and the
     * flag is passed on to every onboarding started from here.
     */
    static boolean DEBUG;

    /**
     * Latence en millisecondes
     */
    private static final long DURATION_LATENCY_DEFAULT = 800,
            DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * Set in onPrepare from QcmMaker.getAnalytics() and null-checked in onFinished before logging.
     */
    AnalyticsTracker analytics;
    /**
     * Key under which the lifecycle callbacks save the current step, so that a recreated
     * ExerciseActivity can resume at that step.
     */
    static final String EXTRA_STEP = "PLayExamOverviewOnboarding.STEP";
    /**
     * GROUP is also the group used to start and to check the challenge tour, so both tours share
     * it.
     */
    public static String GROUP = "exercise";
    public static String NAME = "overview_exam";
    /**
     * Step values in tour order, switched on by onStepChanged. STEP_WAIT_FOR_EVENT and
     * STEP_TAP_TARGET_PRESENTATION_1 are also passed to notifyFinished as the state in which the
     * tour ended.
     */
    public static final int STEP_INITIALIZE = 0,
            STEP_GENERAL_PRESENTATION = 1,
            STEP_TAP_TARGET_PRESENTATION_1 = 2,
            STEP_PRESENTATION_END = 3,
            STEP_WAIT_FOR_EVENT = 4,
            STEP_DASHBOARD_EXPLANATION = 5,
            STEP_COMPLETION = 6;
    /**
     * Taken from the first prepare argument when it is a QPackage, otherwise it stays null. It is
     * forwarded to the correction tour, to the challenge tour and to the builder of the other play
     * mode.
     */
    QPackage targetQPackage;
    /**
     * Holds the most recently posted delayed action. Each new step overwrites it, so only the
     * latest one can be cancelled by detachActivity or onFinishRunning.
     */
    Runnable toRunRunnable;

    /**
     * Stays -1 until lockScreenOrientation stores the value returned by toggleOrientationLock.
     * Since -1 is SCREEN_ORIENTATION_UNSPECIFIED, restoring before any lock leaves the orientation
     * free.
     */
    private int originalScreenOrientation = -1;

    /**
     * True by default. STEP_DASHBOARD_EXPLANATION clears it, so the completion sequence then shows
     * only the exercise target.
     */
    boolean shouldDrawAttentionToDashboard = true;

    /**
     * A single shared instance, so the same object posted as the 5 s fallback can later be removed
     * with removeCallbacks; the first-tick listener also runs it directly.
     */
    protected Runnable pauseGameRunnable = new Runnable() {
        @Override
        public void run() {
            QRunner.getInstance().pause();
        }
    };

    /**
     * These two listeners drive the rest of the tour: selecting the last page moves to
     * STEP_COMPLETION, and opening the drawer moves to STEP_DASHBOARD_EXPLANATION. Nothing is
     * registered if the activity is gone or finishing.
     */
    private void beginWaitingForProgressionEvent() {
        // The cast requires the attached activity to be an ExerciseActivity.
        ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.addPageListener(this);
            activity.addDrawerListener(this);
        }
    }

    /**
     * Returns whether a view held focus; both callers ignore the result and call it only to drop
     * the focus left by the dialog button.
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
     * Called both when the activity is destroyed and when the tour finishes, so no pending step
     * action or pager/drawer callback can reach an activity that is gone.
     */
    private void detachActivity() {
        Runnable runnable = toRunRunnable;
        if (runnable != null) {
            removeCallbacks(runnable);
            toRunRunnable = null;
        }
        // Listeners are removed even from a finishing activity; only a null activity is skipped.
        ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity != null) {
            activity.removeDrawerListener(this);
            activity.removePageListener(this);
        }
    }

    /**
     * An ExerciseActivity releases its own test. For any other activity, the activity is first
     * detached as a runner listener when it is one, then the shared runner is released.
     */
    private void releaseExercise(FragmentActivity activity) {
        if (activity instanceof ExerciseActivity) {
            ((ExerciseActivity) activity).releaseTest();
        } else {
            if (activity instanceof QRunner.StateListener)
                QRunner.getInstance().unregisterStateListener(
                        (QRunner.StateListener) activity);
            QRunner.getInstance().release();
        }
    }

    /**
     * Affiche un message puis lance, apres un delai, le joueur dans un autre
     * mode de jeu
     *
     * @param activity l'activité de jeu associee
     */
    private void startPlayerForAnotherPlayMode(final FragmentActivity activity) {
        ToastHelper.makeToastFromResource(activity,
                ResourceIds.switchPlayModeToast, Toast.LENGTH_SHORT)
                .show();
        // Stored in toRunRunnable so detachActivity can cancel the launch if the activity goes
        // away during the 800 ms after the toast.
        toRunRunnable = new Runnable() {
            @Override
            public void run() {
                onStartPlayerForAnotherPlayMode(activity);
            }
        };

        postDelayed(toRunRunnable, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Commence la présentation finale des cibles tap target
     */
    protected void beginTapTargetCompletion() {
        // A missing or finishing activity ends the tour with state STEP_WAIT_FOR_EVENT, the same
        // state as a declined intro.
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STEP_WAIT_FOR_EVENT);
            return;
        }

        View exerciseView = activity.findViewById(StringIds.exerciseViewId), dashboardView;
        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);

        // Without the exercise view the method returns without finishing the tour, so the tour
        // stays at STEP_COMPLETION.
        if (exerciseView == null)
            return;

        // Orientation is locked and the runner paused only while targets are shown;
        // onSequenceFinish undoes both.
        lockScreenOrientation();
        QRunner.getInstance().pause();

        // The first TextView child of the toolbar is taken as the dashboard view; its width sizes
        // the dashboard target and is read only when that target is added.
        dashboardView = null;
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View v = toolbar.getChildAt(i);
            if (v instanceof TextView) {
                dashboardView = v;
                break;
            }
        }

        TapTargetSequence tapTarget;

        tapTarget = new TapTargetSequence(activity);
        List<TapTarget> targets = new ArrayList<>();

        // Each target radius is one third of its view width, so for example a view 300 px wide
        // gives a radius of 100.
        targets.add(TapTarget.forView(exerciseView, activity.getString(ResourceIds.completionExerciseTitle),
                activity.getString(ResourceIds.completionExerciseDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.highlightColor)
                .targetCircleColor(android.R.color.white)
                .targetRadius(exerciseView.getWidth() / 3)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(exerciseView.getId()));

        if (shouldDrawAttentionToDashboard) {
            // The id set to dashboardButtonId is what onSequenceStep tests to open the drawer when
            // this target is tapped.
            targets.add(TapTarget.forToolbarMenuItem(toolbar, StringIds.dashboardButtonId,
                    activity.getString(ResourceIds.completionDashboardTitle)
                            + "!", activity.getString(ResourceIds.completionDashboardDescription))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.highlightColor)
                    .targetCircleColor(android.R.color.white)
                    .targetRadius(dashboardView.getWidth() / 3)
                    .tintTarget(true)
                    .textColor(android.R.color.black)
                    .id(StringIds.dashboardButtonId));
        }

        tapTarget.targets(targets);
        // With continueOnCancel, dismissing a target moves on to the next one rather than stopping
        // the sequence, which is why onSequenceCanceled can stay empty.
        tapTarget.continueOnCancel(true);

        tapTarget.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }

            @Override
            public void onSequenceFinish() {
                // Runs after the last target, restoring the orientation saved by
                // lockScreenOrientation and restarting the runner paused above.
                restoreScreenOriginalOrientation();
                QRunner.getInstance().resume();
            }

            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                // Opening the drawer here reaches onDrawerOpened only while the drawer listener
                // from beginWaitingForProgressionEvent is still registered; that callback then
                // moves to the dashboard explanation step.
                if (targetClicked && tapTarget.id() == StringIds.dashboardButtonId) {
                    if (activity != null && !activity.isFinishing()) {
                        ((ExerciseActivity) activity).openDrawerIfClosed();
                    }

                }
            }
        });

        tapTarget.start();
    }

    /**
     * Commence la presentation des cibles tap target
     */
    protected void beginTapTargetPresentation() {
        // Same guard as in beginTapTargetCompletion: a missing or finishing activity ends the tour
        // with state STEP_WAIT_FOR_EVENT.
        FragmentActivity activity = getActivity();

        if (activity == null || activity.isFinishing()) {
            notifyFinished(STEP_WAIT_FOR_EVENT);
            return;
        }

        final View exerciseView = activity
                .findViewById(StringIds.exerciseViewId);
        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);

        if (exerciseView == null)
            return;
        lockScreenOrientation();
        /**
         * Met le jeu en pause si la presentation des cibles n'est pas terminee
         * au bout de 5 secondes
         */
        postDelayed(pauseGameRunnable, 5000);
        // Unlike beginTapTargetCompletion, the dashboard view is found through QuasatroViewUtils
        // rather than by scanning the toolbar children.
        final View dashboardView = (TextView) QuasatroViewUtils
                .findFirstTextView(toolbar);
        // The toolbar text is shown first and the exercise view second; both are sized at one
        // third of their width.
        TapTargetSequence tapTarget = new TapTargetSequence(
                activity);
        tapTarget.targets(
                TapTarget.forView(dashboardView,
                        activity.getString(ResourceIds.presentationToolbarTitle),
                        activity.getString(ResourceIds.presentationToolbarDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.highlightColor)
                        .targetCircleColor(android.R.color.white)
                        .targetRadius(dashboardView.getWidth() / 3)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(dashboardView.getId()),
                TapTarget.forView(exerciseView,
                        activity.getString(ResourceIds.presentationExerciseTitle),
                        activity.getString(ResourceIds.presentationExerciseDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.highlightColor)
                        .targetCircleColor(android.R.color.white)
                        .targetRadius(exerciseView.getWidth() / 3)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(exerciseView.getId()));
        // A cancelled target also lets the sequence continue here, so onSequenceFinish still
        // advances the tour.
        tapTarget.continueOnCancel(true);

        tapTarget.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }

            @Override
            public void onSequenceFinish() {
                // Dropping the pending 5 s pause must happen before advancing.
                // STEP_PRESENTATION_END shows the ending message only if the runner is paused, so
                // whether the fallback fired decides if that message appears.
                PLayExamOverviewOnboarding.this
                        .removeCallbacks(pauseGameRunnable);
                restoreScreenOriginalOrientation();
                moveToNextStep();
            }

            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {

            }
        });

        tapTarget.start();
    }

    /**
     * Met le jeu en pause et affiche l'explication du tableau de bord. Le jeu
     * reprend a la fermeture du message.
     *
     * @return the message dialog
     */
    protected MessageDialog displayDashboardExplanation() {
        // Pauses before showing the dialog; any button resumes the runner, and the tour step does
        // not change here.
        QRunner.getInstance().pause();
        final FragmentActivity activity = getActivity();
        MessageDialog dialog = DialogHelper
                .showWithCallback(
                        activity,
                        LayoutIds.dialogIcon,
                        activity.getString(ResourceIds.dashboardExplanationTitle),
                        activity.getString(ResourceIds.dashboardExplanationMessage),
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer buttonIndex) {
                                QRunner.getInstance().resume();
                            }
                        });
        dialog.clearAction();
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        // The dialog cannot be cancelled, so it can only be closed through its buttons and their
        // callback.
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Annule le test et affiche la boite de dialogue pour suggerer au joueur
     * de decouvrir un autre mode de jeu
     *
     * @param activity l'activité de jeu associee
     * @return the message dialog
     */
    protected MessageDialog displayExitDiscoverAnotherPlayMode(
            final FragmentActivity activity) {
        // Unlike the correction prompt, this cancels the test instead of pausing it, so pressing
        // the negative button finishes the activity rather than returning to the test.
        QRunner.getInstance().cancel();
        MessageDialog dialog = DialogHelper
                .create(activity,
                        LayoutIds.dialogIcon,
                        activity.getString(ResourceIds.exitDialogTitle),
                        activity.getString(
                                ResourceIds.anotherPlayModeMessage,
                                activity.getString(ResourceIds.anotherPlayModeFirstArg),
                                activity.getString(ResourceIds.anotherPlayModeSecondArg)),
                        new String[]{
                                activity.getString(ResourceIds.positiveButtonLabel),
                                activity.getString(ResourceIds.negativeButtonLabel)},
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer buttonIndex) {
                                // buttonIndex is compared with AlertDialog.BUTTON_POSITIVE (-1).
                                // Any other index finishes the activity.
                                if (buttonIndex == AlertDialog.BUTTON_POSITIVE) {
                                    releaseExercise(activity);
                                    // The exercise is released first, then the toast shows and the
                                    // new mode launches 800 ms later.
                                    startPlayerForAnotherPlayMode(activity);
                                } else {
                                    activity.finish();
                                }
                            }
                        });
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Affiche la boite de dialogue pour demander au joueur s'il veut consulter
     * la correction du test
     *
     * @param activity l'activité de jeu associée.
     * @return the message dialog
     */
    protected MessageDialog displayExitDiscoverCorrection(final FragmentActivity activity) {
        // Only pauses the runner. The positive button starts the correction tour and then asks the
        // activity for the correction; the negative button finishes the activity.
        QRunner.getInstance().pause();
        MessageDialog dialog = DialogHelper.create(activity,
                LayoutIds.dialogIcon,
                activity.getString(ResourceIds.exitDialogTitle),
                activity.getString(ResourceIds.exitDiscoverCorrectionMessage),
                new String[]{activity.getString(ResourceIds.showCorrectionButtonLabel),
                        activity.getString(ResourceIds.negativeButtonLabel)},
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer buttonIndex) {
                        // Both buttons do nothing if the activity finished while the dialog was
                        // open.
                        if (activity != null && !activity.isFinishing()) {
                            if (buttonIndex == AlertDialog.BUTTON_POSITIVE) {
                                onStartShowingCorrection(activity);
                                ((ExerciseActivity) activity).onCorrectionRequested();
                            } else {
                                activity.finish();
                            }
                        }
                    }
                });
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Remplace l'action du bouton positif de la boite de dialogue d'annulation
     * de l'epreuve afin de suggerer au joueur un autre mode de jeu
     *
     * @param dialog la boite de dialogue affichee lors du clique sur le bouton
     */
    protected void displayFakeTestCancellationDialog(final Dialog dialog) {
        // Only AlertDialog buttons can be looked up and rewired; other dialog types keep their own
        // behaviour.
        if (!(dialog instanceof AlertDialog)) {
            return;
        }

        final FragmentActivity activity = getActivity();

        // getButton returns null for a button the dialog does not have, and in that case nothing
        // is replaced.
        View positiveView = ((AlertDialog) dialog)
                .getButton(DialogInterface.BUTTON_POSITIVE);
        if (positiveView != null) {
            // setOnClickListener replaces the dialog's own positive handler, so the real
            // cancellation does not run; it is replaced by the play mode suggestion, which cancels
            // the test through the runner.
            positiveView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    displayExitDiscoverAnotherPlayMode(activity);
                    // The tour ends with state STEP_TAP_TARGET_PRESENTATION_1 before the original
                    // dialog is cancelled.
                    notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                    dialog.cancel();
                }
            });
        }
    }

    /**
     * Remplace les actions des boutons de la boite de dialogue de fin de test
     *
     * @param dialog la boite de dialogue affichee en fin de test, proposant les
     *               differents choix de navigation apres l'affichage de la correction
     *               et aussi celui du scoring
     */
    protected void displayFakeTestScoringDialog(final Dialog dialog) {
        if (dialog == null || !(dialog instanceof AlertDialog)) {
            return;
        }
        // Buttons are rewired only while an ExerciseActivity is attached and not finishing;
        // otherwise the dialog keeps its original actions.
        final ExerciseActivity activity = (ExerciseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog alertDialog = (AlertDialog) dialog;

        View positiveView = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE), negativeView = alertDialog
                .getButton(DialogInterface.BUTTON_NEGATIVE), neutralView = alertDialog
                .getButton(DialogInterface.BUTTON_NEUTRAL);

        // Priority order: the correction prompt, then the other play mode prompt, then finishing
        // the activity. For example, once the correction tour is done but the challenge tour is
        // not, the play mode prompt is shown.
        if (positiveView != null) {
            positiveView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (shouldSuggestToDisplayCorrection()) {
                        displayExitDiscoverCorrection(activity);
                    } else if (shouldSuggestToPlayToAnotherPlayMode()) {
                        displayExitDiscoverAnotherPlayMode(activity);
                    } else {
                        if (activity != null) {
                            activity.finish();
                        }
                    }
                }
            });
        }

        // The negative button requests the correction from the activity before starting the
        // correction tour, the reverse of the order used in displayExitDiscoverCorrection.
        if (negativeView != null) {
            negativeView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    activity.onCorrectionRequested();
                    onStartShowingCorrection(activity);
                }
            });
        }

        // The neutral button replays. It offers the other mode when suggested; otherwise it resets
        // a started test, and when no test was started it shows a toast and finishes the activity.
        if (neutralView != null) {
            neutralView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.cancel();
                    if (shouldSuggestToPlayToAnotherPlayMode()) {
                        displayReplayDiscoverAnotherPlayMode(activity);
                    } else {
                        if (activity != null) {
                            TestManager testManager = QRunner.getInstance().getTestManager();
                            if (testManager != null && testManager.wasTestStarted()) {
                                testManager.resetTest();
                            } else {
                                ToastHelper.makeToastFromResource(activity, CoreStrings.replayFallbackMessage, Toast.LENGTH_LONG)
                                        .show();
                                activity.finish();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Affiche le message de fin de presentation. A sa fermeture, le jeu
     * reprend et l'onboarding passe a l'etape suivante.
     *
     * @return the message dialog
     */
    protected MessageDialog displayOverviewEndingMessage() {
        // Registering makes onFinishRunning cancel the pending toRunRunnable if the test finishes
        // before the delayed advance runs.
        QRunner.getInstance().registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();
        MessageDialog dialog = DialogHelper.showWithCallback(
                activity,
                LayoutIds.dialogIcon,
                activity.getString(ResourceIds.overviewEndingTitle),
                activity.getString(ResourceIds.overviewEndingMessage),
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer buttonIndex) {
                        // After the dialog closes, the tour waits 200 ms, then clears focus,
                        // resumes the runner and advances to the next step.
                        toRunRunnable = new Runnable() {
                            @Override
                            public void run() {
                                // The activity may have finished during the delay; in that case
                                // the runner stays paused and the tour does not advance.
                                if (((Activity) activity).isFinishing()) {
                                    return;
                                }
                                /*
                                 * enleve le focus a une vue eventuelle apres le
                                 * clique sur le bouton
                                 */
                                clearFocus(activity);
                                QRunner.getInstance().resume();

                                moveToNextStep();
                            }
                        };

                        postDelayed(toRunRunnable,
                                DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                    }
                });

        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * Affiche le message introductif de l'onboarding. Si le joueur accepte,
     * l'onboarding passe a l'etape suivante, sinon le jeu reprend et
     * l'onboarding se termine. Le jeu est mis en pause au premier tick.
     *
     * @return the message dialog
     */
    protected MessageDialog displayOverviewExplanation() {
        final QRunner qRunner = QRunner.getInstance();
        // Registered so that onStartRunning can pause a run that starts during this step and
        // onFinishRunning can cancel the pending advance.
        qRunner.registerStateListener(this, 0);
        final FragmentActivity activity = getActivity();

        MessageDialog dialog = DialogHelper.create(activity, LayoutIds.dialogIcon,
                activity.getString(ResourceIds.overviewExplanationTitle),
                activity.getString(ResourceIds.overviewExplanationMessage) + "\n\n" + activity.getString(ResourceIds.overviewExplanationDetails),
                new String[]{activity.getString(ResourceIds.positiveButtonLabel),
                        activity.getString(ResourceIds.negativeButtonLabel)},
                (Callback2<Integer>) buttonIndex -> {
                    // Accepting advances to the tap target step after 200 ms. Declining resumes
                    // the runner and ends the tour with state STEP_WAIT_FOR_EVENT.
                    if (buttonIndex == AlertDialog.BUTTON_POSITIVE) {
                        // The assignment inside the call stores the lambda in toRunRunnable, so
                        // detachActivity and onFinishRunning can cancel it.
                        PLayExamOverviewOnboarding.this.postDelayed(toRunRunnable = () -> {
                            if (activity.isFinishing()) {
                                // If the activity finished during the delay, the tour ends with
                                // state STEP_TAP_TARGET_PRESENTATION_1 instead of advancing.
                                notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                                return;
                            }
                            // enleve le focus a une vue eventuelle apres le clique
                            // sur le bouton
                            clearFocus(activity);
                            moveToNextStep();

                        }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                    } else {
                        QRunner.getInstance().resume();
                        notifyFinished(STEP_WAIT_FOR_EVENT);
                    }
                });

        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);

        // One-shot listener: on the first time tick after the dialog is created it pauses the
        // runner and unregisters itself, so the test clock stops while the intro is open.
        qRunner.registerStateListener(new QRunner.DefaultStateListener() {
            @Override
            public boolean onRunnerTimeTick(QPackage qpackage, Test test) {
                pauseGameRunnable.run();
                qRunner.unregisterStateListener(this);
                return false;
            }
        }, 0);
        return dialog;
    }

    /**
     * Propose au joueur de decouvrir un autre mode de jeu ou de rejouer le test
     *
     * @param activity l'activité associee
     */
    protected void displayReplayDiscoverAnotherPlayMode(
            final FragmentActivity activity) {
        // Same prompt as displayExitDiscoverAnotherPlayMode, but the test is not cancelled
        // beforehand. Declining therefore replays by resetting the activity, or the runner when
        // the activity is not an ExerciseActivity.
        MessageDialog dialog = DialogHelper
                .create(activity,
                        LayoutIds.dialogIcon,
                        activity.getString(ResourceIds.exitDialogTitle),
                        activity.getString(
                                ResourceIds.anotherPlayModeMessage,
                                activity.getString(ResourceIds.anotherPlayModeFirstArg),
                                activity.getString(ResourceIds.anotherPlayModeSecondArg)),
                        new String[]{
                                activity.getString(ResourceIds.positiveButtonLabel),
                                activity.getString(ResourceIds.negativeButtonLabel)},
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer buttonIndex) {
                                if (buttonIndex == AlertDialog.BUTTON_POSITIVE) {
                                    releaseExercise(activity);
                                    startPlayerForAnotherPlayMode(activity);
                                } else {
                                    if (activity instanceof ExerciseActivity) {
                                        ((ExerciseActivity) activity).reset();
                                    } else {
                                        QRunner.getInstance().reset();
                                    }
                                }
                            }
                        });
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);

    }

    protected AnalyticsTracker getAnalytics() {
        return analytics;
    }

    /**
     * Null when no QPackage was passed as the first prepare argument.
     */
    protected QPackage getTargetQPackage() {
        return targetQPackage;
    }

    /**
     * Verrouille l'orientation de l'ecran et memorise l'orientation d'origine
     *
     * @see #restoreScreenOriginalOrientation()
     */
    protected void lockScreenOrientation() {
        // The orientation before locking is kept so that restoreScreenOriginalOrientation can put
        // it back.
        originalScreenOrientation = ScreenUtils.toggleOrientationLock(getActivity());
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {
        detachActivity();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Removing this listener right after the move makes the dashboard explanation run at most
        // once per registration.
        moveToStep(STEP_DASHBOARD_EXPLANATION);
        ((ExerciseActivity) getActivity()).removeDrawerListener(this);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public boolean onEvent(String subject, Arguments arguments) {
        // The signal name is read from argument index 1 and the dialog from index 2; an empty or
        // null signal is ignored. The method returns false in every case.
        String signal = arguments
                .getStringVariable(1);
        if (TextUtils.isEmpty(signal)) {
            return false;
        }
        switch (signal) {
            case "test_end_message_only":
                // An end-of-test message without scoring simply ends the tour.
                notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                break;
            case "test_end_scoring":
                // The scoring dialog's buttons are rewired before the tour ends, and the replaced
                // click listeners stay on the dialog after notifyFinished.
                Dialog dialog = (Dialog) arguments
                        .getVariable(2);
                if (dialog != null) {
                    displayFakeTestScoringDialog(dialog);
                }
                notifyFinished(STEP_TAP_TARGET_PRESENTATION_1);
                break;
            case "test_request_cancellation":
                // A cancellation request only rewires the dialog when the other mode should be
                // suggested, and it leaves the tour running.
                dialog = (Dialog) arguments
                        .getVariable(2);
                if (dialog != null && shouldSuggestToPlayToAnotherPlayMode()) {
                    displayFakeTestCancellationDialog(dialog);
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage qpackage, Test test) {
        // When the test finishes, the pending delayed step action is dropped so it cannot run
        // against a finished test.
        if (toRunRunnable != null) {
            removeCallbacks(toRunRunnable);
        }

        return false;
    }

    @Override
    protected boolean onFinished(int state) {
        // Analytics records the state in which the onboarding ended. All listeners and lifecycle
        // callbacks are removed before the superclass finishes.
        if (analytics != null) {
            analytics.logOnboarding(this, state);
        }
        detachActivity();

        QRunner.getInstance().unregisterStateListener(this);
        QcmMaker.getInstance2().unregisterActivityLifecycleCallbacks(
                mActivityActivityLifecycleCallbacks);
        EventBus.getInstance().removeListener(this);

        return super.onFinished(state);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Reaching the last page starts the completion step. For example, with 10 exercises, selecting
     * position 9 calls moveToStep(STEP_COMPLETION).
     */
    @Override
    public void onPageSelected(int position) {
        try {
            /*
             * La selection du dernier exercice de l'epreuve fait passer a
             * l'etape de fin
             */
            int pos = ((ExerciseActivity) getActivity()).getExercises().size() - 1;

            if (position == pos) {
                moveToStep(STEP_COMPLETION);
            }
        } catch (Exception e) {
            // Any exception, including a failed cast or a null activity, is printed and reported
            // through notifyFailed instead of being thrown.
            e.printStackTrace();
            notifyFailed(e);
        }
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        analytics = QcmMaker.getAnalytics();
        // Only args[0] is examined; any other type is ignored, and targetQPackage then stays null.
        if (args.length > 0) {
            Object object = args[0];
            if (object != null && object instanceof QPackage) {
                targetQPackage = (QPackage) object;
            }
        }
        return super.onPrepare(activity, args);
    }

    @Override
    public void onReset() {
    }

    @Override
    public boolean onResetRunner(QPackage qpackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qpackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qpackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPrepare(String label) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qpackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qpackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qpackage, Test test,
                                            Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qpackage, Test test) {
        return false;
    }

    /**
     * Lance le quiz dans un autre mode de jeu puis demarre l'onboarding de ce
     * mode
     *
     * @param exerciseActivity l'activité de jeu associee
     */
    protected void onStartPlayerForAnotherPlayMode(
            final FragmentActivity exerciseActivity) {
        QcmMaker
                .getInstance2()
                .createExerciseBuilder()
                .setPackage(getTargetQPackage())
                .setActivityClass(
                        QuizActivity.class)
                .addLaunchListener(new QuasatroLauncher.LaunchListener() {
                    @Override
                    public boolean onLaunch(QuasatroLauncher.LaunchRequest request) {
                        ToastHelper.makeToastFromResource(exerciseActivity,
                                ResourceIds.launchPlayModeToast, Toast.LENGTH_SHORT)
                                .show();
                        ActivityTaskScheduler
                                .scheduleCallback(
                                        QcmMaker.getInstance2(),
                                        QuizActivity.class,
                                        new ActivityTaskScheduler.ActivityCallback() {
                                            @Override
                                            public void onRun(Activity activity,
                                                              int requestCode) {
                                                exerciseActivity.finish();
                                                OnBoardingManager
                                                        .getInstance()
                                                        .start((FragmentActivity) activity,
                                                                GROUP,
                                                                PLayChallengeOverviewOnboarding.NAME,
                                                                DEBUG,
                                                                targetQPackage);
                                            }
                                        }, ActivityTaskScheduler.STARTED);
                        return false;
                    }
                }).getRunner(exerciseActivity);

    }

    @Override
    public boolean onStartRunning(QPackage qpackage, Test test) {
        // A run starting during the general presentation is paused at once, so the test does not
        // progress behind the intro dialog.
        if (getStep() == STEP_GENERAL_PRESENTATION) {
            QRunner.getInstance().pause();
        }

        return false;
    }

    /**
     * Lance la presentation des corrections
     *
     * @param activity l'activité de jeu associee
     */
    protected void onStartShowingCorrection(FragmentActivity activity) {
        // Passes the target package and a trailing 0 as the correction tour's arguments, with the
        // DEBUG flag.
        OnBoardingManager.getInstance().start(activity,
                TestCorrectionOverviewOnboarding.GROUP,
                TestCorrectionOverviewOnboarding.NAME, DEBUG,
                getTargetQPackage(), 0);
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        super.onStarted(activity);
        // The tour must outlive activity destruction; see onActivityDestroyed.
        setFinishOnActivityDestroyedEnable(false);
        // Events on the "exercise.signal" subject reach onEvent.
        EventBus.getInstance().subscribe(this,
                "exercise.signal");
        if (activity instanceof ExerciseActivity) {
            // When the tour starts on an ExerciseActivity that is already running, the start
            // callback is replayed by hand, which advances from STEP_INITIALIZE unless a saved
            // step exists.
            mActivityActivityLifecycleCallbacks.onActivityStarted(activity);
        }
    }

    @Override
    void onStepChanged(int old, int newStep) {
        switch (newStep) {
            case STEP_INITIALIZE: {
                // The application-wide callbacks are registered only when the tour starts outside
                // an ExerciseActivity; they attach the tour once such an activity is created.
                if (!(getActivity() instanceof ExerciseActivity)) {
                    QcmMaker.getInstance2().registerActivityLifecycleCallbacks(
                            mActivityActivityLifecycleCallbacks);
                }
                break;
            }
            case STEP_TAP_TARGET_PRESENTATION_1: {
                // The runner resumes before the 1000 ms wait; beginTapTargetPresentation then
                // posts the 5 s pause fallback.
                QRunner.getInstance().resume();
                toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetPresentation();
                    }

                };

                postDelayed(toRunRunnable,
                        1000);
                break;
            }
            case STEP_GENERAL_PRESENTATION: {
                toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayOverviewExplanation();
                    }
                };

                postDelayed(toRunRunnable,
                        1000);
                break;
            }
            case STEP_PRESENTATION_END: {
                // A paused runner means the ending message is needed to resume it; a running one
                // skips the message and advances at once.
                if (QRunner.getInstance().isPaused()) {
                    toRunRunnable = new Runnable() {
                        @Override
                        public void run() {
                            displayOverviewEndingMessage();
                        }
                    };

                    postDelayed(toRunRunnable,
                            DURATION_LATENCY_DEFAULT);
                } else {
                    moveToNextStep();
                }
                break;
            }
            case STEP_WAIT_FOR_EVENT:
                // Nothing is posted here; the tour only moves on when a pager, drawer or
                // end-of-test event arrives.
                beginWaitingForProgressionEvent();
                break;

            case STEP_DASHBOARD_EXPLANATION:
                // Cleared before the explanation, so a later completion sequence omits the
                // dashboard target.
                shouldDrawAttentionToDashboard = false;
                toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        displayDashboardExplanation();
                    }
                };
                postDelayed(toRunRunnable, 500);
                break;
            case STEP_COMPLETION:
                toRunRunnable = new Runnable() {
                    @Override
                    public void run() {
                        beginTapTargetCompletion();
                    }
                };
                postDelayed(toRunRunnable,
                        1000);
                break;
        }
    }

    /**
     * Restaure l'orientation d'origine de l'ecran
     *
     * @see #lockScreenOrientation()
     */
    protected void restoreScreenOriginalOrientation() {
        // The orientation is only restored on an ExerciseActivity that is still alive; otherwise
        // the call is skipped.
        if (getActivity() instanceof ExerciseActivity
                && !getActivity().isFinishing()) {
            getActivity().setRequestedOrientation(originalScreenOrientation);
        }
    }

    /**
     * Permet de spécifier si la presentation finale doit attirer l'attention
     * sur le tableau de bord
     */
    protected void setShouldDrawAttentionToDashboard(boolean shouldDrawAttentionToDashboard) {
        this.shouldDrawAttentionToDashboard = shouldDrawAttentionToDashboard;
    }

    /**
     * Indique si la presentation finale doit attirer l'attention sur le
     * tableau de bord
     *
     * @return true, si l'on doit attirer l'attention sur le tableau de bord
     */
    protected boolean shouldDrawAttentionToDashboard() {
        return shouldDrawAttentionToDashboard;
    }

    /**
     * Determine si l'on doit suggérer au joueur de visiter la correction du
     * test
     * <ul>
     * <li>Par defaut, s'il n'a pas déjà visité l'onboarding proposé par
     * <code>TestCorrectionOverviewOnboarding</code>, alors on lui suggère</li>
     * </ul>
     *
     * @return true, si l'on doit suggérer au joueur
     */
    protected boolean shouldSuggestToDisplayCorrection() {
        // True in DEBUG, or whenever the correction tour has not yet been completed.
        return DEBUG || !OnBoardingManager.isDone(TestCorrectionOverviewOnboarding.GROUP, TestCorrectionOverviewOnboarding.NAME);
    }

    /**
     * Determine si l'on doit suggérer au joueur de passer a un autre mode de
     * jeu
     * <ul>
     * <li>Par defaut, s'il n'a pas déjà visité l'onboarding proposé par
     * <code>PLayChallengeOverviewOnboarding</code>, alors on lui suggère</li>
     * </ul>
     *
     * @return true, si l'on doit suggérer au joueur
     */
    protected boolean shouldSuggestToPlayToAnotherPlayMode() {
        // True in DEBUG, or whenever the challenge tour in the same GROUP has not yet been
        // completed.
        return DEBUG || !OnBoardingManager.isDone(GROUP, PLayChallengeOverviewOnboarding.NAME);
    }

    /**
     * Used both as application-wide callbacks, when registered at STEP_INITIALIZE, and directly
     * from onStarted; it is unregistered in onFinished.
     */
    private Application.ActivityLifecycleCallbacks mActivityActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // The bundle from the latest ExerciseActivity creation; it is null on a first launch, and
        // it is never set when the callbacks were only called from onStarted.
        Bundle savedInstanceState;

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            if (activity instanceof ExerciseActivity) {
                // A saved step is restored as it was; otherwise a tour still at STEP_INITIALIZE
                // (0) advances once, to STEP_GENERAL_PRESENTATION.
                if (savedInstanceState != null && savedInstanceState.containsKey(EXTRA_STEP)) {
                    moveToStep(savedInstanceState.getInt(EXTRA_STEP, STEP_GENERAL_PRESENTATION));
                } else if (getStep() < STEP_GENERAL_PRESENTATION) {
                    moveToNextStep();
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            // Runs for every activity the callbacks see, not only ExerciseActivity, and writes the
            // current step into its state.
            outState.putInt(EXTRA_STEP, getStep());
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (activity instanceof ExerciseActivity) {
                // On creation or recreation of an ExerciseActivity, the bundle is kept for
                // onActivityStarted and the tour is attached to the new activity through the
                // manager.
                this.savedInstanceState = savedInstanceState;
                getManager().attach(PLayExamOverviewOnboarding.this, (FragmentActivity) activity);
            }
        }

    };
}
