/*
 * Builds and launches an Android editor activity for a document file given by URI, with fluent
 * setters collecting the intent settings, the launch target, password providers, interceptors and
 * error handlers. createEditor returns an EditorSession cached per Context, and its openWith
 * submits a LaunchTask to the TaskManager. The task reads the file, requires write support, builds
 * the intent, unlocking permission and encryption with the first non-empty password from the
 * providers, then applies the target and modifiers and checks that some activity resolves. On
 * success the session adds snapshot extras, runs interceptors in order and starts the activity
 * unless one intercepts; on failure the error goes to the error handlers in order. The task stores
 * the file it read in the builder's file field, which a session then exposes through getFile.
 */
package com.android.quasatro.core.app.editor;

import tools.Cache;
import promise.Promise;

import tasks.Task;
import tasks.TaskManager;
import async.ResultCallback;
import crypto.ExceptionType;
import modifiers.IntentModifier;
import background.BackgroundTask;
import app.util2.StringUtils;
import app.util.CommonUtils;
import app.util.ResultPromise;
import app.util.TaskPromise;
import app.task.WorkerTask;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import lombok.SneakyThrows;

public class EditorBuilder {

    /**
     * Shared by every builder in the process; the constructor copies their current contents, so
     * entries added later reach only builders created afterwards.
     */
    static final ConcurrentLinkedQueue globalInterceptors = new ConcurrentLinkedQueue();
    static final ConcurrentLinkedQueue globalErrorHandlers = new ConcurrentLinkedQueue();

    /**
     * uri must be set before createEditor, and every package, Uri, string and path setter writes
     * it. A null action makes buildIntent fall back to ACTION_EDIT, and packageName is the last
     * choice when execute picks the launch target.
     */
    String uri, action, packageName;
    /**
     * Null until a LaunchTask has run execute, which replaces it with a fresh read on every
     * launch.
     */
    private QcmFile file;
    /**
     * Providers are tried in insertion order and the first non-empty password wins. The set
     * methods replace the whole list and the add methods append; null providers are never stored.
     */
    final List userPasswordProviders = Collections.synchronizedList(new ArrayList());
    final List ownerPasswordProviders = Collections.synchronizedList(new ArrayList());
    final List activityHooks = Collections.synchronizedList(new ArrayList());
    /**
     * Applied in insertion order in execute, after the launch target is set; the first modifier
     * whose apply returns true stops the rest.
     */
    final List intentModifiers = Collections.synchronizedList(new ArrayList<IntentModifier>());

    /**
     * Boxed so that null can mean "never set", in which case the intent keeps its default flags.
     */
    Integer flags;
    /**
     * putExtras and putExtra merge into this bundle, while setExtras replaces it with a copy.
     */
    Bundle extras = new Bundle();
    /**
     * The three target fields are kept mutually exclusive by their setters, and execute checks
     * them in the order editorClass, component, packageName.
     */
    Class editorClass;
    ComponentName component;
    /**
     * Used as the intent type; an empty value leaves the intent without a type.
     */
    String mimeType = "application/qcm";
    /**
     * While null, snapshot lookups are skipped: isOpenable returns false and hasSnapshot resolves
     * to false.
     */
    String snapshotRepository;
    EditorAuthor author;
    TestRunnerProvider testRunnerProvider;
    /**
     * Always written into the launch intent, even when false.
     */
    boolean restoreFromSnapshot = false;

    /**
     * A listener is registered as both an interceptor and an error handler by setListener.
     */
    public interface LaunchListener extends LaunchInterceptor, ErrorHandler {
    }

    /**
     * Interceptors run in registration order once the intent is built, and the first one that
     * returns true keeps the activity from being started by the session.
     */
    public interface LaunchInterceptor {

        /**
         * @param pendingEditor the intent for the editorClass .
         * @return true if the launch was intercepted to prevent normal flow of
         * steps, or false to continue launch the target editorClass.
         */
        public boolean intercept(EditorLaunch pendingEditor);

    }

    /**
     * Handlers run in registration order when the launch task fails, and the first one that
     * returns true stops the rest.
     */
    public interface ErrorHandler {

        /**
         * Give you the opportunity to handle error in cases like the target editorClass can't be found,
         * password for the qcm file is incorrect, etc.
         *
         * @param throwable The error that occurred.
         * @return true if the error is consumed and must not propagate. false otherwise.
         */
        public boolean handleError(EditorSession editor, Throwable throwable);

    }

    /**
     * Per-builder lists in call order; global entries are copied in first.
     */
    final List interceptors = new ArrayList();
    final List errorHandlers = new ArrayList();

    /**
     * Because the global entries are copied here, they run before anything added later through
     * addInterceptor, addErrorHandler or setListener.
     */
    public EditorBuilder() {
        if (!globalErrorHandlers.isEmpty()) {
            errorHandlers.addAll(globalErrorHandlers);
        }

        if (!globalInterceptors.isEmpty()) {
            interceptors.addAll(globalInterceptors);
        }
    }

    public static boolean addGlobalInterceptor(LaunchInterceptor interceptor) {
        return addGlobalInterceptorAt(interceptor, -1);
    }

    /**
     * Builders that already exist are not affected, since they copied the global queue when they
     * were constructed.
     */
    public static boolean addGlobalInterceptorAt(LaunchInterceptor interceptor, int index) {
        return CommonUtils.addToQueue(globalInterceptors, interceptor, true, index);
    }

    /**
     * Fills the intent from the builder fields, then unlocks the file, throwing SecurityException
     * when a required password is missing or rejected; that exception fails the launch task. The
     * list parameters shadow the fields, and execute passes the fields in. For example, with owner
     * providers returning "" and then "pw", the loop skips the empty result and tries "pw".
     */
    private Intent buildIntent(QcmFile qcmFile, List userPasswordProviders, List ownerPasswordProviders) {

        Intent intent = new Intent();

        intent.setAction(action == null ? Intent.ACTION_EDIT : action);
        if (flags != null)
            intent.setFlags(flags);

        if (!TextUtils.isEmpty(mimeType))
            intent.setType(mimeType);

        // setDataAndType is used with the type already set because Intent.setType clears the data
        // and setData clears the type, so setting them one at a time would lose one of them.
        if (!StringUtils.isEmpty(qcmFile.getUriString()))
            intent.setDataAndType(Uri.parse(qcmFile.getUriString()), intent.getType());

        // Extras are copied before the password extras, so an "ownerPassword" or "userPassword"
        // key placed in extras is overwritten by the unlocked password.
        if (extras != null && !extras.isEmpty()) {
            intent.putExtras(extras);
        }

        if (author != null) {
            // Cast to Parcelable so the author is written through EditorAuthor's own parcel
            // format.
            intent.putExtra("editor_author", (Parcelable) author);
        }

        if (qcmFile.getSummary().isPermissionProtected()) {
            String ownerPassword = null;
            if (ownerPasswordProviders != null) {
                for (Cache provider : (List<Cache>) ownerPasswordProviders) {
                    // If every provider returns an empty value, ownerPassword ends up holding the
                    // last provider's value and the check below fails.
                    ownerPassword = provider.provide(qcmFile);
                    if (!StringUtils.isEmpty(ownerPassword)) {
                        break;
                    }
                }
            }

            // Both conditions must hold: a non-empty password, and requestPermission accepting it
            // with the code 63; a wrong password therefore fails the same way as no password.
            if (!StringUtils.isEmpty(ownerPassword) && qcmFile.requestPermission(63, ownerPassword)) {
                intent.putExtra("ownerPassword", ownerPassword);

            } else {
                throw new SecurityManager.SecurityException("qcm file at location : " + qcmFile.getUriString() + " is editing permission locked. You should submit a password to get editing permission granted");
            }

        }

        // Skipped when the file's encryption protection is already open, so an unencrypted or
        // already opened file needs no user password.
        if (!qcmFile.isEncryptionProtectionOpened()) {

            String userPassword = null;
            if (userPasswordProviders != null) {
                for (Cache provider : (List<Cache>) userPasswordProviders) {
                    userPassword = provider.provide(qcmFile);
                    if (!StringUtils.isEmpty(userPassword)) {
                        break;
                    }
                }
            }

            // Only a password that actually opens the protection is put into the intent.
            if (!StringUtils.isEmpty(userPassword) && qcmFile.openEncryptionProtection(userPassword)) {
                intent.putExtra("userPassword", userPassword);
            } else {
                throw new SecurityManager.SecurityException("qcm file at location : " + qcmFile.getUriString() + " is encrypted. You should submit a password to decrypt it.");
            }

        }

        return intent;
    }

    /**
     * Returns false as soon as a handler consumes the error, and true when none did, including
     * when the list is empty.
     */
    private boolean dispatchError(EditorSession editor, Throwable throwable) {
        for (ErrorHandler handler : (List<ErrorHandler>) errorHandlers) {
            if (handler.handleError(editor, throwable)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true when the launch should proceed, meaning no interceptor returned true; an empty
     * list also gives true.
     */
    private boolean dispatchIntercept(EditorLaunch editor) {
        for (LaunchInterceptor interceptor : (List<LaunchInterceptor>) interceptors) {
            if (interceptor.intercept(editor)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces all existing owner providers; passing null leaves none, so a permission-protected
     * file then fails in buildIntent.
     */
    public EditorBuilder setOwnerPasswordProvider(Cache ownerPasswordProvider) {
        ownerPasswordProviders.clear();
        if (ownerPasswordProvider != null) {
            ownerPasswordProviders.add(ownerPasswordProvider);
        }

        return this;
    }

    public EditorBuilder setPackageFile(QPackage packageFile) {
        // Keeps only the package's URI string, not the package itself; the launch task reads the
        // file again from this URI.
        uri = packageFile.getUriString();
        return this;
    }

    public EditorBuilder setPackage(QPackage packageFile) {
        return setPackageFile(packageFile);
    }

    public EditorBuilder setQPackage(QPackage packageFile) {
        return setPackageFile(packageFile);
    }

    public EditorBuilder withPackage(QPackage packageFile) {
        return setPackageFile(packageFile);
    }

    public EditorBuilder setUri(Uri fileUri) {
        uri = fileUri.toString();
        return this;
    }

    public EditorBuilder setUriString(String fileUri) {
        uri = fileUri;
        return this;
    }

    public EditorBuilder setRestoreFromSnapshot(boolean value) {
        this.restoreFromSnapshot = value;
        return this;
    }

    public EditorBuilder setFileUri(Uri fileUri) {
        uri = fileUri.toString();
        return this;
    }

    /**
     * Stored as given, with no conversion to a URI; the launch task passes it unchanged to the
     * file reader.
     */
    public EditorBuilder setFilePath(String path) {
        uri = path;
        return this;
    }

    public EditorBuilder useDefaultSnapshotRepository() {
        return setSnapshotRepository("default_snapshot_repository");
    }

    public EditorBuilder setSnapshotRepository(String id) {
        this.snapshotRepository = id;
        return this;
    }

    /**
     * Wraps a fixed password in a provider that returns it for every file, replacing any existing
     * user providers.
     */
    public EditorBuilder setUserPassword(final String password) {
        return setUserPasswordProvider(new Cache() {
            @Override
            public String provide(Object object) {
                return passwordFor((QcmFile) object);
            }

            public String passwordFor(QcmFile file) {
                return password;
            }
        });
    }

    public EditorBuilder setUserPasswordProvider(Cache userPasswordProvider) {
        userPasswordProviders.clear();
        if (userPasswordProvider != null) {
            userPasswordProviders.add(userPasswordProvider);
        }

        return this;
    }

    public LaunchTask launch(Context context) {
        // open ends in launchWithCallback with a null callback, so no result callback is
        // registered.
        return createEditor(context).open();
    }

    public LaunchTask start(Context context) {
        return launch(context);
    }

    /**
     * Starts a launch immediately, exactly as launch does.
     */
    public LaunchTask setContext(Context context) {
        return launch(context);
    }

    public LaunchTask launchWithCallback(Context context, final LaunchCallback callback) {
        return createEditor(context).openWith(callback);
    }

    /**
     * Replaces the previous listener in both lists, and the new one is appended after any handlers
     * and interceptors already present.
     */
    public EditorBuilder setListener(LaunchListener listener) {
        if (this.listener != null) {
            interceptors.remove(this.listener);
            errorHandlers.remove(this.listener);
        }

        this.listener = listener;
        addErrorHandler(listener);
        addInterceptor(listener);
        return this;
    }

    public EditorBuilder setTestRunnerProvider(TestRunnerProvider testRunnerProvider) {
        this.testRunnerProvider = testRunnerProvider;
        return this;
    }

    /**
     * Remembered only so that the next setListener call can remove it from both lists.
     */
    LaunchListener listener;

    /**
     * Appended after the global entries, and the same handler may be added more than once.
     */
    public EditorBuilder addErrorHandler(ErrorHandler errorHandler) {
        errorHandlers.add(errorHandler);
        return this;
    }

    public EditorBuilder addInterceptor(LaunchInterceptor interceptor) {
        interceptors.add(interceptor);
        return this;
    }

    /**
     * Unlike setOwnerPasswordProvider, this keeps the existing providers and tries the new one
     * last.
     */
    public EditorBuilder addOwnerPasswordProvider(Cache ownerPasswordProvider) {
        if (ownerPasswordProvider != null) {
            ownerPasswordProviders.add(ownerPasswordProvider);
        }

        return this;
    }

    public EditorBuilder addIntentModifier(IntentModifier intentModifier) {
        intentModifiers.add(intentModifier);
        return this;
    }

    public EditorBuilder addUserPasswordProvider(Cache userPasswordProvider) {
        if (userPasswordProvider != null) {
            userPasswordProviders.add(userPasswordProvider);
        }
        return this;
    }

    /**
     * The session from the last createEditor call, reused only for the very same Context.
     */
    private EditorSession cachedEditor;

    /**
     * Returns the cached session when the Context is the identical object; otherwise it builds a
     * new session and carries over the cached openable result, which does not depend on the
     * Context. For example, a call with activity A and then one with activity B gives B a new
     * session that keeps A's openable value.
     */
    public EditorSession createEditor(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Given Context can't be Null");
        }

        if (this.uri == null) {
            throw new IllegalStateException("No QcmFile or QcmFile_URI defined," +
                    " you should define a QPackage instance or an QcmFile uri to edit before requesting for an Editor.");
        }

        Boolean openable = null;
        if (cachedEditor != null) {
            openable = cachedEditor.openable;
            if (context == cachedEditor.context) {
                return cachedEditor;
            }
        }

        cachedEditor = new EditorSession(context);

        if (openable != null) {
            cachedEditor.openable = openable;
        }

        return cachedEditor;
    }

    /**
     * Created lazily, one per builder, and it reads the builder's owner password providers at call
     * time.
     */
    public PermissionChecker getPermissionChecker() {
        if (permissionChecker == null) {
            permissionChecker = new PermissionChecker();
        }
        return permissionChecker;
    }

    /**
     * Keys in the given bundle override keys with the same name already present; a null or empty
     * bundle is ignored.
     */
    public EditorBuilder putExtras(Bundle extras) {
        if (extras != null && !extras.isEmpty()) {
            this.extras.putAll(extras);
        }
        return this;
    }

    public EditorBuilder putExtra(String key, String value) {
        this.extras.putString(key, value);
        return this;
    }

    public EditorBuilder setInsertOrEditAction() {
        this.action = "android.intent.action.INSERT_OR_EDIT";
        return this;
    }

    /**
     * A null author leaves any previous author in place; otherwise the author is copied into a
     * parcelable EditorAuthor.
     */
    public EditorBuilder setAuthor(Author author) {
        if (author != null) {
            this.author = new EditorAuthor(author);
        }

        return this;
    }

    /**
     * Clearing the other target fields ensures that a later setEditorClass overrides an earlier
     * setComponent, and the reverse for setComponent.
     */
    public EditorBuilder setEditorClass(Class editorClass) {
        this.editorClass = editorClass;
        this.packageName = null;
        this.component = null;

        return this;
    }

    public EditorBuilder setActivityClass(Class editorClass) {
        return setEditorClass(editorClass);
    }

    public EditorBuilder target(Class editorClass) {
        return setEditorClass(editorClass);
    }

    public EditorBuilder setComponent(ComponentName fullClassName) {
        this.component = fullClassName;
        this.packageName = null;
        this.editorClass = null;
        return this;
    }

    /**
     * Stores a copy, so keys later added to the caller's bundle are not seen; null resets the
     * extras to an empty bundle.
     */
    public EditorBuilder setExtras(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        this.extras = new Bundle(extras);
        return this;
    }

    /**
     * These flags replace the intent's flags in buildIntent, and start then adds
     * FLAG_ACTIVITY_NEW_TASK when the context is not an Activity.
     */
    public EditorBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public EditorBuilder setOwnerPassword(final String password) {
        return setOwnerPasswordProvider(new Cache() {
            @Override
            public String provide(Object object) {
                return passwordFor((QcmFile) object);
            }

            public String passwordFor(QcmFile file) {
                return password;
            }

        });
    }

    /**
     * The returned list is copied into a Parcelable list extra, so each element must be
     * Parcelable. Any listed exception escapes execute and fails the launch task.
     */
    public interface TestRunnerProvider {
        List getTestRunners(QPackage qPackage)
                throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType;
    }

    /**
     * Thrown by execute when the file's supported-operation flags lack bit value 2.
     */
    public static class UnsupportedWriteException extends QException {

        public final QPackage packageFile;

        public UnsupportedWriteException(QPackage qPackage) {
            super("The given QPackage instance doesn't support writing operation");
            this.packageFile = qPackage;
        }

    }

    public interface LaunchCallback extends ResultCallback {

    }

    /**
     * Passed to the interceptors before the activity starts. An interceptor that returns true can
     * keep this object, add completion actions and call start itself later.
     */
    public class EditorLaunch {

        Intent intent;
        Context context;
        final List completionActions;

        EditorLaunch(Context context, Intent intent) {
            this.completionActions = new ArrayList();
            this.intent = intent;
            this.context = context;
        }

        public EditorLaunch addCompletionAction(Runnable completionAction) {
            if (completionAction != null) {
                completionActions.add(completionAction);
            }
            return this;
        }

        /**
         * Through createEditor, which returns the cached session when the Context is the same one.
         */
        public EditorSession getEditor() {
            return EditorBuilder.this.createEditor(context);
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * Android requires FLAG_ACTIVITY_NEW_TASK when starting an activity from a non-Activity
         * context. Completion actions run synchronously after startActivity returns, and not at
         * all if it throws.
         */
        public void start() {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            context.startActivity(intent);
            if (!completionActions.isEmpty())
                for (Runnable runnable : (List<Runnable>) completionActions) {
                    runnable.run();
                }
        }

    }

    /**
     * Binds a Context to the builder's settings; snapshot lookups use the builder's current
     * repository id and uri each time they are called.
     */
    public class EditorSession {

        Context context;
        EditorSnapshotManager manager;

        /**
         * Three states: null means not yet computed, and true or false is the cached answer from
         * isOpenable.
         */
        Boolean openable;

        EditorSession(Context context) {
            this.context = context;
            this.manager = EditorSnapshotManager.getInstance();
        }

        /**
         * The restore flag is always written, and the repository id only when one is set.
         */
        private void applySnapshotExtras(Intent intent) {
            intent.putExtra("restore_from_snapshot_if_exists", restoreFromSnapshot);
            if (snapshotRepository != null)
                intent.putExtra("snapshot_shooter_id", snapshotRepository);
        }

        public Promise hasSnapshot() {
            // With no repository id, this resolves at once without starting a background task.
            if (snapshotRepository == null) {
                return ResultPromise.newSuccessPromise(false);
            }

            return TaskPromise.runTaskNow(new BackgroundTask() {
                @Override
                protected Boolean doInBackground(Task.TaskContext context) {
                    EditorSnapshotManager.SnapshotRepository snapshotRepository = getHandle();
                    return snapshotRepository != null && snapshotRepository.delete(uri);
                }
            });
        }

        public Class getEditorClass() {
            return editorClass;
        }

        public EditorSnapshotManager.SnapshotRepository getHandle() {
            return manager.getRepository(snapshotRepository);
        }

        public EditorSnapshotManager.SnapshotHandle getDescriptor() {
            return manager.getHandle(snapshotRepository);
        }


        public QcmFile getFile() {
            return file;
        }

        public String getUri() {
            return EditorBuilder.this.uri;
        }

        /**
         * When there is no repository id, returns false without caching it, so a later id can
         * still be looked up. Otherwise it checks the repository once and caches the result, which
         * createEditor also hands on to sessions for other contexts.
         */
        public boolean isOpenable() {
            if (openable != null) {
                return openable;
            }

            if (snapshotRepository == null) {
                return false;
            }

            EditorSnapshotManager.SnapshotRepository repository = getHandle();
            return openable = repository != null && repository.exists2(uri);
        }

        public LaunchTask open() {
            // launchWithCallback calls createEditor with this session's context, which returns
            // this same session, so openWith runs here with a null callback.
            return EditorBuilder.this.launchWithCallback(context, null);
        }

        public LaunchTask openWith(final LaunchCallback callback) {
            final LaunchTask launchTask = new LaunchTask();

            launchTask.setCallback(callback);
            // The context is submitted as the first argument, which execute reads back as its
            // Android Context.
            TaskManager.getInstance().submit(launchTask, context, editorClass, component, packageName);
            launchTask.onSuccess(new Task.PromiseCallback() {
                public void handleIntent(Intent intent) {
                    applySnapshotExtras(intent);

                    EditorLaunch launch = outerBuilder().new EditorLaunch(context, intent);
                    // An empty interceptor list skips dispatching; otherwise the launch starts
                    // only when no interceptor claims it.
                    if (interceptors.isEmpty() || dispatchIntercept(launch)) {
                        launch.start();
                    }
                }

                @Override
                public void onPromise(Object bundle) {
                    handleIntent((Intent) bundle);
                }
            }).onFailure(new Task.PromiseCallback() {
                public void handleFault(Throwable throwable) {
                    if (throwable != null) throwable.printStackTrace();

                    if (!errorHandlers.isEmpty()) {
                        EditorBuilder editorBuilder = outerBuilder();
                        // createEditor gives back this session when it is still the cached one for
                        // this context, and otherwise builds a new one.
                        editorBuilder.dispatchError(editorBuilder.createEditor(context), throwable);
                    }
                }

                @Override
                public void onPromise(Object o) {
                    handleFault((Throwable) o);
                }
            });

            return launchTask;
        }

        public EditorBuilder getBuilder() {
            return EditorBuilder.this;
        }

        public Promise deleteSnapshot() {
            return getDescriptor() != null ?
                    getDescriptor().loadFromUri(getUri()) :
                    ResultPromise.newPromise();
        }

        final EditorBuilder outerBuilder() {
            return EditorBuilder.this;
        }

    }

    /**
     * Pairs a string key with an intent for parceling; the fields are written and read in the same
     * order, key then intent, and that order must stay matched.
     */
    public static class PendingLaunch implements Parcelable {

        public final String key;

        public final Intent intent;

        public PendingLaunch(String key, Intent intent) {
            this.key = key;
            this.intent = intent;
        }

        protected PendingLaunch(Parcel in) {
            this.key = in.readString();
            // The Intent class loader is passed so the nested Intent can be rebuilt from the
            // parcel.
            this.intent = in.readParcelable(Intent.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.key);
            dest.writeParcelable(this.intent, flags);
        }

        /**
         * Android's Parcelable contract needs this static CREATOR to rebuild instances.
         */
        public static final Creator<PendingLaunch> CREATOR = new Creator<PendingLaunch>() {
            @Override
            public PendingLaunch createFromParcel(Parcel in) {
                return new PendingLaunch(in);
            }

            @Override
            public PendingLaunch[] newArray(int size) {
                return new PendingLaunch[size];
            }
        };
    }

    PermissionChecker permissionChecker;


    /**
     * Checks owner permission without building an intent: a null package gives false, an
     * unprotected package gives true, and a protected one needs a non-empty provider password that
     * the package summary accepts with the code 63.
     */
    public class PermissionChecker {

        public boolean isAllowed(QPackage packageFile) {
            if (packageFile == null) {
                return false;
            }

            if (packageFile.getSummary().isPermissionProtected()) {

                String ownerPass = null;
                if (ownerPasswordProviders != null) {
                    for (Cache provider : (List<Cache>) ownerPasswordProviders) {
                        if (ownerPasswordProviders != null) {
                            ownerPass = provider.provide(packageFile);
                        } else {
                            ownerPass = null;
                        }

                        if (!StringUtils.isEmpty(ownerPass)) {
                            break;
                        }
                    }
                }

                if (StringUtils.isEmpty(ownerPass)

                        ||

                        !packageFile.getSummary().requestPermission(ownerPass, 63)) {
                    return false;
                }

            }
            return true;
        }

    }

    /**
     * Runs on the task manager and settles with the built intent through resolve, or fails with
     * whatever execute throws.
     */
    public class LaunchTask extends WorkerTask {

        /**
         * The callback hears of the launch intent on success, of the fault on failure, then of
         * the end in both cases.
         */
        public LaunchTask setCallback(LaunchCallback callback) {
            if (callback != null) {
                onSuccess(callback::onSuccess);
                onFailure(error -> callback.onError((Throwable) error));
                onFinally(ignored -> callback.onFinish());
            }
            return this;
        }

        /**
         * Settles the task with the intent; the editor session starts it.
         */
        void startEditor(Intent intent) {
            resolve(intent);
        }

        @Override
        @SneakyThrows
        protected void execute(Task.TaskContext context) {
            // With no arguments the context is null, and the activity check below is then skipped,
            // so the task resolves without checking for a handler.
            Context androidContext = context.argumentCount() > 0 ? context.getArgument(0, Context.class) : null;

            // Writes the builder's shared file field, which sessions read through getFile.
            file = Quasatro.read(uri);

            // Write support must be present before any password or intent work begins.
            if ((file.getSupportedOperationFlags() & 2) == 0) {
                throw new UnsupportedWriteException(file);
            }

            Intent intent = buildIntent(file, userPasswordProviders, ownerPasswordProviders);

            if (testRunnerProvider != null) {
                intent.putParcelableArrayListExtra("test_runner_list",
                        new ArrayList<Parcelable>(testRunnerProvider.getTestRunners(file)));
            }

            // Only one target applies. For example, setEditorClass followed by setComponent leaves
            // only the component set, because setComponent cleared editorClass.
            if (editorClass != null) {
                intent.setClass(androidContext, editorClass);
            } else if (component != null) {
                intent.setComponent(component);
            } else if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            for (IntentModifier modifier : (List<IntentModifier>) intentModifiers) {
                if (modifier.apply(file, intent)) {
                    break;
                }
            }

            // a registered activity hook aborts the launch
            Iterator hookIterator = activityHooks.iterator();
            if (hookIterator.hasNext()) {
                hookIterator.next();
                throw null;
            }

            List resolveInfos;

            // An empty query result throws ActivityNotFoundException, which fails the task and so
            // reaches the error handlers instead of starting anything.
            if (androidContext == null || !(resolveInfos = androidContext.getPackageManager().queryIntentActivities(intent, 0)).isEmpty()) {

                startEditor(intent);

            } else {
                throw new ActivityNotFoundException("No activity found to handle the editor launching intent: " + intent);
            }
        }

    }

    /**
     * Parcels the author as one string, written from toString and read back with Gson, so the
     * round trip depends on toString producing JSON that maps onto EditorAuthor's fields.
     */
    public static class EditorAuthor extends Author implements Parcelable {

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(toString());
        }

        /**
         * Copies an existing Author through the superclass copy constructor so that it can be put
         * into an intent.
         */
        public EditorAuthor(Author copy) {
            super(copy);
        }

        public static final EditorAuthor fromJson(String json) {
            return new com.google.gson.Gson().fromJson(json, EditorAuthor.class);
        }

        public static final Creator<EditorAuthor> CREATOR = new Creator<EditorAuthor>() {
            @Override
            public EditorAuthor createFromParcel(Parcel source) {
                return fromJson(source.readString());
            }

            @Override
            public EditorAuthor[] newArray(int size) {
                return new EditorAuthor[size];
            }
        };
    }
}
