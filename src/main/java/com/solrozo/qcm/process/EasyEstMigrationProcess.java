/*
 * Copies a list of packages into a destination folder on a background thread, reports each
 * package's outcome to progression listeners, and sums up the run in an ExecutionJournal. run
 * loads the list by calling a Callable given as variable 0 and reads the folder from variable 1.
 * It copies the packages one by one and stores each failure under that package's index in the
 * journal's error map. After each package it waits while paused. At the end it derives the journal
 * state from the error count and passes the journal to notifySucceed; getResult returns this same
 * journal until the base class holds a result.
 */
package com.solrozo.qcm.process;

import android.util.SparseArray;

import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class EasyEstMigrationProcess extends AdvancedThreadProcess<EasyEstMigrationProcess.ExecutionJournal, Exception> {
    ExecutionListener executionListener;
    /**
     * Guarded by its own monitor: adding, removing, clearing and both dispatch loops in run all
     * synchronize on it.
     */
    final List<ProgressionListener> progressionListeners = new ArrayList<>();
    ExecutionJournal journal = new ExecutionJournal();
    /**
     * Volatile so the wait loop in run sees changes made by onPaused and onResume.
     */
    volatile boolean paused = false;

    @Override
    protected void run(ExecutionVariables v) throws Exception {
        // The Callable runs on this thread, so if loading the list throws, run ends before any
        // journal field is set.
        Callable<List<QPackage>> callable = v.getVariable(0);
        List<QPackage> packages = callable.call();
        String destinationPath = v.getStringVariable(1);
        // Ensures the file name is appended as a child of the folder, e.g. "backup" becomes
        // "backup/" and a package titled "Math" is copied to "backup/Math.qcm".
        if (!destinationPath.endsWith("/")) destinationPath += "/";
        journal.destinationPath = destinationPath;
        journal.data = packages;
        // Position in packages, used as the error map key so that getErrorData can map each key
        // back with data.get(index); the finally block advances it even when a package fails.
        int currentIntIndex = 0;
        for (QPackage p : packages) {
            try {
                QPackage copy = QcmMaker.reader().copy(p, destinationPath + p.getSummary().getTitle() + ".qcm");
                synchronized (progressionListeners) {
                    for (ProgressionListener progressionListener : progressionListeners) {
                        try {
                            // Only exceptions thrown while posting are caught here, because
                            // onProgress itself runs later inside the posted Runnable.
                            dispatchProgression(progressionListener, packages, copy, currentIntIndex, ProgressionListener.STATE_SUCCESS);
                        } catch (Exception e) {
                            journal.errorMap.append(currentIntIndex, e);
                            e.printStackTrace();
                            dispatchProgression(progressionListener, packages, copy, currentIntIndex, ProgressionListener.STATE_FAILED);
                        }
                    }
                }

                // Checked after each package; while paused it polls cancellation every 500 ms, and
                // a cancel returns from run without calling notifySucceed.
                while (paused) {
                    Thread.sleep(500);
                    if (isCanceled()) return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and rethrows so the interrupt ends run; otherwise
                // the generic catch below would record it as a package error and keep looping.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                journal.errorMap.append(currentIntIndex, e);
                e.printStackTrace();
                // A failed copy has no copy to report, so listeners get null with the failed
                // state.
                synchronized (progressionListeners) {
                    for (ProgressionListener progressionListener : progressionListeners) {
                        dispatchProgression(progressionListener, packages, null, currentIntIndex, ProgressionListener.STATE_FAILED);
                    }
                }
            } finally {
                currentIntIndex += 1;
            }

        }

        // Example: 5 packages with 2 failures gives partial success, 5 failures gives failed, 0
        // gives success, and an empty list also gives success.
        if (!journal.hasErrors()) {
            journal.state = ExecutionJournal.STATE_SUCCESS;
        } else {
            if (journal.getErrorCount() == packages.size()) {
                journal.state = ExecutionJournal.STATE_FAILED;
            } else {
                journal.state = ExecutionJournal.STATE_PARTIAL_SUCCESS;
            }
        }

        notifySucceed(journal);
    }

    @Override
    protected void onFailed(Throwable t) {
        super.onFailed(t);
        // Marks the journal as failed after the base class handles the failure, so getResult's
        // fallback journal reports the failure.
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    /**
     * Posts the call instead of invoking it, so onProgress runs after the loop in run has already
     * moved on; a null listener is skipped.
     */
    private void dispatchProgression(final ProgressionListener listener, final List<QPackage> data, final QPackage copy, final int index, final int state) {

        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onProgress(data, copy, index, state);
            }
        });
    }

    @Override
    protected void onResume() {
        paused = false;
    }

    @Override
    protected void onPaused() {
        // A pause requested while the process is not running leaves the flag false.
        if (isRunning()) paused = true;
    }

    @Override
    public boolean isPaused() {
        // With no worker thread this reports false, even if the flag is still set.
        return getThread() != null && paused;
    }

    @Override
    protected void onCancel() {
        // Drops every listener and the execution listener, so any progress dispatched afterwards
        // reaches nobody.
        super.onCancel();
        synchronized (progressionListeners) {
            progressionListeners.clear();
        }
        executionListener = null;
    }

    @Override
    public ExecutionJournal getResult() {
        if (super.getResult() == null) return journal;
        return super.getResult();
    }

    /**
     * Detaches the execution listener from both the callback list and the progression list, but
     * leaves the field set.
     */
    public void cancelExecutionListener() {
        removeCallback(executionListener);
        removeProgressionListener(executionListener);
    }

    /**
     * Registers the same object in two roles: as a progression listener for per-package events and
     * as a process callback for the final result.
     */
    void setExecutionListener(ExecutionListener executionListener) {
        addProgressionListener(executionListener);
        this.executionListener = executionListener;
        super.addCallback(executionListener);
    }

    public void addProgressionListener(ExecutionListener progressionListener) {
        synchronized (progressionListeners) {
            progressionListeners.add(progressionListener);
        }
    }

    public boolean removeProgressionListener(ExecutionListener progressionListener) {
        synchronized (progressionListeners) {
            return progressionListeners.remove(progressionListener);
        }
    }

    /**
     * Holds the package list, the destination, the final state and the failures, keyed by package
     * index; the error getters that read data need data to have been set by run.
     */
    public static class ExecutionJournal {
        int state;
        List<QPackage> data;
        String destinationPath;
        final SparseArray<Exception> errorMap = new SparseArray<>();


        public List<QPackage> getData() {
            return data;
        }

        public int getDataCount() {
            return data != null ? data.size() : 0;
        }

        public String getDestinationPath() {
            return destinationPath;
        }

        public int getState() {
            return state;
        }

        /**
         * Whole-run states; they are separate from the per-package STATE_SUCCESS and STATE_FAILED
         * values in ProgressionListener.
         */
        static final int STATE_PARTIAL_SUCCESS = 127;
        static final int STATE_FAILED = 111;
        static final int STATE_SUCCESS = 255;


        public boolean hasError(int index) {
            return errorMap.get(index) != null;
        }

        public boolean hasErrors() {
            return errorMap.size() > 0;
        }

        public Exception getError(int index) {
            return errorMap.get(index);
        }

        public int getErrorCount() {
            return errorMap.size();
        }

        /**
         * SparseArray keeps its keys sorted, so the indices come back in ascending order.
         */
        public List<Integer> getErrorIndex() {
            List<Integer> index = new ArrayList<>();
            for (int i = 0; i < errorMap.size(); i++) {
                index.add(errorMap.keyAt(i));
            }
            return index;
        }

        public List<QPackage> getErrorData() {
            List<QPackage> errors = new ArrayList<>();
            for (int i = 0; i < errorMap.size(); i++) {
                int index = errorMap.keyAt(i);
                errors.add(data.get(index));
            }
            return errors;
        }

        /**
         * One failed package title per line, each followed by a newline; the result is an empty
         * string when there are no errors.
         */
        public String getErrorTrace() {
            String trace = "";
            List<QPackage> erros = getErrorData();
            for (QPackage p : erros) {
                trace += p.getSummary().getTitle() + "\n";
            }
            return trace;
        }
    }

    public interface Callback extends ProcessCallback<ExecutionJournal, Exception> {

    }

    /**
     * Receives both the final journal, as a process callback, and per-package progress, as a
     * progression listener.
     */
    public interface ExecutionListener extends Callback, ProgressionListener {

    }

    public interface ProgressionListener {
        int STATE_SUCCESS = 1;
        int STATE_FAILED = 0;

        void onProgress(List<QPackage> data, QPackage current, int index, int state);
    }
}
