/*
 * Configures and starts an editor Activity for a QCM package named by a URI. Chained setters
 * collect the URI, the editor Activity class, password providers, extras, a test runner provider
 * and a snapshot repository name. getEditor checks these settings and returns an Editor, whose
 * launch runs a CreateIntentProcess through the default Processor. That process opens the file
 * with Quasatro.edit and builds an ACTION_EDIT intent carrying the extras, any passwords that
 * unlocked protection, and an optional list of test runners. On success the Editor adds snapshot
 * extras, sets the target class and asks the success interceptors before calling startActivity; on
 * failure it asks the failure interceptors or shows a Toast.
 */
package com.android.qmaker.core.app.editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.android.qmaker.core.R;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.android.quasatro.core.interfaces.PasswordProvider;
import com.android.quasatro.core.interfaces.Promise;
import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.android.quasatro.core.utils.ObjectWrapperPromise;
import com.istat.freedev.processor.Processor;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import istat.android.base.tools.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each setter returns this so calls can be chained. The fields are read by the background process
 * when it runs, not copied at launch time.
 */
public class EditorLauncher {
    /**
     * Keys under which createIntent, onStartEditorIntent and CreateIntentProcess put values into
     * the launch intent.
     */
    public static final String EXTRA_OWNER_PASSWORD = "ownerPassword";
    public static final String EXTRA_USER_PASSWORD = "userPassword";
    public static final String EXTRA_SNAPSHOT_SHOOTER_ID = "snapshot_shooter_id";
    public static final String EXTRA_RESTORE_FROM_SNAPSHOT_IF_EXISTS = "restore_from_snapshot_if_exists";
    public static final String EXTRA_TEST_RUNNER_LIST = "test_runner_list";
    Class<? extends Activity> editorClass;
    /**
     * Written by CreateIntentProcess.run on the worker thread; it stays null until a launch has
     * opened the file.
     */
    private QcmFile targetQcmFile;
    String uri;
    /**
     * Providers are asked in insertion order, and the first one that returns a non-empty password
     * is the one used.
     */
    List<PasswordProvider<? extends QPackage>> userPasswordProviders = Collections.synchronizedList(new ArrayList<PasswordProvider<? extends QPackage>>());
    List<PasswordProvider<? extends QPackage>> ownerPasswordProviders = Collections.synchronizedList(new ArrayList<PasswordProvider<? extends QPackage>>());
    /**
     * A null name turns snapshots off: the Editor's snapshot queries then return false or -1
     * without looking up a repository.
     */
    String snapshotRepositoryName;
    /**
     * Copied into the intent only when it is non-empty.
     */
    Bundle editorBundle = new Bundle();
    boolean restoreFromSnapshotIfExists = false;
    /**
     * Asked in insertion order. The first interceptor that returns true stops the dispatch and
     * suppresses the default action (startActivity or the Toast).
     */
    final List<LaunchSuccessInterceptor> launchSuccessInterceptors = new ArrayList<>();
    final List<LaunchFailureInterceptor> launchFailureInterceptors = new ArrayList<>();

    /**
     * Keeps one combined interceptor slot. The previous combined interceptor is removed from both
     * lists before the new one is added to both, so repeated calls do not pile up.
     */
    public EditorLauncher useLaunchInterceptor(LaunchInterceptor launchInterceptor) {
        if (this.launchInterceptor != null) {
            launchSuccessInterceptors.remove(this.launchInterceptor);
            launchFailureInterceptors.remove(this.launchInterceptor);
        }

        this.launchInterceptor = launchInterceptor;
        addLaunchFailureInterceptor(launchInterceptor);
        addLaunchSuccessInterceptor(launchInterceptor);

        return this;
    }

    public EditorLauncher addLaunchSuccessInterceptor(LaunchSuccessInterceptor launchSuccessInterceptor) {
        this.launchSuccessInterceptors.add(launchSuccessInterceptor);
        return this;
    }

    public boolean removeLaunchSuccessInterceptor(LaunchSuccessInterceptor launchSuccessInterceptor) {
        return this.launchSuccessInterceptors.remove(launchSuccessInterceptor);
    }

    public EditorLauncher addLaunchFailureInterceptor(LaunchFailureInterceptor launchFailureInterceptor) {
        this.launchFailureInterceptors.add(launchFailureInterceptor);
        return this;
    }

    public boolean removeLaunchSuccessInterceptor(LaunchFailureInterceptor launchFailureInterceptor) {
        return this.launchFailureInterceptors.remove(launchFailureInterceptor);
    }

    LaunchInterceptor launchInterceptor;

    SecurityHolder securityHandler;
    TestRunnerProvider testRunnerProvider;

    /**
     * Copies the given bundle, so later puts into the caller's bundle are not seen. A null
     * argument resets the extras to empty.
     */
    public EditorLauncher setEditorExtras(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }
        this.editorBundle = new Bundle(extras);
        return this;
    }

    /**
     * Merges into the current extras, and the incoming values overwrite entries that share a key.
     */
    public EditorLauncher putEditorExtras(Bundle extras) {
        this.editorBundle.putAll(extras);
        return this;
    }

    /**
     * Returns the live bundle, so changes made to it show up in the next intent built.
     */
    public Bundle getEditorBundle() {
        return editorBundle;
    }

    public EditorLauncher setRestoreFromSnapshotIfExists(boolean restoreFromSnapshotIfExists) {
        this.restoreFromSnapshotIfExists = restoreFromSnapshotIfExists;
        return this;
    }

    /**
     * Replaces every user provider with a single provider that returns this fixed password for any
     * file.
     */
    public EditorLauncher setUserPassword(final String password) {
        setUserPasswordProvider(new PasswordProvider<QcmFile>() {
            @Override
            public String getPassword(QcmFile qPackage) {
                return password;
            }

        });
        return this;
    }

    public EditorLauncher setOwnerPassword(final String password) {
        setOwnerPasswordProvider(new PasswordProvider<QcmFile>() {
            @Override
            public String getPassword(QcmFile qPackage) {
                return password;
            }
        });
        return this;
    }

    /**
     * Clearing first makes this a replace. Passing null leaves the list empty, so a
     * permission-protected file then fails in createIntent.
     */
    public EditorLauncher setOwnerPasswordProvider(PasswordProvider<QcmFile> ownerPasswordProvider) {
        this.ownerPasswordProviders.clear();
        if (ownerPasswordProvider != null)
            this.ownerPasswordProviders.add(ownerPasswordProvider);
        return this;
    }

    public EditorLauncher setUserPasswordProvider(PasswordProvider<QcmFile> userPasswordProvider) {
        this.userPasswordProviders.clear();
        if (userPasswordProvider != null)
            this.userPasswordProviders.add(userPasswordProvider);
        return this;
    }

    /**
     * Appends after the existing providers, so this one is asked only when every earlier provider
     * returned an empty password.
     */
    public EditorLauncher addUserPasswordProvider(PasswordProvider<? extends QPackage> userPasswordProvider) {
        if (userPasswordProvider != null)
            this.userPasswordProviders.add(userPasswordProvider);
        return this;
    }


    public EditorLauncher addOwnerPasswordProvider(PasswordProvider<? extends QPackage> ownerPasswordProvider) {
        if (ownerPasswordProvider != null)
            this.ownerPasswordProviders.add(ownerPasswordProvider);
        return this;
    }

    public EditorLauncher setUri(String uri) {
        this.uri = uri;
        return this;
    }

    /**
     * Only the string form is stored; the Uri argument must be non-null.
     */
    public EditorLauncher setUri(Uri uri) {
        this.uri = uri.toString();
        return this;
    }

    /**
     * Only the package's URI string is kept. CreateIntentProcess reopens the file from that URI
     * through Quasatro.edit.
     */
    public EditorLauncher setQPackage(QPackage qPackage) {
        this.uri = qPackage.getUriString();
        return this;
    }

    @Deprecated
    public EditorLauncher setUseSnapshot(EditorSnapshotManager.SnapshotRepository snapshotRepository) {
        // Every call registers under the same fixed name. A null repository leaves the current
        // name unchanged.
        if (snapshotRepository != null) {
            this.snapshotRepositoryName = "instant_repository";
            EditorSnapshotManager.getInstance().registerRepository(snapshotRepositoryName, snapshotRepository);
        }
        return this;
    }

    public EditorLauncher setUseDefaultSnapshotRepository() {
        // Only selects the name; nothing is registered here.
        return setUseSnapshotRepository("default_snapshot_repository");
    }

    public EditorLauncher disableSnapshotRepository() {
        this.snapshotRepositoryName = null;
        return this;
    }

    public EditorLauncher setUseSnapshotRepository(String snapshotRepositoryName) {
        this.snapshotRepositoryName = snapshotRepositoryName;
        return this;
    }

    public EditorLauncher setEditorClass(Class<? extends Activity> editorClass) {
        this.editorClass = editorClass;
        return this;
    }

    /**
     * Builds an explicit-action edit intent and checks protection, throwing instead of returning
     * when a password is missing or rejected. Providers are tried until one gives a non-empty
     * password, and only that password is checked. For example, with providers A returning "" and
     * B returning "pw", A is skipped and "pw" is tested; if "pw" is wrong, no later provider is
     * asked and the call throws.
     */
    private Intent createIntent(QcmFile qPackage, List<PasswordProvider<? extends QPackage>> userPasswordProvider, List<PasswordProvider<? extends QPackage>> ownerPasswordProvider) throws SecurityManager.EncryptionException, SecurityManager.HashingException, SecurityManager.NoSuchAlgorithmException, UnsupportedEncodingException {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_EDIT);

        // Data is set only when the package has a non-empty URI string.
        if (!TextUtils.isEmpty(qPackage.getUriString()))
            intent.setData(Uri.parse(qPackage.getUriString()));

        if (this.editorBundle != null && !this.editorBundle.isEmpty())
            intent.putExtras(this.editorBundle);

        // Editing permission is checked before read protection. A granted owner password goes into
        // the intent so the editor receives it too.
        if (qPackage.getSummary().isPermissionProtected()) {
            String password = null;
            if (ownerPasswordProvider != null) {
                for (PasswordProvider provider : ownerPasswordProvider) {
                    password = ownerPasswordProvider != null ? provider.getPassword(qPackage) : null;
                    if (!TextUtils.isEmpty(password))
                        break;
                }
            }
            // PERMISSION_ALL must be granted; a password that grants less still counts as a
            // failure.
            if (TextUtils.isEmpty(password) || !qPackage.getSummary().requestPermission(password, QSummary.Config.PERMISSION_ALL))
                throw new SecurityManager.SecurityException("qcm file at location : " + qPackage.getUriString() + " is editing permission locked. You should submit a password to get editing permission granted");
            else {
                intent.putExtra(EXTRA_OWNER_PASSWORD, password);
            }
        }
        // When protection is already open, no user password is looked up and none is put into the
        // intent.
        if (!qPackage.isProtectionOpened()) {
            String password = null;
            if (userPasswordProvider != null) {
                for (PasswordProvider passwordProvider : userPasswordProvider) {
                    password = userPasswordProvider != null ? passwordProvider.getPassword(qPackage) : null;
                    if (!TextUtils.isEmpty(password))
                        break;
                }
            }
            if (TextUtils.isEmpty(password) || !qPackage.openProtection(password)) {
                throw new SecurityManager.SecurityException("qcm file at location : " + qPackage.getUriString() + " is encrypted. You should submit a password to decrypt it.");
            } else
                intent.putExtra(EXTRA_USER_PASSWORD, password);
        }
        return intent;
    }

    /**
     * Goes through getEditor, so the same configuration checks apply before any work starts.
     */
    public CreateIntentProcess start(Context context) {
        return getEditor(context).launch();
    }

    public CreateIntentProcess start(Context context, LaunchCallback callback) {
        return getEditor(context).launch(callback);
    }

    /**
     * Checks only that the context, editor class and URI are set. The file itself is opened later,
     * inside CreateIntentProcess.
     */
    public Editor getEditor(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Given Context can't be Null");
        if (editorClass == null) {
            throw new IllegalStateException("No EditorHandler class defined, you should define an EditorHandler class before requestion for and Editor instance.");
        }
        if (uri == null) {
            throw new IllegalStateException("No QcmFile or QcmFile_URI defined, you should define a QPackage instance or an QcmFile uri to edit befor requestionf for an Editor.");
        }
        return new Editor(context);
    }


    /**
     * Created on first request and reused after that; it reads the launcher's current provider
     * lists each time it is called.
     */
    public SecurityHolder getSecurityHolder() {
        if (securityHandler == null)
            securityHandler = new SecurityHolder();
        return securityHandler;
    }

    /**
     * Returns true when no interceptor consumed the launch, meaning the caller should start the
     * Activity itself.
     */
    private boolean dispatchLaunchSuccessfully(Launcher launcher) {
        for (LaunchSuccessInterceptor interceptor : launchSuccessInterceptors) {
            if (interceptor.onLaunch(launcher)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same rule as the success dispatch: true means no interceptor handled the error, so the
     * default Toast should be shown.
     */
    private boolean dispatchLaunchFailure(Editor editor, Throwable error) {
        for (LaunchFailureInterceptor interceptor : launchFailureInterceptors) {
            if (interceptor.onLaunchFailure(editor, error)) {
                return false;
            }
        }
        return true;
    }

    public interface LaunchSuccessInterceptor {
        boolean onLaunch(Launcher launcher);
    }

    public interface LaunchFailureInterceptor {
        boolean onLaunchFailure(Editor editor, Throwable error);
    }

    public interface LaunchInterceptor extends LaunchSuccessInterceptor, LaunchFailureInterceptor {
    }

    /**
     * Given to success interceptors. An interceptor that returns true can keep it and call launch
     * later to start the prepared intent itself.
     */
    public class Launcher {
        Intent intent;
        Context context;

        Launcher(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        public void launch() {
            context.startActivity(intent);
        }

        /**
         * Builds a new Editor each time, which runs getEditor's checks again.
         */
        public Editor getEditor() {
            return EditorLauncher.this.getEditor(context);
        }

        public Intent getIntent() {
            return intent;
        }

        public Context getContext() {
            return context;
        }
    }

    /**
     * Per-context handle. Its snapshot queries use the launcher's current uri and repository name,
     * not values captured when it was built.
     */
    public class Editor {
        Context context;

        EditorSnapshotManager snapshotManager;

        Editor(Context context) {
            this.context = context;
            snapshotManager = EditorSnapshotManager.getInstance();
        }


        /**
         * Discards the stored snapshot for the current URI. It returns false when snapshots are
         * off or nothing was deleted.
         */
        public boolean cancel() {
            boolean deleted = false;
            if (!TextUtils.isEmpty(snapshotRepositoryName))
                deleted = deleteLastTakenSnapshot();
            return deleted;
        }

        public EditorSnapshotManager.SnapshotRepository getSnapShotRepository() {
            // Looked up on every call, so a repository registered after this Editor was created is
            // still found.
            return snapshotManager.getRepository(snapshotRepositoryName);
        }


        /**
         * Resolves to null when no repository is registered under the name.
         */
        public Promise<EditorSnapshotManager.EditorSnapshot> retrieveLastTakenSnapshot() {
            EditorSnapshotManager.SnapshotRepository repository = getSnapShotRepository();
            // The load runs right away on the calling thread, and the promise only wraps its
            // result.
            return new ObjectWrapperPromise<>(repository != null ? repository.load(getTargetUri()) : (EditorSnapshotManager.EditorSnapshot) null);
        }

        public boolean deleteLastTakenSnapshot() {
            if (snapshotRepositoryName == null)
                return false;
            EditorSnapshotManager.SnapshotRepository repository = getSnapShotRepository();
            return repository != null && repository.delete(uri);
        }

        public boolean hasAvailableSnapshoot() {
            if (snapshotRepositoryName == null)
                return false;
            EditorSnapshotManager.SnapshotRepository repository = getSnapShotRepository();
            // Reports whether the repository holds a snapshot for the current URI. It is false
            // when snapshots are off or the repository is not registered.
            return repository != null && repository.exists2(uri);
        }


        @Deprecated
        public boolean deletePendingCommit() {
            return deleteLastTakenSnapshot();
        }

        @Deprecated
        public boolean hasPendingCommit() {
            return hasAvailableSnapshoot();
        }

        /**
         * -1 when snapshots are disabled, the repository is not registered or holds no snapshot.
         */
        public long getLastSnapshotTakenTime() {
            if (snapshotRepositoryName == null)
                return -1;
            EditorSnapshotManager.SnapshotRepository pendingCommitRepository = getSnapShotRepository();
            EditorSnapshotManager.EditorSnapshot snapshot = pendingCommitRepository != null ? pendingCommitRepository.load(uri) : null;
            if (snapshot == null)
                return -1;
            try {
                // The snapshot's string form is parsed as JSON and "createdAt" is read from it.
                // Text such as {"createdAt":1000} gives 1000; a missing key or unparsable text
                // gives -1.
                return new JSONObject(snapshot.toString()).optLong("createdAt", -1);
            } catch (JSONException e) {
                return -1;
            }
        }

        public CreateIntentProcess launch() {
            // Goes back through the outer start with a null callback, which builds a fresh Editor
            // and launches from there.
            return start(context, null);
        }

        public CreateIntentProcess launch(LaunchCallback callback) {
            final CreateIntentProcess createIntentProcess = new CreateIntentProcess();
            createIntentProcess.addCallback(callback);
            // The process opens the file and builds the intent off the calling thread. The
            // callbacks below react to its result.
            Processor.getDefault().execute(createIntentProcess, context, editorClass);
            createIntentProcess.then(new com.istat.freedev.processor.Process.PromiseCallback<Intent>() {
                @Override
                public void onPromise(Intent promised) {
                    // The snapshot extras are added before the class is set, so success
                    // interceptors already see the complete explicit intent.
                    onStartEditorIntent(promised);

                    if (editorClass != null) {
                        promised.setClass(context, editorClass);
                    }
                    // With no interceptors registered, the Activity starts directly. Otherwise it
                    // starts only when none of them returned true.
                    if (launchSuccessInterceptors.isEmpty() || dispatchLaunchSuccessfully(new Launcher(context, promised)))
                        context.startActivity(promised);
                }
            }).catchException(new com.istat.freedev.processor.Process.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable state) {
                    // The error may be null, so it is printed only when present.
                    if (state != null)
                        state.printStackTrace();
                    // A failure interceptor that returns true stops the generic Toast. It receives
                    // a fresh Editor for the same context.
                    if (launchFailureInterceptors.isEmpty() || dispatchLaunchFailure(getEditor(context), state)) {
                        Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return createIntentProcess;

        }

        private void onStartEditorIntent(Intent intent) {
            // The restore flag is always written, false by default. The repository name is added
            // only when snapshots are on.
            intent.putExtra(EXTRA_RESTORE_FROM_SNAPSHOT_IF_EXISTS, restoreFromSnapshotIfExists);
            if (snapshotRepositoryName != null)
                intent.putExtra(EXTRA_SNAPSHOT_SHOOTER_ID, snapshotRepositoryName);
        }

        public EditorSnapshotManager.SnapshotHandle getSnapshotShooter() {
            // Gets the snapshot handle registered under the current repository name.
            return snapshotManager.getHandle(snapshotRepositoryName);
        }

        public String getTargetUri() {
            return uri;
        }

        public QcmFile getTargetQcmFile() {
            // Returns null until a CreateIntentProcess has run. If createIntent later threw, this
            // still returns the opened file.
            return targetQcmFile;
        }

        public Class<? extends Activity> getActivityClass() {
            return editorClass;
        }
    }

    /**
     * Uses the same password selection as createIntent, but reports the outcome as a boolean,
     * throws no SecurityException and builds no intent.
     */
    public class SecurityHolder {

        /**
         * Returns true when the package is not permission-protected. Otherwise it returns true
         * only when the first non-empty owner password grants PERMISSION_ALL.
         */
        public boolean openEditingProtection(QPackage qPackage) {
            if (qPackage.getSummary().isPermissionProtected()) {
                String password = null;
                if (ownerPasswordProviders != null) {
                    for (PasswordProvider provider : ownerPasswordProviders) {
                        password = ownerPasswordProviders != null ? provider.getPassword(qPackage) : null;
                        if (!TextUtils.isEmpty(password))
                            break;
                    }
                }
                if (TextUtils.isEmpty(password) || !qPackage.getSummary().requestPermission(password, QSummary.Config.PERMISSION_ALL))
                    return false;
            }
            return true;
        }


        /**
         * Returns true for an unprotected file. Otherwise it returns true only when the first
         * non-empty user password opens the protection.
         */
        public boolean openReadingProtection(QcmFile qPackage) throws UnsupportedEncodingException {
            if (qPackage.isProtected()) {
                String password = null;
                if (userPasswordProviders != null) {
                    for (PasswordProvider passwordProvider : userPasswordProviders) {
                        password = userPasswordProviders != null ? passwordProvider.getPassword(qPackage) : null;
                        if (!TextUtils.isEmpty(password))
                            break;
                    }
                }
                // Evaluates to true exactly when a non-empty password was found and openProtection
                // accepted it.
                return !(TextUtils.isEmpty(password) || !qPackage.openProtection(password));
            }
            return true;
        }
    }

    /**
     * Called on the worker thread inside CreateIntentProcess. Any exception it throws ends that
     * run without an intent.
     */
    public interface TestRunnerProvider {
        List<TestRunnerDefinition> getTestRunner(QPackage qPackage) throws Exception;
    }

    /**
     * Parcelable so that a list of definitions can travel as an intent extra under
     * EXTRA_TEST_RUNNER_LIST.
     */
    public static class TestRunnerDefinition implements Parcelable {
        public final String title;
        public final Intent intent;

        public TestRunnerDefinition(String title, Intent intent) {
            this.title = title;
            this.intent = intent;
        }

        /**
         * Fields must be read in the same order writeToParcel writes them: title first, then the
         * intent.
         */
        protected TestRunnerDefinition(Parcel in) {
            this.title = in.readString();
            this.intent = in.readParcelable(Intent.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(title);
            dest.writeParcelable(intent, flags);
        }

        @Override
        public int describeContents() {
            // Returns 0, declaring no special contents such as file descriptors.
            return 0;
        }

        public static final Creator<TestRunnerDefinition> CREATOR = new Creator<TestRunnerDefinition>() {
            @Override
            public TestRunnerDefinition createFromParcel(Parcel in) {
                return new TestRunnerDefinition(in);
            }

            @Override
            public TestRunnerDefinition[] newArray(int size) {
                return new TestRunnerDefinition[size];
            }
        };
    }

    /**
     * Passing null turns off the test runner list extra.
     */
    public EditorLauncher useTestRunnerProvider(TestRunnerProvider testRunnerProvider) {
        this.testRunnerProvider = testRunnerProvider;
        return this;
    }

    /**
     * Receives the built Intent on success or the Exception that stopped the process.
     */
    public interface LaunchCallback extends ProcessCallback<Intent, Exception> {

    }

    /**
     * Runs the blocking steps of a launch: opening the file, checking passwords and collecting
     * test runners.
     */
    public class CreateIntentProcess extends AdvancedThreadProcess<Intent, Exception> {
        @Override
        protected void run(com.istat.freedev.processor.Process<Intent, Exception>.ExecutionVariables variables) throws Exception {
            // The opened file is stored in the shared field before the intent is built, so it is
            // kept even when a password check throws.
            targetQcmFile = Quasatro.edit(uri);
            final Intent intent = createIntent(targetQcmFile, userPasswordProviders, ownerPasswordProviders);
            if (testRunnerProvider != null) {
                List<TestRunnerDefinition> testRunnerDefinitions = testRunnerProvider.getTestRunner(targetQcmFile);
                // The returned list is copied into an ArrayList, as putParcelableArrayListExtra
                // requires.
                intent.putParcelableArrayListExtra(EXTRA_TEST_RUNNER_LIST, new ArrayList<>(testRunnerDefinitions));
            }
            // Hands the finished intent to the process as its result, which the success callback
            // registered in launch then uses.
            notifySucceed(intent);
        }
    }
}
