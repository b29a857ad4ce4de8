/*
 * FileManager is a single shared task manager that runs quiz-package work in the background on its
 * executor: workspace scans, URI lookups, opening, saving, syncing, indexing, exporting and list
 * loading. Several operations register their task under a string key (a scan pid, "sync:" plus a
 * URI, "create_index:" plus a path), so a repeated request while the task is still known gets the
 * same task back through get(key, ...). When named execution throws, each such operation either
 * submits the task plainly or returns whatever task is already stored under the key. A workspace
 * scan runs as ScanProcess, which may first send a cached listing and then start a ScanTask; the
 * ScanTask may wait for the media scanner and then hands its arguments to a ScanJob thread.
 * Results travel back through promise callbacks and ScanListeners. Author, subject and level data
 * are merged by comparing updated-at timestamps.
 */
package app.engine;

import tasks.Executor;
import async.ProcessListener;
import promise.Promise;

import background.BackgroundTask;
import tasks.ProcessTask;

import app.core.QuasatroApp;
import app.events2.FilterableArrayList;
import app.licence.DeleteTask;
import app.editor.EditListener;
import app.licence.EditTask;
import app.licence.ReadTask;
import app.qcm.ui.MediaUtils;
import app.task.ThreadTask;
import app.util.FileUtils2;
import app.util.ParcelableHolder;
import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.TaskPromise;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import tasks.TaskManager;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import app.filter.ResultFilter;

import com.android.quasatro.core.interfaces.KnowledgeLevelRepository;
import com.android.quasatro.core.interfaces.SubjectRepository;
import callbacks.ResultCallback;

import functions.Predicate;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public class FileManager extends TaskManager {


    /**
     * The single instance, created on the first getInstance call and reused afterwards.
     */
    static FileManager instance;


    private FileManager() {
        // The name given to the TaskManager is the same string used as the log tag throughout this
        // class.
        super("qcmfilemanager");
    }


    /**
     * Arguments are submitted in the order options, predicate, list, filter, callback, which
     * differs from this method's parameter order. ScanTask and ScanJob read them by index in that
     * order, so the two must be changed together.
     */
    private ScanTask newScanTask(Predicate predicate, ScanOptions options, List list, ResultFilter filter, ResultCallback callback) {
        ScanTask scanTask = new ScanTask();
        submit(scanTask, options, predicate, list, filter, callback);
        return scanTask;
    }


    /**
     * Lists the user's files in the background and calls the callback for each package found. The
     * filter works inverted here: when it accepts the listing, the task returns an empty list
     * instead of the packages.
     */
    private Promise createFilteredTask(final ResultCallback callback, final ResultFilter filter) {
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected List compute(TaskContext ctx) {
                List packages = QuasatroApp.getUserEngine().listFiles(callback);
                // Returning an empty list rather than null lets onResult handlers check size() and
                // isEmpty() without a null check.
                if (filter != null && filter.accept(packages)) { // non è lecito nessuna operazione
                    return new ArrayList();
                }
                return packages;
            }
        };
        submit(task);
        return task;
    }

    public static final FileManager getInstance() {
        // Creates the instance lazily on first use. Later calls return the same object.
        return instance == null ? (instance = new FileManager()) : instance;
    }

    /**
     * The listener hears of every task run by this manager's executor.
     */
    public void addProcessListener(ProcessListener listener) {
        getExecutor().addProcessListener(listener);
    }

    public boolean removeProcessListener(ProcessListener listener) {
        // Returns the executor's own answer on whether the listener was registered.
        return getExecutor().removeProcessListener(listener);
    }

    public Promise scanUris(final Uri[] uris, final ResultCallback callback) {

        // Wraps the caller's callback so each found package is posted to the main thread before
        // delivery. With a null callback, findUris receives null.
        final ResultCallback callback2 = callback != null ? new ResultCallback<QPackage>() {

            @Override
            public void onResult(final QPackage output) {
                QcmMaker.postOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(output);
                    }
                });
            }
        } : null;
        BackgroundTask backgroundTask = new BackgroundTask() {
            @Override
            protected List compute(TaskContext ctx) {
                // The list returned by findUris becomes the result of the returned promise.
                return QuasatroApp.getUserEngine().findUris(uris, callback2);
            }
        };

        submit(backgroundTask);
        return backgroundTask;
    }

    public ScanProcess scanWorkspace(int flags, Predicate validator, List vault, ScanListener scanListener) {
        // Same as a filtered scan with no filter and no per-package callback.
        return scanWorkspaceFiltered(flags, validator, vault, scanListener, null);
    }

    public ScanProcess scanWorkspaceFiltered(int flags, Predicate validator, List vault, ScanListener scanListener, ResultFilter filter) {
        return startWorkspaceScan(flags, validator, vault, scanListener, filter, null);
    }


    public ScanProcess startWorkspaceScan(int flags, Predicate validator, List list, ScanListener scanListener, ResultFilter filter, ResultCallback callback) {

        // Scans are shared by this pid: flags, the validator's string form and the hash of the
        // list's string form. Example: flags 0x80 | 0x40 = 192 gives "192:<validator>:<hash>". Two
        // calls with equal flags, validator text and list text share one ScanProcess. list must be
        // non-null because toString is called on it.
        String pid = flags + ":" + validator + ":" + list.toString().hashCode();
        // If a process is already stored under the pid, it is reused and only the listener is
        // attached to it.
        ScanProcess process = get(pid, ScanProcess.class);
        if (process == null) {
            Log.d("qcmfilemanager", "ScanWorkspaceProcess-start:pid="+pid);
            process = new ScanProcess();
            try {
                getExecutor().executeNamed(pid, process, flags, validator, list, filter, callback);
            } catch (Executor.ExecutorException e) {
                // When named execution is refused, the same arguments are submitted plainly, so
                // the process still runs with flags, validator, list, filter and callback in the
                // order process() reads them.
                submit(process, flags, validator, list, filter, callback);
            }
        }
        // addListener ignores null and duplicates, so the same listener passed twice is notified
        // once.
        process.addListener(scanListener);
        return process;
    }

    public void applyAuthorIfNewer(QPackage qpackage, Author author) {
        // Not forced: an existing contributor with an equal or newer timestamp is kept.
        applyAuthor(qpackage, author, false);
    }

    public void onPackageSaved(QPackage qpackage, Author author) {
        applyAuthorIfNewer(qpackage, author);
    }

    public void onPackageSaveFailed(QPackage qpackage, Author author, boolean force) {
        // The caller decides through force whether the stored contributor is overwritten
        // regardless of timestamps.
        applyAuthor(qpackage, author, force);
    }

    public Promise register(QPackage qPackage) {
        // Goes through createIndex, so registering the same package URI twice while indexing
        // reuses the keyed task.
        return createIndex(qPackage);
    }

    public boolean unregister(String uri) {
        return QuasatroApp.getUserEngine().unregisterPath(uri);
    }

    public void applyAuthor(QPackage qpackage, Author author, boolean force) {


        QSummary summary = qpackage.getSummary();
        if (author != null) {
            Author last = summary.getContributorById(author.getId());

            if (last != null) {
                Uri uri = last.photoUri != null ? Uri.parse(last.photoUri) : null;
                // A missing photo URI counts as not local.
                boolean photoIsLocal = uri != null && Objects.equals(uri.getScheme(), ContentResolver.SCHEME_FILE);
                if (!photoIsLocal && last.getUpdatedAtTimeStamp() >= author.getUpdatedAtTimeStamp() && !force) {
                    return;
                }
            }
            try {
                summary.setAuthor(author);
                MediaUtils.getAuthorPhoto(qpackage);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean saveWithAuthor(final QcmFile file, final Author author) throws IOException, IllegalAccessException {
        // ensureAccess may request permission or open encryption using stored passwords. A false
        // result aborts before anything is written.
        if(!ensureAccess(file)){
            throw new IllegalAccessException("It seems that you don't have yet a full access to the given qcm file, no suitable unlock password (read and/or write) was found for this quiz.");
        }
        // The author is applied before save() so the written file carries it. The method only
        // returns true; failures surface as exceptions.
        applyAuthorIfNewer(file, author);
        file.save();
        return true;
    }

    public promise.Promise saveWithAuthorTask(final QcmFile file,final  Author author){
        // Exceptions thrown by saveWithAuthor inside compute belong to the background task. The
        // task is wrapped in a TaskPromise for the caller.
        tasks.Task task = submit(new BackgroundTask() {
            @Override
            protected Boolean compute(TaskContext ctx) throws IOException, IllegalAccessException {
                return saveWithAuthor(file, author);
            }
        });
        return new TaskPromise(task);
    }

    public Promise syncFile(QcmFile file) {
        return syncFileWithCheck(file, false);
    }

    public Promise syncFileWithCheck(final QcmFile file, final boolean checkChange) {

        // One sync task per file URI. checkChange is not part of the key, so a second call with a
        // different flag while the first is stored gets the first task.
        String key = "sync:" + file.getUriString();
        Promise process = get(key, Promise.class);

        if (process == null) {
            final BackgroundTask task = new BackgroundTask() {
                @Override
                protected Boolean compute(TaskContext ctx) {
                    // With checkChange set, equal results from lastModifiedAt(false) and
                    // lastModifiedAt(true) make the task fail instead of syncing.
                    if (checkChange && file.lastModifiedAt(false) == file.lastModifiedAt(true)) {
                        throw new IllegalArgumentException("There is no change into file.lastModified");
                    }

                    // The signature is read before sync. The task result is true only when sync
                    // changed it. Example: "a1" before and "b2" after gives true; unchanged gives
                    // false. Objects.equals also covers null signatures.
                    String lastSign = file.getSummary().getLastComputedSignature();
                    boolean fileIsLocal = FileUtils2.isDownloadsOrExternalPath(file.getUriString());
                    // For paths that FileUtils2 does not report as Downloads or external,
                    // lastModifiedAt() is called before sync and its return value is not used.
                    if (!fileIsLocal) {
                        file.lastModifiedAt();
                    }
                    file.sync();
                    return !Objects.equals(lastSign, file.getSummary().getLastComputedSignature());
                }
            };
            process = task;
            try {
                getExecutor().executeNamed(key, task);
            } catch (Executor.ExecutorException e) {
                submit(task);
            }
        }

        return process;
    }


    public Promise syncSummaryIndex(final QPackage qPackage, final boolean weak) {

        // The key falls back to "unknown" when no package is given, so such calls share one key.
        String key = "sync_index:"+(qPackage != null ? qPackage.getUriString() : "unknown");
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Void compute(TaskContext ctx) {
                // Subject rule: if the repository lacks the subject or holds an older one, the
                // package's subject is merged in. Otherwise the stored one replaces the package's,
                // unless weak is set and both timestamps are equal. Example: stored 50, package
                // 50, weak gives no change; not weak gives the stored instance.
                QSummary summary = qPackage.getSummary();
                Subject subject = summary.getSubject();
                KnowledgeLevel level = summary.getLevel();
                if(subject != null){
                    SubjectRepository provider = QuasatroApp.getAppDirEngine().getSubjects();
                    Subject found  = provider.findById(subject.getId());
                    if(found == null || found.getUpdatedAtTimeStamp()<subject.getUpdatedAtTimeStamp()){
                        provider.merge(subject);
                    } else {
                        if(!weak || found.getUpdatedAtTimeStamp() > subject.getUpdatedAtTimeStamp()){
                            summary.setSubject(found);
                        }
                    }
                }

                if(level != null){
                    KnowledgeLevelRepository provider = QuasatroApp.getAppDirEngine().getLevels();
                    KnowledgeLevel found  = provider.findById(level.getId());
                    if(found == null || found.getUpdatedAtTimeStamp()<level.getUpdatedAtTimeStamp()){
                        // The level is copied and its difficulty set to -1 before merging. The
                        // repository entry therefore carries no per-package difficulty, while the
                        // package keeps its own level object and difficulty.
                        level = level.copy();
                        level.setDifficulty(-1);
                        provider.merge(level);
                    } else {
                        if(!weak || found.getUpdatedAtTimeStamp() > level.getUpdatedAtTimeStamp()){
                            // The package's difficulty is copied onto the stored level object
                            // before it is attached to the summary, so the summary keeps its
                            // per-package difficulty.
                            found.setDifficulty(level.getDifficulty());
                            summary.setKnowledgeLevel(found);
                        }
                    }
                }
                return null;
            }
        };
        try {
            // The returned promise is the executor's. On refusal, the method returns whatever task
            // get finds under the same key.
            return getExecutor().executeNamed(key, task);
        } catch (Executor.ExecutorException e) {
            e.printStackTrace();
            return get(key, Promise.class);
        }
    }

    public boolean ensureAccess(QcmFile file){
        // The permission check comes first. If it fails, only the owner-password request runs, and
        // its result is returned without checking encryption in this call. Encryption is opened
        // only when permission is already held.
        if(!file.isUserHasPermission(63)){
            return requestPermission(file);
        } else if(file.isEncryptionProtected() && !file.isEncryptionProtectionOpened()){
            return openEncryptionProtection(file);
        }
        return true;
    }

    public boolean requestPermission(QcmFile file){
        // Permission requests use the owner password provider. Encryption uses the user password
        // provider instead.
        return file.requestPermission(63, QcmMaker.getInstance2().getOwnerPasswordProvider().getPassword(file));
    }

    public boolean openEncryptionProtection(QcmFile file){
        return file.openEncryptionProtection(QcmMaker.getInstance2().getUserPasswordProvider().getPassword(file));
    }

    public Promise createIndex(final QPackage qPackage) {

        // createIndex, createIndexForFile and createIndexForPath share the "create_index:" prefix,
        // so a package URI string equal to a path maps to the same key.
        String key = "create_index:"+(qPackage != null ? qPackage.getUriString() : "null");
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Void compute(TaskContext ctx) {
                QuasatroApp.getUserEngine().indexPackage(qPackage);
                return null;
            }
        };
        try {
            return getExecutor().executeNamed(key, task);
        } catch (Executor.ExecutorException e) {
            e.printStackTrace();
            return get(key, Promise.class);
        }
    }

    public Promise createIndexForFile(final File file){

        // A null file yields the key "create_index:null", the same key createIndex uses for a null
        // package.
        String key = "create_index:"+(file != null ? file.getAbsolutePath() : "null");
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Void compute(TaskContext ctx) {
                QuasatroApp.getUserEngine().indexFile(file);
                return null;
            }
        };
        try {
            return getExecutor().executeNamed(key, task);
        } catch (Executor.ExecutorException e) {
            e.printStackTrace();
            return get(key, Promise.class);
        }
    }

    public Promise createIndexForPath(final String path){

        String key = "create_index:"+path;
        BackgroundTask task = new BackgroundTask() {
            @Override
            protected Void compute(TaskContext ctx) {
                QuasatroApp.getUserEngine().indexPath(path);
                return null;
            }
        };
        try {
            return getExecutor().executeNamed(key, task);
        } catch (Executor.ExecutorException e) {
            e.printStackTrace();
            return get(key, Promise.class);
        }
    }

    public EditTask exportPackage(String path, String header, String iconUri, Author author) {
        return exportPackageWithListener(path, header, iconUri, author, null);
    }

    public EditTask exportPackageWithListener(String path, String header, String iconUri, Author author, EditListener listener) {
        EditTask task = new EditTask(listener);
        // EditTask reads its arguments in the order path, header, iconUri, author.
        submit(task, path, header, iconUri, author);
        return task;
    }

    public Context getAppContext() {
        // The application object returned by QcmMaker.getInstance2 serves as the Context, for
        // example for permission checks and the media scanner.
        return QcmMaker.getInstance2();
    }

    public DeleteTask runCallable(Callable<List<QPackage>> callable) {
        return runCallableWithCallback(callable, null);
    }

    public DeleteTask runCallableWithCallback(Callable<List<QPackage>> callable, DeleteTask.DeleteListener listener) {
        DeleteTask task = new DeleteTask();
        // The listener is passed through unchanged, including the null that runCallable supplies.
        task.addCallback(listener);
        submit(task, callable);
        return task;
    }

    public DeleteTask loadCachedList() {

        // Runs the memory engine's getAll through the same DeleteTask path that runCallable uses.
        return runCallable(new Callable<List<QPackage>>() {

            @Override
            public List<QPackage> call() {
                return QuasatroApp.getMemoryEngine().getAll();
            }
        });
    }


    public Promise saveFile(final QcmFile qpackage){
        return saveFileAs(qpackage, null);
    }

    public Promise saveFileAs(final QcmFile qpackage, final String path) {

        // A null path saves in place and returns the same object. Otherwise the result is whatever
        // saveAs(path) returns.
        return submit(new BackgroundTask() {

            @Override
            protected QPackage compute(TaskContext ctx) throws IOException {
                if (path != null) {
                    return qpackage.saveAs(path);
                } else {
                    qpackage.save();
                    return qpackage;
                }
            }
        });
    }


    public ReadTask openUri(Uri uri) {
        // A null URI becomes a null location for the ReadTask.
        return openPath(uri != null ? uri.toString() : null);
    }


    public ReadTask openPath(String uriLocation) {
        return openPathWithName(uriLocation, null);
    }

    public ReadTask openPathWithName(String uriLocation, String name) {
        return openPathWithListener(uriLocation, name, null);
    }

    public ReadTask openPathWithListener(String uriLocation, String name, ResultCallback callback) {

        ReadTask task = new ReadTask();
        // ReadTask reads its arguments in the order location, name, callback.
        submit(task, uriLocation, name, callback);
        return task;
    }

    public ScanTask scanWithOptions(Predicate validator, ScanOptions pathList, List vault, ResultFilter filter) {
        // Same as newScanTask without a per-package callback.
        return newScanTask(validator, pathList, vault, filter, null);
    }

    public interface ScanListener {

        /**
         * complete is the flag passed by the caller. lastSign is the summed hashCode of the
         * package signatures that produced this list.
         */
        void onScanProgress(List<QPackage> packages, boolean complete, int lastSign);
    }

    /**
     * Defaults: fullScan is true and recursive is false. ScanProcess adds paths from its flags.
     * ScanJob searches instead of scanning when keywords is non-empty.
     */
    public static class ScanOptions {

        boolean fullScan = true;
        final List<String> paths = new ArrayList<>();
        final List<String> keywords = new ArrayList<>();
        boolean recursive = false;

        public ScanOptions addPath(String path) {
            paths.add(path);
            return this;
        }

        public String[] getKeywords(){
            return keywords.toArray(new String[keywords.size()]);
        }

        public String[] getPaths() {
            return paths.toArray(new String[paths.size()]);
        }

        public boolean isFullScan() {
            return fullScan;
        }

        public void setFullScan(boolean fullScan) {
            this.fullScan = fullScan;
        }

        public boolean hasPaths() {
            return !paths.isEmpty();
        }
    }

    public class ScanTask extends tasks.Promise {

        /**
         * Holds the ScanJob started by runScan, so cancelling this task also cancels the running
         * job.
         */
        ScanJob currentScan;

        @Override
        protected void onCancel() {

            if(currentScan != null){
                currentScan.cancel();
            }
        }

        @Override
        protected void execute(final TaskContext ctx) {
           // Index 0 is the ScanOptions, by the submit order in newScanTask.
           final  ScanOptions options = (ScanOptions) ctx.get(0);
            final Context context = getAppContext();
            // With paths and storage permission, the Android media scanner is asked to scan the
            // paths first, and the package scan starts from its completion callback. Otherwise the
            // scan starts at once.
            if (options.hasPaths() && PermissionUtils.hasStoragePermission(context)) {

                final String[] paths = options.getPaths();
                MediaScannerConnection.scanFile(context, paths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    // Counts completion callbacks; the media scanner calls back once per scanned
                    // path.
                    int count = 0;

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        count++;
                        // the scan starts once every path has been indexed by the media scanner
                        if (paths == null || paths.length <= count && !isCancelled()) {
                            runScan(ctx);
                        }
                    }
                });
            } else {
                runScan(ctx);
            }
        }


        private void runScan(final TaskContext ctx) {

            // All five arguments are passed on to the ScanJob in the same order. This task then
            // fails, finishes or completes as the job does.
            currentScan = new ScanJob();
            FileManager.this.submit(currentScan, ctx.get(0), ctx.get(1), ctx.get(2), ctx.get(3), ctx.get(4))
                    .onFault(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable result) {
                            fail(result);
                        }
                    })
                    .onFinish(new PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void result) {
                            finish();
                        }
                    })
                    .onResult(new PromiseCallback<List>() {
                        @Override
                        public void onPromise(List result) {
                            // Results that arrive after cancellation are dropped. A null list is
                            // reported as an unchanged finish.
                            if (!isCancelled()) {
                                if(result != null) {
                                    complete(result);
                                } else {
                                    finishWith(-200, true);
                                }
                            }
                        }
                    }).onTimeout(new PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise result) {
                    // A timeout ends the task the same way as a null result.
                    finishWith(-200, true);
                }
            }, -200);
        }
    }

    /**
     * Does the scanning on a dedicated thread created for ThreadTask, reading the arguments
     * ScanTask forwarded.
     */
    static class ScanJob extends ThreadTask {

        @Override
        protected Thread createThread(final TaskContext ctx) {

            Thread thread = new Thread() {

                @Override
                public void run() {
                    try {
                        final ScanOptions scanOptions = (ScanOptions) ctx.get(0);
                        final String[] keywords = scanOptions.getKeywords();
                        Predicate predicate = (Predicate) ctx.get(1);
                        final List vault = (List) ctx.get(2);
                        ResultCallback callback = (ResultCallback) ctx.get(4);


                        List<QPackage> packages = null;
                        // Picks one source: a keyword search if keywords exist, the already known
                        // packages when fullScan is off, or a disk scan that honours recursive and
                        // reports each package to the callback.
                        if(keywords != null && keywords.length >0){
                            packages = QuasatroApp.getUserEngine().searchPackages(keywords);
                            Log.d("qcmfilemanager", "search");
                        } else if(!scanOptions.isFullScan()){
                            packages = QuasatroApp.getUserEngine().getAllPackages();
                            Log.d("qcmfilemanager", "list NOT unique");
                        } else {
                            packages = QuasatroApp.getUserEngine().scanPackages(null, scanOptions.recursive, callback);
                            Log.d("qcmfilemanager", "list scan");
                        }

                        // The packages are wrapped together with the predicate before comparison
                        // and delivery.
                        FilterableArrayList filterableArrayList = new FilterableArrayList(packages, predicate);

                        if (isCancelled() || isInterrupted()) {
                            return;
                        }
                        // Whether the filtered list differs from the vault decides between
                        // delivering it and finishing as unchanged.
                        boolean changed = UriHelper.packagesChanged(filterableArrayList, vault);

                        ResultFilter filter = (ResultFilter) getArg(3);

                        // A filter that accepts the list cancels the job. Otherwise the list is
                        // delivered only if it changed; an unchanged list ends with
                        // finishWith(-200, true) and no list.
                        if (filter == null || !filter.accept(filterableArrayList)) {

                            if (!isCancelled() && !isInterrupted()) {
                                if(changed) {
                                    complete(filterableArrayList);
                                } else {
                                    finishWith(-200, true);
                                }
                            }
                        } else {
                            // non eseguire nessuna operazione
                            cancel();
                        }
                    } catch (Exception e) {
                        // Any exception in the thread is reported as a failure of this job.
                        notifyFailure(e);
                    }
                }
            };
            return thread;
        }
    }

    /**
     * Runs one workspace scan for any number of ScanListeners. It turns flags into ScanOptions,
     * then either compares the known packages against the vault, or sends a cached listing first
     * and a fresh scan afterwards. It tracks signature hash sums to decide what to report on
     * timeout.
     */
    public class ScanProcess extends ProcessTask {

        private List<ScanListener> listeners = new ArrayList<>();
        /**
         * Once set, listeners stop receiving notifications.
         */
        private boolean finished = false;
        /**
         * The last cached results delivered, used as the fallback when the fresh scan times out.
         */
        List<QPackage> lastResults;
        /**
         * Running sum of signature hashCodes from the fresh scan. It starts at 0 and int overflow
         * wraps.
         */
        final ParcelableHolder hashSum = new ParcelableHolder();
        /**
         * The same sum computed over the cached listing, compared with hashSum on timeout.
         */
        final ParcelableHolder cachedHashSum = new ParcelableHolder();

        /**
         * Filters the packages, appends them to the vault copy, notifies listeners with complete
         * set, and completes the process with the filtered list.
         */
        private List<QPackage> collectResults(List<QPackage> packages, List vault, Predicate validator, int sign) {
            FilterableArrayList filterableArrayList = new FilterableArrayList(packages, validator);
            vault.addAll(filterableArrayList);

            notifyListeners(filterableArrayList, true, sign);
            complete(filterableArrayList);
            return filterableArrayList;
        }

        private void notifyListeners(List<QPackage> packages, boolean complete, int sign) {
            // Listeners are called only while finished is false. Only a call with complete false
            // sets finished, and every call here passes true.
            if (!finished) for (final ScanListener listener : listeners) {
                listener.onScanProgress(packages, complete, sign);
            }
            if (!complete) {
                finished = true;
            }
        }

        private void forwardResults(List<QPackage> packages, List vault, Predicate validator, int sign) {
            collectResults(packages, vault, validator, sign);
        }

        private void scanWithListeners(final Predicate validator, final ScanOptions options, final List<QPackage> vault2, final ResultFilter filter, final ResultCallback callback2) {
            final long time = System.currentTimeMillis();

            FileManager.this.newScanTask(validator, options, vault2, filter, new ResultCallback<QPackage>() {
                @Override
                public void onResult(QPackage output) {
                    // Adds this package's signature hashCode to the sum. Example: hashes 10 and 20
                    // give 30.
                    hashSum.setValue((Integer) hashSum.getValueOfTypeOr(Integer.class, 0) + output.getSummary().getLastComputedSignature().hashCode());
                    if (callback2 != null) callback2.onResult(output);
                }
            })
                    .onResult(new PromiseCallback<List>() {
                        @Override
                        public void onPromise(List result) {
                            // Listeners get the fresh list tagged with the accumulated signature
                            // sum before the process completes with it.
                            notifyListeners(result, true, (Integer) hashSum.getValueOfTypeOr(Integer.class, 0));
                            complete(result);
                        }
                    })
                    .onFault(new PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable result) {
                            notifyFailure(result);
                        }
                    })
                    .onFinish(new PromiseCallback<Void>() {
                        @Override
                        public void onPromise(Void result) {
                            // When the scan task finishes, this process is cancelled.
                            cancel();
                        }
                    })
                    .onTimeout(new PromiseCallback<ScanTask>() {
                        @Override
                        public void onPromise(ScanTask result) {

                            // On timeout: if the two sums compare equal or nothing was cached, the
                            // process finishes as unchanged. Otherwise it completes with the
                            // cached results.
                            if (cachedHashSum.equals(hashSum) || lastResults == null || lastResults.isEmpty()) {
                                finishWith(-200, true);
                            } else {
                                complete(lastResults);
                            }
                        }
                    }, -200);
        }

        boolean addListener(ScanListener listener) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
                return true;
            }
            return false;
        }

        @Override
        protected void process(final TaskContext ctx) {

            // Indices follow startWorkspaceScan's argument order: flags, validator, list, filter,
            // callback.
            final int flags = ctx.getInt(0);
            final Predicate validator = (Predicate) ctx.get(1);

            final List<QPackage> vault = (List<QPackage>) ctx.get(2);
            // The work uses a copy, so addAll and clear below never change the caller's list.
            final List<QPackage> vault2 = vault == null || vault.isEmpty() ? new ArrayList<QPackage>() : new ArrayList<QPackage>(vault);
            final ResultFilter filter = (ResultFilter) ctx.get(3);
            final ResultCallback callback = (ResultCallback) ctx.get(4);

            final ScanOptions options = new ScanOptions();

            // 0x80: scan the engine's own directories
            if ((flags & 0x80) != 0) {
                List<File> dirs = QuasatroApp.getUserEngine().getDirectories();
                for (File file : dirs) {
                    options.addPath(file.getAbsolutePath());
                }
            }
            // 0x40: scan the public Downloads and Bluetooth directories
            if ((flags & 0x40) != 0) {
                options.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
                options.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            }
            // 0x200: only compare the already known packages
            if((flags & 0x200) != 0){
                options.setFullScan(false);
            }


            // Non-full mode sends results only when known packages exist and differ from the
            // vault, and the filter does not accept them. The list is passed through dispatch
            // together with its signature hash.
            if(!options.isFullScan()) {
                final List<QPackage> packages = QuasatroApp.getUserEngine().getAllPackages();
                if(!packages.isEmpty()){
                    try {
                        if(UriHelper.packagesChanged(packages, vault2)){
                            if(filter != null && filter.accept(packages)){
                                return;
                            }
                            final int packHash = UriHelper.hashSignatures(packages);
                            final List<QPackage> packs = packages;
                            dispatch(new Runnable() {
                                @Override
                                public void run() {
                                    forwardResults(packs, vault2, validator, packHash);
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            } else if (!PermissionUtils.shouldPromptStorage(getAppContext()) && options.isFullScan()) {
                final long time2 = System.currentTimeMillis();
                // send first cached results
                FileManager.this.createFilteredTask(new ResultCallback<QPackage>() {
                    @Override
                    public void onResult(QPackage output) {
                        // If a package was updated after its cached icon file was written, the
                        // file is deleted and getBitmapFor is called for the icon. Example:
                        // summary updated at 2000 and file modified at 1500 leads to deletion.
                        cachedHashSum.setValue((Integer) cachedHashSum.getValueOfTypeOr(Integer.class, 0) + output.getSummary().getLastComputedSignature().hashCode());
                        final PictureCache cache = QuasatroApp.getUserEngine().getPictureCache();
                        File file = cache.getFileFor(output, output.getSummary().getIconUri());
                        if (file != null && file.exists()) {
                            if (output.getSummary().getUpdatedAtTimeStamp() > file.lastModified()) {
                                if (file.delete())
                                    cache.getBitmapFor(output, output.getSummary().getIconUri());
                            }
                        }
                        if (callback != null) callback.onResult(output);
                    }
                }, new ResultFilter() {

                    @Override
                    public boolean accept(List result) {

                        // The cached listing is kept only when it differs from the vault and the
                        // caller's filter does not accept it. On a difference the vault copy is
                        // cleared so collectResults refills it. Otherwise true is returned and the
                        // listing becomes empty.
                        if (UriHelper.packagesChanged(result, vault2)) {
                            vault2.clear();
                            if (filter == null || !filter.accept(result)) {
                                return false;
                            }
                        }
                        return true;
                    }
                })

                        .onResult(new PromiseCallback<List>() {
                            @Override
                            public void onPromise(List result) {
                                Log.d("qcmfilemanager", "=========>cached-scan time spent=" + new SimpleDateFormat("ss:SSS").format(new Date(System.currentTimeMillis() - time2)) + " , size" + result.size());
                                // send cached results
                                if (!result.isEmpty())
                                    lastResults = collectResults(result, vault2, validator, (Integer) cachedHashSum.getValueOfTypeOr(Integer.class, 0));
                            }
                        })
                        .onComplete(new PromiseCallback<Promise>() {
                            @Override
                            public void onPromise(Promise result) {

                                //launch checked scan with listeners
                                scanWithListeners(validator, options, vault2, filter, null);
                            }

                        });
            } else {
                scanWithListeners(validator, options, vault2, filter, callback);
            }
        }
    }

}
