/*
 * Configures and starts an activity that opens a QcmFile. A launcher is filled in through chained
 * setters for the file location or package, activity class, mode, extras, password providers and
 * listeners, then createLauncher checks the required settings and returns a LauncherHandle. The
 * handle's QcmRunner is submitted to TaskManager, builds the intent and file in execute, consults
 * the result listeners and resolves with the intent. On success the activity class is applied,
 * launch listeners may veto, and a LaunchRequest starts the activity; on failure the error
 * handlers get the error, and a toast is shown if none takes it.
 */
package quasatro.launch;

import com.android.quasatro.core.interfaces.PasswordProvider;

import app.util.CommonUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.util2.StringUtils;

import promise.Promise;
import tasks.TaskManager;

import resources.CheckupStrings;

import app.task.WorkerTask;

public class QuasatroLauncher {
    /**
     * Shared by all launchers; each new instance copies these lists in its constructor, so
     * handlers added later reach only launchers created afterwards.
     */
    static final List<IntentHandler> GLOBAL_RESULT_HANDLERS = new ArrayList<>();
    static final List<LaunchListener> GLOBAL_LAUNCH_LISTENERS = new ArrayList<>();
    static final List<ErrorHandler> GLOBAL_ERROR_HANDLERS = new ArrayList<>();

    String uri;
    QPackage qPackage;
    String action;
    Class activityClass;
    Bundle extras;
    Bundle quasatroExtras;
    /**
     * The default -1 launches with startActivity rather than startActivityForResult.
     */
    int requestCode = -1;
    /**
     * Null until set; setMode turns null into ALL, but setActivityClassAndMode stores the value as
     * given.
     */
    LaunchMode mode;
    boolean enabled = true;
    /**
     * Asked in insertion order for a password when the file is encrypted and not yet opened.
     */
    List<PasswordProvider> passwordProviders = Collections.synchronizedList(new ArrayList<PasswordProvider>());
    final List<LaunchListener> launchListeners = new ArrayList<>();
    final List<ErrorHandler> resultHandlers = new ArrayList<>();
    /**
     * Any element present here makes QcmRunner.execute throw.
     */
    final List runnerHandlers = Collections.synchronizedList(new ArrayList<>());
    final List<IntentHandler> resultListeners = Collections.synchronizedList(new ArrayList<IntentHandler>());

    public QuasatroLauncher() {
        action = Intent.ACTION_VIEW;
        extras = new Bundle();
        quasatroExtras = new Bundle();

        // add global handlers if they are not empty.
        if (!GLOBAL_ERROR_HANDLERS.isEmpty()) {
            resultHandlers.addAll(GLOBAL_ERROR_HANDLERS);
        }
        if (!GLOBAL_LAUNCH_LISTENERS.isEmpty()) {
            launchListeners.addAll(GLOBAL_LAUNCH_LISTENERS);
        }
        if (!GLOBAL_RESULT_HANDLERS.isEmpty()) {
            resultListeners.addAll(GLOBAL_RESULT_HANDLERS);
        }
    }


    public static void addGlobalLaunchListener(LaunchListener listener) {
        GLOBAL_LAUNCH_LISTENERS.add(listener);
    }

    public static void addGlobalResultHandler(IntentHandler handler) {
        GLOBAL_RESULT_HANDLERS.add(handler);
    }

    /**
     * Uses the held package when it is a QcmFile; otherwise the file is read from uri, and an
     * empty uri then fails with IllegalArgumentException.
     */
    private Pair<Intent, QcmFile> createLaunchPair() {
        QcmFile qcmFile = null;
        if (qPackage != null && qPackage instanceof QcmFile)
            qcmFile = (QcmFile) qPackage;
        if (qcmFile == null) {
            if (StringUtils.isEmpty(uri))
                throw new IllegalArgumentException("No qcmfile uri defined, you should define a qcmFile:uri by using setUri or setQpackage");
            qcmFile = Quasatro.read(uri);
        }
        return Pair.create(createIntent(qcmFile, passwordProviders), qcmFile);
    }

    private Intent createIntent(QcmFile qcmFile, List<PasswordProvider> passwordProviders) {
        Intent intent = new Intent();
        intent.setAction(action);
        if (!StringUtils.isEmpty(qcmFile.getUriString()))
            intent.setData(Uri.parse(qcmFile.getUriString()));
        if (extras != null) {
            if (quasatroExtras != null) {
                // The Quasatro extras are nested into the launcher's own extras under a fixed key
                // on every build; with quasatroExtras set, extras is never empty and is always
                // attached.
                extras.putBundle("quasatro_test_extra_bundle", quasatroExtras);
            }
            if (!extras.isEmpty())
                intent.putExtras(extras);
        }
        // PREVIEWER launches skip the password handling, so their intent carries no userPassword.
        if (qcmFile.isEncryptionProtected() && mode != LaunchMode.PREVIEWER) {
            if (!qcmFile.isEncryptionProtectionOpened()) {
                String pwd = null;
                if (passwordProviders != null) {
                    // The first provider returning a non-empty password wins; null providers are
                    // passed over.
                    for (PasswordProvider provider : passwordProviders) {
                        pwd = provider != null ? provider.getPassword(qcmFile) : null;
                        if (!StringUtils.isEmpty(pwd))
                            break;
                    }
                }
                // Only ALL and RUNNER require a password that opens the file; with mode still null
                // the check is skipped and the password found, possibly null, is still put in the
                // intent.
                if (mode == LaunchMode.ALL || mode == LaunchMode.RUNNER)
                    if (StringUtils.isEmpty(pwd) || !qcmFile.openEncryptionProtection(pwd)) {
                        throw new com.quasatro.core.security.SecurityManager.SecurityException("qcm file at location : " + qcmFile.getUriString() + " is encrypted. You should submit a password to decrypt it.");
                    }
                intent.putExtra("userPassword", pwd);
            } else {
                // An already opened file passes on the password held in its config.
                intent.putExtra("userPassword", qcmFile.getConfig().getUserPassword());
            }
        }
        return intent;
    }

    /**
     * Returns false as soon as a handler returns true, meaning it took the error; true means no
     * handler took it.
     */
    private boolean runErrorHandlers(LauncherHandle handle, Throwable error) {
        for (ErrorHandler handler : resultHandlers)
            if (handler.onError(handle, error))
                return false;
        return true;
    }

    /**
     * Same convention: a listener returning true vetoes the launch, and the method then returns
     * false.
     */
    private boolean runLaunchListeners(LaunchRequest request) {
        for (LaunchListener launchListener : launchListeners)
            if (launchListener.onLaunch(request))
                return false;
        return true;
    }

    /**
     * Validates the settings through createLauncher and starts a runner with no callback.
     */
    public QcmRunner getRunner(Context context) {
        LauncherHandle handle = createLauncher(context);
        return handle.createRunner();
    }

    public QcmRunner getRunnerWithMode(Context context, EditorBuilder.LaunchCallback callback) {
        LauncherHandle handle = createLauncher(context);
        return handle.createRunnerWithMode(callback);
    }

    public QuasatroLauncher addErrorHandler(ErrorHandler handler) {
        resultHandlers.add(handler);
        return this;
    }

    public QuasatroLauncher addLaunchListener(LaunchListener listener) {
        launchListeners.add(listener);
        return this;
    }

    public QuasatroLauncher addPasswordProvider(PasswordProvider provider) {
        if (provider != null)
            passwordProviders.add(provider);
        return this;
    }

    /**
     * uri is checked for null only; an empty uri passes here and fails later in createLaunchPair
     * unless a QcmFile package is held.
     */
    public LauncherHandle createLauncher(Context context) {
        if (context == null)
            throw new IllegalArgumentException("Given Context can't be Null");
        if (activityClass == null)
            throw new IllegalStateException("No TestRunner UI component class defined, you should define an EditorHandler class before requestion for and Editor instance.");
        if (uri == null)
            throw new IllegalStateException("No QcmFile or QcmFile_URI defined, you should define a QPackage instance or an QcmFile uri to edit befor requestionf for an Editor.");
        return new LauncherHandle(context);
    }

    public QuasatroLauncher addExtras(Bundle extras) {
        if (extras != null && !extras.isEmpty())
            this.extras.putAll(extras);
        return this;
    }

    public QuasatroLauncher addQuasatroExtras(Bundle quasatroExtras) {
        this.quasatroExtras.putAll(quasatroExtras);
        return this;
    }

    public QuasatroLauncher addQuasatroBundle(com.quasatro.core.utils.Bundle bundle) {
        if (bundle != null && !bundle.isEmpty())
            this.addQuasatroExtras(CommonUtils.toAndroidBundle(bundle));
        return this;
    }

    /**
     * A null data Uri throws NullPointerException in setUri; the component's class is loaded by
     * name, a missing class becomes a RuntimeException, and the current mode is kept.
     */
    public QuasatroLauncher setFromIntent(Intent intent) {
        Uri data = intent.getData();
        setUri(data);

        try {
            setActivityClass(Class.forName(intent.getComponent().getClassName()));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
        addExtras(intent.getExtras());
        return this;
    }

    public QuasatroLauncher setPackage(QPackage qPackage) {
        if (qPackage != null) {
            // setUriString clears qPackage, so the package has to be stored after it.
            setUriString(qPackage.getUriString());
            this.qPackage = qPackage;
        }
        return this;
    }

    /**
     * Setting a location drops any held package, so the file will be read from this uri.
     */
    public QuasatroLauncher setUri(Uri uri) {
        this.uri = uri.toString();
        this.qPackage = null;
        return this;
    }

    public QuasatroLauncher setUriText(String uri) {
        this.uri = uri;
        this.qPackage = null;
        return this;
    }

    public QuasatroLauncher setActivityClass(Class aClass) {
        return setActivityClassAndMode(aClass, this.mode);
    }

    public QuasatroLauncher setActivityClassAndMode(Class aClass, LaunchMode mode) {
        this.activityClass = aClass;
        this.mode = mode;
        return this;
    }

    /**
     * The given bundle is copied, so later puts into the caller's bundle are not seen; null gives
     * an empty bundle.
     */
    public QuasatroLauncher setExtrasBundle(Bundle extras) {
        if (extras == null) extras = new Bundle();
        this.extras = new Bundle(extras);
        return this;
    }

    public QuasatroLauncher setMode(LaunchMode mode) {
        this.mode = mode == null ? LaunchMode.ALL : mode;
        return this;
    }

    public QuasatroLauncher setUriValue(Uri uri) {
        this.uri = uri.toString();
        this.qPackage = null;
        return this;
    }

    public QuasatroLauncher setUriString(String uri) {
        this.uri = uri;
        this.qPackage = null;
        return this;
    }

    public interface IntentHandler {
        boolean handle(QcmFile file, Intent intent);
    }

    public interface LaunchListener {
        boolean onLaunch(LaunchRequest request);
    }

    public interface ErrorHandler {
        boolean onError(LauncherHandle handle, Throwable error);
    }

    public enum LaunchMode {
        ALL, PREVIEWER, RUNNER
    }

    /**
     * One prepared launch handed to the launch listeners, which may read its intent or add
     * callbacks before it starts.
     */
    public class LaunchRequest {
        Intent intent;
        Context context;
        int requestCode;
        final List<Runnable> afterLaunch = new ArrayList<>();

        LaunchRequest(Context context, Intent intent, int requestCode) {
            this.intent = intent;
            this.context = context;
            this.requestCode = requestCode;
        }

        public LaunchRequest addCallback(Runnable runnable) {
            if (runnable != null)
                afterLaunch.add(runnable);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }

        /**
         * Builds a fresh handle, repeating createLauncher's checks.
         */
        public LauncherHandle getLauncher() {
            return createLauncher(context);
        }

        /**
         * A request code of 0 or more with an Activity context asks for a result; otherwise a
         * non-Activity context gets FLAG_ACTIVITY_NEW_TASK, which Android requires to start an
         * activity outside an activity. Callbacks then run in the order added, after the start
         * call returns.
         */
        public void launch() {
            if (requestCode >= 0 && context instanceof Activity)
                ((Activity) context).startActivityForResult(intent, requestCode);

            else {
                if (!(context instanceof Activity))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }

            if (!afterLaunch.isEmpty()) {
                for (Runnable runnable : afterLaunch)
                    runnable.run();
            }
        }
    }

    /**
     * Reads the outer launcher's current settings at each call, so changes made to the launcher
     * after the handle exists still apply.
     */
    public class LauncherHandle {
        Context context;

        public LauncherHandle(Context context) {
            this.context = context;
        }

        private void applyActivityClass(Intent intent) {
            if (activityClass != null) {
                intent.setClass(context, activityClass);
            }
        }

        final QuasatroLauncher getOuter() {
            return QuasatroLauncher.this;
        }

        public Class getActivityClass() {
            return activityClass;
        }

        /**
         * Builds the intent synchronously on the calling thread, without result listeners, launch
         * listeners or error handlers, and can throw what createLaunchPair and createIntent throw.
         */
        public Intent buildIntent() {
            Pair<Intent, QcmFile> pair = createLaunchPair();
            applyActivityClass(pair.first);
            return pair.first;
        }

        public QPackage getPackage() {
            return qPackage;
        }

        public QcmRunner createRunner() {
            // Goes back through the outer getRunnerWithMode, which creates another handle for the
            // same context.
            return getRunnerWithMode(context, null);
        }

        public QcmRunner createRunnerWithMode(EditorBuilder.LaunchCallback callback) {
            final QcmRunner runner = new QcmRunner();
            runner.setLaunchCallback(callback);
            // The runner is submitted with the context and activity class before its then and
            // catchError callbacks are attached.
            TaskManager.getInstance().submit(runner, context, activityClass);
            runner.then(new Promise.PromiseCallback<Intent>() {
                @Override
                public void onPromise(Intent intent) {
                    applyActivityClass(intent);
                    LaunchRequest request = getOuter().new LaunchRequest(context, intent, requestCode);
                    // With no listeners the launch is immediate; otherwise it happens only when
                    // none returns true.
                    if (launchListeners.isEmpty() || runLaunchListeners(request))
                        request.launch();
                }
            }).catchError(new Promise.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {

                    if (error != null) {
                        error.printStackTrace();
                    }
                    boolean handled = false;
                    if (!resultHandlers.isEmpty()) {
                        // The error handlers get a new handle from createLauncher; handled is true
                        // when one of them returned true.
                        handled = !getOuter().runErrorHandlers(createLauncher(context), error);
                    }
                    if (!handled) {
                        // Shown only when no error handler took the error.
                        Toast.makeText(context, CheckupStrings.LAUNCH_FAILED, Toast.LENGTH_LONG).show();
                    }
                }
            });
            return runner;
        }
    }

    public class QcmRunner extends WorkerTask {

        /**
         * The callback hears of the intent built, of the error that stopped it, and of the end.
         */
        public void setLaunchCallback(final EditorBuilder.LaunchCallback callback) {
            // A null callback adds nothing.
            if (callback == null)
                return;
            addSuccessCallback(intent -> callback.onSuccess(intent));
            addErrorCallback(error -> callback.onError((Throwable) error));
            addDoneCallback(task -> callback.onFinish());
        }

        @Override
        protected void execute(Promise.TaskContext context) {
            // Exceptions from createLaunchPair, such as a missing uri or a password that does not
            // open the file, are thrown out of execute.
            Pair<Intent, QcmFile> pair = createLaunchPair();
            // Result listeners are called in order until one returns true; the return value only
            // stops the loop, and the intent resolved is the same object they received.
            for (IntentHandler handler : resultListeners)
                if (handler.handle(pair.second, pair.first))
                    break;
            // any registered runner handler aborts the launch with an exception
            for (Object nextRunner : runnerHandlers) {
                // The first handler's text becomes the exception message, so the loop never gets
                // past one element.
                throw new ClassCastException(String.valueOf(nextRunner));
            }
            // The resolved intent goes to the then callback set in createRunnerWithMode, which
            // applies the activity class and launches it.
            resolve(pair.first);
        }
    }
}
