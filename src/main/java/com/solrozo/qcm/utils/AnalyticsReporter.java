/*
 * Turns test-runner state changes and app-wide signal events into calls on an Analytics object.
 * initialize() creates the single static reporter and subscribes it to QRunner state changes and
 * to the "editor.signal" and "exercise.signal" dispatcher events; cancel() removes both
 * subscriptions. Runner callbacks log on the calling thread. Signal events are decoded on a new
 * thread by proceedAnalyticsLog, which reads a tag and a trackable name from the payload and picks
 * the log call, sometimes attaching listeners to a dialog from the payload so a later user choice
 * is logged too.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;
import android.content.DialogInterface;

import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.BuildTools;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;

import istat.android.base.utils.EventDispatcher;
import istat.android.base.utils.PayLoad;

import java.util.List;

/**
 * Report QuasaTro instance analytics to real world
 */
public class AnalyticsReporter implements QRunner.StateListener, EventDispatcher.EventListener, QSystem.EventListener {
    /**
     * The reporter from the last initialize() call; null before it and after cancel().
     */
    static AnalyticsReporter instance;
    Analytics analytics;

    /**
     * Each call builds a fresh reporter over the given Analytics, stores it in place of any
     * earlier one and registers it with the runner, passing 0 as the first argument, and with the
     * dispatcher; it returns true in every case.
     */
    public static boolean initialize(Analytics analytics) {
        instance = new AnalyticsReporter(analytics);
        QRunner.getInstance().registerStateListener(0, instance);
        EventDispatcher.getInstance().registerEventListener(instance, "editor.signal", "exercise.signal");
        return true;
    }

    /**
     * Returns false when nothing is stored; otherwise unregisters the stored reporter from runner
     * and dispatcher and clears it, so a second call returns false.
     */
    public static boolean cancel() {
        if (instance == null)
            return false;
        QRunner.getInstance().unregisterStateListener(instance);
        EventDispatcher.getInstance().unregisterEventListener(instance);
        instance = null;
        return true;
    }

    AnalyticsReporter(Analytics analytics) {
        this.analytics = analytics;
    }

    /**
     * Logs the test start tagged with the foreground activity name; this and every other runner
     * callback here returns false.
     */
    @Override
    public boolean onStartRunning(QPackage qp, Test test) {
        analytics.logTestStarted(getTag(), test);
        return false;
    }

    /**
     * The finish log receives the runner's current TestManager rather than the Test argument.
     */
    @Override
    public boolean onFinishRunning(QPackage qp, Test test) {
        analytics.logTestFinished(getTag(), getRunningTestManager());
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qp, Test test) {
        analytics.logTestReset(getTag(), test);
        return false;
    }

    /**
     * A new thread runs proceedAnalyticsLog so the dispatcher is not held up; any exception it
     * throws, such as a failed cast of a payload slot, is reported as the simple error
     * "analytic_signal". The method returns false before that work finishes.
     */
    @Override
    public boolean onEvent(final String eventName, final PayLoad payLoad) {
        new Thread() {
            @Override
            public void run() {
                try {
                    proceedAnalyticsLog(eventName, payLoad);
                } catch (Exception e) {
                    analytics.logSimpleError("analytic_signal");
                    e.printStackTrace();
                }
            }
        }.start();
        return false;
    }

    TestManager getRunningTestManager() {
        return QRunner.getInstance().getTestManager();
    }

    /**
     * Simple class name of the activity QcmMaker reports as in the foreground, or "default" when
     * there is none.
     */
    String getTag() {
        Activity activity = QcmMaker.getInstance().getForegroundActivity();
        return activity != null ? activity.getClass().getSimpleName() : "default";
    }

    /**
     * Slot 0 of the payload can override the tag and slot 1 holds the trackable name; events
     * without a name are ignored. Slots 2 to 4 carry case-specific values read with casts, so a
     * slot of the wrong type throws and is caught in onEvent.
     */
    private void proceedAnalyticsLog(final String eventName, final PayLoad payLoad) throws Exception {
        String tag = payLoad.getStringVariable(0) != null ? payLoad.getStringVariable(0) : getTag();
        String trackableName = payLoad.getStringVariable(1);
        if (trackableName == null)
            return;

        // Both edit-lock cautions log the same unlock event with the QPackage from slot 3.
        if ("caution_edit_locked".equals(trackableName) || "caution_edit_encrypted".equals(trackableName)) {
            QPackage qp = (QPackage) payLoad.getVariable(3);
            analytics.logShowEditUnlock(qp);
            return;
        }
        // Test end failures and any "error_" event are logged as simple errors
        if ("test_end_atvy_detached".equals(trackableName) || "test_end_pgdial_detached".equals(trackableName)
                || "test_end_general_fail".equals(trackableName) || trackableName.startsWith("error_")) {
            // For example "error_io" is logged here and the method returns; only
            // "error_qxt_validation" goes on into the switch so a listener can also be attached to
            // its dialog.
            analytics.logSimpleError(trackableName);
            if (!"error_qxt_validation".equals(trackableName))
                return;
        }

        switch (trackableName) {
            case "error_qxt_validation": {
                Dialog dialog = (Dialog) payLoad.getVariable(2);
                dialog.addEventClickListener(new Dialog.EventClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int i) {
                        // Only a click index of -1 is logged; other buttons are not.
                        if (i == -1)
                            analytics.logQAImportIgnoreInvalid();
                    }
                });
                break;
            }
            case "q_and_a_import_type_selected":
                analytics.logQAImportTypeSelected(payLoad.getStringVariable(3));
                break;
            case "q_and_a_import_show_qxt_doc":
                analytics.logQAImportShowQxtDoc(payLoad.getStringVariable(2));
                break;
            // Showing the explanation also counts as selecting the "qxt" import type.
            case "q_and_a_import_qxt_explanation":
                analytics.logQAImportQxtExplanation();
                analytics.logQAImportTypeSelected("qxt");
                break;
            case "q_and_a_import_failure": {
                String hint = payLoad.getStringVariable(4);
                Throwable throwable = payLoad.getVariable(3, Throwable.class);
                analytics.logQAImportError(throwable, hint);
                Dialog dialog = (Dialog) payLoad.getVariable(2);
                // The error is logged in any case; the documentation-click listener is added only
                // when a dialog was passed and the hint is "qxt".
                if (dialog != null && "qxt".equals(hint)) {
                    dialog.addEventClickListener(new Dialog.EventClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int i) {
                            if (i == -1)
                                analytics.logQAImportShowQxtDoc("when_error");
                        }
                    });
                }
                break;
            }
            case "q_and_a_import_completed": {
                List questions = (List) payLoad.getVariable(2);
                BuildTools.CheckupException exception = payLoad.getVariable(3, BuildTools.CheckupException.class);
                String hint = payLoad.getStringVariable(4);
                analytics.logQAImportCompleted(questions, exception, hint);
                break;
            }
            case "request_q_and_a_import":
                analytics.logStartQuestionImport(tag);
                break;
            // Logs a number for this notice: the clicked index on a button, 4 when the dialog is
            // cancelled, and 5 when no dialog was passed.
            case "os_edit_obsolete": {
                Dialog dialog = (Dialog) payLoad.getVariable(2);
                if (dialog != null) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            analytics.logEditAudioOldOs(4);
                        }
                    });
                    dialog.addEventClickListener(new Dialog.EventClickListener() {
                        @Override
                        public void onClick(Dialog dialog, int i) {
                            analytics.logEditAudioOldOs(i);
                        }
                    });
                } else {
                    analytics.logEditAudioOldOs(5);
                }
                break;
            }
            // Correction and review requests use the tag resolved above and the currently running
            // TestManager.
            case "test_end_request_correction":
                analytics.logRequestTestCorrection(tag, getRunningTestManager());
                break;
            case "test_end_request_review":
                analytics.logRequestTestReview(tag, getRunningTestManager());
                break;
            case "request_edit_shortcut":
                analytics.logEditPropositionShortcut();
                break;
            case "manage_prop_shortcut":
                analytics.logManagePropositionShortcut();
                break;
            case "test_exercise_spelling":
                analytics.logExerciseSpeaking();
                break;
            default:
                break;
        }
    }

    /**
     * The remaining runner callbacks take no action.
     */
    @Override
    public boolean onRunnerPrepare(String content) {
        return false;
    }

    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qp, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qp, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qp, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qp, Test test) {
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qp, Test test, Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qp, Test test) {
        return false;
    }

    @Override
    public void onEvent(QSystem system, int event, String path, int state, com.quasatro.core.utils.PayLoad payLoad) {

    }
}
