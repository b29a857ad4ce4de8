package com.quasatro.core.engines;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.UriKeyPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The player engine (one per process): it prepares a package for a test (reading and opening it,
 * building its TestManager), runs the test clock and tells its state listeners about every step,
 * through the default RunnableDispatcher of Quasatro.
 */
public final class QRunner {
    public static final int EVENT_PREPARE = 0, EVENT_PREPARED = 1, EVENT_START = 2, EVENT_PAUSE = 3,
            EVENT_TIME_OUT = 4, EVENT_FINISH = 5, EVENT_RESET = 6, EVENT_RESUME = 7, EVENT_CANCEL = 8,
            EVENT_TIME_TICK = 9, EVENT_EXERCISE_CHANGED = 10;
    public static final int TICK_INTERVAL = 1000;

    /**
     * Reads the package at the pair's uri and opens its encryption with the pair's key; a
     * protected package without the right key is refused.
     */
    public static final Decoder<QPackage, UriKeyPair> DEFAULT_URI_DECODER = pair -> {
        QcmFile file = Quasatro.read(pair.getUri());
        if (file.getSummary() == null)
            throw new java.io.IOException("No readable package at " + pair.getUri());
        if (file.isEncryptionProtected() && !file.isEncryptionProtectionOpened()) {
            if (pair.getKey() == null || !file.openEncryptionProtection(pair.getKey()))
                throw new SecurityManager.IncorrectPasswordException(pair.getKey());
        }
        return file;
    };

    public interface QuestionnaireLoader {
        Questionnaire load(QPackage qPackage) throws Exception;
    }

    public static final QuestionnaireLoader DEFAULT_QUESTIONNAIRE_LOADER = QPackage::getQuestionnaire;

    public interface StateListener {
        boolean onRunnerPrepare(String label);

        boolean onRunnerPrepared(PrepareResult result);

        boolean onStartRunning(QPackage qPackage, Test test);

        boolean onResetRunner(QPackage qPackage, Test test);

        boolean onRunnerResume(QPackage qPackage, Test test);

        boolean onRunnerPaused(QPackage qPackage, Test test);

        boolean onRunCanceled(QPackage qPackage, Test test);

        boolean onFinishRunning(QPackage qPackage, Test test);

        boolean onRunnerTimeTick(QPackage qPackage, Test test);

        boolean onRunningExerciseChanged(QPackage qPackage, Test test, Exercise exercise, int index);

        boolean onRunningTimeOut(QPackage qPackage, Test test);
    }

    public static class DefaultStateListener implements StateListener {
        @Override
        public boolean onRunnerPrepare(String label) {
            return false;
        }

        @Override
        public boolean onRunnerPrepared(PrepareResult result) {
            return false;
        }

        @Override
        public boolean onStartRunning(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onResetRunner(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerResume(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerPaused(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunCanceled(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onFinishRunning(QPackage qPackage, Test test) {
            return false;
        }

        @Override
        public boolean onRunnerTimeTick(QPackage qPackage, Test test) {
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
    }

    /**
     * Told when an event could not be dispatched (no test to run, a listener failing), with the
     * event code.
     */
    public interface EventDispatchCanceledListener {
        void onEventDispatchCanceled(int reason);
    }

    public static class PrepareResult {
        final QPackage target;
        final Throwable error;

        public PrepareResult(QPackage target, Throwable error) {
            this.target = target;
            this.error = error;
        }

        public QPackage getTarget() {
            return target;
        }

        public Throwable getError() {
            return error;
        }

        public boolean hasError() {
            return error != null;
        }
    }

    static QRunner instance;

    final List<Object[]> stateListeners = new ArrayList<>();
    final List<EventDispatchCanceledListener> canceledListeners = new ArrayList<>();
    QuestionnaireLoader questionnaireLoader = DEFAULT_QUESTIONNAIRE_LOADER;
    QPackage lastRunQPackage;
    TestManager testManager;
    Timer timer;
    boolean preparing;

    private QRunner() {
    }

    public static synchronized QRunner getInstance() {
        if (instance == null)
            instance = new QRunner();
        return instance;
    }

    // --- listeners

    public void registerStateListener(StateListener listener) {
        registerStateListener(listener, 0);
    }

    public void registerStateListener(int priority, StateListener listener) {
        registerStateListener(listener, priority);
    }

    /**
     * Listeners are told in decreasing priority order, those of equal priority in register order.
     */
    public void registerStateListener(StateListener listener, int priority) {
        if (listener == null)
            return;
        synchronized (stateListeners) {
            unregisterStateListener(listener);
            int index = 0;
            while (index < stateListeners.size() && (int) stateListeners.get(index)[1] >= priority)
                index++;
            stateListeners.add(index, new Object[]{listener, priority});
        }
    }

    public boolean unregisterStateListener(StateListener listener) {
        synchronized (stateListeners) {
            return stateListeners.removeIf(entry -> entry[0] == listener);
        }
    }

    public void registerEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        synchronized (canceledListeners) {
            if (listener != null && !canceledListeners.contains(listener))
                canceledListeners.add(listener);
        }
    }

    public boolean unregisterEventDispatchCanceledListener(EventDispatchCanceledListener listener) {
        synchronized (canceledListeners) {
            return canceledListeners.remove(listener);
        }
    }

    interface Dispatch {
        boolean on(StateListener listener);
    }

    void dispatch(int event, Dispatch dispatch) {
        List<StateListener> listeners = new ArrayList<>();
        synchronized (stateListeners) {
            for (Object[] entry : stateListeners)
                listeners.add((StateListener) entry[0]);
        }
        Quasatro.post(() -> {
            try {
                for (StateListener listener : listeners)
                    dispatch.on(listener);
            } catch (RuntimeException e) {
                e.printStackTrace();
                notifyDispatchCanceled(event);
            }
        });
    }

    void notifyDispatchCanceled(int reason) {
        List<EventDispatchCanceledListener> listeners;
        synchronized (canceledListeners) {
            listeners = new ArrayList<>(canceledListeners);
        }
        for (EventDispatchCanceledListener listener : listeners)
            listener.onEventDispatchCanceled(reason);
    }

    // --- preparation

    public void useQuestionnaireLoader(QuestionnaireLoader loader) {
        this.questionnaireLoader = loader != null ? loader : DEFAULT_QUESTIONNAIRE_LOADER;
    }

    /**
     * Reads (with the decoder, else the default one) and opens the package, loads its
     * questionnaire and builds the test, restored from the copy sheet when one is given.
     */
    @SuppressWarnings("unchecked")
    public PrepareResult prepare(String uri, String password, Test.ExerciseSubmissionType submissionType, CopySheet state, Decoder decoder) {
        dispatch(EVENT_PREPARE, listener -> listener.onRunnerPrepare(uri));
        QPackage qPackage = null;
        try {
            Decoder<QPackage, UriKeyPair> uriDecoder = decoder != null ? decoder : DEFAULT_URI_DECODER;
            qPackage = uriDecoder.decode(new UriKeyPair(uri, password));
            prepare(qPackage, submissionType, state);
            PrepareResult result = new PrepareResult(qPackage, null);
            dispatch(EVENT_PREPARED, listener -> listener.onRunnerPrepared(result));
            return result;
        } catch (Exception e) {
            PrepareResult result = new PrepareResult(qPackage, e);
            dispatch(EVENT_PREPARED, listener -> listener.onRunnerPrepared(result));
            return result;
        }
    }

    public TestManager prepare(QPackage qPackage, Test.ExerciseSubmissionType submissionType, CopySheet state) throws Exception {
        stopClock();
        Questionnaire questionnaire = questionnaireLoader.load(qPackage);
        TestManager manager = new TestManager(qPackage, questionnaire);
        manager.runner = this;
        if (submissionType != null)
            manager.setSubmissionType(submissionType);
        if (state != null)
            manager.restore(state);
        this.lastRunQPackage = qPackage;
        this.testManager = manager;
        return manager;
    }

    /**
     * The same as prepare, on a new thread; onLoaded gets the package once read.
     */
    public Thread prepareAsync(String uri, String password, Test.ExerciseSubmissionType submissionType, CopySheet state, Decoder decoder, Callback<QPackage> onLoaded) {
        preparing = true;
        Thread thread = new Thread(() -> {
            try {
                PrepareResult result = prepare(uri, password, submissionType, state, decoder);
                if (onLoaded != null && !result.hasError())
                    Quasatro.post(() -> onLoaded.onComplete(result.getTarget()));
            } finally {
                preparing = false;
            }
        });
        thread.start();
        return thread;
    }

    public boolean isPrepared() {
        return testManager != null;
    }

    public boolean isPreparing() {
        return preparing;
    }

    public TestManager getTestManager() {
        return testManager;
    }

    public QPackage getLastRunQPackage() {
        return lastRunQPackage;
    }

    public Test getCurrentTest() {
        return testManager != null ? testManager.getCurrentTest() : null;
    }

    // --- run

    public boolean isRunning() {
        return testManager != null && testManager.isTestRunning();
    }

    public boolean isPaused() {
        return testManager != null && testManager.isPaused();
    }

    public boolean start() {
        if (testManager == null) {
            notifyDispatchCanceled(EVENT_START);
            return false;
        }
        if (!testManager.startTest())
            return false;
        Test test = testManager.getCurrentTest();
        dispatch(EVENT_START, listener -> listener.onStartRunning(lastRunQPackage, test));
        startClock();
        return true;
    }

    /**
     * Starts, then moves to the exercise at the given index (when given).
     */
    public boolean start(Integer exerciseIndex) {
        boolean started = start();
        if (started && exerciseIndex != null)
            selectExercise(exerciseIndex);
        return started;
    }

    public boolean selectExercise(int index) {
        if (testManager == null)
            return false;
        Test test = testManager.getCurrentTest();
        if (index < 0 || index >= test.getExerciseCount())
            return false;
        Exercise exercise = test.getExercise(index);
        dispatch(EVENT_EXERCISE_CHANGED, listener -> listener.onRunningExerciseChanged(lastRunQPackage, test, exercise, index));
        return true;
    }

    public boolean pause() {
        if (testManager == null || !testManager.pause())
            return false;
        stopClock();
        Test test = testManager.getCurrentTest();
        dispatch(EVENT_PAUSE, listener -> listener.onRunnerPaused(lastRunQPackage, test));
        return true;
    }

    public boolean resume() {
        if (testManager == null || !testManager.resume())
            return false;
        Test test = testManager.getCurrentTest();
        dispatch(EVENT_RESUME, listener -> listener.onRunnerResume(lastRunQPackage, test));
        startClock();
        return true;
    }

    /**
     * Ends the running test with its rated copy sheet (the manager tells the listeners).
     */
    public CopySheet finish() {
        if (testManager == null || !testManager.isTestRunning())
            return null;
        testManager.finishCurrentTest();
        return testManager.getTestCopySheet();
    }

    public boolean cancel() {
        if (testManager == null || !testManager.isTestRunning())
            return false;
        testManager.abortCurrentTest();
        return true;
    }

    /**
     * A new test on the same questionnaire, started again (the manager tells the listeners).
     */
    public boolean reset() {
        if (testManager == null)
            return false;
        testManager.resetTest(false);
        return true;
    }

    // --- told by the test manager of this runner

    void onTestFinished(TestManager manager) {
        if (manager != testManager)
            return;
        stopClock();
        Test test = manager.getCurrentTest();
        dispatch(EVENT_FINISH, listener -> listener.onFinishRunning(lastRunQPackage, test));
    }

    void onTestCanceled(TestManager manager) {
        if (manager != testManager)
            return;
        stopClock();
        Test test = manager.getCurrentTest();
        dispatch(EVENT_CANCEL, listener -> listener.onRunCanceled(lastRunQPackage, test));
    }

    void onTestReset(TestManager manager) {
        if (manager != testManager)
            return;
        stopClock();
        Test test = manager.getCurrentTest();
        dispatch(EVENT_RESET, listener -> listener.onResetRunner(lastRunQPackage, test));
        start();
    }

    /**
     * Stops the clock and forgets the prepared test.
     */
    public void release() {
        stopClock();
        testManager = null;
        lastRunQPackage = null;
    }

    synchronized void startClock() {
        stopClock();
        timer = new Timer("QRunnerClock", true);
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                onTick();
            }
        }, TICK_INTERVAL, TICK_INTERVAL);
    }

    synchronized void stopClock() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    void onTick() {
        TestManager manager = testManager;
        if (manager == null || !manager.isTestRunning() || manager.isPaused())
            return;
        Test test = manager.getCurrentTest();
        if (manager.updateTime()) {
            dispatch(EVENT_TIME_TICK, listener -> listener.onRunnerTimeTick(lastRunQPackage, test));
        } else {
            stopClock();
            dispatch(EVENT_TIME_OUT, listener -> listener.onRunningTimeOut(lastRunQPackage, test));
        }
    }

    // --- state

    public void saveInstanceState(Bundle bundle) {
        if (testManager == null || lastRunQPackage == null)
            return;
        bundle.put("qrunner_package_uri", lastRunQPackage.getUriString());
        bundle.put("qrunner_copy_sheet", testManager.getCurrentTest().getCopySheet().toString());
        bundle.put("qrunner_time_left", testManager.getCurrentTest().getTimeLeft());
        bundle.put("qrunner_started", testManager.wasTestStarted());
    }

    /**
     * Prepares again the package saved, with the answers saved; false when it can't be read.
     */
    public boolean restoreInstanceState(Bundle bundle) {
        String uri = bundle.getString("qrunner_package_uri");
        if (uri == null)
            return false;
        try {
            QPackage qPackage = lastRunQPackage != null && uri.equals(lastRunQPackage.getUriString()) ? lastRunQPackage : Quasatro.read(uri);
            String sheet = bundle.getString("qrunner_copy_sheet");
            TestManager manager = prepare(qPackage, null, sheet != null ? CopySheet.from(sheet) : null);
            manager.getCurrentTest().timeLeft = bundle.getLong("qrunner_time_left", manager.getCurrentTest().getTimeLeft());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
