/*
 * Runs disk scans, deletions, reads and edits of QPackage files as background processes, all
 * started through one lazily created ProcessUnit. A scan may first have the Android media scanner
 * index a set of paths. A worker thread then fetches packages by searching filter paths, by
 * listing or by scanning, applies a filter and compares the result with a previous list. An
 * interceptor may consume the result before it is reported. Execution variables are positional
 * (config, filter, previous list, interceptor), and both ScanProcess and FetchDiskProcess read
 * them by those indexes, so callers must keep that order.
 */
package com.solrozo.qcm.managers;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.android.quasatro.core.process.AbsThreadProcess;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.interfaces.ResultInterceptor;
import com.solrozo.qcm.process.QPackageDeletionProcess;
import com.solrozo.qcm.process.QpackageEditProcess;
import com.solrozo.qcm.process.QpackageReadProcess;
import com.solrozo.qcm.utils.ToolKit;
import com.istat.freedev.processor.Process;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.istat.freedev.processor.utils.ProcessUnit;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import istat.android.base.interfaces.Filter;
import istat.android.base.utils.FilterableArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class QcmFileManager extends ProcessUnit {
    public static final String DIR_BLUETOOTH = "Bluetooth";
    static final String TAG = "qcmfilemanager";

    /**
     * Creates the instance on the first call; every later call returns that same object.
     */
    public static final QcmFileManager getInstance() {
        if (instance == null)
            instance = new QcmFileManager();
        return instance;
    }

    static QcmFileManager instance;

    /**
     * Supplies the context that the media scanner call in ScanProcess needs.
     */
    public Context getContext() {
        return QcmMaker.getInstance();
    }

    private QcmFileManager() {
        super(TAG);
    }

    public ScanProcess scanDisk() {
        return scanDisk(null, null, null, null);
    }

    public ScanProcess scanDisk(ScanCallback scanCallback) {
        return scanDisk(null, null, null, null, scanCallback);
    }

    public ScanProcess scanDisk(ScanConfig source, ScanCallback scanCallback) {
        return scanDisk(null, source, null, null, scanCallback);
    }

    public ScanProcess scanDisk(Filter<QPackage> filter, ScanCallback scanCallback) {
        return scanDisk(filter, null, null, null, scanCallback);
    }


    public ScanProcess scanDisk(Filter<QPackage> filter, ScanConfig config, List<QPackage> form, ResultInterceptor<List<QPackage>> resultInterceptor) {
        return scanDisk(filter, config, form, resultInterceptor, null);
    }

    /**
     * A null config becomes a default ScanConfig, so ScanProcess can read variable 0 without a
     * null check. The four values are passed as variables 0 to 3 in the order the scan processes
     * read them. The callback is attached only when it is non-null.
     */
    public ScanProcess scanDisk(Filter<QPackage> filter, ScanConfig config, List<QPackage> form, ResultInterceptor<List<QPackage>> resultInterceptor, ScanCallback scanCallback) {
        ScanProcess task = new ScanProcess();
        if (config == null)
            config = new ScanConfig();
        if (scanCallback != null)
            task.addCallback(scanCallback);
        execute(task, config, filter, form, resultInterceptor);
        return task;
    }


    /**
     * Deletes whatever QcmMaker.qpm().list() returns. That list comes from the Callable, so it is
     * not read at the moment this method is called.
     */
    public QPackageDeletionProcess proceedQpmErasing() {
        return proceedDeletion(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() throws Exception {
                return QcmMaker.qpm().list();
            }
        });
    }

    public QPackageDeletionProcess proceedDeletion(final List<QPackage> qPackages) {
        return proceedDeletion(qPackages, null);
    }

    /**
     * Wraps the fixed list in a Callable, so every deletion overload ends up in the Callable-based
     * one.
     */
    public QPackageDeletionProcess proceedDeletion(final List<QPackage> qPackages, QPackageDeletionProcess.Callback callback) {
        return proceedDeletion(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() throws Exception {
                return qPackages;
            }
        }, callback);
    }

    public QPackageDeletionProcess proceedDeletion(Callable<List<QPackage>> deletionData) {
        return proceedDeletion(deletionData,null);
    }

    /**
     * The callback goes to addCallback exactly as given, then the Callable is handed to the
     * deletion process as its only variable.
     */
    public QPackageDeletionProcess proceedDeletion(Callable<List<QPackage>> deletionData,QPackageDeletionProcess.Callback callback) {
            QPackageDeletionProcess task = new QPackageDeletionProcess();
        task.addCallback(callback);
        execute(task, deletionData);
        return task;
    }

    public QpackageReadProcess read(String uri, QpackageReadProcess.Callback callback) {
        QpackageReadProcess task = new QpackageReadProcess();
        task.addCallback(callback);
        execute(task, uri);
        return task;
    }

    /**
     * The edit process reports through the same callback type as a read.
     */
    public QpackageEditProcess edit(String uri, QpackageReadProcess.Callback callback) {
        QpackageEditProcess task = new QpackageEditProcess();
        task.addCallback(callback);
        execute(task, uri);
        return task;
    }

    /**
     * Does the actual fetch on its own thread. It reports the filtered list only when it differs
     * from the previous one, and null when nothing changed.
     */
    static class FetchDiskProcess extends AbsThreadProcess<List<QPackage>, Exception> {

        @Override
        protected Thread onCreateThread(final ExecutionVariables executionVariables) {
            return new Thread() {
                @Override
                public void run() {
                    try {

                        List<QPackage> qPackageList = null;

                        ScanConfig source = (ScanConfig) executionVariables.getVariable(0);
                        String[] path = source.getFilterPath();

                        Filter<QPackage> filter = (Filter<QPackage>) executionVariables.getVariable(1);
                        // Picks the source in this order: non-empty filter paths go to search(),
                        // then fetchUnique false goes to list(), and otherwise scan() runs. For
                        // example, a default ScanConfig has no filter paths and fetchUnique true,
                        // so it ends in scan().
                        if (path != null && path.length > 0) {
                            qPackageList = QcmMaker.reader().search(path);
                            Log.d(QcmFileManager.TAG, "search");
                        } else if (!source.isFetchUnique()) {
                            qPackageList = QcmMaker.reader().list();
                            Log.d(QcmFileManager.TAG, "list NOT unique");
                        } else {
                            qPackageList = QcmMaker.reader().scan();
                            Log.d(QcmFileManager.TAG, "list scan");
                        }

                        List<QPackage> packages = new FilterableArrayList<>(qPackageList, filter);
                        // The cancel check sits here and again just before notifying, so a
                        // cancelled or interrupted run reports nothing at all.
                        if (isCanceled() || isInterrupted())
                            return;
                        // Variable 2 is the caller's previous list, which may be null when the
                        // scan was started without one.
                        boolean differentOne = ToolKit.hasDiff(packages, (List<QPackage>) executionVariables.getVariable(2));

                        ResultInterceptor<List<QPackage>> resultInterceptor = (ResultInterceptor<List<QPackage>>) executionVariables.getVariable(3);
                        // An interceptor that returns true consumes the result, and the process
                        // then reports neither success nor failure.
                        if (resultInterceptor != null && resultInterceptor.onIntercept(packages))
                            return;

                        if (isCanceled() || isInterrupted())
                            return;
                        // null tells the scan process that nothing changed
                        notifySucceed(differentOne ? packages : null);
                    } catch (Exception e) {
                        // Any exception from the reader, the filter or the diff is reported as the
                        // failure reason.
                        notifyFailed(e);
                    }
                }
            };
        }

        public interface Callback extends ProcessCallback<List<QcmFile>, Exception> {
        }
    }

    /**
     * Front process handed to callers. It optionally waits for the media scanner, then runs a
     * FetchDiskProcess and relays that child's outcome as its own.
     */
    public class ScanProcess extends Process<List<QPackage>, Throwable> {
        FetchDiskProcess task;

        /**
         * Reported instead of success when the fetch finds no difference from the previous list.
         */
        public static final int STATE_FINISH_DATA_NO_CHANGE = -200;


        @Override
        protected void onResume() {

        }

        @Override
        protected void onPaused() {

        }

        @Override
        protected void onExecute(final ExecutionVariables executionVariables) {
            ScanConfig source = (ScanConfig) executionVariables.getVariable(0);
            if (source.shouldUseMediaScanner()) {
                final String[] paths = source.getMediaScanTaskPath();
                MediaScannerConnection.scanFile(QcmFileManager.this.getContext(), paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    // The counter lives in this listener and counts completed paths. The fetch
                    // starts on the completion that brings the count up to the number of paths;
                    // for example, with 3 paths the third callback triggers it, unless the scan
                    // has been cancelled.
                    int scanCount = 0;

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        scanCount++;
                        if (paths == null || paths.length <= scanCount && !ScanProcess.this.isCanceled())
                            fetchQcmFile(executionVariables);

                    }
                });
            } else
                fetchQcmFile(executionVariables);
        }

        private void fetchQcmFile(final ExecutionVariables executionVariables) {
            task = new FetchDiskProcess();
            // Passes the same four variables, in the same order, to the child fetch. Its error and
            // abort outcomes are forwarded unchanged.
            QcmFileManager.this.execute(task, executionVariables.getVariable(0), executionVariables.getVariable(1), executionVariables.getVariable(2), executionVariables.getVariable(3))
                    .catchException(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable reason) {
                            notifyError(reason);
                        }
                    })
                    .abortion(new PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void reason) {
                            notifyAborted();
                        }
                    })
                    .then(new PromiseCallback<List<QPackage>>() {
                        @Override
                        public void onPromise(List<QPackage> result) {
                            // A null result means the list was unchanged, so the no-change state
                            // is raised instead of success. A cancelled scan ignores the result.
                            if (!ScanProcess.this.isCanceled())
                                if (result != null)
                                    notifySucceed(result);
                                else
                                    notifyStateChanged(STATE_FINISH_DATA_NO_CHANGE, true);
                        }
                    });
        }

        @Override
        protected void onStopped() {

        }

        /**
         * Cancels the child fetch if it has started. During the media scan, task is still null,
         * and only the isCanceled check in the scan listener keeps the fetch from starting.
         */
        @Override
        protected void onCancel() {
            if (task != null)
                task.cancel();
        }

        /**
         * Always reports not paused, and the pause and resume hooks do nothing.
         */
        @Override
        public boolean isPaused() {
            return false;
        }


    }

    public static class ScanConfig {
        /**
         * Defaults to true, which selects scan() when no filter paths are set.
         */
        boolean fetchUnique = true;
        /**
         * Paths given to the media scanner before fetching. Any entry here turns media scanning
         * on.
         */
        final List<String> mediaScanPathTask = new ArrayList<>();
        /**
         * Paths that, when present, make the fetch use search() instead of list() or scan().
         */
        final List<String> scanResultFilter = new ArrayList<>();

        public boolean isFetchUnique() {
            return fetchUnique;
        }

        public void setFetchUnique(boolean fetchUnique) {
            this.fetchUnique = fetchUnique;
        }

        public ScanConfig appendToScanner(String path) {
            this.mediaScanPathTask.add(path);
            return this;
        }

        public ScanConfig appendToPathResultFilter(String path) {
            this.scanResultFilter.add(path);
            return this;
        }

        public ScanConfig appendToScanner(List<String> path) {
            this.mediaScanPathTask.addAll(path);
            return this;
        }

        public ScanConfig appendToPathResultFilter(List<String> path) {
            this.scanResultFilter.addAll(path);
            return this;
        }

        public boolean shouldUseMediaScanner() {
            return !mediaScanPathTask.isEmpty();
        }

        /**
         * Builds a new array from the list on each call.
         */
        public String[] getFilterPath() {
            return scanResultFilter.toArray(new String[scanResultFilter.size()]);
        }

        public String[] getMediaScanTaskPath() {
            return mediaScanPathTask.toArray(new String[mediaScanPathTask.size()]);
        }

    }

    /**
     * Receives the scan's list of packages, or a Throwable on failure.
     */
    public interface ScanCallback extends ProcessCallback<List<QPackage>, Throwable> {
    }

}
