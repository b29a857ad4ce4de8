package com.android.qmaker.core.app.reader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.qmaker.core.R;
import com.android.qmaker.core.app.editor.EditorLauncher;
import com.android.quasatro.core.interfaces.PasswordProvider;
import com.android.quasatro.core.interfaces.TestRunner;
import com.android.quasatro.core.process.AdvancedThreadProcess;
import com.android.quasatro.core.utils.ToolKits;
import com.istat.freedev.processor.Processor;
import com.istat.freedev.processor.interfaces.ProcessCallback;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import istat.android.base.tools.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds an ACTION_RUN intent for one qcm file and starts the runner activity with it. The setters
 * return this for chaining. Success interceptors can cancel the start, and failure interceptors
 * can suppress the error toast.
 */
public class ExerciseLauncher {

    public static final String EXTRA_CORRECTION_EMBEDDED_REQUIRED = "correction_embedded_required";

    public static final String EXTRA_QP_URI = "qfile_uri";

    public static final String EXTRA_STARTING_MESSAGE = "starting_message";

    public static final String EXTRA_USER_PASSWORD = "userPassword";

    /**
     * Interface pour écouter les tentatives de lancement du lecteur de fichier de questions ( qcm file).
     * <p/>
     * Ces méthodes ont la même Unité de responsabilité à savoir: déterminer si l'on doit poursuivre avec l'opération ou l'annuler.
     * Cette interface peut très utile dans le cas où l'on attend des traitement spécilaisés tels des vérifications_
     */
    public interface LaunchInterceptor extends LaunchSuccessInterceptor, LaunchFailureInterceptor {

    }

    /**
     * Interface pour écouter les lancement qui se sont bien déroulée
     */
    public interface LaunchSuccessInterceptor {

        /**
         * @param launcher l'obsvervation de l'opération
         * @return true si l'on doit annuler la tentative de lancement nul sinon
         */
        public boolean onLaunch(Launcher launcher);

    }

    /**
     * Interface pour écouter les Echec de lancement
     */
    public interface LaunchFailureInterceptor {

        /**
         * @param reader  l'obsvervation de l'opération
         * @param failure la cause de l'échec
         * @return true si l'on doit annuler le tratment d'erreur nul sinon
         */
        public boolean onLaunchFailure(Reader reader, Throwable failure);

    }

    /**
     * la classe qui facilitte la lecture d'une épreuve
     */
    public class Reader {
        Context context;

        public Reader(Context context) {
            this.context = context;
        }

        /**
         * When testRunner is null, the intent stays implicit: only the ACTION_RUN action and the
         * file uri decide which activity receives it.
         */
        private void prepareIntent(Intent intent) {
            if (testRunner != null) {
                intent.setClass(context, testRunner);
            }
        }

        /**
         * Runs on the calling thread. It reads the file when only a uri is set, and it throws when
         * no uri is defined or no password opens a protected file.
         */
        public Intent getIntent() throws UnsupportedEncodingException, QException {
            Intent intent = computeLauncherIntent();
            prepareIntent(intent);
            return intent;
        }

        /**
         * Goes through start(), so a fresh Reader comes from getReader and the context, runner and
         * uri checks are applied again.
         */
        public CreateIntentProcess launch() {
            return ExerciseLauncher.this.start(context, null);
        }

        public CreateIntentProcess launch(EditorLauncher.LaunchCallback callback) {
            CreateIntentProcess process = new CreateIntentProcess();
            process.addCallback(callback);
            // The callback is attached before execute, so it is registered when the process
            // begins.
            Processor.getDefault().execute(process, context, testRunner);

            process.then(new com.istat.freedev.processor.Process.PromiseCallback<Intent>() {
                @Override
                public void onPromise(Intent promise) {
                    // The intent from computeLauncherIntent carries no component, so the runner
                    // class is set here, just before starting.
                    prepareIntent(promise);
                    // Success interceptors run in registration order, and the first one returning
                    // true cancels the start. With none registered, the activity starts at once.
                    if (launchSuccessInterceptors.isEmpty() || dispatchLaunchSuccessfully(new Launcher(context, promise))) {
                        // A result is requested only with a non-negative code and an Activity
                        // context. For example, an application context with code 5 falls back to
                        // startActivity, so no result comes back.
                        if (resultRequestCode >= 0 && context instanceof Activity) {
                            ((Activity) context).startActivityForResult(promise, resultRequestCode);
                        } else {
                            context.startActivity(promise);
                        }
                    }
                }
            }).catchException(new com.istat.freedev.processor.Process.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable error) {
                    // The error may be null, and a stack trace is printed only when one is
                    // present.
                    if (error != null) {
                        error.printStackTrace();
                    }
                    // The toast is shown unless a failure interceptor returns true.
                    if (launchFailureInterceptors.isEmpty() || dispatchLaunchFailure(getReader(context), error)) {
                        Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                    }
                }
            });

            return process;
        }
    }

    /**
     * La classe qui facilite le lancement du réusultat d'une opération en attente
     */
    public class Launcher {
        /**
         * Passed to success interceptors so they can inspect the ready intent and start it
         * themselves after cancelling the automatic start.
         */
        Intent intent;
        Context context;

        Launcher(Context context, Intent intent) {
            this.intent = intent;
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /**
         * @return renvoie l'instance de {@link Reader} associée à cette Opération de lancement
         */
        public Reader getEditor() {
            // Goes through getReader, so the same configuration checks apply and a new Reader is
            // returned on each call.
            return ExerciseLauncher.this.getReader(context);
        }

        /**
         * @return renvoie l'intent prêt à être lancé
         */
        public Intent getIntent() {
            return intent;
        }

        /**
         * Passe à l'exécution de la demande de lancement
         */
        public void launch() {
            // This uses startActivity even when resultRequestCode is set, so no result is
            // requested from here.
            context.startActivity(intent);
        }
    }

    /**
     * Hands the computed intent to notifySucceed. The runner class is added afterwards, in
     * Reader.launch.
     */
    public class CreateIntentProcess extends AdvancedThreadProcess<Intent, Exception> {

        protected void run(ExecutionVariables variables) throws Exception {
            notifySucceed(computeLauncherIntent());
        }
    }

    /**
     * L'interface de notification de succès de création Intent
     */
    public interface LaunchCallback extends ProcessCallback<Intent, Exception> {
    }

    QPackage qPackage;
    String uri;
    boolean embeddedCorrectionRequired = true;
    /**
     * Synchronized because providers can be added while the intent is being built in the process.
     * The interceptor lists below are plain ArrayLists.
     */
    List<PasswordProvider<? extends QPackage>> userPasswordProviders = Collections.synchronizedList(new ArrayList<PasswordProvider<? extends QPackage>>());
    Class<? extends Activity> testRunner;
    /**
     * Never null after a setter: setTestExtras replaces a null argument with an empty Bundle.
     */
    Bundle bundle = new Bundle();
    /**
     * A negative value means no result is requested; -1 is the default.
     */
    int resultRequestCode = -1;
    LaunchInterceptor launchInterceptor;

    final List<LaunchSuccessInterceptor> launchSuccessInterceptors = new ArrayList<LaunchSuccessInterceptor>();
    final List<LaunchFailureInterceptor> launchFailureInterceptors = new ArrayList<LaunchFailureInterceptor>();


    private Intent computeLauncherIntent() throws QException, UnsupportedEncodingException {
        // A set QPackage is used directly only if it is a QcmFile. Any other package type falls
        // back to reading the file from uri.
        QcmFile qcmFile = qPackage != null && qPackage instanceof QcmFile ? (QcmFile) qPackage : null;
        if (qcmFile == null) {
            if (TextUtils.isEmpty(uri)) {
                throw new IllegalArgumentException("No qcmfile uri defined, you should define a qcmFile:uri by using setUri or setQpackage");
            }
            // The file is read again on every call, because a uri-only configuration keeps no
            // QcmFile.
            qcmFile = Quasatro.read(uri);
        }
        return createIntent(qcmFile, userPasswordProviders);
    }

    /**
     * The extras are copied before the password is put, so EXTRA_USER_PASSWORD always overrides a
     * value stored under the same key in the bundle. An unprotected file gets no password extra.
     */
    private Intent createIntent(QcmFile qcmFile, List<PasswordProvider<? extends QPackage>> passwordProvider) throws com.quasatro.core.security.SecurityManager.EncryptionException, com.quasatro.core.security.SecurityManager.HashingException, com.quasatro.core.security.SecurityManager.NoSuchAlgorithmException, UnsupportedEncodingException {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_RUN);
        // A file without a uri string produces an intent with no data.
        if (!TextUtils.isEmpty(qcmFile.getUriString())) {
            intent.setData(Uri.parse(qcmFile.getUriString()));
        }

        if (bundle != null && !bundle.isEmpty()) {
            intent.putExtras(bundle);
        }
        intent.putExtra(EXTRA_CORRECTION_EMBEDDED_REQUIRED, embeddedCorrectionRequired);
        if (qcmFile.isProtected()) {
            String userPassword = null;
            // For a protection that is not yet open, providers are asked in list order. An already
            // opened file forwards the password stored in its config instead.
            if (!qcmFile.isProtectionOpened()) {
                if (passwordProvider != null) synchronized (passwordProvider) {
                    // the first provider returning a non-empty password wins
                    for (PasswordProvider pwdProvider : passwordProvider) {
                        if (passwordProvider != null) {
                            userPassword = pwdProvider.getPassword(qcmFile);
                        }
                        if (!TextUtils.isEmpty(userPassword)) {
                            break;
                        }
                    }
                }
                // An empty password is never tried. A wrong password makes openProtection return
                // false and raises the same exception as a missing one.
                if (!TextUtils.isEmpty(userPassword) && qcmFile.openProtection(userPassword)) {
                    intent.putExtra(EXTRA_USER_PASSWORD, userPassword);
                } else {
                    throw new com.quasatro.core.security.SecurityManager.SecurityException("qcm file at location : " + qcmFile.getUriString() + " is encrypted. You should submit a password to decrypt it.");
                }
            } else {
                intent.putExtra(EXTRA_USER_PASSWORD, qcmFile.getConfig().getUserPassword());
            }
        }
        return intent;
    }

    /**
     * Returns false as soon as one interceptor consumes the failure, and the interceptors after it
     * are not called.
     */
    private boolean dispatchLaunchFailure(Reader editor, Throwable error) {
        for (LaunchFailureInterceptor interceptor : launchFailureInterceptors) {
            if (interceptor.onLaunchFailure(editor, error)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Same rule as dispatchLaunchFailure: the first interceptor returning true stops the loop and
     * cancels the start.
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
     * Permet d'ajouter une une instance la guise de {@link LaunchFailureInterceptor} à cette instance de Lanceur
     *
     * @param interceptor la nouvelle instance de {@link LaunchFailureInterceptor} à ajouter
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher addLaunchFailureInterceptor(LaunchFailureInterceptor interceptor) {
        launchFailureInterceptors.add(interceptor);
        return this;
    }

    /**
     * Permet d'ajouter une une instance la guise de {@link LaunchSuccessInterceptor} à cette instance de Lanceur
     *
     * @param interceptor la nouvelle instance de {@link LaunchSuccessInterceptor} à ajouter
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher addLaunchSuccessInterceptor(LaunchSuccessInterceptor interceptor) {
        launchSuccessInterceptors.add(interceptor);
        return this;
    }

    /**
     * Pour ajouter un nouveau {@link PasswordProvider}
     */
    public ExerciseLauncher addUserPasswordProvider(PasswordProvider<? extends QPackage> provider) {
        if (provider != null) {
            this.userPasswordProviders.add(provider);
        }

        return this;
    }

    /**
     * Checks uri rather than qPackage. setQPackage copies the package's uri string, so a package
     * whose uri is null is also rejected here.
     */
    public Reader getReader(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Given Context can't be Null");
        } else if (testRunner == null) {
            throw new IllegalStateException("No TestRunner UI component class defined, you should define an EditorHandler class before requestion for and Editor instance.");
        } else if (uri == null) {
            throw new IllegalStateException("No QcmFile or QcmFile_URI defined, you should define a QPackage instance or an QcmFile uri to edit befor requestionf for an Editor.");
        } else {
            return new Reader(context);
        }
    }

    /**
     * Permet d'ajouter de nouvelles arguments au interface du runner
     * Les extra précomfigurés ( comme l'uri de l'épreuve dispatchée) peuvent aussi affécter un comportement);
     */
    public ExerciseLauncher putTestExtras(Bundle extras) {
        // Merges the given extras into the current bundle. Keys already present are overwritten by
        // the incoming values.
        bundle.putAll(extras);
        return this;
    }

    /**
     * Permet d'ajouter de nouvelles arguments au interface du runner
     * <p/>
     * Les extra précomfigurés ( comme l'uri de l'épreuve dispatchée) peuvent aussi affécter un comportement);
     */
    public ExerciseLauncher putTestExtras(com.quasatro.core.utils.Bundle extras) {
        return putTestExtras(ToolKits.toAndroidBundle(extras));
    }

    /**
     * Déenregistre une l'instanc {@link LaunchFailureInterceptor} de la liste des onservateurs d'échec du lancement du lecteur
     */
    public boolean removeLaunchSuccessInterceptor(LaunchFailureInterceptor interceptor) {
        return launchFailureInterceptors.remove(interceptor);
    }

    /**
     * Déenregistre une l'instanc {@link LaunchSuccessInterceptor} de la liste des onservateurs de succès du lancement du lecteur
     */
    public boolean removeLaunchSuccessInterceptor(LaunchSuccessInterceptor interceptor) {
        return launchSuccessInterceptors.remove(interceptor);
    }

    public void setEmbeddedCorrectionRequired(boolean embeddedCorrectionRequired) {
        this.embeddedCorrectionRequired = embeddedCorrectionRequired;
    }

    /**
     * configure le {@link QPackage}  qui doit être utiliser par défaut pour ce handler
     *
     * @param qPackage le {@link QPackage} à lire
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher setQPackage(QPackage qPackage) {
        // Sets uri and package together so that getReader's uri check passes. A null qPackage
        // throws here.
        this.uri = qPackage.getUriString();
        this.qPackage = qPackage;
        return this;
    }

    /**
     * @param resultRequestCode le Code de la requête du résultat lancée par le lecteur
     * <p/>
     * Cette valeur devraient être utiliser par le composant qui a déclenché lancement pour repérer le résultat dans les méthode de callack
     * {@link Activity#onActivityResult(int, int, Intent)}
     */
    public void setResultRequestCode(int resultRequestCode) {
        this.resultRequestCode = resultRequestCode;
    }

    /**
     * Permet de configurer les argument de l'extra de l'interface du runner;
     * ATTENTION les Extra préconfigurés doivent être de nouveau rajouté s'ils doivent exister dans cet parémètré ( comme l'uri de l'épreuve dispatchée)
     *
     * @return chainable
     */
    public ExerciseLauncher setTestExtras(Bundle extras) {
        if (extras == null) {
            extras = new Bundle();
        }

        // The bundle is copied, so later puts on the caller's Bundle do not reach the launcher.
        bundle = new Bundle(extras);
        return this;
    }

    /**
     * Permet de configurer les argument de l'extra de l'interface du runner;
     * ATTENTION les Extra préconfigurés doivent être de nouveau rajouté s'ils doivent exister dans cet parémètré ( comme l'uri de l'épreuve dispatchée)
     *
     * @return chainable
     */
    public ExerciseLauncher setTestExtras(com.quasatro.core.utils.Bundle extras) {
        return setTestExtras(ToolKits.toAndroidBundle(extras));
    }

    /**
     * Permet de configurer la classe du Runner qui va présenter l'épreuve à l'utilisateur
     *
     * @param testRunnerClass la classe de composant UI qui se charge de la présentation de l'épreuve
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public <T extends Activity & TestRunner> ExerciseLauncher setTestRunner(Class<T> testRunnerClass) {
        this.testRunner = testRunnerClass;
        return this;
    }

    /**
     * Permet de configurer l'uri du {@link QcmFile} qui doit être lu
     *
     * @param uri l'uri de la source du fichier
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher setUri(Uri uri) {
        // Clearing qPackage makes computeLauncherIntent read the file again from this uri.
        this.uri = uri.toString();
        this.qPackage = null;
        return this;
    }

    /**
     * Permet de configurer l'uri du {@link QcmFile} qui doit être lu
     *
     * @param uriString l'uri de la source du fichier
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher setUri(String uriString) {
        this.uri = uriString;
        // Clearing qPackage drops any previously set package, so the file is read from uriString.
        this.qPackage = null;
        return this;
    }

    /**
     * Permet de configurer le mote de passe par defaut qui doit être utiliser pour ouvrir la protection
     * du fichier de question.
     *
     * @param password le mot de passe utilisateur
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher setUserPassword(final String password) {
        // Replaces every registered provider with one fixed answer. A null password leaves a
        // provider that returns null, which the provider loop passes over.
        return setUserPasswordProvider(new PasswordProvider<QcmFile>() {
            @Override
            public String getPassword(QcmFile file) {
                return password;
            }
        });
    }

    /**
     * Permet de spécifier le {@link PasswordProvider} qui devra répondre avec le mote de passe
     * parmettant cet ouvrir la protection qui protège cet fichier de questions
     *
     * @param provider le nouveau {@link PasswordProvider} à utiliser
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher setUserPasswordProvider(PasswordProvider<QcmFile> provider) {
        // Clearing first makes this a replacement, and a null provider simply leaves the list
        // empty.
        userPasswordProviders.clear();
        if (provider != null) {
            this.userPasswordProviders.add(provider);
        }

        return this;
    }

    /**
     * Lance la lecture du {@link com.quasatro.core.io.QcmFile QcmFile} configuré
     *
     * @param context le component utiliser pour accéder au resource
     * @return le processus de création de l'Intent de lancement
     */
    public CreateIntentProcess start(Context context) {
        return getReader(context).launch();
    }

    /**
     * Lance la lecture du {@link com.quasatro.core.io.QcmFile QcmFile} configuré
     *
     * @param context  le component utiliser pour accéder au resource
     * @param callback l'instance de {@link EditorLauncher.LaunchCallback} par defaut
     * @return le processus de création de l'Intent de lancement
     */
    public CreateIntentProcess start(Context context, EditorLauncher.LaunchCallback callback) {
        return getReader(context).launch(callback);
    }

    /**
     * Permet d'ajouter un {@link LaunchInterceptor} observateur qui à le droit d'annuler le lancement.
     *
     * @param launchInterceptor le nouveau launchInterceptor
     * @return l'instance courante de {@link ExerciseLauncher}
     */
    public ExerciseLauncher useLaunchInterceptor(LaunchInterceptor launchInterceptor) {
        // The previous combined interceptor is removed from both lists before the new one is
        // added. The new one is appended, so it runs after interceptors that were already
        // registered.
        if (this.launchInterceptor != null) {
            launchSuccessInterceptors.remove(this.launchInterceptor);
            launchFailureInterceptors.remove(this.launchInterceptor);
        }
        this.launchInterceptor = launchInterceptor;
        addLaunchFailureInterceptor(launchInterceptor);
        addLaunchSuccessInterceptor(launchInterceptor);
        return this;
    }
}
