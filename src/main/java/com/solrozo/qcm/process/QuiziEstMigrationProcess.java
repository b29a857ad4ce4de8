/*
 * Adds or removes a build-tool compatibility patch on each package of a list, and saves each
 * package, on a background thread. run loads the list from a Callable given as variable 0 and
 * reads the migration type from variable 1. Each failure is stored under its package index in an
 * ExecutionJournal, and every outcome is posted to progression listeners. After each package the
 * loop waits while paused. The final journal state is derived from the error count and passed to
 * notifySucceed; getResult returns this same journal until the base class holds a result.
 */
package com.solrozo.qcm.process;

import android.util.SparseArray;

import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.solrozo.qcm.utils.BuildToolCompatibilityUtils;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class QuiziEstMigrationProcess extends AdvancedThreadProcess<QuiziEstMigrationProcess.ExecutionJournal, Exception> {

    public static int TYPE_MIGRATION_PATCH_FOR_V3_AND_LOWER_COMPATIBILITY  = 1;
    public static int TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY  = 2;

    /**
     * Guarded by its own monitor for adding, removing, clearing, snapshotting and the failure
     * loop.
     */
    final List<ProgressionListener> progressionListeners = new ArrayList<>();
    ExecutionJournal journal = new ExecutionJournal();
    /**
     * Volatile so the wait loop in run sees changes made by onPaused and onResume.
     */
    volatile boolean paused = false;

    @Override
    protected void run(ExecutionVariables v) throws Exception {
        // Called on this thread; if it throws, run ends before the journal records the type or the
        // data.
        Callable<List<QPackage>> callable = v.getVariable(0);
        List<QPackage> packages = callable.call();
        int type = v.getIntVariable(1);
        journal.compatibilityType = type;
        journal.data = packages;
        int currentIntIndex = 0;
        for (QPackage p : packages) {
            try {
                // Only an exact match with the newest-compatibility type removes the patch; any
                // other value, including 1, applies it.
                if(type == TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY){
                    BuildToolCompatibilityUtils.removePatch(p, "compat_bt_3_and_lower");
                }else{
                    BuildToolCompatibilityUtils.applyPatch(p, "compat_bt_3_and_lower");
                }

                // The patch changes the package object itself, and the package is saved before any
                // success is reported.
                Quasatro.save(p);
                // Iterates over a copy taken under the lock, so listeners added or removed during
                // dispatch do not disturb the loop and the lock is not held while posting.
                List<ProgressionListener> snapshot;
                synchronized (progressionListeners) {
                    snapshot = new ArrayList<>(progressionListeners);
                }
                for (ProgressionListener progressionListener : snapshot) {
                    try {
                        dispatchProgression(progressionListener, packages, p, currentIntIndex, ProgressionListener.STATE_SUCCESS);
                    } catch (Exception e) {
                        // Only a failure while posting lands here; onProgress itself runs later
                        // inside the posted Runnable.
                        journal.errorMap.append(currentIntIndex, e);
                        e.printStackTrace();
                        dispatchProgression(progressionListener, packages, p, currentIntIndex, ProgressionListener.STATE_FAILED);
                    }
                }

                // Between packages, a paused run polls cancellation every 500 ms and returns
                // without calling notifySucceed if the process is canceled.
                while (paused) {
                    Thread.sleep(500);
                    if (isCanceled()) return;
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and rethrows so the interrupt ends the whole run
                // instead of being recorded as one package's error.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                journal.errorMap.append(currentIntIndex, e);
                e.printStackTrace();
                synchronized (progressionListeners) {
                    for (ProgressionListener progressionListener : progressionListeners) {
                        // Unlike a failed copy, a failed patch still has its package, so listeners
                        // receive p itself with the failed state.
                        dispatchProgression(progressionListener, packages, p, currentIntIndex, ProgressionListener.STATE_FAILED);
                    }
                }
            } finally {
                currentIntIndex += 1;
            }

        }

        // Example: 4 packages with 1 failure gives partial success, 4 failures gives failed, and
        // an empty list gives success.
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
        // Marks the journal as failed so getResult's fallback journal reports the failure.
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    @Override
    protected void onError(Exception error) {
        super.onError(error);
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    private void dispatchProgression(final ProgressionListener listener, final List<QPackage> data, final QPackage current, final int index, final int state) {
        // Each dispatch, whether for success or failure, first notifies a state change through the
        // base class and then posts onProgress.
        notifyStateChanged(31);
        post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onProgress(data, current, index, state);
            }
        });
    }

    @Override
    protected void onResume() {
        paused = false;
    }

    @Override
    protected void onPaused() {
        // A pause is ignored unless the process is running.
        if (isRunning()) paused = true;
    }

    @Override
    public boolean isPaused() {
        // Reports false when there is no worker thread, even if the flag is still set.
        return getThread() != null && paused;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Clears the listeners so progress dispatched after a cancel reaches no one.
        synchronized (progressionListeners) {
            progressionListeners.clear();
        }
    }

    @Override
    public ExecutionJournal getResult() {
        if (super.getResult() == null) return journal;
        return super.getResult();
    }

    /**
     * Returns this so calls can be chained before the process starts.
     */
    public QuiziEstMigrationProcess addProgressionListener(ProgressionListener progressionListener) {
        synchronized (progressionListeners) {
            progressionListeners.add(progressionListener);
            return this;
        }
    }

    public boolean removeProgressionListener(ProgressionListener progressionListener) {
        synchronized (progressionListeners) {
            return progressionListeners.remove(progressionListener);
        }
    }

    /**
     * Records which migration type ran, the packages, the final state, and failures keyed by
     * package index.
     */
    public static class ExecutionJournal {
        public int getCompatibilityType() {
            return compatibilityType;
        }

        int compatibilityType;
        int state;
        List<QPackage> data;
        final SparseArray<Exception> errorMap = new SparseArray<>();


        public List<QPackage> getData() {
            return data;
        }

        public int getDataCount() {
            return data != null ? data.size() : 0;
        }

       public int getState() {
            return state;
        }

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

        public List<Integer> getErrorIndex() {
            List<Integer> index = new ArrayList<>();
            for (int i = 0; i < errorMap.size(); i++) {
                index.add(errorMap.keyAt(i));
            }
            return index;
        }

        /**
         * Maps each failed index back into data, in ascending index order; it needs data to have
         * been set by run.
         */
        public List<QPackage> getErrorData() {
            List<QPackage> errors = new ArrayList<>();
            for (int i = 0; i < errorMap.size(); i++) {
                int index = errorMap.keyAt(i);
                errors.add(data.get(index));
            }
            return errors;
        }

        /**
         * One failed package title per line; the result is empty when no package failed.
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

    public interface ProgressionListener {
        int STATE_SUCCESS = 1;
        int STATE_FAILED = 0;

        void onProgress(List<QPackage> data, QPackage current, int index, int state);
    }
}
