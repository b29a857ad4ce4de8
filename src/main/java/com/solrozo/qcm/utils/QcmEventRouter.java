/*
 * Turns events from the quiz runner, the event bus, editor and quiz launches, connectivity, app
 * visibility and billing into calls on an analytics tracker. install creates the single static
 * router and registers all its listeners, and each bus signal is handled on a new thread. Editor
 * and exerciser sessions are followed through scheduled activity-lifecycle callbacks. On start, a
 * callback waits for the destroyed state. If the activity is not finishing then, it waits for a
 * resume of the same class and arms the destroyed wait again. The boolean callbacks here all
 * return false.
 */
package com.solrozo.qcm.utils;

import promise.Promise;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Bundle;

import app.dialog.MessageDialog;
import app.editor.session.ActivityRegistry;
import app.editor.session.EditorSessionController;
import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.ConnectivityReceiver;
import app.events2.EventBus;
import app.util.QcmValidator;
import async.ProcessListener;
import common.ExerciserHolder;
import quiz.QuizView;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.BillingManager;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import quasatro.launch.QuasatroLauncher;

import java.util.Objects;

public class QcmEventRouter implements QRunner.StateListener, EventBus.EventListener, QSystem.EventListener {
    /**
     * Tracker that receives every logged event and screen change, set once by the constructor.
     */
    AnalyticsTracker host;

    /**
     * Runs when an exerciser activity has started and arms the wait for its destruction. The
     * activity and state are unused, and any exception from scheduling is caught here.
     */
    private void awaitActivityOrFail(Class activityClass, Activity activity, int state) {
        try {
            awaitActivity(activityClass);
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

    /**
     * System events are received but not logged.
     */
    @Override
    public void onEvent(QSystem system, int code, String name, int flags, PayLoad payload) {
    }

    /**
     * Hands the signal to a new thread so the bus caller is not held up by logging. An exception
     * from handling is reported to the tracker as "analytic_signal" and printed.
     */
    @Override
    public boolean onEvent(String signal, final Arguments arguments) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    handleSignal(signal, arguments);
                } catch (Exception e) {
                    host.logSystemErrorDetail("analytic_signal", e);
                    e.printStackTrace();
                }
            }
        };
        thread.start();
        return false;
    }

    /**
     * Arguments are read by index: 0 is the origin, 1 the event type, 2 a name or dialog, and 3
     * and 4 payloads or errors. The edit_error and edit_warning branches do not return, so after
     * logging they still go through the origin and event-type handling below. Only the import
     * completion signals return early.
     */
    private void handleSignal(String signal, Arguments arguments) {
        if ("edit_error".equals(signal)) {
            host.logSystemErrorDetail("" + (String) arguments.getVariable(2, "unknown"), arguments.getVariable(3));
        } else if ("edit_warning".equals(signal)) {
            host.logSystemWarningDetail("" + (String) arguments.getVariable(2, "unknown"), arguments.getVariable(3));
        } else if ("q_and_a_import_completed".equals(signal) || "q_and_a_import_forced".equals(signal)) {
            ImportResult result = (ImportResult) arguments.getVariable(0);
            // Index 1 holds an optional validation exception, null when absent, which is passed
            // along with the import list and the string at index 2.
            QcmValidator.ValidationException except = arguments.getVariable(1, QcmValidator.ValidationException.class, null);
            host.logImportList(result.zalmeRel, except, arguments.getStringVariable(2));
            return;
        }

        String origin = null;
        String eventType = null;
        QPackage qp;
        MessageDialog dialog;

        // Uses the origin given at index 0, or falls back to the current activity's simple name,
        // which is "default" when there is none.
        if (arguments.getStringVariable(0) != null)
            origin = arguments.getStringVariable(0);
        else {
            origin = currentActivityName();
        }
        if (arguments.isVariableDefined(1)) {
            eventType = arguments.getStringVariable(1);
        }

        // Without an event type at index 1, nothing further is logged for this signal.
        if (eventType == null)
            return;

        if ("caution_edit_locked".equals(eventType) || "caution_edit_encrypted".equals(eventType)) {
            qp = (QPackage) arguments.getVariable(3);
            host.logEditQpLocked(qp);
        } else if ("test_end_activity_detached".equals(eventType) || "test_end_progress_dialog_detached".equals(eventType) || "test_end_general_fail".equals(eventType) || (eventType.startsWith("error_") && !"error_qxt_validation".equals(eventType))) {
            // The error detail comes from index 4 when defined, otherwise null is logged.
            Object error;
            if (arguments.isVariableDefined(4))
                error = arguments.getVariable(4);
            else
                error = null;

            host.logSystemErrorDetail(eventType, error);
        } else if (eventType.startsWith("warning_")) {
            Object error;
            if (arguments.isVariableDefined(4))
                error = arguments.getVariable(4);
            else
                error = null;
            host.logSystemWarningDetail(eventType, error);
        } else {
            // Event types with no case here log nothing in the switch.
            switch (eventType) {
                case "request_q_and_a_import":
                    host.logQaImport(origin);
                    break;
                case "q_and_a_import_failure":
                    // For an import failure, index 4 is the file type, 3 the throwable and 2 the
                    // dialog. The dialog button is tracked only for "qxt" files.
                    String fileType = arguments.getStringVariable(4);
                    host.logImportError(arguments.getVariable(3, Throwable.class, null), fileType);
                    dialog = (MessageDialog) arguments.getVariable(2);
                    if (dialog != null && "qxt".equals(fileType)) {
                        dialog.addClickListener((dialog1, which) -> onErrorDialogChoice(dialog1, which));
                    }
                    break;
                case "q_and_a_import_qxt_explanation":
                    host.logQaQxtExplain();
                    host.logImportSelected("qxt");
                    break;
                case "q_and_a_import_type_selected":
                    String fileType1 = arguments.getStringVariable(3);
                    host.logImportSelected(fileType1);
                    break;
                case "q_and_a_import_show_qxt_doc":
                    String action = arguments.getStringVariable(2);
                    // "on_init" is logged as a plain system event name; any other action is logged
                    // as a doc view with that action.
                    if (Objects.equals(action, "on_init"))
                        host.logSystemEventName("q_a_qxt_doc_on_init");
                    else
                        host.logQaQxtDoc(action);
                    break;
                case "error_qxt_validation":
                    dialog = (MessageDialog) arguments.getVariable(2);
                    // Unlike the import failure case, the dialog at index 2 is used without a null
                    // check.
                    dialog.addClickListener((dialog2, which) -> onCorrectionDialogChoice(dialog2, which));
                    break;
                case "test_exercise_spelling":
                    host.logExerciseSpeaking();
                    break;
                case "request_edit_shortcut":
                    host.logEditPropShortcut();
                    break;
                case "manage_prop_shortcut":
                    host.logManagePropShortcut();
                    break;
                case "test_end_request_review":
                    host.logReviewTestChoice(origin, getTestManager());
                    break;
                case "test_end_request_correction":
                    host.logCorrectionMode(origin, getTestManager());
                    break;
                case "os_edit_obsolete":
                    // Outcome codes: cancelling the dialog logs 4, a button logs its own value,
                    // and a missing dialog logs 5.
                    MessageDialog setupDialog = (MessageDialog) arguments.getVariable(2);
                    if (setupDialog != null) {
                        setupDialog.setCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                host.logOsObsolete(4);
                            }
                        });
                        setupDialog.addClickListener(new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int buttonValue) {
                                host.logOsObsolete(buttonValue);
                            }
                        });
                    } else {
                        host.logOsObsolete(5);
                    }
                    break;
            }

            // After the switch, review and correction requests also set the screen name. It is
            // "quiz_correcter" when the foreground activity is a QuizActivity, otherwise
            // "exam_correcter".
            if (eventType.equals("test_end_request_correction") || eventType.equals("test_end_request_review")) {
                Activity activity = currentActivity();
                host.setScreen(activity, ((activity instanceof QuizActivity) ? "quiz" : "exam") + "_correcter");
            }
        }

    }

    /**
     * Waits for EditorActivity to reach the destroyed state, carrying the question count measured
     * when the editor started.
     */
    private void waitForEditor(int qcmCount) {
        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), EditorActivity.class, (activity, code) -> onEditorClosed(qcmCount, activity, code), ActivityTaskScheduler.DESTROYED);
    }

    /**
     * On EditorActivity start, records the baseline count: 0 if the first item is still unedited,
     * otherwise the file's count. It then arms the destroyed wait with that baseline.
     */
    private void recordEditorQcmCount() {
        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), EditorActivity.class, new ActivityTaskScheduler.ActivityCallback() {
            // Holds the baseline only to pass it on to waitForEditor.
            int qcmCount = 0;

            @Override
            public void onRun(Activity activity, int state) {
                try {
                    EditorActivity actv = (EditorActivity) activity;
                    int count = actv.isFirstQcmUnedited() ? 0 : actv.getQcmFile().getQcmCount();
                    qcmCount = count;
                    waitForEditor(qcmCount);
                } catch (Exception e) {
                    e.fillInStackTrace();
                }
            }
        }, ActivityTaskScheduler.STARTED);
    }

    /**
     * Arms the exerciser's destroyed wait, which leads to closeOrAwait.
     */
    private void awaitActivity(Class activityClass) {
        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), activityClass, (activity, code) -> closeOrAwait(activityClass, activity, code), ActivityTaskScheduler.DESTROYED);
    }

    /**
     * Waits for an exerciser activity of the given class to start before tracking how it ends.
     */
    private void openWhenActivityReady(Class activityClass) {
        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), activityClass, (activity, code) -> awaitActivityOrFail(activityClass, activity, code), ActivityTaskScheduler.STARTED);
    }

    /**
     * Adds a completion action to each editor launch. A launch into EditorActivity starts the
     * question-count tracking, and a launch into ProjectViewerActivity logs the opened file. A
     * launch with no component gives a null class name, which matches neither.
     */
    private final EditorBuilder.LaunchInterceptor editorInterceptor = new EditorBuilder.LaunchInterceptor() {

        @Override
        public boolean intercept(final EditorBuilder.EditorLaunch launch) {
            launch.addCompletionAction(new Runnable() {
                @Override
                public void run() {
                    final ComponentName com = launch.getIntent().getComponent();
                    final String className = com != null ? com.getClassName() : null;

                    if (Objects.equals(className, EditorActivity.class.getName())) {
                        recordEditorQcmCount();
                    } else if (Objects.equals(className, ProjectViewerActivity.class.getName())) {
                        host.logProjectEditor(launch.getEditor().getFile());
                    }
                }
            });
            return false;
        }
    };

    /**
     * Reacts only to purchase flow tasks, reading the product id from payload index 1 and the tag
     * from index 2. It logs through QcmMaker's analytics rather than host, and is attached only
     * once billing is ready.
     */
    ProcessListener processListener = new ProcessListener() {

        @Override
        public void onProcessFinished(tasks.ProcessTask task, String message) {
            Object finished = task;
            if (finished instanceof BillingManager.PurchaseFlowTask) {
                BillingManager.PurchaseFlowTask ptask = (BillingManager.PurchaseFlowTask) finished;
                final String pid = ptask.getPayload().getString(1);
                final String tag = ptask.getPayload().getString(2);
                QcmMaker.getAnalytics().logBillingCompleted(tag, pid, ptask.getState());
            }
        }
    };

    /**
     * Adds foreground time to two usage counters. For example, coming to the foreground at 1000 ms
     * and leaving at 61000 ms adds 60000 to both.
     */
    private final QcmMaker.ActivityVisibilityListener usageListener = new QcmMaker.ActivityVisibilityListener() {

        // Stays null until the first foreground event, so a background event before it logs
        // nothing. Only a later foreground event replaces it.
        Long startTime;

        @Override
        public void onVisibilityChanged(boolean foreground) {

            if (!foreground && startTime != null) {
                long spentTime = System.currentTimeMillis() - startTime;
                host.accumulateTime("total_usage_time", spentTime);
                host.accumulateTime("install_usage_time", spentTime);
            } else if (foreground)
                startTime = System.currentTimeMillis();
        }
    };

    /**
     * After a launch completes, ExerciseActivity and QuizActivity are tracked until they close,
     * PreviewerActivity logs a preview of the launcher's package, and any other target is ignored.
     */
    private final QuasatroLauncher.LaunchListener launchListener = new QuasatroLauncher.LaunchListener() {

        @Override
        public boolean onLaunch(QuasatroLauncher.LaunchRequest request) {

            request.addCallback(new Runnable() {
                @Override
                public void run() {
                    String className = request.getIntent().getComponent().getClassName();
                    Class cls;
                    if (className.equals(ExerciseActivity.class.getName())) {
                        cls = ExerciseActivity.class;
                    } else if (className.equals(QuizActivity.class.getName())) {
                        cls = QuizActivity.class;
                    } else {
                        if (className.equals(PreviewerActivity.class.getName())) {
                            host.logQuizPreview(request.getLauncher().getPackage());
                        }
                        return;
                    }
                    openWhenActivityReady(cls);
                }
            });
            return false;
        }
    };

    private Activity currentActivity() {
        return QcmMaker.getInstance().getForegroundActivity();
    }

    /**
     * Relies on the static instance, so install has to assign it before this runs. The bus
     * subscription covers the editor and exercise channels plus the edit and import signals
     * handled in handleSignal.
     */
    private void registerListeners() {
        QRunner.getInstance().registerStateListener(instance, 0);
        EventBus.getInstance().subscribe(instance, "editor.signal", "edit_warning"
                , "edit_error"
                , "exercise.signal"
                , "q_and_a_import_completed"
                , "q_and_a_import_forced");

        EditorBuilder.addGlobalInterceptor(editorInterceptor);
        QuasatroLauncher.addGlobalLaunchListener(launchListener);
        ConnectivityReceiver.addListener(QcmMaker.getInstance(), connectivityListener);
        QcmMaker.getInstance().addVisibilityListener(usageListener);
        // The billing listener is attached only once the ads state promise resolves and
        // BillingManager reports ready.
        Monetizer.getAdsStateProvider(QcmMaker.getInstance())
                .then(promiseResult -> onMonetizationReady((promise.Promise.PromiseResult) promiseResult));
    }

    private void onMonetizationReady(promise.Promise.PromiseResult result) {
        if (BillingManager.isReady())
            BillingManager.requireInstance().getExecutor().addProcessListener(processListener);
    }

    private final ConnectivityReceiver.NetworkListener connectivityListener = this::onConnectivityChanged;

    /**
     * Logs a change only while a foreground activity exists, with that activity's simple name as
     * the origin.
     */
    private void onConnectivityChanged(boolean connected) {
        Activity activity = QcmMaker.getInstance().getForegroundActivity();
        if (activity != null) {
            Bundle bundle = new Bundle();
            bundle.putString("origin", activity.getClass().getSimpleName());
            host.logEventWithContext("connectivity_changed", bundle, true);
        }
    }

    static QcmEventRouter instance;

    /**
     * Creates the router, stores it in the static field and registers its listeners, then returns
     * true.
     */
    public static boolean install(AnalyticsTracker host) {
        (instance = new QcmEventRouter(host)).registerListeners();
        return true;
    }

    QcmEventRouter(AnalyticsTracker host) {
        this.host = host;
    }

    TestManager getTestManager() {
        return QRunner.getInstance().getTestManager();
    }

    @Override
    public boolean onRunnerPrepare(String name) {
        return false;
    }

    /**
     * When a QuizActivity with a quiz view is in front, quiz view states switch the screen name.
     * Entering state 1 sets "quiz_correcter_snap", and going from 1 back to 0 sets
     * "quiz_exerciser". For example, states 0, 1, 0 give the snap screen, then the exerciser
     * screen, and 0 followed by 0 changes nothing. The activity captured here is the one in front
     * at prepare time.
     */
    @Override
    public boolean onRunnerPrepared(QRunner.PrepareResult result) {
        Activity activity = currentActivity();
        if (activity instanceof QuizActivity) {
            final QuizView qview = ((QuizActivity) activity).getQuizView();
            if (qview != null) {
                qview.addStateListener(new QuizView.StateListener() {
                    int lastState = 0;

                    @Override
                    public void onStateChanged(int newState) {
                        if (newState == 1) {
                            host.setScreen(activity, "quiz_correcter_snap");
                        } else if (newState == 0 && lastState == 1) {
                            host.setScreen(activity, "quiz_exerciser");
                        }
                        lastState = newState;
                    }
                });
            }
        }
        return false;
    }

    /**
     * Uses getCurrentActivity, while the screen methods use getForegroundActivity; "default" is
     * returned when there is none.
     */
    String currentActivityName() {
        Activity ac = QcmMaker.getInstance().getCurrentActivity();
        if (ac != null)
            return ac.getClass().getSimpleName();
        else
            return "default";
    }

    /**
     * Logs the start and sets the screen name to "quiz_exerciser" or "exam_exerciser" depending on
     * the foreground activity.
     */
    @Override
    public boolean onStartRunning(QPackage qPackage, Test test) {
        Activity activity = currentActivity();
        host.logTestStarted(currentActivityName(), test);
        host.setScreen(activity, (activity instanceof QuizActivity ? "quiz" : "exam") + "_exerciser");
        return false;
    }

    @Override
    public boolean onResetRunner(QPackage qPackage, Test test) {
        host.logTestReset(currentActivityName(), test);
        return false;
    }

    @Override
    public boolean onFinishRunning(QPackage qPackage, Test test) {
        host.logTestEnded(currentActivityName(), getTestManager());
        return false;
    }

    @Override
    public boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index) {
        return false;
    }

    @Override
    public boolean onRunningTimeOut(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerPaused(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerResume(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
        return false;
    }

    @Override
    public boolean onRunCanceled(QPackage qPackage, Test test) {
        return false;
    }

    private void onErrorDialogChoice(MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            host.logQaQxtDoc("when_error");
        }
    }

    private void onCorrectionDialogChoice(MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE)
            host.logIgnoreInvalidQa();
    }

    /**
     * Re-arms the destroyed wait with the original baseline, so the count still reflects the
     * editor's first start across recreations.
     */
    private void retryEditorCount(int initialNbr, Activity activity, int state) {
        waitForEditor(initialNbr);
    }

    /**
     * On a finishing editor, logs the questions added since the baseline, minus one if the last
     * question was never edited. For example, a baseline of 3, a file count of 6 and an unedited
     * last question give 2. The premium count is passed only when an active plan exists, otherwise
     * null.
     */
    private void onEditorClosed(int count, Activity activity, int state) {
        try {
            EditorActivity actv = (EditorActivity) activity;
            if (activity.isFinishing()) {
                QcmFile file = actv.getQcmFile();
                int nbr = file.getQcmCount() - count;

                if (!actv.getLastQcm().hasBeenEdited()) {
                    nbr = nbr - 1;
                }

                final ActivityRegistry.PremiumScreen service = (EditorSessionController) Monetizer.getAdsSuggestionStore().getService(activity, EditorSessionController.class);
                ActivityRegistry.PremiumPlan plan;
                Integer premiumQnaCount;

                if (service != null && (plan = service.getPlan()) != null && plan.isActive()) {
                    premiumQnaCount = plan.getCount();

                } else {
                    premiumQnaCount = null;
                }
                host.logQnaAdded(file, nbr, premiumQnaCount);
            } else {
                // The activity is being destroyed without finishing, so this waits for an activity
                // of the same class to resume before watching for its end again.
                ActivityTaskScheduler.scheduleCallback(activity.getApplication(), activity.getClass(), (act, st) -> retryEditorCount(count, act, st), ActivityTaskScheduler.RESUMED);
            }
        } catch (Exception e) {
            // Any failure, such as a cast or a null file, is caught so the callback ends without
            // logging.
            e.fillInStackTrace();
        }
    }

    private void awaitActivityAgain(Class activityClass, Activity activity, int s) {
        awaitActivity(activityClass);
    }

    /**
     * A finishing exerciser is logged as left, which needs the activity to be an ExerciserHolder.
     * Otherwise the wait is re-armed after the next resume of the same class.
     */
    private void closeOrAwait(Class activityClass, Activity activity, int state) {
        try {
            if (activity.isFinishing()) {
                ExerciserHolder holder = (ExerciserHolder) activity;
                host.logLeaveExerciser(holder);
            } else {
                ActivityTaskScheduler.scheduleCallback(activity.getApplication(), activity.getClass(), (act, st) -> awaitActivityAgain(activityClass, act, st), ActivityTaskScheduler.RESUMED);
            }
        } catch (Exception e) {
            e.fillInStackTrace();
        }
    }

}
