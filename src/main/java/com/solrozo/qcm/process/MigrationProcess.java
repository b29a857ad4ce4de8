/*
 * Copies a lazily supplied list of packages into a destination folder on a worker thread,
 * recording each item's failure and an overall result state. run calls QcmMaker's reader to write
 * each package to "<title>.qcm" inside the folder, after checking that the resolved target stays
 * inside it. For each item it hands a progress event to every registered listener through post.
 * The ExecutionJournal is state shared by run, onError and onFailed, and getResult returns it
 * before a result exists. While paused, the loop sleeps between items until it is resumed or
 * canceled.
 */
package com.solrozo.qcm.process;

import android.util.SparseArray;

import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.solrozo.qcm.engines.QcmMaker;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class MigrationProcess extends AdvancedThreadProcess<MigrationProcess.ExecutionJournal, Exception> {

    public interface ProgressionListener {

        /**
         * These per-item listener states are separate from the journal's overall states below.
         */
        public static int STATE_SUCCESS = 1;
        public static int STATE_FAILED = 0;

        void onProgress(List<QPackage> data, QPackage processedItem, int processedIndex, int state);
    }

    public interface ExecutionListener extends Callback, ProgressionListener {

    }

    public interface Callback extends ProcessCallback<ExecutionJournal, Exception> {

    }

    public static class ExecutionJournal {

        /**
         * run sets one of these at the end: success when no item failed, failed when every item
         * failed, partial success otherwise.
         */
        static final int STATE_SUCCESS = 255;
        static final int STATE_FAILED = 111;
        static final int STATE_PARTIAL_SUCCESS = 127;

        List<QPackage> data;
        int state;
        String destinationPath;
        /**
         * Keyed by the item's index in data; SparseArray keeps its keys sorted, so getErrorData
         * and getErrorIndex return items in list order.
         */
        final SparseArray<Exception> errorMap = new SparseArray<>();

        public List<QPackage> getData() {
            return data;
        }

        /**
         * Returns 0 until run has assigned data.
         */
        public int getDataCount() {
            return data != null ? data.size() : 0;
        }

        public String getDestinationPath() {
            return destinationPath;
        }

        public Exception getError(int errorIndex) {
            return errorMap.get(errorIndex);
        }

        public int getErrorCount() {
            return errorMap.size();
        }

        /**
         * Each error key is a position in data, so this needs run to have set data first.
         */
        public List<QPackage> getErrorData() {
            List<QPackage> data = new ArrayList<>();

            for (int i = 0; i < errorMap.size(); i++) {
                int index = errorMap.keyAt(i);
                data.add(this.data.get(index));
            }
            return data;
        }

        public List<Integer> getErrorIndex() {
            List<Integer> errorIndex = new ArrayList<>();

            for (int i = 0; i < errorMap.size(); i++)
                errorIndex.add(errorMap.keyAt(i));
            return errorIndex;
        }

        /**
         * One title per failed package, each followed by a newline; returns an empty string when
         * there are no errors.
         */
        public String getErrorTrace() {
            String trace = "";
            for (QPackage qPackage : getErrorData())
                trace += qPackage.getSummary().getTitle() + "\n";
            return trace;

        }


        public int getState() {
            return state;
        }


        public boolean hasError(int index) {
            return errorMap.get(index) != null;
        }

        public boolean hasErrors() {
            return errorMap.size() > 0;
        }

    }

    ExecutionJournal journal;
    ExecutionListener executionListener;
    final List<ProgressionListener> progressionListeners = new ArrayList<>();

    public MigrationProcess() {
        this.journal = new ExecutionJournal();
    }

    /**
     * The null check runs inside the posted Runnable, when post executes it, not when it is
     * queued.
     */
    private void dispatchProgression(final ProgressionListener executionListener, final List<QPackage> readables, final QPackage selected, final int index, final int state) {
        post(new Runnable() {
            @Override
            public void run() {
                if (executionListener != null)
                    executionListener.onProgress(readables, selected, index, state);
            }
        });
    }

    public void addProgressionListener(ExecutionListener listener) {
        synchronized (progressionListeners) {
            this.progressionListeners.add(listener);
        }
    }

    /**
     * Registers the one listener three ways: for progress events, in the field that
     * cancelExecutionListener reads, and as a superclass callback.
     */
    void setExecutionListener(ExecutionListener listener) {
        addProgressionListener(listener);
        this.executionListener = listener;
        super.addCallback(listener);
    }

    public void cancelExecutionListener() {
        removeCallback(executionListener);
        removeProgressionListener(executionListener);
    }

    @Override
    public ExecutionJournal getResult() {
        // Until the superclass holds a result, callers get the live journal, so they can read
        // progress while the copy is still running.
        if (super.getResult() == null)
            return journal;
        return super.getResult();
    }

    @Override
    public boolean isPaused() {
        // A paused flag only counts while a thread exists.
        return getThread() != null && paused;
    }

    @Override
    protected void onCancel() {
        super.onCancel();
        // Takes the same lock run holds while it walks the list, so the list is not cleared
        // partway through a dispatch.
        synchronized (progressionListeners) {
            progressionListeners.clear();
        }
        executionListener = null;
    }

    @Override
    protected void onError(Exception e) {
        super.onError(e);
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    @Override
    protected void onFailed(Throwable throwable) {
        super.onFailed(throwable);
        journal.state = ExecutionJournal.STATE_FAILED;
    }

    volatile boolean paused = false;

    @Override
    protected void onPaused() {

        // A pause request that arrives while nothing is running leaves the flag false.
        if (isRunning())
            paused = true;
    }

    @Override
    protected void onResume() {
        paused = false;

    }

    public boolean removeProgressionListener(ExecutionListener listener) {
        synchronized (progressionListeners) {
            return this.progressionListeners.remove(listener);
        }
    }

    @Override
    protected void run(ExecutionVariables variables) throws Exception {

        // The first variable supplies the packages to migrate lazily
        List<QPackage> copy = ((Callable<List<QPackage>>) variables.getVariable(0)).call();
        // The slash is needed because resolveDestination joins path and file name directly, e.g.
        // "/out" becomes "/out/" and then "/out/Quiz.qcm".
        String path = variables.getStringVariable(1);

        if (!path.endsWith("/"))
            path = path + "/";

        journal.destinationPath = path;
        journal.data = (List) copy;

        int index = 0;
        for (QPackage qPackage : copy) {

            try {
                // A failed destination check throws an IOException here, so the item is recorded
                // as an error in the catch below.
                QPackage newQpackage = QcmMaker.reader().copy(qPackage, resolveDestination(path, qPackage.getSummary().getTitle() + ".qcm"));

                synchronized (progressionListeners) {
                for (final ProgressionListener listener : progressionListeners) {
                    try {
                        dispatchProgression(listener, copy, newQpackage, index, ProgressionListener.STATE_SUCCESS);
                    } catch (Exception e) {
                        // If a dispatch throws, this index is marked failed even though the copy
                        // itself succeeded.
                        journal.errorMap.append(index, e);
                        e.printStackTrace();
                        dispatchProgression(listener, copy, newQpackage, index, ProgressionListener.STATE_FAILED);
                    }
                }
                }

                // Checked after each item and polled every 500 ms; a cancel returns before
                // notifySucceed, so no final state is set.
                while (paused) {
                    Thread.sleep(500);

                    if (isCanceled())
                        return;

                }


            } catch (InterruptedException e) {
                // Restores the interrupt flag before rethrowing; this item is not recorded in the
                // error map.
                Thread.currentThread().interrupt();
                throw e;
            } catch (Exception e) {
                journal.errorMap.append(index, e);
                e.printStackTrace();
                // A failed copy has no copy to report, so listeners get null with the failed
                // state.
                synchronized (progressionListeners) {
                    for (ProgressionListener listener : progressionListeners) {
                        dispatchProgression(listener, copy, null, index, ProgressionListener.STATE_FAILED);
                    }
                }
            }
            index++;


        }

        // With 3 items and 1 error the state is partial success; with 3 errors it is failed; an
        // empty list has no errors, so it counts as success.
        if (!journal.hasErrors())
            journal.state = ExecutionJournal.STATE_SUCCESS;
        else if (journal.getErrorCount() == copy.size())
            journal.state = ExecutionJournal.STATE_FAILED;
        else
            journal.state = ExecutionJournal.STATE_PARTIAL_SUCCESS;


        notifySucceed(journal);
    }

    /**
     * Compares canonical paths, so a title such as "../x" under "/a/b/" resolves to "/a/x.qcm",
     * which lacks the "/a/b/" prefix, and the call throws. When the check passes, it returns the
     * joined path, not the canonical one.
     */
    private static String resolveDestination(String path, String fileName) throws IOException {
        String basePath = new File(path).getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = new File(path + fileName).getCanonicalPath();
        if (!targetPath.startsWith(prefix)) {
            throw new IOException("Destination file is outside of the destination folder: " + fileName);
        }
        return path + fileName;
    }


}
