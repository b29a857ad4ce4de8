/*
 * Builds an explicit Intent that opens a QcmFile in a chosen Activity class and starts it, handing
 * control to optional success and failure interceptors along the way. A caller sets a target (a
 * uri string or a QPackage), the reader class, extras, password providers and interceptors on the
 * launcher, then calls getReader or start. Reader.launch runs a CreateIntentProcess on the default
 * Processor, whose run reads the file if needed and builds the intent through
 * computeLauncherIntent and createIntent. Its promise callbacks then point the intent at
 * readerClass and start it, or report the error. All of this reads the launcher's fields when the
 * process runs, not when the Reader is made, so later setter calls on the same launcher affect a
 * launch still in progress.
 */
package com.android.qmaker.core.app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.qmaker.core.R;
import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.interfaces.PasswordProvider;
import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.android.quasatro.core.utils.ToolKits;
import com.istat.freedev.processor.Processor;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class handle the launching process of test runner UI. a test runner or test tester UI is responsible for playing a given QPackage
 */
public class ReaderLauncher {


    public static final String EXTRA_QP_URI = "qfile_uri";
    /**
     * Set by createIntent only for protected files, holding the password that opened the file or
     * the one stored in its config.
     */
    public static final String EXTRA_USER_PASSWORD = "userPassword";
    public static final String EXTRA_CORRECTION_EMBEDDED_REQUIRED = "correction_embedded_required";
    public static final String EXTRA_STARTING_MESSAGE = "starting_message";
    /**
     * When this is a QcmFile, computeLauncherIntent uses it directly and does not read uri; setUri
     * clears it so the next launch reads from the new uri.
     */
    QPackage targetQPackage;
    String uri;
    Class<? extends Activity> readerClass;
    String action = Intent.ACTION_VIEW;
    boolean embeddedCorrectionRequired = true;
    /**
     * A synchronized list, yet createIntent still locks on it while looping, because iterating a
     * synchronizedList needs the list's own lock to avoid concurrent modification.
     */
    List<PasswordProvider<? extends QPackage>> userPasswordProviders = Collections.synchronizedList(new ArrayList<PasswordProvider<? extends QPackage>>());
    Bundle readerBundle = new Bundle();
    Bundle testExtraBundle = new Bundle();
    /**
     * A negative value (the default -1) starts the reader with startActivity; zero or more uses
     * startActivityForResult, but only when the context is an Activity.
     */
    int resultRequestCode = -1;

    /**
     * Both lists are walked in insertion order, and the first interceptor returning true stops the
     * walk and suppresses the default start or toast.
     */
    final List<LaunchSuccessInterceptor> launchSuccessInterceptors = new ArrayList<>();
    final List<LaunchFailureInterceptor> launchFailureInterceptors = new ArrayList<>();
    LaunchInterceptor launchInterceptor;

    /**
     * Removes the previously installed combined interceptor from both lists, then appends the new
     * one, so it runs after any interceptors added separately before this call.
     */
    public ReaderLauncher useLaunchInterceptor(LaunchInterceptor launchInterceptor) {
        if (this.launchInterceptor != null) {
            launchSuccessInterceptors.remove(this.launchInterceptor);
            launchFailureInterceptors.remove(this.launchInterceptor);
        }
        this.launchInterceptor = launchInterceptor;

        addLaunchFailureInterceptor(launchInterceptor);
        addLaunchSuccessInterceptor(launchInterceptor);

        return this;
    }

    public ReaderLauncher addLaunchSuccessInterceptor(LaunchSuccessInterceptor launchSuccessInterceptor) {
        launchSuccessInterceptors.add(launchSuccessInterceptor);
        return this;
    }

    public boolean removeLaunchSuccessInterceptor(LaunchSuccessInterceptor launchFailureInterceptor) {
        return launchSuccessInterceptors.remove(launchFailureInterceptor);
    }

    public ReaderLauncher addLaunchFailureInterceptor(LaunchFailureInterceptor launchFailureInterceptor) {
        launchFailureInterceptors.add(launchFailureInterceptor);
        return this;
    }

    public boolean removeLaunchSuccessInterceptor(LaunchFailureInterceptor launchFailureInterceptor) {
        return launchFailureInterceptors.remove(launchFailureInterceptor);
    }

    /**
     * Replaces every existing provider with one that returns this fixed password for any file.
     */
    public ReaderLauncher setUserPassword(final String password) {
        return setUserPasswordProvider(new PasswordProvider<QcmFile>() {
            @Override
            public String getPassword(QcmFile resource) {
                return password;
            }
        });
    }

    public void setEmbeddedCorrectionRequired(boolean embeddedCorrectionRequired) {
        this.embeddedCorrectionRequired = embeddedCorrectionRequired;
    }

    /**
     * A null bundle yields an empty one; otherwise its mappings are copied into a new Bundle, so
     * later changes to the caller's Bundle object itself are not seen here.
     */
    public ReaderLauncher setTestExtras(Bundle bundle) {
        if (bundle == null) bundle = new Bundle();
        testExtraBundle = new Bundle(bundle);
        return this;
    }


    /**
     * A null or empty action falls back to ACTION_VIEW, so the intent always carries an action.
     */
    public ReaderLauncher setAction(String action) {
        this.action = TextUtils.isEmpty(action) ? Intent.ACTION_VIEW : action;
        return this;
    }

    public ReaderLauncher setTestExtras(com.quasatro.core.utils.Bundle testExtraBundle) {
        return setTestExtras(ToolKits.toAndroidBundle(testExtraBundle));
    }

    /**
     * Merges into the current test extras; keys already present are overwritten by the new values.
     */
    public ReaderLauncher putTestExtras(Bundle bundle) {
        this.testExtraBundle.putAll(bundle);
        return this;
    }

    public ReaderLauncher putTestExtras(com.quasatro.core.utils.Bundle testExtraBundle) {
        return putTestExtras(ToolKits.toAndroidBundle(testExtraBundle));
    }


    /**
     * Stored as a copy of the given mappings; createIntent later puts the test extras into this
     * stored bundle under a fixed key.
     */
    public ReaderLauncher setReaderExtras(Bundle bundle) {
        if (bundle == null) bundle = new Bundle();
        this.readerBundle = new Bundle(bundle);
        return this;
    }

    public Bundle getReaderBundle() {
        return readerBundle;
    }

    public ReaderLauncher putReaderExtras(Bundle bundle) {
        this.readerBundle.putAll(bundle);
        return this;
    }

    public Bundle getTestExtraBundle() {
        return testExtraBundle;
    }

    /**
     * Clears the list first; with a null provider the list stays empty, so a protected file whose
     * protection is not yet open makes the launch fail.
     */
    public ReaderLauncher setUserPasswordProvider(PasswordProvider<QcmFile> passwordProvider) {
        userPasswordProviders.clear();
        if (passwordProvider != null) {
            userPasswordProviders.add(passwordProvider);
        }
        return this;
    }

    /**
     * Appends after existing providers; createIntent asks them in order and stops at the first
     * non-empty password.
     */
    public ReaderLauncher addUserPasswordProvider(PasswordProvider<? extends QPackage> provider) {
        if (provider != null)
            userPasswordProviders.add(provider);
        return this;
    }

    public ReaderLauncher setUri(String uri) {
        this.uri = uri;
        this.targetQPackage = null;
        return this;
    }

    public ReaderLauncher setUri(Uri uri) {
        this.uri = uri.toString();
        this.targetQPackage = null;
        return this;
    }

    /**
     * The uri is taken from the package; if getUriString returns null, getReader rejects the
     * launcher because uri is null.
     */
    public ReaderLauncher setQPackage(QPackage qPackage) {
        this.uri = qPackage.getUriString();
        this.targetQPackage = qPackage;
        return this;
    }

    public ReaderLauncher setReaderClass(Class<? extends Activity> readerClass) {
        this.readerClass = readerClass;
        return this;
    }

    /**
     * Builds the intent in a fixed order: action, data uri when non-empty, the extras bundle, the
     * correction flag, then the password extra for protected files.
     */
    private Intent createIntent(QcmFile qcmFile, List<PasswordProvider<? extends QPackage>> passwordProviderList) throws SecurityManager.EncryptionException, SecurityManager.HashingException, SecurityManager.NoSuchAlgorithmException, UnsupportedEncodingException {
        String password = null;
        Intent intent = new Intent();
        intent.setAction(action);
        if (!istat.android.base.tools.TextUtils.isEmpty(qcmFile.getUriString())) {
            intent.setData(Uri.parse(qcmFile.getUriString()));
        }

        if (readerBundle != null) {
            // Test extras are nested under "quasatro_test_extra_bundle" inside readerBundle itself.
            // This writes into the stored reader bundle every time an intent is built.
            if (testExtraBundle != null)
                readerBundle.putBundle("quasatro_test_extra_bundle", testExtraBundle);

            // When the reader bundle is empty, none of it is put into the intent.
            if (!readerBundle.isEmpty())
                intent.putExtras(readerBundle);
        }
        intent.putExtra(EXTRA_CORRECTION_EMBEDDED_REQUIRED, embeddedCorrectionRequired);

        // Three cases: an unprotected file gets no password extra; a protected file already opened
        // reuses the password from its config; otherwise the providers are asked.
        if (qcmFile.isProtected()) {
            if (!qcmFile.isProtectionOpened()) {

                // first provider returning a non-empty password wins
                if (passwordProviderList != null) synchronized (passwordProviderList) {
                    for (PasswordProvider<? extends QPackage> provider : passwordProviderList) {
                        password = passwordProviderList != null ? ((PasswordProvider<QPackage>) provider).getPassword(qcmFile) : null;
                        if (!istat.android.base.tools.TextUtils.isEmpty(password))
                            break;
                    }
                }

                // An empty password, or one that openProtection rejects, throws a
                // SecurityException, which ends intent creation and sends the launch down the
                // failure path.
                if (istat.android.base.tools.TextUtils.isEmpty(password) || !qcmFile.openProtection(password)) {
                    throw new SecurityManager.SecurityException("qcm file at location : " + qcmFile.getUriString() + " is encrypted. You should submit a password to decrypt it.");
                } else {
                    intent.putExtra(EXTRA_USER_PASSWORD, password);
                }
            } else {
                intent.putExtra(EXTRA_USER_PASSWORD, qcmFile.getConfig().getUserPassword());
            }
        }
        return intent;
    }

    public void setResultRequestCode(int resultRequestCode) {
        this.resultRequestCode = resultRequestCode;
    }

    public CreateIntentProcess start(Context context) {
        return getReader(context).launch();
    }

    public CreateIntentProcess start(Context context, EditorLauncher.LaunchCallback callback) {
        return getReader(context).launch(callback);
    }

    /**
     * Only a target package that is a QcmFile is used as is; any other QPackage type is ignored
     * and its uri is read again with Quasatro.read. For example, after setUri("x") the file is
     * read from "x", while after setQPackage(file) no read happens.
     */
    private Intent computeLauncherIntent() throws QException, UnsupportedEncodingException {
        QcmFile qcmFile = targetQPackage != null && targetQPackage instanceof QcmFile ? (QcmFile) targetQPackage : null;
        if (qcmFile == null) {
            if (istat.android.base.tools.TextUtils.isEmpty(uri))
                throw new IllegalArgumentException("No qcmfile uri defined, you should define a qcmFile:uri by using setUri or setQpackage");
            qcmFile = Quasatro.read(uri);
        }
        return createIntent(qcmFile, userPasswordProviders);
    }

    /**
     * Returns true when the default start should still run. With interceptors [A returns false, B
     * returns true, C], A and B are called, C is not, and the result is false.
     */
    private boolean dispatchLaunchSuccessfully(Launcher launcher) {
        boolean withDefaultBehavior = true;
        for (LaunchSuccessInterceptor interceptor : launchSuccessInterceptors) {
            boolean consumed = interceptor.onLaunch(launcher);
            if (consumed) {
                withDefaultBehavior = false;
                break;
            }
        }
        return withDefaultBehavior;
    }

    private boolean dispatchLaunchFailure(Reader reader, Throwable throwable) {
        boolean withDefaultBehavior = true;
        for (LaunchFailureInterceptor interceptor : launchFailureInterceptors) {
            boolean consumed = interceptor.onLaunchFailure(reader, throwable);
            if (consumed) {
                withDefaultBehavior = false;
                break;
            }
        }
        return withDefaultBehavior;
    }

    /**
     * Checks only that uri is non-null; an empty uri passes here and is rejected later by
     * computeLauncherIntent inside the background process.
     */
    public Reader getReader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Given Context can't be Null");
        }
        if (readerClass == null) {
            throw new IllegalStateException("No TestRunner UI component class defined, you should define an EditorHandler class before requestion for and Editor instance.");
        }
        if (uri == null) {
            throw new IllegalStateException("No QcmFile or QcmFile_URI defined, you should define a QPackage instance or an QcmFile uri to edit befor requestionf for an Editor.");
        }
        return new Reader(context);
    }

    public interface LaunchSuccessInterceptor {
        boolean onLaunch(Launcher launcher);
    }

    public interface LaunchCallback extends ProcessCallback<Intent, Exception> {

    }

    /**
     * Runs computeLauncherIntent when executed by the Processor and hands the finished intent to
     * notifySucceed; an exception thrown from it leaves run without a success.
     */
    public class CreateIntentProcess extends AdvancedThreadProcess<Intent, Exception> {

        @Override
        protected void run(ExecutionVariables vars) throws Exception {
            notifySucceed(computeLauncherIntent());

        }
    }

    public interface LaunchFailureInterceptor {
        boolean onLaunchFailure(Reader reader, Throwable throwable);
    }

    public interface LaunchInterceptor extends LaunchSuccessInterceptor, LaunchFailureInterceptor {

    }

    /**
     * Given to success interceptors so they can inspect the intent or start it themselves; its
     * launch always uses startActivity and ignores resultRequestCode.
     */
    public class Launcher {
        Intent intent;
        Context context;

        Launcher(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        public void launch() {
            this.context.startActivity(this.intent);
        }

        /**
         * Builds a new Reader through the outer getReader, so the launcher's state is checked
         * again and may throw.
         */
        public Reader getReader() {
            return ReaderLauncher.this.getReader(context);
        }

        public Intent getIntent() {
            return intent;
        }

        public Context getContext() {
            return context;
        }
    }

    public class Reader {
        Context context;

        public Reader(Context context) {
            this.context = context;
        }

        /**
         * Goes through the outer start, which creates a fresh Reader via getReader and validates
         * the launcher again before launching with no callback.
         */
        public CreateIntentProcess launch() {
            return start(context, null);
        }

        public CreateIntentProcess launch(EditorLauncher.LaunchCallback launchCallback) {
            // The callback is attached before execute so it is registered before the process runs.
            CreateIntentProcess process = new CreateIntentProcess();
            process.addCallback(launchCallback);
            Processor.getDefault()
                    .execute(process, context, readerClass);
            process.then(new com.istat.freedev.processor.Process.PromiseCallback<Intent>() {
                @Override
                public void onPromise(Intent intent) {
                    // The intent returned by computeLauncherIntent has no component yet;
                    // readerClass is set here before any interceptor sees it.
                    prepareIntent(intent);
                    // Skips the dispatch when no success interceptors exist, so the default start
                    // runs directly.
                    boolean withDefaultBehavior = launchSuccessInterceptors.isEmpty() || dispatchLaunchSuccessfully(new Launcher(context, intent));
                    if (withDefaultBehavior) {
                        if (resultRequestCode >= 0 && context instanceof Activity)
                            ((Activity) context).startActivityForResult(intent, resultRequestCode);
                        else
                            context.startActivity(intent);
                    }
                }
            }).catchException(new com.istat.freedev.processor.Process.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable throwable) {
                    if (throwable != null)
                        throwable.printStackTrace();
                    // Uses a fresh Reader from getReader for the interceptors; if none consumes
                    // the failure, a generic error toast is shown.
                    boolean withDefaultBehavior = launchFailureInterceptors.isEmpty() || dispatchLaunchFailure(getReader(context), throwable);
                    if (withDefaultBehavior) {
                        Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return process;
        }

        /**
         * setClass makes the intent explicit while keeping the action, data and extras set by
         * createIntent.
         */
        private void prepareIntent(Intent intent) {
            if (readerClass != null)
                intent.setClass(context, readerClass);
        }

        /**
         * Builds the same intent synchronously on the calling thread, without interceptors,
         * callbacks or starting anything; reading the file here may throw QException.
         */
        public Intent getIntent() throws UnsupportedEncodingException, QException {
            Intent intent = computeLauncherIntent();
            prepareIntent(intent);
            return intent;
        }

        /**
         * Returns the launcher's current uri, so a later setUri or setQPackage changes what this
         * Reader reports.
         */
        public String getTargetUri() {
            return uri;
        }

        public QPackage getTargetQPackage() {
            return targetQPackage;
        }

        public Class<? extends Activity> getActivityClass() {
            return readerClass;
        }
    }
}
