/*
 * QcmMaker is the app's Application object. It starts and tracks initialization, wires the quiz
 * engines to the chosen workspace mode, routes the app's own links and commands, and reports
 * analytics and instance data to Firebase. onCreate starts a component-readiness task.
 * ensureEngineReady runs EnsureEngineStartedProcess, which fetches Remote Config and then, on a
 * worker thread, creates listeners, initializes components, registers the file picker and cleans
 * the environment, setting one bit of initFlags after each step. Lifecycle callbacks keep
 * currentActivity, foregroundActivity and activityCreated up to date, and visibility and
 * activity-change listeners hear of every switch. Most static helpers cast QuasatroApp.instance
 * through getInstance2, and those that use handler need onCreate to have run first.
 */
package com.solrozo.qcm.engines;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.android.quasatro.core.app.editor.DraftStorage;
import tools.Cache;
import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.app.editor.EditorRegistry;
import com.android.quasatro.core.app.editor.EditorSession;
import com.android.quasatro.core.app.editor.PlayOptionsBuilder;
import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.core.utils.DocumentsBucket;
import com.android.quasatro.creator.activities.EditorActivity;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.activities.CPSXReaderActivity;
import com.solrozo.qcm.activities.DialogActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MainScreenActivity;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UriRoutingActivity;
import com.solrozo.qcm.activities.WebViewActivity;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.PremiumFeatures;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.solrozo.qcm.onboardings.PLayChallengeOverviewOnboarding;
import com.solrozo.qcm.onboardings.PLayExamOverviewOnboarding;
import com.solrozo.qcm.utils.AccessRestrictor;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.ExpiringCache;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.UriHelper;
import com.solrozo.qcm.utils.TextCodec;
import quasatro.launch.QuasatroLauncher;
import com.solrozo.qcm.workers.EngineSynchronizationWorker;
import com.solrozo.qcm.workers.MessagingService;
import com.solrozo.qcm.workers.QMService;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quasatro.core.engines.QRunner;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.interfaces.Provider;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.survey.core.pushers.FileIoPusher;

import com.android.quasatro.core.memories.FileCache;
import callbacks.ActivityLifecycleAdapter;
import callback.CompletionCallback;
import com.android.quasatro.core.interfaces.PasswordProvider;
import callbacks.PlayerScreen;
import promise.Promise;
import app.util2.StreamUtils;
import app.util2.StringUtils;
import app.core.QEngine;
import app.core.QuasatroApp;
import crypto.Hashes;
import crypto.StringCipher;
import app.dialog.MessageDialog;
import editor.DocumentFactory;
import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.BatchResult;
import app.events2.EventBus;
import events.UriRouter;
import filepicker.FileImportDialog;
import formats.AnswerFormat;
import formats.SummaryFormat;
import app.engine.EngineChecker;
import app.engine.DemoFileDeployer;
import com.solrozo.qcm.managers.EnvironmentInfo;
import app.engine.FeedbackManager;
import app.engine.FileManager;
import com.solrozo.qcm.managers.GlobalState;
import app.engine.PlayModes;
import app.engine.PlayerSettings;
import com.solrozo.qcm.managers.ProfileManager;
import com.solrozo.qcm.managers.QuestionnaireTracker;
import app.engine.VersionUpgrader;
import app.engine.WorkspaceStorage;
import app.events.MessageEventHandler;
import istat.android.network.utils.Connectivity;
import picker.FilePickers;
import app.storage.PreferenceStore;
import tasks.Executor;
import tasks.TaskManager;
import app.survey.push.FirebasePusher;
import reminders.NotificationScheduler;
import app.editor2.AccessRestrictionOrchestrator;
import resources.R;
import async.ProcessListener;
import app.io.DirectoryIO;
import app.io.DocumentZipIoInterface;
import app.io.ZipContentIoInterface;
import app.util.QcmValidator;
import app.util.DefaultPromise;
import app.util.PermissionUtils;
import survey.PushManager;
import background.BackgroundTask;
import app.dialogs.TestDialogBase;
import app.dialogs.QcmDialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * The application class. It is also registered with PackagePlayer during initialization, so onPlay
 * hears of every questionnaire play.
 */
public class QcmMaker extends QuasatroApp implements PackagePlayer.PlayListener {

    /**
     * Passed to the onboarding manager as its debug argument when play onboarding starts; this
     * class only reads it.
     */
    static boolean debugEnabled;
    /**
     * Fixed at class load: true only below Android 11 (R). isLegacyStorageMode needs it to be true
     * before it checks the runtime storage state.
     */
    private static boolean legacyExternalStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    /**
     * Posts runnables on a Handler bound to the main looper, so events posted through it run on
     * the UI thread. A delay of zero or less queues the runnable right away.
     */
    public static EventBus.Dispatcher mainThreadDispatcher = new EventBus.Dispatcher() {
        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void dispatch(Runnable runnable, int delay) {
            // Only a positive delay uses postDelayed; zero and negative values post at once.
            if (delay > 0) {
                handler.postDelayed(runnable, delay);
            } else {
                handler.post(runnable);
            }
        }
    };
    /**
     * Both password caches are created lazily by their getters, each backed by its own preference
     * file. The editor launcher, the player launcher and the event listeners all share them.
     */
    ExpiringCache ownerPasswordProvider;
    ExpiringCache userPasswordProvider;
    /**
     * Cached monetization settings, set by loadMonetizationConfiguration or decoded lazily from
     * the "remote_config" preferences. The getter can leave it null when nothing is stored.
     */
    MonetizationConfiguration monetizationConfiguration;
    /**
     * Non-null once registerLicenceListener has subscribed, which keeps the licence listener from
     * being added twice.
     */
    LicenceManager.LicenceListener monetizerListener;
    /**
     * Null until getWorkspaceMode reads the stored mode or applyWorkspaceMode sets one.
     */
    WorkspaceMode workspaceMode;
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is tied to the main
     * thread. post, postDelayed and removeCallbacks go through it and need onCreate to have run.
     */
    Handler handler;
    /**
     * Cache of the supported locales, filled once by getSupportedLocales.
     */
    List<Locale> locales;
    EnvironmentInfo environmentInfo;
    VersionUpgrader userSession;
    DemoFileDeployer demoFileDeployer;
    ProfileManager profileManager;
    AnalyticsTracker analyticsTracker;
    PushManager pusherRegistry;
    /**
     * Holds the variables behind setVariable, getVariable and formatVariables. getUriRouter also
     * installs it as the router's variable resolver.
     */
    TemplateResolver valueStore = new TemplateResolver();
    /**
     * The most recently created, started or resumed activity. It may already be finishing, so
     * callers check isFinishing.
     */
    Activity currentActivity;
    /**
     * Set only for MainScreenActivity instances and cleared when one of them is destroyed.
     */
    private Activity foregroundActivity;
    /**
     * Recorded when a different activity starts. lastHomeClass keeps the last one that was a
     * HomeActivity or MySpaceActivity.
     */
    private Class lastActivityClass;
    private Class lastHomeClass;
    DraftStorage draftStorage;
    private RemoteConfiguration remoteConfiguration;
    EditorBuilder.TestRunnerProvider editorSettings;
    private QSystem.EventListener systemEventListener;
    private QEngine.EngineListener systemListener;
    private QSystemProvider systemProvider;
    /**
     * Set by the component-initialization task when it succeeds. isReady treats null or
     * disconnected as not ready.
     */
    NetworkState networkState;
    private QEngine.EngineListener playSettingsListener;
    private Runnable startFallback;
    private PlayOptionsBuilder.ActionOrderer editorOrderer;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    private EditorBuilder.LaunchListener editorListener;
    private EventBus.EventListener buildStartedListener;
    private EventBus.EventListener importListener;
    /**
     * Hash of the base id, set in createListeners; getAppKey returns it, so it is null before
     * initialization.
     */
    String encodedKey;
    final int workspaceMode2 = 2;
    /**
     * True while the app counts as visible. The lifecycle callbacks set it on create, start or
     * resume, and clear it 800 ms after a pause unless another activity shows up first.
     */
    boolean activityCreated = false;
    boolean activityPaused = false;
    /**
     * True when the latest start came after the app had been hidden.
     */
    boolean firstResume = true;
    /**
     * Initialization bits: 1 process started, 8 listeners created, 16 components initialized, 32
     * file picker registered, 2 fully initialized, 64 Remote Config fetched. For example, a full
     * run with a successful fetch gives 1|8|16|32|2|64 = 123. A failure replaces the whole value
     * with 4.
     */
    private int initFlags = 0;
    /**
     * Listener queues are read without a lock. addUnique rebuilds them under the queue's monitor,
     * so each listener is held once, in the chosen order.
     */
    private final ConcurrentLinkedQueue<ActivityVisibilityListener> visibilityListeners = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ActivityChangeListener> activityListeners = new ConcurrentLinkedQueue<>();
    /**
     * Starts QMService. initializeComponents posts it 5 seconds after initialization and
     * onTerminate removes it.
     */
    Runnable initialStatus;
    /**
     * Set when the database is created, so that the next open replaces the new file with the
     * bundled copy.
     */
    boolean initialized = false;

    {
        // The lambda captures the instance through a local so that the field can be initialized
        // before any constructor body runs.
        QcmMaker maker = this;
        initialStatus = () -> maker.startService();
    }

    /**
     * Calls each visibility listener on the calling thread, in queue order.
     */
    private void notifyVisibilityChanged(boolean visible) {
        for (ActivityVisibilityListener listener : visibilityListeners) {
            listener.onVisibilityChanged(visible);
        }
    }

    /**
     * Runs the runnable whatever the result, so visibility listeners still hear "visible" when
     * component initialization fails or times out.
     */
    private static void runWhenReady(Runnable runnable, Promise.Result result) {
        runnable.run();
    }

    private static void cancelDelayed(Runnable runnable, tasks.Task process) {
        removeCallbacks(runnable);
    }

    private void setNetworkState(NetworkState networkState) {
        this.networkState = networkState;
    }

    /**
     * Merges the "monetizerConfiguration" bundle carried by a new licence into the current
     * monetization configuration and stores the merged map under "monetizer_configuration".
     * Nothing happens for a null licence, an empty bundle, a missing entry, or when
     * getMonetizationConfiguration returns null because nothing was cached.
     */
    private void onLicenceChanged(Entitlement licence) {
        if (licence != null) {
            Bundle bundle = licence.getBundle();
            if (bundle != null && !bundle.isEmpty()) {
                Bundle configuration = bundle.get("monetizerConfiguration", Bundle.class, null);
                if (configuration != null) {
                    AbstractMap map = getMonetizationConfiguration();
                    if (map != null) {
                        map.putAll(configuration);
                        getPreferences("remote_config").putObject("monetizer_configuration", map);
                    }
                }
            }
        }
    }

    /**
     * Called each time a component-initialization task finishes. It starts a data synchronization
     * and subscribes to licence changes once. If no LicenceManager exists yet it does nothing, so
     * a later call can subscribe.
     */
    private void registerLicenceListener(tasks.Task process) {
        if (monetizerListener == null) {
            LicenceManager manager = LicenceManager.getInstance();
            if (manager != null) {
                synchronizeData();
                QcmMaker maker = this;
                manager.addLicenceListener(monetizerListener = licence -> maker.onLicenceChanged(licence));
            }
        }
    }

    public static GlobalState getGlobalState() {
        return GlobalState.getInstance();
    }

    /**
     * Logs both durations and rejects the caller's promise with a TimeoutException. The promise
     * bound to the running process then settles as a failure for that caller.
     */
    private static void onComponentInitTimeout(long timeoutMillis, long elapsedMillis, DefaultPromise promise) {
        Log.d("qcmmaker_app", "time_out_component_init_process:" + timeoutMillis + " vs " + elapsedMillis);
        promise.reject(new java.util.concurrent.TimeoutException("time_out_component_init_process"));
    }

    /**
     * Runs when the engine-start task finishes. Only when the device is offline does it enqueue
     * the synchronization worker, which waits for a network connection.
     */
    private void scheduleSynchronizationIfNeeded(tasks.Task process) {
        if (!Connectivity.isConnected(this)) {
            enqueueSynchronization();
        }
    }

    /**
     * Runs on the thread started by initWorkspaceStorage. It re-applies the stored workspace mode
     * without persisting it. On legacy storage with the storage permission granted, it also points
     * the storage engine's root at the workspace root directory.
     */
    private void onWorkspaceStorageReady(WorkspaceStorage storage) {
        applyWorkspaceMode(readWorkspaceMode(), false);
        if (PermissionUtils.isLegacyStorage(this) && PermissionUtils.hasStoragePermission(this)) {
            File file = storage.getRootDirectory();
            if (file != null) {
                QuasatroApp.getStorageEngine().setRootPath(file.getAbsolutePath());
            }
        }
    }

    public static PlayModes.PlaySettings getPlayModes(String name) {
        return PlayModes.getSettings(name);
    }

    private void startService() {
        QMService.launch(this);
    }

    /**
     * Intent modifier for editor launches. The file's author, or its last known contributor, is
     * passed as "editor_author" when the current author has no id or the same id, and the file's
     * copy is at least as recent. For example, both with id "a": file updated at 120 and author at
     * 100 gives the extra; file at 90 does not. It returns false in every case.
     */
    private static boolean interceptEditorLaunch(QcmFile file, Intent intent) {
        Author author = QuasatroApp.getAuthor();
        if (author != null && file != null) {
            Author fileAuthor = file.getAuthor();
            if (fileAuthor == null) {
                fileAuthor = file.getLastKnownContributor();
            }
            if (fileAuthor != null) {
                String id = author.id;
                // A null current id accepts any file author. The timestamp test then keeps a newer
                // local profile from being replaced by an older copy.
                if ((id == null || Objects.equals(id, fileAuthor.id))
                        && fileAuthor.getUpdatedAtTimeStamp() >= author.getUpdatedAtTimeStamp()) {
                    intent.putExtra("editor_author", (Parcelable) new EditorBuilder.EditorAuthor(fileAuthor));
                }
            }
        }
        // The editing file is handed over statically, and only to intents that target
        // EditorActivity.
        if (Objects.equals(intent != null && intent.getComponent() != null ? intent.getComponent().getClassName() : null,
                EditorActivity.class.getName()))
            EditorActivity.setEditingFile(file);
        return false;
    }

    /**
     * Launch listener on every player launcher. Any running QRunner is released first, so at most
     * one session stays active. For player screens with a replay handler set, an
     * ActivityRunCallback is scheduled for when that activity starts.
     */
    private boolean onPlayerLaunch(QuasatroLauncher.LaunchRequest request) {
        QRunner instance = QRunner.getInstance();
        if (instance.isRunning()) {
            instance.release();
        }
        if (PlayerScreen.class.isAssignableFrom(request.getLauncher().getActivityClass())) {
            TestDialogBase.ExecutionMode mode = PlayerSettings.getInstance().getReplayHandler();
            if (mode != TestDialogBase.ExecutionMode.NONE) {
                ActivityRunCallback runner = new ActivityRunCallback(this, request, mode);
                ActivityTaskScheduler.scheduleCallback(this, request.getLauncher().getActivityClass(), runner,
                        ActivityTaskScheduler.STARTED);
            }
        }
        return false;
    }

    /**
     * Runs when the player activity is created. It switches that activity to the package's
     * language when the package's language differs from the app's (case-insensitively) and is
     * supported. For example, app "fr" and package "EN" apply "EN" if "en" is supported. Any
     * failure is printed, and the activity keeps its current language.
     */
    private void applyPackageLanguage(QuasatroLauncher.LaunchRequest request, Activity activity, int flags) {
        try {
            String language = getCurrentLocale().getLanguage();
            QPackage qPackage = request.getLauncher().getPackage();
            // A launcher given a uri (setUri) holds no package: it is read from the intent's data.
            if (qPackage == null)
                qPackage = Quasatro.read(request.getIntent().getDataString());
            // A package summary or config without a language leaves packageLanguage null, and
            // nothing changes.
            String packageLanguage = qPackage.getSummary().getConfig().getLanguage();
            if (packageLanguage != null && !Objects.equals(language.toLowerCase(), packageLanguage.toLowerCase()) && isLanguageSupported(packageLanguage)) {
                LocaleManager.getInstance(this).apply(activity, packageLanguage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static FileManager getFileManager() {
        return FileManager.getInstance();
    }

    /**
     * Added only when auto-adapt is enabled. The language callback is registered for the
     * activity's CREATED state before the runner is released.
     */
    private boolean onPlayerLaunchWithLanguage(QuasatroLauncher.LaunchRequest request) {
        QcmMaker maker = this;
        ActivityTaskScheduler.scheduleCallback(this, request.getLauncher().getActivityClass(),
                (activity, flags) -> maker.applyPackageLanguage(request, activity, flags), ActivityTaskScheduler.CREATED);
        QRunner instance = QRunner.getInstance();
        if (instance.isRunning()) {
            instance.release();
        }
        return false;
    }

    public static RemoteConfiguration getRemoteConfiguration() {
        return getInstance2().getAppConfiguration();
    }

    private static void launch(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    /**
     * Stores the time read by ensureEngineReady, which only re-synchronizes when this time is at
     * least one minute old.
     */
    private void onDataSynchronized(Void v) {
        getPreferences().putLong("last_instance_data_synchronization_time", System.currentTimeMillis());
    }

    /**
     * Reads the device configuration rather than the app's resources, so an in-app language
     * override does not change it.
     */
    public static Locale getSystemLocale() {
        return Resources.getSystem().getConfiguration().getLocales().get(0);
    }

    /**
     * Counts from the last version update when VersionUpgrader has one, otherwise from
     * getInstallTime. convert truncates; for example, 150 minutes asked in HOURS gives 2.
     */
    public static long getElapsedSince(TimeUnit unit) {
        VersionUpgrader versionUpgrader = null;
        if (VersionUpgrader.isInitialized())
            versionUpgrader = VersionUpgrader.getInstance();
        long since = versionUpgrader != null && versionUpgrader.hasLastVersionUpdate() ? versionUpgrader.getLastVersionUpdateAt() : getInstallTime();
        return unit.convert(System.currentTimeMillis() - since, TimeUnit.MILLISECONDS);
    }

    /**
     * True while an activity routes the link of an intent it was started with: a link from
     * outside may not change the app's preferences.
     */
    public static boolean routingOutsideLink;

    /**
     * Builds a new router on each call, with the handlers and commands below added in this order.
     * A handler returns true when it has taken the uri. Handlers that open something here clear
     * the intent's action and data, so the intent no longer points anywhere.
     */
    public static UriRouter getUriRouter() {
        QcmMaker app = getInstance2();
        return new UriRouter.Builder()
                .addHandler(new UriRouter.SchemeLauncher("qcmmaker", "uri_launcher"))
                .addHandler(new UriRouter.SchemeLauncher("qcmmakerpro", "uri_launcher"))
                .addHandler(new UriRouter.PrefixLauncher("qcmmaker://activities/", app))
                .addHandler(new UriRouter.PrefixLauncher("qcmmakerpro://activities/", app))
                .addHandler(new UriRouter.UriHandler() {
                    @Override
                    public boolean handle(Context context, Uri uri, Intent intent) {
                        // Only "qcmmaker" and "qcmmakerpro" uris with an authority get here. A
                        // visible, alive activity replaces the given context so the page opens
                        // from the foreground.
                        if (("qcmmaker".equals(uri.getScheme()) || "qcmmakerpro".equals(uri.getScheme())) && uri.getAuthority() != null) {
                            Activity activity = app.getVisibleActivity();
                            if (activity != null && !activity.isFinishing()) {
                                context = activity;
                            }
                            String authority = uri.getAuthority();
                            if (authority.equals("browse")) {
                                String page = uri.getFragment();
                                WebViewActivity.openPage(context, StringUtils.isEmpty(page) ? uri.getLastPathSegment() : page);
                                intent.setAction(null);
                                intent.setData(null);
                                intent.setComponent(null);
                                return true;
                            }
                            if (authority.equals("navigation")) {
                                String page = uri.getFragment();
                                // Only the "home" page does anything, but every navigation uri
                                // counts as handled and its intent is cleared.
                                if ("home".equals(StringUtils.isEmpty(page) ? uri.getLastPathSegment() : page)) {
                                    // With no context, the application context starts the home
                                    // activity.
                                    goHome(context == null ? app : context);
                                }
                                intent.setAction(null);
                                intent.setData(null);
                                intent.setComponent(null);
                                return true;
                            }
                        }
                        return false;
                    }
                })
                .addHandler(new UriRouter.UriHandler() {
                    @Override
                    public boolean handle(Context context, Uri uri, Intent intent) {
                        // Matches the authority "reader" and any "reader.<suffix>". An authority
                        // ending in ".cpsx", such as "reader.cpsx", goes to the CPSX reader.
                        if (!("qcmmaker".equals(uri.getScheme()) || "qcmmakerpro".equals(uri.getScheme())) || uri.getAuthority() == null || !uri.getAuthority().matches("reader(\\..*)?"))
                            return false;
                        final String password = uri.getQueryParameter("password");
                        String behaviorFlagsValue = uri.getQueryParameter("behavior_flags");
                        int behaviorFlags;
                        try {
                            // A missing or malformed behavior_flags parameter means 0, and no
                            // extra is added. For example, " 12 " is trimmed and gives 12.
                            behaviorFlags = StringUtils.isEmpty(behaviorFlagsValue) ? 0 : Integer.parseInt(behaviorFlagsValue.trim());
                        } catch (NumberFormatException e) {
                            behaviorFlags = 0;
                        }
                        android.os.Bundle extras = intent.getExtras();
                        if (behaviorFlags != 0)
                            intent.putExtra("player.settings.DISABLED_BEHAVIOR_FLAGS", behaviorFlags);
                        if (uri.getAuthority().endsWith(".cpsx"))
                            CPSXReaderActivity.open(app, uri, password, extras);
                        else {
                            // The last path segment is the uri text the player opens. A password
                            // given in the query answers for every package this launcher opens.
                            QuasatroLauncher launcher = app.newPlayerLauncher().addExtras(extras).setUriText(uri.getLastPathSegment());
                            if (!StringUtils.isEmpty(password)) {
                                launcher.addPasswordProvider((PasswordProvider<QPackage>) qPackage -> password);
                            }
                            launcher.getRunner(app);
                        }
                        return true;
                    }
                })
                .addHandler(new UriRouter.UriHandler() {
                    @Override
                    public boolean handle(Context context, Uri uri, Intent intent) {
                        // Matches the authority "editor" and any "editor.<suffix>". It opens the
                        // editor on the last path segment, with extras copied from the intent.
                        if (!("qcmmaker".equals(uri.getScheme()) || "qcmmakerpro".equals(uri.getScheme())) || uri.getAuthority() == null || !uri.getAuthority().matches("editor(\\..*)?"))
                            return false;
                        final String password = uri.getQueryParameter("password");
                        final String ownerPassword = uri.getQueryParameter("owner_password");
                        final String userPassword = uri.getQueryParameter("user_password");
                        EditorBuilder builder = app.newEditorLauncher().setExtras(intent.getExtras())
                                .setUriString(uri.getLastPathSegment());
                        if (!StringUtils.isEmpty(ownerPassword)) {
                            builder.setOwnerPasswordProvider(p -> ownerPassword);
                        }
                        if (!StringUtils.isEmpty(userPassword)) {
                            builder.setUserPasswordProvider(p -> userPassword);
                        }
                        // "password" is applied after the specific parameters, so it wins. For
                        // example, "?owner_password=a&password=b" makes both providers return "b".
                        if (!StringUtils.isEmpty(password)) {
                            Cache provider = p -> password;
                            builder.setUserPasswordProvider(provider);
                            builder.setOwnerPasswordProvider(provider);
                        }
                        builder.launch(app);
                        return true;
                    }
                })
                .addHandler(new LicenceUriHandler(app))
                .addHandler(new UriRouter.UriHandler() {
                    @Override
                    public boolean handle(Context context, Uri uri, Intent intent) {
                        // "commands" uris only have their intent's action and data cleared and
                        // count as handled.
                        if (!("qcmmaker".equals(uri.getScheme()) || "qcmmakerpro".equals(uri.getScheme())) || !"commands".equals(uri.getAuthority()))
                            return false;
                        intent.setAction(null);
                        intent.setData(null);
                        return true;
                    }
                })
                .addHandler(new UriRouter.UriHandler() {
                    @Override
                    public boolean handle(Context context, Uri uri, Intent intent) {
                        // The catch-all handler, always returns true. A non-empty scheme other
                        // than file opens in WebViewActivity when it is http(s) and does not end
                        // in ".md", and any other scheme is left alone. A scheme-less uri, a file
                        // uri or an http(s) ".md" uri is retargeted at MarkdownActivity when it
                        // ends in ".md", or at WebViewActivity otherwise.
                        String scheme = uri.getScheme();
                        if (!StringUtils.isEmpty(scheme) && !"file".equals(scheme)
                                && (!scheme.matches("http(s)?") || !uri.toString().endsWith(".md"))) {
                            if (scheme.matches("http(s)?")) {
                                try {
                                    WebViewActivity.open(context, uri);
                                    intent.setAction(null);
                                    intent.setData(null);
                                    intent.setComponent(null);
                                } catch (Exception e) {
                                    intent.setData(uri);
                                    intent.setClass(context, WebViewActivity.class);
                                }
                            }
                        } else {
                            intent.setData(uri);
                            intent.setClass(context, uri.toString().endsWith(".md") ? MarkdownActivity.class : WebViewActivity.class);
                        }
                        return true;
                    }
                })
                .addCommand("register_licence", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        // Passes the first three command arguments straight to licence
                        // registration.
                        Monetizer.registerLicence(command.getArgument(0), command.getArgument(1), command.getArgument(2));
                    }
                })
                .addCommand("updatePref", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        String preferencesName = command.getArgument(0);
                        String key = command.getArgument(1);
                        String value = command.getArgument(2);
                        // Ignored when the preferences name or key is empty, or while
                        // routingOutsideLink is set.
                        if (StringUtils.isEmpty(preferencesName) || StringUtils.isEmpty(key) || routingOutsideLink) {
                            return;
                        }
                        // An empty value removes the key instead of storing an empty string.
                        if (!StringUtils.isEmpty(value)) {
                            app.getPreferences(preferencesName).putString(key, value);
                        } else {
                            app.getPreferences(preferencesName).remove(key);
                        }
                    }
                })
                .addCommand("updateUserProperty", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        String name = command.getArgument(0);
                        // A missing value sets the property to "", but a missing name skips the
                        // command.
                        String value = command.getArgumentOrDefault(1, "");
                        if (!StringUtils.isEmpty(name)) {
                            QcmMaker.getAnalytics().setUserProperty(name, value);
                        }
                    }
                })
                .addCommand("toast", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        // Shows on the current activity when it is alive, otherwise on the
                        // application context.
                        String message = command.getArgumentOrDefault(0, "");
                        if (!StringUtils.isEmpty(message)) {
                            Activity activity = app.getCurrentActivity();
                            ToastHelper.makeToast(activity == null || activity.isFinishing() ? app : activity, message, Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .addCommand("log", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        // "log" and "logSys" both log each non-empty argument as an event;
                        // "logRaw" below uses the raw logger instead.
                        String[] events = command.getArguments();
                        if (events == null || events.length == 0)
                            return;
                        for (String event : events) {
                            if (!StringUtils.isEmpty(event))
                                QcmMaker.getAnalytics().logEvent(event);
                        }
                    }
                })
                .addCommand("logSys", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        String[] events = command.getArguments();
                        if (events == null || events.length == 0)
                            return;
                        for (String event : events) {
                            if (!StringUtils.isEmpty(event))
                                QcmMaker.getAnalytics().logEvent(event);
                        }
                    }
                })
                .addCommand("logRaw", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        String[] events = command.getArguments();
                        if (events == null || events.length == 0)
                            return;
                        for (String event : events) {
                            if (!StringUtils.isEmpty(event))
                                QcmMaker.getAnalytics().logRaw(event);
                        }
                    }
                })
                .addCommand("open", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        // Each non-empty argument is routed again through a new router, so one
                        // command uri can trigger other links or commands.
                        String[] uris = command.getArguments();
                        if (uris == null || uris.length == 0)
                            return;
                        for (String uri : uris) {
                            if (!StringUtils.isEmpty(uri))
                                QcmMaker.getUriRouter().open(app, uri);
                        }
                    }
                })
                .addCommand("dialog", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        // Shown only when the current activity is an alive FragmentActivity;
                        // otherwise the messages are dropped.
                        String[] messages = command.getArguments();
                        if (messages == null || messages.length == 0)
                            return;
                        Activity activity = app.getCurrentActivity();
                        if (activity instanceof FragmentActivity && !activity.isFinishing()) {
                            QcmDialogs.showMessages((FragmentActivity) activity, messages);
                        }
                    }
                })
                .addCommand("closeCurrentPage", new UriRouter.Command.Executor() {
                    @Override
                    public void execute(UriRouter.Command command) {
                        Activity activity = app.getCurrentActivity();
                        if (activity != null && !activity.isFinishing())
                            activity.finish();
                    }
                })
                .setVariableResolver(app.valueStore)
                .build();
    }

    /**
     * Runs the runnable on the main thread through the handler created in onCreate.
     */
    public static void post(Runnable runnable) {
        getInstance2().handler.post(runnable);
    }

    public static void postDelayed(Runnable runnable, long delay) {
        getInstance2().handler.postDelayed(runnable, delay);
    }

    public static PreferenceStore getUserProperties() {
        return getInstance2().getPreferences("user_properties");
    }

    public static Class getHomeActivityClass() {
        return getHomeActivityClassFor(getWorkspaceMode());
    }

    /**
     * Called during initialization with the loaded Remote Config. It keeps the configuration,
     * pushes its default settings into PlayerSettings and sets the certificate expiration time. If
     * no default play mode has been stored, it also derives one from "player_default_play_mode".
     */
    private void applyRemoteConfiguration(RemoteConfiguration configuration, int flags) {
        this.remoteConfiguration = configuration;
        AbstractMap defaultSettings = configuration.getDefaultSettings();
        PlayerSettings settings = PlayerSettings.getInstance();
        int playMode = 0;
        settings.savePreferences(defaultSettings, false);
        QcmValidator.setCertificateExpirationTime(configuration.getAppBuildToolVersionExpirationTime());
        if (!PlayModes.getStoredDefaultFlag(this)) {
            Object value;
            if (defaultSettings.containsKey("player_default_play_mode")) {
                value = defaultSettings.get("player_default_play_mode");
            } else {
                value = null;
            }
            if (value != null) {
                // A string of "quiz" or "challenge" gives mode 1, and any other string gives 0. A
                // number gives its int value, for example 2.0 gives 2. Any other object is parsed
                // from its trimmed text.
                if (value instanceof String) {
                    String mode = "" + value;
                    if (mode.equals("quiz") || mode.equals("challenge")) {
                        playMode = 1;
                    }
                } else {
                    playMode = value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
                }
                PlayModes.saveDefaultPlayMode(playMode, this);
            }
        }
    }

    /**
     * SINGLE opens HomeActivity; DUAL, and null, open MySpaceActivity.
     */
    public static Class getHomeActivityClassFor(WorkspaceMode mode) {
        return mode == WorkspaceMode.SINGLE ? HomeActivity.class : MySpaceActivity.class;
    }

    /**
     * Play-settings store for one engine's system, kept in a preference file named after that
     * system's IO interface class. Packages of the storage or latest engine are keyed by summary
     * id. Others are keyed by name, or by the decimal hash code of their uri when they have no
     * name.
     */
    private static PlayModes.ConfigStore createPlaySettingsStorage(QSystem system) {
        return new PlayModes.ConfigStore() {
            private String keyOf(QPackage qp) {
                try {
                    return system == QuasatroApp.getStorageEngine().getSystem() || system == QuasatroApp.getLatestEngine().getSystem() ?
                            qp.getSummary().getId() :
                            qp.getName() != null ? qp.getName() : "" + qp.getUriString().hashCode();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }

            private PreferenceStore store() {
                return storeOf(system);
            }

            private PreferenceStore storeOf(QSystem qSystem) {
                return QuasatroApp.getStore("qp_play_settings_" + qSystem.getIoInterface().getClass().getSimpleName());
            }

            @Override
            public boolean hasConfig(QPackage qp) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return false;
                return store().contains(key);
            }

            @Override
            public boolean remove(QPackage qp) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return false;
                return store().remove(key);
            }

            @Override
            public int getEntryCount() {
                return storeOf(system).size();
            }

            @Override
            public void saveConfig(QPackage qp, QPackageConfig config) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return;
                store().putObject(key, config);
            }

            @Override
            public QPackageConfig loadConfig(QPackage qp) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return new QPackageConfig();
                // May return null when no entry is stored under the key.
                return (QPackageConfig) store().getObject(key, QPackageConfig.class);
            }
        };
    }

    /**
     * Prefers the stored workspace tree uri while its persisted permission is still held.
     * Otherwise it returns the first persisted tree-uri permission, or null when there is none.
     */
    public static Uri getWorkspaceUri() {
        QcmMaker maker = getInstance2();
        String workspace = maker.getPreferences().getString("workspace_directory_uri");
        if (workspace != null) {
            Uri uri = Uri.parse(workspace);
            if (PermissionUtils.hasPersistedPermission(maker, uri))
                return uri;
        }
        for (UriPermission permission : maker.getContentResolver().getPersistedUriPermissions()) {
            if (app.util.DocumentFileUtils.isTreeUri(permission.getUri())) {
                return permission.getUri();
            }
        }
        return null;
    }

    public static void onEngineStartFinished(QcmMaker maker, tasks.Task process) {
        maker.scheduleSynchronizationIfNeeded(process);
    }

    private static PlayModes.ConfigStore createIndividualPlaySettingsStorage() {
        return new PlayModes.ConfigStore() {
            private String keyOf(QPackage qp) {
                return qp.getUriString() + "@" + qp.getSummary().getId();
            }

            private PreferenceStore store() {
                return QuasatroApp.getStore("qp_play_settings_play_settings_configurator_storage_individual");
            }

            @Override
            public boolean hasConfig(QPackage qp) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return false;
                return store().contains(key);
            }

            @Override
            public boolean remove(QPackage qp) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return false;
                return store().remove(key);
            }

            @Override
            public int getEntryCount() {
                return store().size();
            }

            @Override
            public void saveConfig(QPackage qp, QPackageConfig config) {
                String key = keyOf(qp);
                if (StringUtils.isEmpty(key)) return;
                store().putObject(key, config);
            }

            @Override
            public QPackageConfig loadConfig(QPackage qp) {
                String key = keyOf(qp);
                // Unlike the per-system store, this returns null rather than an empty config when
                // there is no key.
                if (StringUtils.isEmpty(key)) return null;
                return (QPackageConfig) store().getObject(key, QPackageConfig.class);
            }
        };
    }

    private static Intent newHomeIntent(Context context, WorkspaceMode mode) {
        return new Intent(context, mode == WorkspaceMode.SINGLE ? HomeActivity.class : MySpaceActivity.class);
    }

    public static void removeCallbacks(Runnable runnable) {
        getInstance2().handler.removeCallbacks(runnable);
    }

    public static Intent getHomeIntent(Context context) {
        return getHomeIntentWithFlags(context, null);
    }

    public static WorkspaceStorage getWorkspaceStorage() {
        return WorkspaceStorage.getInstance(getInstance2());
    }

    /**
     * Any stored value other than "DUAL", including an unknown string, means SINGLE.
     */
    private WorkspaceMode readWorkspaceMode() {
        String mode = getPreferences().getStringOrDefault("workspace_mode", null);
        if (mode == null)
            mode = WorkspaceMode.SINGLE.name();
        return WorkspaceMode.DUAL.name().equals(mode) ? WorkspaceMode.DUAL : WorkspaceMode.SINGLE;
    }

    public static void onComponentInitFinished(QcmMaker maker, tasks.Task process) {
        maker.registerLicenceListener(process);
    }

    /**
     * Given flags replace the intent's flags. CLEAR_TOP and CLEAR_TASK are always added, so the
     * home activity becomes the only activity of its task. NEW_TASK is added for non-activity
     * contexts, which need it to start an activity.
     */
    public static Intent getHomeIntentWithFlags(Context context, Integer flags) {
        Intent intent = newHomeIntent(context, getWorkspaceMode());
        if (flags != null)
            intent.setFlags(flags);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Reads the stored mode lazily on first use; applyWorkspaceMode changes it later.
     */
    public static WorkspaceMode getWorkspaceMode() {
        QcmMaker maker = getInstance2();
        if (maker.workspaceMode == null)
            maker.workspaceMode = maker.readWorkspaceMode();
        return maker.workspaceMode;
    }

    /**
     * A unique work name with REPLACE keeps at most one pending synchronization worker, however
     * often this runs.
     */
    private void enqueueSynchronization() {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(EngineSynchronizationWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(this).enqueueUniqueWork("app_ensure_initialize", ExistingWorkPolicy.REPLACE, request);
    }

    private void notifyActivityChanged(Activity from, Activity to) {
        for (ActivityChangeListener listener : activityListeners) {
            listener.onActivityChanged(from, to);
        }
    }

    public static String formatVariables(CharSequence sequence) {
        return getInstance2().valueStore.resolveTemplate(sequence);
    }

    public static void setVariable(String key, Object value) {
        getInstance2().valueStore.putValue(key, value);
    }

    public static void onComponentInitSucceeded(QcmMaker maker, NetworkState state) {
        maker.setNetworkState(state);
    }

    /**
     * "Hidden" is sent at once. "Visible" is sent at once only when isReady is true; otherwise it
     * waits for component readiness and is sent even if that fails.
     */
    private void dispatchVisibility(boolean visible) {
        QcmMaker maker = this;
        Runnable runnable = () -> maker.notifyVisibilityChanged(visible);
        if (visible) {
            if (isReady())
                runnable.run();
            else
                ensureComponentsReady().whenDone(result -> onReady(runnable, (Promise.Result) result));
        } else runnable.run();
    }

    public static void setVariableProvider(String key, Callable callable) {
        getInstance2().valueStore.putCallable(key, callable);
    }

    public static void onReady(Runnable runnable, Promise.Result result) {
        runWhenReady(runnable, result);
    }

    public static boolean hasWorkspaceMode() {
        return getInstance2().getPreferences().has("workspace_mode");
    }

    public static Promise ensureAppComponentsReady() {
        return getInstance2().ensureComponentsReady();
    }

    /**
     * Applies a stored language without persisting it. A failure is printed and returns null.
     */
    private Configuration applyLocale(String locale) {
        try {
            return LocaleManager.getInstance(this).setLanguage(locale, false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns an already-rejected promise while no application instance exists.
     */
    public static Promise ensureEngineStarted() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            DefaultPromise promise = new DefaultPromise();
            promise.reject(new IllegalStateException("The QcmMaker instance is not yet initialized"));
            return promise;
        }
        return maker.ensureEngineReady();
    }

    /**
     * Loads the stored default play mode, then gives the three named settings their stores: per
     * editor system, per storage system, and per individual file.
     */
    private void initPlayModes() {
        PlayModes.loadDefaultPlayMode(this);
        PlayModes.getSettings("play_settings_configurator_editor").withStore(createPlaySettingsStorage(QuasatroApp.getEditorEngine().getSystem()));
        PlayModes.getSettings("play_settings_configurator_storage_latest").withStore(createPlaySettingsStorage(QuasatroApp.getStorageEngine().getSystem()));
        PlayModes.getSettings("play_settings_configurator_storage_individual").withStore(createIndividualPlaySettingsStorage());
    }

    /**
     * Decides whether workspace storage runs in legacy mode. It counts as legacy when its legacy
     * path is reachable, not SAF-based, and scoped storage is not enforced. Otherwise, on Android
     * 10 and up without enforcement, Android 11 asks the platform, and Android 10 accepts a legacy
     * access grant only within 420000 ms (7 minutes) of it.
     */
    private void initWorkspaceStorage() {
        WorkspaceStorage storage = getWorkspaceStorage();
        int sdk = Build.VERSION.SDK_INT;
        storage.setApi29(sdk == Build.VERSION_CODES.Q);
        boolean scopedStorageEnforced = PermissionUtils.supportsScopedStorage() && !PermissionUtils.isLegacyStorage(this);
        boolean legacyExternalStorage2 = storage.isLegacyPath() && storage.isAccessible()
                && !storage.isSafBased() && !scopedStorageEnforced;
        if (!legacyExternalStorage2 && !scopedStorageEnforced && sdk >= Build.VERSION_CODES.Q) {
            if (sdk >= Build.VERSION_CODES.R)
                legacyExternalStorage2 = Environment.isExternalStorageLegacy();
            else {
                long currentTimeMillis = System.currentTimeMillis();
                if (storage.hasLegacyAccess()) {
                    long grantTime = storage.getLegacyAccessTime();
                    // An unknown grant time counts as now, so that check passes.
                    if (grantTime <= 0)
                        grantTime = currentTimeMillis;
                    // For example, a grant 300000 ms ago gives 300000 <= 420000, so legacy mode
                    // applies.
                    legacyExternalStorage2 = currentTimeMillis - grantTime <= 420000L;
                }
            }
        }
        if (legacyExternalStorage2)
            storage.setLegacyMode(true);
        QcmMaker maker = this;
        // The rest of the storage setup runs on a new thread.
        new Thread(() -> maker.onWorkspaceStorageReady(storage)).start();
    }

    public static boolean isLegacyStorageMode() {
        return legacyExternalStorage && PermissionUtils.isLegacyStorage(getInstance2()) && PermissionUtils.hasStoragePermission(getInstance2());
    }

    public static boolean isInstalledLegacy() {
        return isLegacyStorageMode();
    }

    public static boolean setWorkspaceMode(WorkspaceMode mode) {
        return applyWorkspaceMode(mode, true);
    }

    /**
     * checkSignatures returns SIGNATURE_MATCH only when both packages are installed and signed
     * alike, so this needs one of the two pairs to be installed together.
     */
    public static boolean hasSiblingDistribution() {
        return getInstance2().getPackageManager().checkSignatures("com.solrozo.qcm.maker", "com.quasatro.qcm.maker") == PackageManager.SIGNATURE_MATCH
                || getInstance2().getPackageManager().checkSignatures("com.quasatro.qcm.maker", "com.quasatro.qcm.maker.plus") == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * A null mode means SINGLE. The field is set before the engines are reconfigured. The mode is
     * stored and logged only when persist is set and configuration succeeded, and both configure
     * methods return true.
     */
    public static boolean applyWorkspaceMode(WorkspaceMode mode, boolean persist) {
        if (mode == null)
            mode = WorkspaceMode.SINGLE;
        getInstance2().workspaceMode = mode;
        boolean configured = mode == WorkspaceMode.DUAL ? configureDualWorkspace() : configureSingleWorkspace();
        if (persist && configured) {
            getInstance2().getPreferences().putString("workspace_mode", mode.name());
            if (configured) {
                getAnalytics().logWorkspaceMode(mode);
            }
        }
        return configured;
    }

    public static boolean hasProAndPlus() {
        return getInstance2().getPackageManager().checkSignatures("com.quasatro.qcm.maker", "com.quasatro.qcm.maker.plus") == PackageManager.SIGNATURE_MATCH;
    }

    /**
     * Opens the store page from the current activity. Any exception, such as there being no
     * current activity, is printed and returns false.
     */
    public static boolean openStandardAppStore() {
        try {
            getInstance2().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.solrozo.qcm.maker")));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void onTimeoutProcessFinished(Runnable runnable, tasks.Task process) {
        cancelDelayed(runnable, process);
    }

    public static boolean isStandardDistribution() {
        return Objects.equals(getInstance2().getPackageName(), "com.solrozo.qcm.maker");
    }

    public static WorkspaceMode goHome(Context context) {
        return goHomeWithFlags(context, null);
    }

    public static void onDataSynchronizationSucceeded(QcmMaker maker, Void v) {
        maker.onDataSynchronized(v);
    }

    public static AnalyticsTracker getAnalytics() {
        return getInstance2().analyticsTracker;
    }

    public static boolean hasStandardAndPro() {
        return getInstance2().getPackageManager().checkSignatures("com.solrozo.qcm.maker", "com.quasatro.qcm.maker") == PackageManager.SIGNATURE_MATCH;
    }

    public static WorkspaceMode goHomeWithFlags(Context context, Integer flags) {
        context.startActivity(getHomeIntentWithFlags(context, flags));
        return getWorkspaceMode();
    }

    /**
     * Ready means component initialization has reported a network state that is not disconnected.
     */
    public static boolean isReady() {
        NetworkState state = getInstance2().networkState;
        return state != null && !state.isDisconnected();
    }

    /**
     * Replaces the activity's task with a fresh home activity; the given flags replace any flags
     * set earlier.
     */
    public static void restartHome(Activity activity) {
        Intent intent = newHomeIntent(activity, getWorkspaceMode());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
    }

    public static String getCurrentBaseId() {
        return getInstance2().getBaseId();
    }

    public static boolean isDebuggable() {
        return (getInstance2().getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static void playOnboarding(Activity activity, String name) {
        playOnboardingWithOptions(activity, name, null, 0);
    }

    private boolean isInstalledFromPlayStore() {
        return Objects.equals(getPackageManager().getInstallerPackageName(getPackageName()), "com.android.vending");
    }

    /**
     * Sends an intent to the home activity with SINGLE_TOP and CLEAR_TOP, so an existing home
     * instance receives it instead of a new one being created. forcePlay is omitted when null, and
     * vars are sent as an ArrayList. A positive delay posts the launch on the main looper.
     */
    public static void playOnboardingWithOptions(final Activity activity, String name, Boolean forcePlay, int delay, String... vars) {
        final Intent intent = newHomeIntent(activity, getWorkspaceMode());
        intent.setAction("action_play_onboarding");
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("onboarding_group", "home");
        intent.putExtra("onboarding_name", name);
        if (forcePlay != null)
            intent.putExtra("force_play", forcePlay);
        if (vars != null && vars.length > 0)
            intent.putExtra("onboarding_vars", new ArrayList<>(Arrays.asList(vars)));
        Runnable runnable = () -> launch(activity, intent);
        if (delay > 0) {
            new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
        } else
            runnable.run();
    }

    /**
     * A null locale clears the stored choice and falls back to the JVM's default language.
     * Otherwise the locale is stored only when persist is set.
     */
    private Configuration updateLanguage(String locale, boolean persist) {
        if (locale == null) {
            getPreferences().remove("locale");
            locale = Locale.getDefault().getLanguage();
        } else if (persist) {
            getPreferences().putString("locale", locale);
        }
        return LocaleManager.getInstance(this).setLanguage(locale, true);
    }

    /**
     * Switches the engines to dual mode. It forces sync with the latest build tool and resets the
     * editor engine. It removes the listeners and the QSystem provider that
     * configureSingleWorkspace installed, so switching modes back and forth does not stack them.
     * The storage engine's zip IO and the latest engine get their caches.
     */
    static boolean configureDualWorkspace() {
        Quasatro.configure(new Quasatro.ConfigurationBuilder().setForceSyncWithLatestBuildToolVersion(true).build());
        QcmMaker maker = getInstance2();
        QuasatroApp.getEditorEngine().reset();
        if (maker.systemListener != null) {
            QuasatroApp.getEditorEngine().removeEventListener(maker.systemListener);
            QuasatroApp.getStorageEngine().removeEventListener(maker.systemListener);
        }
        if (maker.systemEventListener != null)
            QuasatroApp.getStorageEngine().getSystem().unRegisterEventListener(maker.systemEventListener);
        QSystemProvider provider = maker.systemProvider;
        if (provider != null)
            Quasatro.removeQSystemProvider(provider);
        if (QuasatroApp.getStorageEngine().getSystem().getIoInterface() instanceof ZipContentIoInterface)
            ((ZipContentIoInterface) QuasatroApp.getStorageEngine().getSystem().getIoInterface()).setCache(FileCache.fromName(maker, "ZipContentIoQcmSumFiles"));
        if (getWorkspaceStorage().hasCache())
            QuasatroApp.getLatestEngine().attachCache(getWorkspaceStorage().getCache());
        return true;
    }

    /**
     * Switches the engines to single mode. It restores the default Quasatro configuration,
     * registers a provider for directory uris, chooses the editor's IO interface and cache, and
     * makes the editor append ".qcm" to names. It also installs the listeners that keep
     * FileManager and saved-file metadata current.
     */
    static boolean configureSingleWorkspace() {
        final QcmMaker app = getInstance2();
        Quasatro.applyDefaultConfiguration();
        Quasatro.registerQSystemProvider(app.systemProvider = new QSystemProvider() {
            QSystem system;

            @Override
            public QSystem getQSystem(String uriString) {
                URI uri = QFileUtils.createURI(uriString);
                if (uri.getScheme() != null && !uri.getScheme().equals("file") || !uri.getPath().endsWith("/")) {
                    return null;
                }
                // One QSystem is built on first use and shared by every directory uri.
                if (this.system == null)
                    this.system = new QSystem(new DirectoryFileIoInterface());
                return this.system;
            }
        });
        // Document-based zip IO is used when no storage prompt is needed; otherwise the
        // content-based zip IO.
        IOInterface ioi = !PermissionUtils.shouldPromptStorage(app) ? new DocumentZipIoInterface(app) : new ZipContentIoInterface(app);
        QuasatroApp.getEditorEngine().setIoInterface(ioi);
        FileCache cache = getWorkspaceStorage().getCache();
        if (cache != null)
            QuasatroApp.getEditorEngine().setStorage(cache);
        // A name such as "quiz" decodes to "quiz.qcm".
        QuasatroApp.getEditorEngine().setDecoder(new Decoder() {
            public String appendExtension(String name) {
                return name + ".qcm";
            }

            @Override
            public Object decode(Object name) {
                return appendExtension((String) name);
            }
        });
        // Keeps FileManager's registry in step with editor-system events. The same listener is
        // added to the storage engine, but the system check ignores those events. Event 4
        // registers the package carried, or unregisters the uri when there is none. Other events
        // except 2 register the package and drop the old uri when the package's uri differs.
        QuasatroApp.getEditorEngine().addEventListener(app.systemListener = new QEngine.EngineListener() {
            @Override
            public void onEvent2(QSystem system, int eventType, String uri, Arguments args) {
                if (system == QuasatroApp.getEditorEngine().getSystem()) {
                    boolean active = false;
                    if (eventType == 4) {
                        if (!args.isEmpty()) {
                            QPackage variable = (QPackage) args.getVariable(0);
                            if (variable != null)
                                QcmMaker.getFileManager().register(variable);
                        } else
                            QcmMaker.getFileManager().unregister(uri);
                    } else if (eventType != 2 && !args.isEmpty()) {
                        QPackage variable = (QPackage) args.getVariable(0);
                        if (variable != null) {
                            QcmMaker.getFileManager().register(variable);
                            if (!Objects.equals(uri, variable.getUriString()))
                                QcmMaker.getFileManager().unregister(uri);
                            else active = true;
                        } else active = true;
                        // For event 3, a second argument names a uri to unregister. Without one,
                        // the event's own uri is unregistered when it matched the package's uri or
                        // no package was carried.
                        if (eventType == 3) {
                            if (args.length() > 1) {
                                String variable1 = (String) args.getVariable(1);
                                QcmMaker.getFileManager().unregister(variable1);
                            } else if (active) {
                                QcmMaker.getFileManager().unregister(uri);
                            }
                        }
                    }
                }
            }
        });
        QuasatroApp.getStorageEngine().addEventListener(app.systemListener);
        // On a storage-system event 3 with state 1, it tracks the questionnaire, records its
        // prime-mode history and reports the save to FileManager.
        QuasatroApp.getStorageEngine().getSystem().registerEventListener(app.systemEventListener = new QSystem.EventListener() {
            @Override
            public void onEvent(final QSystem qSystem, int event, final String uri, int state, PayLoad load) {
                if (event == 3 && state == 1) {
                    String lastMode = null;
                    final QPackage qPackage = load.getVariable(0, null);
                    try {
                        QuestionnaireTracker.track(app, qPackage);
                        String stringExtra = qPackage.getSummary().getStringExtra("app_prime_mode_change");
                        if (!StringUtils.isEmpty(stringExtra)) {
                            // The history is a comma list whose last entry is the previous mode.
                            String[] modes = stringExtra.split(",");
                            if (modes.length > 0)
                                lastMode = modes[modes.length - 1];
                        }
                        Monetizer.PrimeMode currentPrime = Monetizer.getPrimeMode();
                        final String lastPrime = lastMode != null ? lastMode : "";
                        final String currentPrimeCode = currentPrime != null ? currentPrime.toString() : "STD";
                        Bundle bundle = new Bundle();
                        // A mode is appended only when it changes. For example, history "STD" with
                        // current "PRO" stores "STD,PRO"; an empty history stores "PRO"; a last
                        // entry of "PRO" adds nothing.
                        if (!Objects.equals(lastMode, currentPrimeCode))
                            bundle.put("app_prime_mode_change", (!StringUtils.isEmpty(lastPrime) ? lastPrime + "," : lastPrime) + currentPrimeCode);
                        QcmValidator.stampOrigin(qPackage.getQuestionnaire(), app, bundle);
                        FileManager.getInstance().onPackageSaved(qPackage, QuasatroApp.getAuthor());
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        // On failure, a one-shot listener waits for the next event on the same
                        // uri. It unregisters itself, and reports the save as failed only when
                        // that event is type 3 with state 10.
                        qSystem.registerEventListener(new QSystem.EventListener() {
                            @Override
                            public void onEvent(QSystem system, int eventType, String p, int i, PayLoad load1) {
                                if (Objects.equals(p, uri)) {
                                    qSystem.unRegisterEventListener(this);
                                    if (eventType == 3 && i == 10) {
                                        try {
                                            FileManager.getInstance().onPackageSaveFailed(qPackage, QuasatroApp.getAuthor(), true);
                                        } catch (Exception e3) {
                                            e3.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }, 0);
                    }
                }
            }
        });
        if (QuasatroApp.getStorageEngine().getSystem().getIoInterface() instanceof ZipContentIoInterface)
            ((ZipContentIoInterface) QuasatroApp.getStorageEngine().getSystem().getIoInterface()).setCache(FileCache.fromName(app, "ZipContentIoQcmSumFiles"));
        return true;
    }

    public static PlayModes.PlaySettings getDefaultPlayModes() {
        return PlayModes.getDefaultSettings();
    }

    /**
     * Reports true when any of three common su binary paths exists.
     */
    public static boolean isRooted() {
        for (String path : new String[]{"/system/bin/su", "/system/xbin/su", "/sbin/su"}) {
            if (new File(path).exists())
                return true;
        }
        return false;
    }

    /**
     * The earlier of the first launch time and the workspace root's last-modified time. For
     * example, launch 1000 and root 800 give 800. A missing root uses the launch time.
     */
    public static long getInstallTime() {
        long firstLaunchTime = QuasatroApp.getFirstLaunchTime();
        File file = getWorkspaceStorage().getRootDirectory();
        long lastModifiedTime = file.exists() ? file.lastModified() : firstLaunchTime;
        return lastModifiedTime <= firstLaunchTime ? lastModifiedTime : firstLaunchTime;
    }

    public static boolean isFromPlayStore() {
        return getInstance2().isInstalledFromPlayStore();
    }

    public static String getVariable(String key) {
        return getInstance2().valueStore.resolveKey(key);
    }

    public static FeedbackManager getFeedbackManager() {
        return FeedbackManager.getInstance();
    }

    /**
     * Prefers the signed-in user's id and falls back to the installation id.
     */
    public static String resolveUserId() {
        User user = QuasatroApp.getCurrentUser();
        if (user != null && !StringUtils.isEmpty(user.getId()))
            return user.getId();
        return QuasatroApp.getInstanceId();
    }

    /**
     * Casts the shared application instance; it is null before QuasatroApp sets it.
     */
    public static QcmMaker getInstance2() {
        return (QcmMaker) QuasatroApp.instance;
    }

    static final LaunchState launchState = new LaunchState();
    static final com.solrozo.qcm.managers.HistoryTracker historyTracker = new com.solrozo.qcm.managers.HistoryTracker();

    public static LaunchState getLaunchState() {
        return launchState;
    }

    public static com.solrozo.qcm.managers.HistoryTracker getHistoryTracker() {
        return historyTracker;
    }

    public static QcmMaker getInstance() {
        return getInstance2();
    }

    public static QcmMaker instance() {
        return getInstance2();
    }

    public static Promise<Integer> getEngineInitialization() {
        // Resolves with initFlags when the engine is already initialized; otherwise it is the
        // running engine-start process.
        return (Promise<Integer>) ensureEngineStarted();
    }

    public static WorkspaceMode launchHome(Context context) {
        return goHome(context);
    }

    public static WorkspaceMode launchHomeWithFlags(Context context, Integer flags) {
        return goHomeWithFlags(context, flags);
    }

    public static void launchHomeClearTask(Activity activity) {
        restartHome(activity);
    }

    public static Intent createLaunchIntent(Context context) {
        return getHomeIntent(context);
    }

    public static Class getLaunchClass() {
        return getHomeActivityClass();
    }

    public static UriRouter buildUriRouter() {
        return getUriRouter();
    }

    public static void postOnMainThread(Runnable runnable) {
        post(runnable);
    }

    public static void postOnMainThreadDelayed(Runnable runnable, long delay) {
        postDelayed(runnable, delay);
    }

    public static void runDelayed(Runnable runnable, long delay) {
        postDelayed(runnable, delay);
    }

    public static void cancelMainThreadCallback(Runnable runnable) {
        removeCallbacks(runnable);
    }

    public static void launchOnboarding(Activity activity, String name) {
        playOnboarding(activity, name);
    }

    public static void launchOnboardingWithOptions(Activity activity, String name, Boolean forcePlay, int delay, String... vars) {
        playOnboardingWithOptions(activity, name, forcePlay, delay, vars);
    }

    public static WorkspaceStorage getDataStorage() {
        return getWorkspaceStorage();
    }

    public static WorkspaceStorage getStorageConfig() {
        return getWorkspaceStorage();
    }

    public static WorkspaceStorage getWorkspaceManager() {
        return getWorkspaceStorage();
    }

    public static QuasatroLauncher createExerciseBuilder() {
        return getInstance2().newPlayerLauncher();
    }

    public static QuasatroLauncher newReaderLauncher() {
        return getInstance2().newPlayerLauncher();
    }

    public static EditorBuilder createEditorBuilder() {
        return getInstance2().newEditorLauncher();
    }

    public static EditorBuilder getLauncher() {
        return getInstance2().newEditorLauncher();
    }

    public static long getInstallAge(TimeUnit unit) {
        return getElapsedSince(unit);
    }

    public static boolean isStoreBuild() {
        return isFromPlayStore();
    }

    public static boolean isPlayStoreInstalled() {
        return isFromPlayStore();
    }

    public static String resolveUrl(String url) {
        return formatVariables(url);
    }

    public static String getValue(String key) {
        return getVariable(key);
    }

    public static String currentBaseId() {
        return getCurrentBaseId();
    }

    public static PlayModes.PlaySettings getPlaySettings(String name) {
        return getPlayModes(name);
    }

    public static PlayModes.PlaySettings getPlaySettingConfigurator(String name) {
        return getPlayModes(name);
    }

    public static PlayModes.PlaySettings getPlaySettingsConfigurator(String name) {
        return getPlayModes(name);
    }

    public static PlayModes.PlaySettings getDefaultPlaySettingConfigurator() {
        return getDefaultPlayModes();
    }

    public Configuration setLocaleObject(Locale locale) {
        return setLocale(locale);
    }

    public Promise ensureInitialized(long timeout) {
        return ensureComponentsReadyWithin(timeout);
    }

    /**
     * Returns the demo file deployer created during initialization.
     */
    public DemoFileDeployer getAccountState() {
        return demoFileDeployer;
    }

    public VersionUpgrader getProfileState() {
        return getVersionUpgrader();
    }

    /**
     * Returns the FeedbackManager singleton.
     */
    public static FeedbackManager getUserSession() {
        return getFeedbackManager();
    }

    public static boolean isStdSignedWithPro() {
        return hasStandardAndPro();
    }

    public static boolean canSwitchWorkspaceMode(WorkspaceMode mode) {
        return isWorkspaceModeSupported(mode);
    }

    public Configuration setLocaleFromLocale(Locale locale, boolean persist) {
        return changeLocale(locale, persist);
    }

    public PreferenceStore getPrefs(String name) {
        return getPreferences(name);
    }

    /**
     * True only when a current licence exists and is inactive or expired; see hasNoActiveLicence.
     */
    public boolean isLicenceInvalid() {
        return !hasNoActiveLicence();
    }

    public TrialManager getMonetizationHelper() {
        return getTrialManager();
    }

    public boolean isMonetizationEnabled() {
        return Monetizer.isMonetizationAvailable();
    }

    public LicenceManager getMonetizer() {
        return getLicenceManager();
    }

    public Entitlement getMonetizationLicence() {
        return getLicence();
    }

    public RemoteConfiguration currentRemoteConfiguration() {
        return getAppConfiguration();
    }

    public Activity getActivityOfType(Class activityClass) {
        return getVisibleActivityOf(activityClass);
    }

    public Activity getActivityIfType(Class activityClass) {
        return getVisibleActivityOf(activityClass);
    }

    public boolean addActivityListener(ActivityChangeListener listener) {
        return addActivityChangeListener(listener);
    }

    public boolean removeActivityListener(ActivityChangeListener listener) {
        return removeActivityChangeListener(listener);
    }

    public static Author getCurrentAuthor() {
        return QuasatroApp.getAuthor();
    }

    public static boolean hasRegisteredUser() {
        return QuasatroApp.hasUser();
    }

    public static boolean isWorkspaceModeSupported(WorkspaceMode mode) {
        return getWorkspaceStorage().supports(mode);
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * A null class makes isInstance throw, which returns null here.
     */
    public Activity getCurrentActivityOf(Class activityClass) {
        try {
            return activityClass.isInstance(getCurrentActivity()) ? getCurrentActivity() : null;
        } catch (Exception e) {
            return null;
        }
    }

    public Activity getForegroundActivity() {
        return foregroundActivity;
    }

    /**
     * Returns the existing manager or initializes one with the base id. If getInstance throws, it
     * tries initializing once more and returns null when that fails too.
     */
    public LicenceManager getLicenceManager() {
        try {
            LicenceManager licence = LicenceManager.getInstance();
            return licence == null ? LicenceManager.initialize(this, getBaseId()) : licence;
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                return LicenceManager.initialize(this, getBaseId());
            } catch (Exception e3) {
                e3.printStackTrace();
                return null;
            }
        }
    }

    /**
     * The result comes from the configuration's single locale field, or the JVM default when that
     * is null.
     */
    public Locale getCurrentLocale() {
        LocaleList locales = getResources().getConfiguration().getLocales();
        if (locales != null && !locales.isEmpty())
            locales.get(0);
        Locale locale = getResources().getConfiguration().locale;
        return locale == null ? Locale.getDefault() : locale;
    }

    /**
     * Built once from the supported_locales array, each entry becoming a locale for that language.
     */
    public List<Locale> getSupportedLocales() {
        if (locales != null) return locales;
        locales = new ArrayList<>();
        for (String locale : getResources().getStringArray(R.array.supported_locales)) {
            locales.add(new Locale(locale));
        }
        return locales;
    }

    /**
     * Lazily decodes the stored configuration. It stays null when nothing is stored, and becomes
     * an empty configuration when decoding fails.
     */
    public MonetizationConfiguration getMonetizationConfiguration() {
        if (monetizationConfiguration == null) {
            try {
                String s1 = getPreferences("remote_config").getString("monetizer_configuration");
                if (!StringUtils.isEmpty(s1)) {
                    monetizationConfiguration = MonetizationConfiguration.fromJson(TextCodec.decode(s1));
                }
            } catch (Exception e2) {
                monetizationConfiguration = new MonetizationConfiguration();
                e2.printStackTrace();
            }
        }
        return monetizationConfiguration;
    }

    public ExpiringCache getOwnerPasswordProvider() {
        if (ownerPasswordProvider == null) {
            ownerPasswordProvider = new ExpiringCache(getPreferences("OwnerPasswordProvider"));
            ownerPasswordProvider.setMode(ExpiringCache.ExpiryMode.CHECK_SECOND);
        }
        return ownerPasswordProvider;
    }

    /**
     * Falls back to initializing the manager with the base id when getInstance throws; null if
     * that fails too.
     */
    public AccessManager getPremiumPointsManager() {
        try {
            return AccessManager.getInstance();
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                return AccessManager.initialize(this, getBaseId());
            } catch (Exception e3) {
                e3.printStackTrace();
                return null;
            }
        }
    }

    public Class getLastActivityClass() {
        return lastActivityClass;
    }

    public Class getLastHomeClass() {
        return lastHomeClass;
    }

    /**
     * The storage engine waits for its first use while the app has no storage access yet.
     */
    public boolean isLazyInitEnabled() {
        return !PermissionUtils.hasStoragePermission(this);
    }

    public File getCacheFile(String directory, String path) {
        return FileCache.fromName(this, directory).getFile(path);
    }

    /**
     * Each call returns a new builder wired to shared state. editorListener and editorSettings are
     * null until createListeners and initializeComponents have run. The password providers read
     * the app's caches, and interceptEditorLaunch adjusts each launch intent.
     */
    public EditorBuilder newEditorLauncher() {
        return new EditorBuilder()
                .setListener(editorListener).setTestRunnerProvider(editorSettings)
                .setAuthor(QuasatroApp.getAuthor())
                .useDefaultSnapshotRepository()
                .setRestoreFromSnapshot(true)
                .setEditorClass(EditorActivity.class)
                .setUserPasswordProvider(getUserPasswordProvider()::get)
                .setOwnerPasswordProvider(getOwnerPasswordProvider()::get)
                .addIntentModifier((file, intent) -> interceptEditorLaunch((QcmFile) file, intent));
    }

    public TrialManager getTrialManager() {
        return Monetizer.getTrialManager();
    }

    /**
     * Each call returns a new player launcher that opens ExerciseActivity. Links inside a package
     * are opened through the WebViewActivity intent stored under "intent_uri_launcher". Live
     * edition is allowed only in SINGLE mode. Label settings and player options are added as
     * extras, and the language listener is added only when auto-adapt is on.
     */
    public QuasatroLauncher newPlayerLauncher() {
        android.os.Bundle bundle = new android.os.Bundle();
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        intent.putExtra("use_external_browser_allowed", true);
        bundle.putParcelable("intent_uri_launcher", intent);
        bundle.putBoolean("allows_live_edition", getWorkspaceMode() == WorkspaceMode.SINGLE);
        QcmMaker maker = this;
        QuasatroLauncher launcher = new QuasatroLauncher().setActivityClass(ExerciseActivity.class).setExtrasBundle(bundle)
                .addPasswordProvider(qPackage -> maker.getUserPasswordProvider().get(qPackage)).addLaunchListener(request -> maker.onPlayerLaunch(request));
        PlayerSettings settings = PlayerSettings.getInstance();
        launcher.addExtras(settings.getLabelSettings().toBundle());
        launcher.addExtras(settings.getPlayerOptions().toBundle());
        if (settings.isAutoAdaptEnabled()) {
            launcher.addLaunchListener(request -> maker.onPlayerLaunchWithLanguage(request));
        }
        return launcher;
    }

    public VersionUpgrader getVersionUpgrader() {
        return userSession;
    }

    public ExpiringCache getUserPasswordProvider() {
        if (userPasswordProvider == null) {
            userPasswordProvider = new ExpiringCache(getPreferences("UserPasswordProvider"));
            userPasswordProvider.setMode(ExpiringCache.ExpiryMode.CHECK_SECOND);
        }
        return userPasswordProvider;
    }

    public boolean addVisibilityListener(ActivityVisibilityListener listener) {
        return insertVisibilityListener(listener, -1);
    }

    /**
     * Copies a played package's subject and knowledge level into the editor's lists, in the
     * background. Packages from the editor system are rejected. Nothing is merged unless the
     * package's language equals the device's default language, ignoring case. A stored item is
     * replaced only when it is missing or older.
     */
    public Promise importPackageMetadata(QPackage qp) {
        final QPackage package_ = qp;
        if (qp.getSystem() == QuasatroApp.getEditorEngine().getSystem()) {
            DefaultPromise promise = new DefaultPromise();
            promise.reject(new UnsupportedSystemException("The given QPackage is from a unsupported QSystem", qp));
            return promise;
        }
        return TaskManager.getDefaultExecutor().execute(new BackgroundTask() {
            @Override
            protected Void doInBackground(Promise.TaskContext session) {
                QSummary summary = package_.getSummary();
                Subject subject = summary.getSubject() != null ? Subject.copy(summary.getSubject()) : null;
                KnowledgeLevel level = summary.getLevel();
                if (Locale.getDefault().getLanguage().equalsIgnoreCase(summary.getConfig().getLanguage())) {
                    if (subject != null && !StringUtils.isEmpty(subject.getId())) {
                        Subject storedSubject = QuasatroApp.getEditorEngine().getSubjects().findById(subject.getId());
                        if (storedSubject == null || storedSubject.getUpdatedAtTimeStamp() < subject.getUpdatedAtTimeStamp()) {
                            // A subject whose icon is neither empty nor a scheme-less "res/" path
                            // is not merged.
                            if (!StringUtils.isEmpty(subject.getIconUri())) {
                                URI uri = QFileUtils.createURI(subject.getIconUri());
                                // Icons packed inside the questionnaire are copied to a local file.
                                if (uri.getScheme() == null && uri.getPath().startsWith("res/")) {
                                    File dir = QcmMaker.this.getCacheFile("subjects", "images/");
                                    dir.mkdirs();
                                    // Path separators, colons and ".." in the id are replaced with
                                    // "_". For example, "math/alg:1" becomes "math_alg_1".
                                    String fileName = subject.getId().replaceAll("[:/\\\\]", "_").replace("..", "_");
                                    File file = new File(dir, fileName);
                                    try (InputStream stream = package_.getResource().getEntry(subject.getIconUri()).openInputStream();
                                         OutputStream output = new FileOutputStream(file)) {
                                        StreamUtils.copy(stream, output);
                                        subject.setIconUri("file://" + file.getAbsolutePath());
                                        QuasatroApp.getEditorEngine().getSubjects().merge(subject);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                QuasatroApp.getEditorEngine().getSubjects().merge(subject);
                            }
                        }
                    }
                    if (level != null && !StringUtils.isEmpty(level.getId())) {
                        KnowledgeLevel storedLevel = QuasatroApp.getEditorEngine().getLevels().findById(level.getId());
                        if (storedLevel == null || storedLevel.getUpdatedAtTimeStamp() < level.getUpdatedAtTimeStamp()) {
                            // Difficulty is set to -1 before the level is merged.
                            level.setDifficulty(-1);
                            QuasatroApp.getEditorEngine().getLevels().merge(level);
                        }
                    }
                }
                return null;
            }
        });
    }

    public boolean insertVisibilityListener(ActivityVisibilityListener listener, int index) {
        return addUnique(visibilityListeners, listener, index);
    }

    /**
     * Moves an item already in the queue, so each item is held once. A negative or past-the-end
     * index appends.
     */
    private static <T> boolean addUnique(ConcurrentLinkedQueue<T> queue, T item, int index) {
        if (item == null)
            return false;
        // Rebuilds the queue under its monitor so that two inserts do not interleave.
        synchronized (queue) {
            List<T> items = new ArrayList<>(queue);
            items.remove(item);
            // The index applies after the item's old entry is removed. For example, in [a,b,c],
            // moving a to index 2 leaves [b,c] with size 2, so a is appended: [b,c,a].
            if (index < 0 || index >= items.size())
                items.add(item);
            else
                items.add(index, item);
            queue.clear();
            queue.addAll(items);
        }
        return true;
    }

    public boolean addActivityChangeListener(ActivityChangeListener listener) {
        return insertActivityChangeListener(listener, -1);
    }

    public boolean insertActivityChangeListener(ActivityChangeListener listener, int index) {
        return addUnique(activityListeners, listener, index);
    }

    /**
     * Called for each play. It logs the play, starts the metadata import without waiting, and
     * schedules the exam or challenge onboarding for when ExerciseActivity (mode 0) or
     * QuizActivity (any other mode) resumes. Without a FragmentActivity from the context or the
     * visible activity, no onboarding is scheduled.
     */
    @Override
    public void onPlay(Context context, QPackage qPackage, final int playMode, String source) {
        AnalyticsTracker.getInstance(this).logPlay(source, qPackage, playMode);
        importPackageMetadata(qPackage);
        Activity visible = getVisibleActivity();
        final FragmentActivity activity = context instanceof FragmentActivity ? (FragmentActivity) context
                : visible != null && !visible.isFinishing() && visible instanceof FragmentActivity ? (FragmentActivity) visible : null;
        if (activity != null) {
            ActivityTaskScheduler.schedule(this, playMode == 0 ? ExerciseActivity.class : QuizActivity.class,
                    new Runnable() {
                        @Override
                        public void run() {
                            // Reads the current activity when the runnable runs, which is the
                            // resumed player.
                            OnBoardingManager.getInstance()
                                    .startOnBoarding((FragmentActivity) QcmMaker.this.getCurrentActivity(),
                                            PLayExamOverviewOnboarding.GROUP,
                                            playMode == 0 ? PLayExamOverviewOnboarding.NAME : PLayChallengeOverviewOnboarding.NAME,
                                            QcmMaker.debugEnabled,
                                            new Object[]{qPackage}, null);
                        }
                    }, ActivityTaskScheduler.RESUMED);
        }
    }

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    /**
     * Marks the new database so that the following open replaces it with the bundled copy.
     */
    @Override
    public void onDatabaseCreated(SQLiteDatabase database) {
        Log.d("app", "created");
        initialized = true;
    }

    /**
     * Closes the opened handle, overwrites quasatro.db with the raw resource, and clears the flag.
     * A failure keeps the flag set, so the next open tries again.
     */
    @Override
    public void onDatabaseOpened(SQLiteDatabase database) {
        if (initialized) {
            try {
                database.close();
                File databasePath = getDatabasePath("quasatro.db");
                try (InputStream inputStream = getResources().openRawResource(R.raw.quasatro_database);
                     FileOutputStream outputStream = new FileOutputStream(databasePath)) {
                    StreamUtils.copy(inputStream, outputStream);
                }
                initialized = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isLicensed() {
        LicenceManager licence = getLicenceManager();
        if (licence != null) {
            return licence.isLicensed();
        }
        return false;
    }

    public void showMonetizationOffers() {
        Activity activity = this.currentActivity;
        if (activity != null && !activity.isFinishing()) {
            Monetizer.showOffers(this.currentActivity);
        } else {
            ToastHelper.makeToastFromResource(this, R.string.message_not_found_activity, Toast.LENGTH_SHORT).show();
        }
    }

    public Configuration setLanguage(String locale) {
        return changeLanguage(locale, true);
    }

    /**
     * Upgrades from version 2 or below mark the database for replacement, as on creation.
     */
    @Override
    public void onDatabaseUpgraded(SQLiteDatabase database, int oldVersion, int newVersion) {
        Log.d("app", "updated");
        if (oldVersion <= 2) {
            try {
                onDatabaseCreated(database);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public Configuration changeLanguage(String locale, boolean persist) {
        return updateLanguage(locale, persist);
    }

    public Configuration setLocale(Locale locale) {
        return changeLocale(locale, true);
    }

    /**
     * Uses a 30-second timeout.
     */
    public Promise ensureComponentsReady() {
        return ensureComponentsReadyWithin(TimeUnit.SECONDS.toMillis(30));
    }

    /**
     * Resolves, once the application components are ready, with the batch of what their
     * initialization gave: its result, or the error that stopped it.
     */
    public Promise getComponentInitializerDefault() {
        DefaultPromise promise = new DefaultPromise();
        ensureComponentsReady().onComplete(outcome -> {
            Promise.PromiseResult result = (Promise.PromiseResult) outcome;
            BatchResult.BatchResultBuilder builder = new BatchResult.BatchResultBuilder();
            // A failure becomes a failed item of the batch, so the returned promise resolves in
            // every case.
            if (result.getError() != null)
                builder.addFailure(result.getValue(), result.getError());
            else
                builder.addItem(result.getValue());
            promise.resolve(builder.build());
        });
        return promise;
    }

    public static Promise getComponentInitializer() {
        return getInstance2().getComponentInitializerDefault();
    }

    public Configuration changeLocale(Locale locale, boolean persist) {
        return changeLanguage(locale != null ? locale.getLanguage() : null, persist);
    }

    @Override
    protected String getDatabaseName() {
        return "quasatro.db";
    }

    /**
     * Null until createListeners has set encodedKey.
     */
    @Override
    protected String getAppKey() {
        return getEncodedKey();
    }

    @Override
    public String getPackageId() {
        return getBaseId();
    }

    /**
     * Returns a promise for component readiness within the timeout. The process name includes the
     * timeout, for example "ensure_app_component_initialized_pid:30000". A process already running
     * under that name is reused. Otherwise a new process is started under that name, or queued
     * when named execution fails.
     */
    public Promise ensureComponentsReadyWithin(long timeout) {
        String key = "ensure_app_component_initialized_pid:" + timeout;
        TaskManager manager = TaskManager.getInstance("ensure_app_component_initialized");
        Executor executor = manager.getExecutor();
        ComponentInitProcess process;
        if (executor.isRunning(key)) {
            process = (ComponentInitProcess) executor.getProcess(key, ComponentInitProcess.class);
        } else {
            List processes = new ArrayList();
            for (Object running : executor.getProcesses())
                if (running instanceof ComponentInitProcess)
                    processes.add(running);
            if (!processes.isEmpty()) {
                ComponentInitProcess running = (ComponentInitProcess) processes.get(0);
                long runningTimeout = running.getTimeout();
                // A running process with a longer timeout is reused, bounded by the requested timeout.
                if (timeout < runningTimeout) {
                    // For example, a running 60000 ms process and a 10000 ms request give a
                    // promise bound to that process, which is rejected after 10000 ms unless the
                    // process finishes first and removes the pending timeout.
                    long delay = timeout;
                    DefaultPromise promise = new DefaultPromise();
                    Runnable runnable = () -> onComponentInitTimeout(delay, timeout, promise);
                    promise.bindTo(running);
                    postDelayed(runnable, delay);
                    running.addDoneCallback(task -> onTimeoutProcessFinished(runnable, (tasks.Task) task));
                    return promise;
                }
            }
            process = null;
        }
        if (process == null) {
            process = new ComponentInitProcess();
            try {
                executor.executeNamed(key, process, timeout);
            } catch (Executor.ExecutorException exception) {
                executor.enqueue(process, timeout);
                exception.printStackTrace();
            }
            // Success stores the reported network state, and every finish tries to register the
            // licence listener.
            process.addSuccessCallback(state -> onComponentInitSucceeded(this, (NetworkState) state));
            process.addDoneCallback(task -> onComponentInitFinished(this, (tasks.Task) task));
        }
        return process;
    }

    @Override
    protected int getDatabaseVersion() {
        return 2;
    }

    /**
     * Returns at once with initFlags when bit 2 (initialized) is set and either bit 64 (Remote
     * Config fetched) is set or the device is offline. For example, 123 returns at once; 59 online
     * goes on to the process. A resync also starts when a previous one exists and is at least a
     * minute old.
     */
    public Promise ensureEngineReady() {
        int flags = this.initFlags;
        if ((flags & 2) != 0 && ((flags & 0x40) != 0 || !Connectivity.isConnected(this))) {
            PreferenceStore prefs = getPreferences();
            if (prefs != null) {
                long lastSynchronization = prefs.getLong("last_instance_data_synchronization_time", -1L);
                if (lastSynchronization > 0L && System.currentTimeMillis() - lastSynchronization >= TimeUnit.MINUTES.toMillis(1)) {
                    synchronizeData();
                }
            }
            DefaultPromise promise = new DefaultPromise();
            promise.resolve(this.initFlags);
            return promise;
        }
        // One process is shared under "pid:ensure_engine_started". When it finishes, a
        // synchronization worker is enqueued if the device is offline.
        Executor executor = TaskManager.getDefaultExecutor();
        tasks.Task process = (EnsureEngineStartedProcess) executor.getProcess("pid:ensure_engine_started", EnsureEngineStartedProcess.class);
        if (process == null) {
            process = new EnsureEngineStartedProcess();
            try {
                executor.executeNamed("pid:ensure_engine_started", process);
            } catch (Executor.ExecutorException exception) {
                executor.enqueue(process);
                exception.printStackTrace();
            }
            process.addDoneCallback(task -> onEngineStartFinished(this, (tasks.Task) task));
        }
        return process;
    }

    public Activity getAliveForegroundActivity() {
        Activity activity = this.foregroundActivity;
        if (activity != null && !activity.isFinishing())
            return this.foregroundActivity;
        return null;
    }

    public Entitlement getLicence() {
        LicenceManager licence = getLicenceManager();
        if (licence != null) {
            return licence.getCurrentLicence();
        }
        return null;
    }

    /**
     * Generated once and stored, so every later call returns the same id.
     */
    public String getBaseId() {
        PreferenceStore prefs = getPreferences();
        String baseId = prefs.getString("base_id");
        if (baseId == null) {
            baseId = SecureStorage.generateId(this);
            prefs.putString("base_id", baseId);
        }
        return baseId;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
    }

    /**
     * Creates the main-thread handler and analytics, and starts component readiness before any
     * activity exists. A one-shot callback catches the first activity: it records it, marks the
     * app visible and unregisters itself. Unless that activity is the splash or routing screen, it
     * shows progress on it until components are ready.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        analyticsTracker = AnalyticsTracker.getInstance(this);
        Promise componentsReady = ensureComponentsReady();
        registerActivityLifecycleCallbacks(new ActivityLifecycleAdapter() {
            @Override
            public void onActivityCreated(Activity activity, android.os.Bundle bundle) {
                QcmMaker.this.currentActivity = activity;
                QcmMaker maker = QcmMaker.this;
                maker.activityCreated = true;
                maker.unregisterActivityLifecycleCallbacks(this);
                QcmMaker.this.dispatchVisibility(true);
                if (activity instanceof FragmentActivity && !(activity instanceof SplashActivity)
                        && !(activity instanceof UriRoutingActivity) && !componentsReady.isCompleted()) {
                    QcmDialogs.showProgressUntil((FragmentActivity) activity, 1000L, 10000L, componentsReady);
                }
            }
        });
    }

    /**
     * Removes the listeners and pushers added during initialization and cancels the pending
     * service start. It then launches QMService if it is not already running.
     */
    @Override
    public void onTerminate() {
        QuasatroApp.removeGlobalStateListener(playSettingsListener);
        PackagePlayer.removeListener(this);
        if (pusherRegistry != null)
            pusherRegistry.release();
        handler.removeCallbacks(initialStatus);
        if (!QMService.isRunning())
            QMService.launch(this);
        super.onTerminate();
    }

    public PremiumFeatures getPremiumFeatures() {
        return Monetizer.getPremiumFeatures();
    }

    public boolean isAppVisible() {
        return activityCreated;
    }

    /**
     * Returns the existing manager, or initializes one with the base id when there is none or
     * getInstance throws; null when initialization fails.
     */
    public BillingProductManager getBillingProductManager() {
        try {
            BillingProductManager manager = BillingProductManager.getInstance();
            if (manager == null) {
                return BillingProductManager.init(this, getBaseId());
            }
            return manager;
        } catch (Exception e2) {
            e2.printStackTrace();
            try {
                return BillingProductManager.init(this, getBaseId());
            } catch (Exception e3) {
                e3.printStackTrace();
                return null;
            }
        }
    }

    public boolean isSystemLocaleFullyTranslated() {
        return isFullyTranslated(getSystemLocale());
    }

    /**
     * One process is shared under "pid:data_synchronization". The success callback is added in
     * finally, so a process that was only queued gets it too.
     */
    public DataSynchronizationProcess synchronizeData() {
        Executor executor = TaskManager.getDefaultExecutor();
        DataSynchronizationProcess process = (DataSynchronizationProcess) executor.getProcess("pid:data_synchronization", DataSynchronizationProcess.class);
        if (process == null) {
            process = new DataSynchronizationProcess();
            try {
                executor.executeNamed("pid:data_synchronization", process);
            } catch (Executor.ExecutorException exception) {
                executor.enqueue(process);
                exception.printStackTrace();
            } finally {
                process.addSuccessCallback(result -> onDataSynchronizationSucceeded(this, (Void) result));
            }
        }
        return process;
    }

    /**
     * Lazily decodes the stored configuration. The finally block sets an empty configuration even
     * when decoding throws. That exception still leaves this call, but later calls return the
     * empty configuration.
     */
    public RemoteConfiguration getAppConfiguration() {
        if (remoteConfiguration == null) {
            try {
                String s1 = getPreferences("remote_config").getString("app_configuration");
                if (!StringUtils.isEmpty(s1)) {
                    remoteConfiguration = RemoteConfiguration.fromJson(TextCodec.decode(s1));
                }
            } finally {
                if (remoteConfiguration == null) {
                    remoteConfiguration = new RemoteConfiguration();
                }
            }
        }
        return remoteConfiguration;
    }

    /**
     * Loads resources for the locale and compares their language code with the locale's language.
     * A locale without its own translation falls back to default resources whose code names
     * another language, so it counts as not fully translated.
     */
    public boolean isFullyTranslated(Locale locale) {
        String string = LocaleManager.getLocalizedResources(this, locale).getString(R.string.locale_language_code);
        return Objects.equals(locale.getLanguage().toLowerCase(), string.toLowerCase());
    }

    public boolean removeActivityChangeListener(ActivityChangeListener listener) {
        if (listener == null) {
            return false;
        }
        return activityListeners.remove(listener);
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    /**
     * False only when a current licence exists and is inactive or expired. No manager, no licence,
     * or an active unexpired licence all give true.
     */
    public synchronized boolean hasNoActiveLicence() {
        LicenceManager licence = getLicenceManager();
        if (licence == null) return true;
        Entitlement current = licence.getLicence();
        return current != null && (!current.isActive() || current.isExpired()) ? false : true;
    }

    @Override
    public String getCurrentUserId() {
        return resolveUserId();
    }

    public boolean isSystemLocaleSupported() {
        return isLocaleSupported(getSystemLocale());
    }

    /**
     * Null once the app is hidden, 800 ms after a pause with no other activity shown.
     */
    public Activity getVisibleActivity() {
        return activityCreated ? currentActivity : null;
    }

    /**
     * A null tag makes the Locale constructor throw, which returns false.
     */
    public boolean isLanguageSupported(String locale) {
        try {
            return isLocaleSupported(new Locale(locale));
        } catch (Exception e) {
            return false;
        }
    }

    public Activity getVisibleActivityOf(Class activityClass) {
        Activity activity = null;
        try {
            activity = getVisibleActivity();
            if (activityClass == null || activity == null || !activityClass.isAssignableFrom(activity.getClass())) {
                activity = null;
            }
        } catch (Exception e) {
        }
        return activity;
    }

    /**
     * Only the language is compared. For example, "fr-CA" matches a supported "fr".
     */
    public boolean isLocaleSupported(Locale locale) {
        String language = locale.getLanguage();
        for (Locale supportedLocale : getSupportedLocales()) {
            if (Objects.equals(language, supportedLocale.getLanguage()))
                return true;
        }
        return false;
    }

    public String getEncodedKey() {
        return encodedKey;
    }

    public boolean hasForegroundActivity() {
        return getAliveForegroundActivity() != null;
    }

    public boolean hasMainActivity() {
        return hasForegroundActivity();
    }

    public Executor getTaskExecutor() {
        return TaskManager.getDefaultExecutor();
    }

    public static boolean isDualAppInstalled() {
        return hasSiblingDistribution();
    }

    public static boolean isStandardEditionInstalled() {
        return hasStandardAndPro();
    }

    public static boolean openStorePage() {
        return openStandardAppStore();
    }

    public static boolean openStandardEditionStore() {
        return openStandardAppStore();
    }

    public interface ActivityVisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    public interface ActivityChangeListener {
        void onActivityChanged(Activity from, Activity to);
    }

    /**
     * Background task that refreshes analytics properties, answers ping requests and synchronizes
     * instance data with Firebase. It finishes through the ping path: either right away, when the
     * ping acknowledgment arrives, or after a 10-second fallback.
     */
    static class DataSynchronizationProcess extends tasks.Task {

        /**
         * Package names of the app family mapped to short codes. The LinkedHashMap keeps insertion
         * order, so codes are listed in this order.
         */
        static final HashMap<String, String> knownPackages = new LinkedHashMap<String, String>() {
            {
                put("com.solrozo.qcm.maker", "std");
                put("com.quasatro.qcm.maker", "pro");
                put("com.quasatro.qcm.maker.plus", "pls");
                put("com.quasatro.qcm.reader", "qrd");
                put("com.quasatro.qsurvey.copysheet.bucket", "csb");
                put("com.quasatro.qsurvey.copysheet.reader", "csr");
                put("com.quasatro.qcm.keystore", "qks");
            }
        };

        /**
         * The node key is the hash of "baseId:packageName" under "instances". The cipher is keyed
         * by the package name, and text is encrypted with the base id. With no pending local data,
         * the node is read once: existing data is decrypted and imported, and an absent node
         * triggers an upload. With pending data, it uploads directly.
         */
        private void uploadInstanceData(QcmMaker maker) throws Exception {
            Gson jsonMapper = new Gson();
            StringCipher cipher = new StringCipher(maker.getPackageName());
            AnalyticsTracker analytics = QcmMaker.getAnalytics();
            FeedbackManager feedback = FeedbackManager.getInstance();
            String base = QcmMaker.getCurrentBaseId();
            String instanceKey = Hashes.hash((base + ":" + maker.getPackageName()).getBytes());
            DatabaseReference ref = FirebaseDatabase.getInstance()
                    .getReference("instances")
                    .child(instanceKey);
            Callable uploader = () -> uploadInstanceSnapshot(analytics, feedback, jsonMapper, cipher, base, ref);
            if (!this.hasPendingData()) {
                ref.addListenerForSingleValueEvent(new ValueEventListener() {
                    // Runs on its own thread so that decryption and import stay off the callback
                    // thread. Any failure is printed and the remote data is ignored.
                    private static void handleSnapshot(DataSnapshot snapshot, StringCipher cipher, String key, Gson mapper,
                                                       AnalyticsTracker analytics, FeedbackManager feedback, Callable callable) {
                        try {
                            if (snapshot.exists()) {
                                Map logsMap = (Map) snapshot.getValue(Map.class);
                                Object logs = logsMap.get("logs");
                                Object feedbacks = logsMap.get("feedbacks");
                                if (logs != null) {
                                    analytics.saveSynchronizedProperties((Map) mapper.fromJson(cipher.decrypt(logs.toString(), key), Map.class));
                                }
                                if (feedbacks != null) {
                                    feedback.importFeedbackState((Map) mapper.fromJson(cipher.decrypt(feedbacks.toString(), key), Map.class));
                                }
                            } else
                                callable.call();
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }

                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        new Thread(() -> handleSnapshot(snapshot, cipher, base, jsonMapper, analytics, feedback, uploader)).start();
                    }
                });
            } else
                uploader.call();
        }

        /**
         * Uploads when Remote Config enables instance sync and either source has no sync time, or
         * the last sync is older than the keep-alive (1 hour by default). For example, a sync 90
         * minutes old with a 1-hour keep-alive triggers an upload.
         */
        private void synchronizeInstanceDataIfNeeded(QcmMaker maker) {
            try {
                RemoteConfiguration configuration = maker.getAppConfiguration();
                if (configuration.isInstanceDataSynchronizationEnabled()) {
                    Long last = this.getLastSynchronizationTimeMillis();
                    boolean whileSyncing = last == null;
                    if (!whileSyncing) {
                        long now = System.currentTimeMillis();
                        Long keepAliveTime = configuration.getInstanceDataSynchronizationMillisec(TimeUnit.HOURS.toMillis(1));
                        whileSyncing = now - last > keepAliveTime;
                    }
                    if (whileSyncing)
                        uploadInstanceData(maker);
                }
            } catch (Exception err) {
                err.printStackTrace();
            }
        }

        /**
         * Ban info takes precedence over a requested ping. A positive interval throttles pings per
         * request id under "last_ping_<id>", or "last_ping" without an id. For example, a daily
         * interval with a ping 2 hours ago finishes without sending. The time is stored before
         * sending, so a failed send still counts.
         */
        private void sendPingIfRequested(QcmMaker maker) {
            RemoteConfiguration configuration = maker.getAppConfiguration();
            if (configuration == null) {
                finish();
                return;
            }
            RemoteConfiguration.PingRequestInfo banInfo = configuration.getBanInfo();
            RemoteConfiguration.PingRequestInfo info = banInfo == null ? configuration.getRequestedPingInfo() : banInfo;
            if (info != null) {
                String baseId = maker.getBaseId();
                String idKey = info.getId();
                PreferenceStore prefs = maker.getPreferences("ping_request");
                long interval = info.getPeriodicityTimeIntervalMillis();
                if (interval > 0) {
                    String lastPing = "last_ping" + (idKey != null ? "_" + idKey : "");
                    long time = prefs.getLong(lastPing, 0L);
                    if (time > 0L && System.currentTimeMillis() - time < interval) {
                        finish();
                        return;
                    }
                    prefs.putLong(lastPing, System.currentTimeMillis());
                }
                DataSynchronizationProcess self = this;
                // Finishes the task after 10 seconds if the write is never acknowledged;
                // onPingSent removes it otherwise.
                Runnable runnable = () -> finishProcess(self);
                DatabaseReference ref = FirebaseDatabase.getInstance(FirebaseApp.getInstance()).getReference("pingResponses");
                FirebaseMessaging
                        .getInstance()
                        .getToken()
                        .addOnCompleteListener(task1 -> self.sendPing(maker, baseId, info, idKey, ref, runnable, task1));
                QcmMaker.postDelayed(runnable, TimeUnit.SECONDS.toMillis(10));
            } else finish();
        }

        /**
         * Builds a comma list of short codes for the packages in a fixed list that have a launch
         * intent on this device. For example, two matching codes "ab" and "cd" give "ab,cd". A
         * list longer than 36 characters becomes "almost-all", with "+skey" added when that code
         * is present.
         */
        private String detectConcurrentApps(Context context) {
            String noSuffix = "";
            String apps = "";
            for (Map.Entry<String, String> entry : new LinkedHashMap<String, String>() {
                {
                    put("com.example.quizzerkey", "skey");
                    put("com.example.quizzer", "sqzr");
                    put("com.quizlet.quizletandroid", "quizlet");
                    put("com.revisionquizmaker.revisionquizmaker", "topg");
                    put("io.kodular.example.Easy_Quiz_Maker", "iloc");
                    put("com.samapp.mtestmen", "sam");
                    put("jp.gr.java_conf.foobar.testmaker.service", "keta");
                    put("com.example.rqm", "rqmk");
                    put("no.mobitroll.kahoot.android", "kht");
                    put("com.quizizz_mobile", "qzz");
                }
            }.entrySet()) {
                if (context.getPackageManager().getLaunchIntentForPackage(entry.getKey()) != null) {
                    if (!TextUtils.isEmpty(apps))
                        apps += ",";
                    apps += entry.getValue();
                }
            }
            return apps.length() > 36
                    ? "almost-all" + (apps.contains("skey") ? "+skey" : noSuffix)
                    : apps;
        }

        /**
         * The later of the feedback and analytics sync times, for example 100 and 200 give 200.
         * Null when either is unknown.
         */
        private Long getLastSynchronizationTime(TimeUnit unit) {
            Long lastFeedbackTime = FeedbackManager.getInstance().getLastSynchronizationTime(unit),
                    lastAnalyticTime = QcmMaker.getAnalytics().getLastSynchronizationTime(unit);
            if (lastFeedbackTime != null && lastAnalyticTime != null)
                return lastFeedbackTime <= lastAnalyticTime ? lastAnalyticTime : lastFeedbackTime;
            return null;
        }

        private Long getLastSynchronizationTimeMillis() {
            return getLastSynchronizationTime(TimeUnit.MILLISECONDS);
        }

        /**
         * Both sources are marked synchronized only when the write succeeded.
         */
        private static void onInstanceDataUploaded(AnalyticsTracker analytics, FeedbackManager feedback,
                                                   DatabaseError error, DatabaseReference ref) {
            if (error == null) {
                analytics.markSynchronized();
                feedback.markSynchronized();
            }
        }

        /**
         * Serializes user properties and feedback entries to JSON, encrypts each with the key, and
         * overwrites the node with both plus a timestamp.
         */
        private static Void uploadInstanceSnapshot(AnalyticsTracker analytics, FeedbackManager feedback, Gson jsonMapper,
                                                   StringCipher cipher, String key, DatabaseReference ref) {
            Map userProperties = analytics.getUserProperties();
            Map feedbackEntries = feedback.getFeedbackEntries();
            String logs = cipher.encrypt(jsonMapper.toJson(userProperties), key);
            String feedbacks = cipher.encrypt(jsonMapper.toJson(feedbackEntries), key);
            Map value = new HashMap();
            value.put("logs", logs);
            value.put("feedbacks", feedbacks);
            value.put("timestamp", System.currentTimeMillis());
            ref.setValue(value, (error, reference) -> onInstanceDataUploaded(analytics, feedback, error, reference));
            return null;
        }

        private static void finishProcess(DataSynchronizationProcess process) {
            process.finish();
        }

        /**
         * Finishes whether or not the write failed, and cancels the 10-second fallback.
         */
        private void onPingSent(Runnable runnable, DatabaseError error, DatabaseReference ref) {
            finish();
            QcmMaker.removeCallbacks(runnable);
        }

        /**
         * Writes the ping under "pingResponses/<baseId>", replacing any earlier entry. The type is
         * "ban" for ban info and "ping" otherwise. A messaging token, when available, is sent and
         * kept as variable "app.fcm_id".
         */
        private void sendPing(QcmMaker maker, String baseId, RemoteConfiguration.PingRequestInfo info,
                              String idKey, DatabaseReference ref, Runnable runnable, Task<String> task) {
            Map map = new HashMap();
            map.put("baseInstanceId", maker.getBaseId());
            map.put("instanceId", baseId);
            map.put("timestamp", System.currentTimeMillis());
            map.put("packageName", maker.getPackageName());
            map.put("versionCode", 159);
            map.put("language", maker.getCurrentLocale().getLanguage());
            map.put("type", info instanceof RemoteConfiguration.BanInfo ? "ban" : "ping");
            if (task.isSuccessful()) {
                String fcmId = task.getResult();
                if (!StringUtils.isEmpty(fcmId)) {
                    QcmMaker.setVariable("app.fcm_id", fcmId);
                    map.put("fcmId", fcmId);
                }
            }
            String locale = QcmMaker.getInstance2().getCurrentLocale().toLanguageTag();
            if (locale != null) {
                map.put("locale", locale);
            }
            if (idKey != null) {
                map.put("requestId", idKey);
            }
            List<String> requestedEnvVar = info.getRequestedEnvironmentVariables();
            if (requestedEnvVar != null && !requestedEnvVar.isEmpty()) {
                // Each requested variable is resolved from valueStore, and dots in its name become
                // underscores. For example, "app.fcm_id" is sent as "app_fcm_id". Unknown
                // variables are left out.
                for (String envVar : requestedEnvVar) {
                    String value = QcmMaker.getVariable(envVar);
                    if (value != null)
                        map.put(envVar.replace(".", "_"), value);
                }
            }
            DataSynchronizationProcess self = this;
            ref.child(baseId)
                    .setValue(map, (error, reference) -> self.onPingSent(runnable, error, reference));
        }

        /**
         * Keeps the token as variable "app.fcmId".
         */
        private static void storeFcmId(String fcmId) {
            QcmMaker.setVariable("app.fcmId", fcmId);
        }

        /**
         * Starts from this app's own code and checks each other family package by signature match.
         * A change from the stored state is logged, the new state is stored, and installed codes
         * are appended. For example, own code "std" with "pro" installed gives "std,pro". Values
         * over 36 characters become "almost-all".
         */
        private void reportInstalledApps(QcmMaker maker, AnalyticsTracker analytics) {
            HashMap<String, String> quasatroApps = knownPackages;
            String installedApps = quasatroApps.get(maker.getPackageName());
            for (Map.Entry<String, String> entries : quasatroApps.entrySet()) {
                if (Objects.equals(maker.getPackageName(), entries.getKey()))
                    continue;
                boolean is_installed = maker.getPackageManager()
                        .checkSignatures(maker.getPackageName(), entries.getKey()) == PackageManager.SIGNATURE_MATCH;
                if (maker.getPreferences().getBoolean("is_quasatro_app_installed_" + entries.getValue(), false)
                        != is_installed) {
                    analytics.logAppInstallationChanged(entries.getValue(), is_installed);
                }
                maker.getPreferences().putBoolean("is_quasatro_app_installed_" + entries.getValue(), is_installed);
                if (!is_installed) continue;
                installedApps = installedApps + "," + entries.getValue();
            }
            analytics.setUserProperty("quasatro_apps", installedApps != null && installedApps.length() > 36 ? "almost-all" : installedApps);
        }

        public boolean hasPendingData() {
            return !FeedbackManager.getInstance().hasSynchronized() && QcmMaker.getAnalytics().hasPendingData();
        }

        /**
         * Refreshes analytics properties, then sends the ping, synchronizes instance data and
         * keeps the messaging token. The first run also logs family apps that were already
         * installed and sets "synchronized_once".
         */
        @Override
        protected void process(Promise.TaskContext session) {
            QcmMaker maker = QcmMaker.getInstance2();
            AnalyticsTracker analytics = QcmMaker.getAnalytics();
            boolean synchronizedOnce = maker.getPreferences().getBoolean("synchronized_once", false);
            // Stays true unless the licence manager is initialized and finds no licence or one
            // whose target is not online.
            boolean hasActiveOnlineLicence = true;
            if (!synchronizedOnce) {
                if (!Objects.equals(QuasatroApp.getInstallationId(), QuasatroApp.getInstallationId())) {
                    analytics.setProperty("bad_instance", Boolean.TRUE);
                    analytics.logEvent("bad_instance_found");
                }
                maker.getPreferences().putBoolean("synchronized_once", true);
                for (Map.Entry<String, String> entries : knownPackages.entrySet()) {
                    if (!Objects.equals(maker.getPackageName(), entries.getKey()) && maker.getPackageManager()
                            .checkSignatures(maker.getPackageName(), entries.getKey()) == PackageManager.SIGNATURE_MATCH) {
                        analytics.logEvent(entries.getValue() + "_pre_installed");
                    }
                }
            }
            String baseInstanceId = QcmMaker.getCurrentBaseId();
            if (!StringUtils.isEmpty(baseInstanceId)) {
                analytics.setUserId(baseInstanceId);
            }
            analytics.setProperty("saf_based", QcmMaker.getWorkspaceStorage().isSafBased());
            FeedbackManager feedback = FeedbackManager.getInstance();
            analytics.setProperty("playstore_voter", feedback.isPlayStoreVoter());
            analytics.setProperty("group_member", feedback.isGroupMember());
            analytics.setProperty("facebook_liker", feedback.isFacebookLiker());
            analytics.setProperty("app_liker", feedback.isUsefulnessPositive());
            analytics.setProperty("is_creator", feedback.isCreatorUser());
            analytics.setProperty("is_player", feedback.isPlayerUser());
            analytics.setProperty("app_version", 159);
            analytics.setProperty("workspace_mode", QcmMaker.getWorkspaceMode());
            analytics.setProperty("pro_distribution", Boolean.TRUE);
            boolean has_both_version = maker.getPackageManager().checkSignatures("com.solrozo.qcm.maker", "com.quasatro.qcm.maker") == PackageManager.SIGNATURE_MATCH;
            maker.getPreferences().putBoolean("has_both_version", has_both_version);
            reportInstalledApps(maker, analytics);
            analytics.setProperty("has_both_distributions", has_both_version);
            if (has_both_version) analytics.setProperty("classic_distribution", Boolean.TRUE);
            analytics.setUserProperty("concurrent_app", detectConcurrentApps(maker));
            analytics.setUserProperty("use_level", feedback.getUserSegment());
            TrialManager trial = TrialManager.getInstance();
            if (trial != null && trial.isStarted()) {
                analytics.setProperty("trial_duration_days", trial.getDurationDays());
                analytics.setProperty("trial_remaining_days", trial.getRemainingDays());
                analytics.setProperty("trial_expired", trial.isExpired());
            }
            AccessManager premium = AccessManager.isInitialized() ? AccessManager.getInstance() : null;
            if (premium != null) {
                double pts = premium.getBalance();
                if (pts >= 0.0)
                    analytics.setProperty("premium_pts_count", pts);
            }
            if (LicenceManager.isInitialized()) {
                LicenceManager licence = LicenceManager.getInstance();
                if (licence != null) {
                    Entitlement currentLicence = licence.getLicence();
                    // The premium plan is built step by step. A licence gives "<type>_<sku>";
                    // without one it is "pm_pt" when premium points are active, else empty.
                    // Feature rights add "ftr", ads add "ads", and an empty result becomes "none".
                    // For example, type "sub", sku "m1", features and ads give "sub_m1+ftr+ads".
                    boolean hasLicence = currentLicence != null;
                    if (!hasLicence || !Objects.equals(currentLicence.target, Entitlement.TARGET_ONLINE)) {
                        hasActiveOnlineLicence = false;
                    }
                    analytics.setProperty("active_licence", hasActiveOnlineLicence);
                    analytics.setProperty("has_licence", hasLicence);
                    analytics.setProperty("has_activation_licence", hasActiveOnlineLicence);
                    analytics.setUserProperty("licence_sku", hasLicence ? currentLicence.type + "_" + currentLicence.sku : null);
                    String plan;
                    if (currentLicence != null) {
                        plan = currentLicence.type + "_" + currentLicence.sku;
                        TimeUnit unit = TimeUnit.DAYS;
                        analytics.setProperty("licence_duration_days", currentLicence.getDuration(unit));
                        analytics.setProperty("licence_remaining_days", currentLicence.getRemaining(unit));
                    } else {
                        analytics.setUserProperty("licence_duration_days", null);
                        analytics.setUserProperty("licence_remaining_days", null);
                        plan = Monetizer.isPremiumPointsActive() ? "pm_pt" : "";
                    }
                    if (Monetizer.hasFeatureRights()) {
                        if (!StringUtils.isEmpty(plan))
                            plan = plan + "+";
                        plan = plan + "ftr";
                    }
                    if (Monetizer.isAdsEnabled()) {
                        // A plan with only ads is "ads_idle" when the trial strategy is
                        // REQUEST_ON_START and no trial is running, otherwise "ads_plan".
                        if (StringUtils.isEmpty(plan)) {
                            plan = Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START) && !Monetizer.isTrialRunning()
                                    ? "ads_idle" : "ads_plan";
                        } else {
                            plan = plan + "+ads";
                        }
                    }
                    if (StringUtils.isEmpty(plan))
                        plan = "none";
                    if (trial != null && trial.isStarted() && trial.isExpired()) {
                        plan = plan + "+t_over";
                    }
                    if (currentLicence == null) {
                        Entitlement expiredLicence = licence.getExpiredLicence();
                        if (expiredLicence != null) {
                            // An expired licence adds "+lu_over" when unlimited, or "+l" plus the
                            // first letter of its type and "_over". For example, type "year" adds
                            // "+ly_over".
                            plan = plan + "+l" + (expiredLicence.isUnlimited() ? "u" : (Object) expiredLicence.type.charAt(0)) + "_over";
                        }
                    }
                    if (Monetizer.isPremiumPointsMonetizationAvailable() && !Monetizer.isPremiumPointsActive()) {
                        plan = plan + "+ppm_off";
                    }
                    // Keeps the last 36 characters of a longer plan, so the suffixes survive.
                    analytics.setUserProperty("premium_plan", plan.length() > 36 ? plan.substring(plan.length() - 36) : plan);
                }
            }
            analytics.flush();
            sendPingIfRequested(maker);
            synchronizeInstanceDataIfNeeded(maker);
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> storeFcmId(token));
        }
    }

    /**
     * SINGLE uses HomeActivity and a single editor storage; DUAL uses MySpaceActivity and the
     * workspace with the latest engine.
     */
    public enum WorkspaceMode {
        SINGLE, DUAL
    }

    /**
     * Engine-start task. It applies Remote Config settings with a 15-second minimum fetch interval
     * and fetches. Initialization starts when the fetch completes, after 20 seconds, or at once
     * when the settings fail. initialize runs on its own thread and reports initFlags as the
     * result.
     */
    public class EnsureEngineStartedProcess extends tasks.Task {
        final QcmMaker maker = QcmMaker.this;
        private Task<Boolean> remoteConfigTask;
        private Thread initThread;

        public static void onFileImported(File file, DialogActivity activity, InputStream stream) {
            setImportResult(file, activity, stream);
        }

        /**
         * Stores the content's hashCode under "signature_<name>" and returns true when it differs
         * from the stored one. A first call, with nothing stored, returns true; the same content
         * again returns false.
         */
        private boolean updateSignature(PreferenceStore store, String name, String content) {
            String key = "signature_" + name;
            String signature = "" + content.hashCode();
            boolean unchanged = signature.equals(store.getString(key));
            store.putString(key, signature);
            return !unchanged;
        }

        /**
         * Order matters. The stored locale is applied first and analytics is created before
         * everything else. editorSettings uses editorOrderer, and the global listeners use
         * playSettingsListener and lifecycleCallbacks, all of which createListeners must have
         * built. Monetization and Remote Config load last, before notifications are scheduled.
         */
        private void initializeComponents() {
            QcmMaker.this.environmentInfo = EnvironmentInfo.of(QcmMaker.this);
            Log.d("qcmmaker_app", "application-creating");
            String locale = QcmMaker.this.getPreferences().getString("locale");
            if (!TextUtils.isEmpty(locale))
                QcmMaker.this.applyLocale(locale);
            analyticsTracker = AnalyticsTracker.getInstance(QcmMaker.this);
            analyticsTracker.init();
            ErrorReporter.attach(analyticsTracker);
            final EventBus bus = EventBus.getInstance();
            AnalyticsTracker.setEnabled(true);
            userSession = VersionUpgrader.start(QcmMaker.this);
            profileManager = ProfileManager.init(QcmMaker.this);
            EngineChecker.initialize(QcmMaker.this);
            demoFileDeployer = DemoFileDeployer.create(QcmMaker.this);
            AccessRestrictionOrchestrator.initialize(QcmMaker.this);
            // QMService is started 5 seconds later unless onTerminate removes the runnable.
            handler.postDelayed(initialStatus, 5000L);
            editorSettings = new PlayOptionsBuilder()
                    .add(QcmMaker.this, getString(R.string.remote_auto_save_property_key), newPlayerLauncher().setActivityClass(ExerciseActivity.class))
                    .add(QcmMaker.this, getString(R.string.remote_auto_show_play_settings_property_key), newPlayerLauncher().setActivityClass(QuizActivity.class))
                    .setOrderer(editorOrderer)
                    .build();
            File file = FileCache.open(QcmMaker.this, "drafts").getRootDir();
            draftStorage = new DraftStorage(file);
            EditorRegistry.getInstance().setDraftStorage(draftStorage);
            pusherRegistry = PushManager.getInstance(QcmMaker.this);
            pusherRegistry.addFormat(new AnswerFormat());
            pusherRegistry.addFormat(new SummaryFormat());
            pusherRegistry.addPusher(new FirebasePusher(QcmMaker.this));
            pusherRegistry.addPusher(new FileIoPusher(new DirectoryIO(FileCache
                    .forDirectory(QcmMaker.this, QcmMaker.getWorkspaceStorage().getChildFile("Collects/"))
                    .getRootDirectory(), false)));
            // Calling the getter creates the storage engine now unless storage access is still
            // missing.
            if (!isLazyInitEnabled()) {
                QuasatroApp.getStorageEngine();
            }
            initWorkspaceStorage();
            QuasatroApp.addGlobalStateListener(playSettingsListener);
            PackagePlayer.addListener(QcmMaker.this);
            initPlayModes();
            bus.subscribe(buildStartedListener, "build_started");
            bus.subscribe(importListener, "most_suitable_view_found", "qcm_file_q_and_a_importing");
            EnsureEngineStartedProcess process = this;
            bus.subscribe((name, args) -> process.onAppSignal(name, args), "@app-0");
            registerActivityLifecycleCallbacks(lifecycleCallbacks);
            bus.subscribe(new MessageEventHandler(), "message");
            // Any of these signals received during a debugging session shuts the engine down.
            bus.subscribe(new EventBus.EventListener() {
                @Override
                public boolean onEvent(String name, Arguments args) {
                    // An editor signal requesting a Q&A import, with more than two arguments, is
                    // ignored here.
                    if ("editor.signal".equals(name) && args.length() > 2
                            && "request_q_and_a_import".equals(args.getStringVariable(1))) {
                        return false;
                    }
                    boolean isDebugging = DebugDetector.isDebuggerAttached();
                    if (!name.equals("tsun_down")) {
                        // When a save succeeds outside a debugger, the draft passed as the third
                        // argument is deleted, but only when there are at most three arguments.
                        if (name.equals("edit_saving") && !args.isEmpty() && !isDebugging) {
                            Promise promise = (Promise) args.getVariable(0);
                            if (promise != null) {
                                promise.whenSucceeded(new Promise.Callback() {
                                    public void handle(Pair pair) {
                                        if (args.length() <= 3) {
                                            EditorSession draft = (EditorSession) args.getVariable(2);
                                            if (draft != null) {
                                                draft.getDraftFile().delete();
                                            }
                                        }
                                        QcmMaker.runDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                EventBus.getInstance().post(QcmMaker.mainThreadDispatcher,
                                                        SecureStorage.decode("DYnVpIbGRfc3RhcAnFRlZA=="),
                                                        new Arguments(new Object[UriHelper.nextIntAtLeast(30, 5000)]));
                                            }
                                        }, 1000L);
                                    }

                                    @Override
                                    public void onPromise(Object value) {
                                        handle((Pair) value);
                                    }
                                });
                            }
                        }
                        // With no debugger attached, the event passes through. With one, it logs,
                        // cancels every default task, runs startFallback and unsubscribes.
                        if (!isDebugging) {
                            return false;
                        }
                        QcmMaker.this.analyticsTracker.logDebugTrip();
                        TaskManager.getDefaultExecutor().cancelAll();
                        QcmMaker.this.startFallback.run();
                        bus.removeListener(this);
                        return true;
                    }
                    // A "tsun_down" event only removes this listener.
                    bus.removeListener(this);
                    return false;
                }
            }, "tsun_down", "exercise.signal", "editor.signal", "edit_saving", "build_started", "premium_feature_used");
            // Monetizer is configured with the loaded settings and change flags before its init.
            androidx.core.util.Pair<MonetizationConfiguration, Integer> monetization = loadMonetizationConfiguration();
            Monetizer.configure(monetization.first, monetization.second);
            Monetizer.init(QcmMaker.this, getBaseId());
            DebugDetector.init(QcmMaker.this);
            QcmMaker.getWorkspaceStorage();
            // A default documents bucket is created when storage must be prompted, no persisted
            // uri permission exists and the workspace needs a bucket.
            if (PermissionUtils.shouldPromptStorage(QcmMaker.this) && getContentResolver()
                    .getPersistedUriPermissions().isEmpty() && QcmMaker.getWorkspaceStorage().isDocumentBucketRequired()) {
                DocumentsBucket.getDefaultInstance(QcmMaker.this);
            }
            androidx.core.util.Pair<RemoteConfiguration, Integer> remoteConfig = loadRemoteConfiguration();
            QcmMaker.this.applyRemoteConfiguration(remoteConfig.first, remoteConfig.second);
            PreferenceStore prefs = QcmMaker.this.getPreferences();
            // The first-initialization time is stored only once, and onFirstInitialization runs
            // only then.
            if (!prefs.has("first_engine_initialization_time")) {
                prefs.putLong("first_engine_initialization_time", System.currentTimeMillis());
                onFirstInitialization();
            }
            NotificationScheduler.schedule(QcmMaker.this);
        }

        /**
         * Registers openFilePicker as a file picker. Toasts are shown only while the app is not
         * visible, and messaging gets a 180000 ms (3-minute) delay.
         */
        private void registerFilePicker() {
            FilePickers.register((host, requestCode) -> openFilePicker(host, requestCode), 0);
            EnsureEngineStartedProcess process = this;
            ToastHelper.setDisplayCondition((Provider<Context, Boolean>) context -> process.shouldShowToast(context));
            MessagingService.enableDelay(180000);
        }

        private void createListeners() {
            String base = QcmMaker.getCurrentBaseId();
            try {
                // When hashing throws, the key falls back to TextCodec's decoding of the base id.
                QcmMaker.this.encodedKey = Hashes.hash(base.getBytes());
            } catch (Exception e) {
                QcmMaker.this.encodedKey = TextCodec.decode(base);
            }
            // For "build_started", a package the editor's permission checker refuses gets a
            // premium confirmation dialog, and the event is consumed. Without a FragmentActivity,
            // only a toast is shown and the event passes on.
            QcmMaker.this.buildStartedListener = new EventBus.EventListener() {
                @Override
                public boolean onEvent(String name, Arguments args) {
                    if (name.equals("build_started")) {
                        QPackage _package = args.getVariable(0, QPackage.class, null);
                        if (!QcmMaker.this.newEditorLauncher().getPermissionChecker().isAllowed(_package)) {
                            Activity activity = QcmMaker.this.getCurrentActivity();
                            if (!(activity instanceof FragmentActivity)) {
                                ToastHelper.makeToastFromResource(QcmMaker.this, R.string.message_not_found_activity, Toast.LENGTH_SHORT).show();
                                return false;
                            }
                            QcmDialogs.confirmPremiumFeature((FragmentActivity) activity, _package, new com.quasatro.core.interfaces.Callback() {
                                public void handle(androidx.core.util.Pair result) {
                                    // A true second value shows the message about using premium
                                    // points without internet.
                                    if ((Boolean) result.second) {
                                        try {
                                            ToastHelper.makeToastFromResource(QcmMaker.this, R.string.message_ppm_usage_without_internet, Toast.LENGTH_SHORT).show();
                                        } catch (Exception e2) {
                                            e2.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onComplete(Object value) {
                                    handle((androidx.core.util.Pair) value);
                                }
                            });
                            return true;
                        }
                    }
                    return false;
                }
            };
            // For "qcm_file_q_and_a_importing", the import is checked by AccessRestrictor. The
            // success runnable runs only when the result is not denied. The event is consumed when
            // check returns false. A current activity that is not a FragmentActivity makes the
            // cast throw, which is printed and lets the event pass.
            QcmMaker.this.importListener = new EventBus.EventListener() {
                public static void onAccessChecked(Runnable runnable, AccessRestrictor.Result result) {
                    runIfGranted(runnable, result);
                }

                private static void runIfGranted(Runnable doOnSuccess, AccessRestrictor.Result result) {
                    if (!result.isDenied() && doOnSuccess != null) {
                        doOnSuccess.run();
                    }
                }

                @Override
                public boolean onEvent(String name, Arguments args) {
                    try {
                        if ("most_suitable_view_found".equals(name)) {
                            args.getVariable(1);
                        } else if ("qcm_file_q_and_a_importing".equals(name)) {
                            QPackage _package = (QPackage) args.getVariable(0);
                            Runnable doOnSuccess = (Runnable) args.getVariable(2);
                            if (!AccessRestrictor.check((FragmentActivity) QcmMaker.this.getCurrentActivity(), EntryMode.IMPORT, _package,
                                    given0 -> onAccessChecked(doOnSuccess, (AccessRestrictor.Result) given0))) {
                                return true;
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    return false;
                }
            };
            // Reacts to engine events. Events 1, 3 and 4 normalize the file's stored play mode and
            // clear its history. Event 2 clears the removed package's history and play settings,
            // and for the editor also drops its draft. Every event is logged unless it returns
            // early on a web uri or fails.
            QcmMaker.this.playSettingsListener = new QEngine.EngineListener() {
                @Override
                public void onEvent2(QSystem system, int eventType, String uri, Arguments args) {
                    String playSettingsConfigurator = "play_settings_configurator_storage_latest";
                    try {
                        if (eventType != 1 && eventType != 4 && eventType != 3) {
                            if (eventType == 2) {
                                QEngine engine = null;
                                QPackage variable;
                                if (args != null && !args.isEmpty()) {
                                    variable = (QPackage) args.getVariable(0);
                                } else {
                                    variable = null;
                                }
                                // For the editor system, the owner-password cache is read for the
                                // uri and the draft under that uri is removed.
                                if (system == QuasatroApp.getEditorEngine().getSystem()) {
                                    engine = QuasatroApp.getEditorEngine();
                                    playSettingsConfigurator = "play_settings_configurator_editor";
                                    QcmMaker.this.getOwnerPasswordProvider().get(uri);
                                    Log.d("QcmMaker", "suppression owner password, uri" + uri);
                                    EditorRegistry.getInstance().getDrafts().remove(uri);
                                } else if (system == QuasatroApp.getStorageEngine().getSystem() && args != null && !args.isEmpty()) {
                                    engine = QuasatroApp.getStorageEngine();
                                } else {
                                    playSettingsConfigurator = null;
                                }
                                if (engine != null && variable != null) {
                                    engine.getPackageState(variable).getHistory().clear();
                                    if (!StringUtils.isEmpty(playSettingsConfigurator)) {
                                        QcmMaker.getPlayModes(playSettingsConfigurator).remove(variable);
                                    }
                                }
                            }
                        } else {
                            // Web uris are skipped; the "http" prefix already covers "https".
                            if (uri != null && (uri.startsWith("http") || uri.startsWith("https"))) {
                                return;
                            }
                            QEngine engine = QuasatroApp.getEngine(uri);
                            QcmFile file = Quasatro.read(uri);
                            int playMode = QcmMaker.getPlayModes("play_settings_configurator_storage_latest").getConfig(file)
                                    .getPlayMode();
                            // With bit 8 set, exactly 8 becomes 0, and any value with bit 1
                            // becomes 1. For example, 9 becomes 1, while 12 keeps its value but is
                            // still saved.
                            if ((playMode & 8) == 8) {
                                if (playMode == 8) {
                                    QcmMaker.getPlayModes("play_settings_configurator_storage_latest").setPlayMode(file, 0);
                                    QcmMaker.getDefaultPlayModes().setPlayMode(file, 0);
                                } else if ((playMode & 1) == 1) {
                                    QcmMaker.getPlayModes("play_settings_configurator_storage_latest").setPlayMode(file, 1);
                                    QcmMaker.getDefaultPlayModes().setPlayMode(file, 1);
                                }
                                if (engine != null) {
                                    engine.save(file);
                                }
                            }
                            if (engine != null) {
                                engine.getPackageState(file).getHistory().clear();
                            }
                        }
                        QcmMaker.this.analyticsTracker.logSystemEvent(system, eventType, uri);
                    } catch (QException exp) {
                        exp.printStackTrace();
                    }
                }
            };
            // Shutdown path. It logs the shutdown and finishes the visible activity's task once
            // that activity is destroyed. It posts an encoded event whenever any engine reports an
            // event other than 5, and whenever EditorActivity resumes. It also adds process
            // listeners that cancel every process of the default and document task managers as it
            // starts.
            QcmMaker.this.startFallback = new Runnable() {
                @Override
                public void run() {
                    QcmMaker.getAnalytics().logShutdown();
                    CompletionCallback finisher = new CompletionCallback() {
                        public void handle(Activity activity) {
                            // Sends the task to the back before finishing, so the user leaves the
                            // app.
                            activity.moveTaskToBack(true);
                            activity.finish();
                        }

                        @Override
                        public void onComplete(Object value) {
                            handle((Activity) value);
                        }
                    };
                    Activity activity = QcmMaker.this.getVisibleActivity();
                    Runnable signal = new Runnable() {
                        @Override
                        public void run() {
                            EventBus.getInstance().post(QcmMaker.mainThreadDispatcher,
                                    SecureStorage.decode("DYnVpIbGRfc3RhcAnFRlZA=="),
                                    new Arguments(new Object[UriHelper.nextIntAtLeast(3, 1000)]));
                        }
                    };
                    Runnable delayedSignal = new Runnable() {
                        @Override
                        public void run() {
                            QcmMaker.runDelayed(signal, UriHelper.nextIntAtLeast(5000, 10000));
                        }
                    };
                    QEngine.EngineListener onStateChanged = new QEngine.EngineListener() {
                        @Override
                        public void onEvent2(QSystem system, int eventType, String uri, Arguments args) {
                            if (eventType != 5) {
                                signal.run();
                            }
                        }
                    };
                    QuasatroApp.getStorageEngine().addEventListener(onStateChanged);
                    QuasatroApp.getEditorEngine().addEventListener(onStateChanged);
                    QuasatroApp.getLatestEngine().addEventListener(onStateChanged);
                    ActivityTaskScheduler.schedule(QcmMaker.this, EditorActivity.class, new Runnable() {
                        @Override
                        public void run() {
                            signal.run();
                        }
                    }, ActivityTaskScheduler.RESUMED);
                    // With a visible activity, the callback fires on its DESTROYED state. Without
                    // one, the signal is posted after a delay.
                    if (activity != null) {
                        ActivityTaskScheduler.scheduleCallback(QcmMaker.this, activity.getClass(), new ActivityTaskScheduler.ActivityCallback() {
                            @Override
                            public void onRun(Activity target, int flag) {
                                if (target != null) {
                                    Toast.makeText(target, R.string.message_not_found_activity, Toast.LENGTH_LONG).show();
                                    finisher.onComplete(target);
                                } else {
                                    delayedSignal.run();
                                }
                            }
                        }, ActivityTaskScheduler.DESTROYED);
                    } else {
                        delayedSignal.run();
                    }
                    TaskManager defaultManager = TaskManager.getInstance("com.istat.freedev.processor.DEFAULT");
                    TaskManager docManager = DocumentFactory.getRegistry();
                    ProcessListener processListener = new ProcessListener() {
                        @Override
                        public void onProcessEnqueued(tasks.ProcessTask process, String id) {
                        }

                        @Override
                        public void onProcessFinished(tasks.ProcessTask process, String id) {
                        }

                        @Override
                        public void onProcessStarted(tasks.ProcessTask process, String id) {
                            process.cancel();
                        }

                        @Override
                        public void onProcessStateChanged(tasks.ProcessTask process, String id, int newState) {
                        }
                    };
                    defaultManager.getExecutor().addProcessListener(processListener);
                    docManager.getExecutor().addProcessListener(processListener);
                }
            };
            // Swaps the first two editor play actions when the package's editor play mode, or its
            // own mode when it has no config, is 1. For example, [exercise, quiz] becomes [quiz,
            // exercise]. The list needs at least two actions.
            QcmMaker.this.editorOrderer = new PlayOptionsBuilder.ActionOrderer() {
                @Override
                public void order(QPackage _package, List orderedActions) {
                    QPackageConfig config = QcmMaker.getPlayModes("play_settings_configurator_editor").getConfig(_package);
                    if ((config != null ? config.getPlayMode() : PlayModes.getPackageMode(_package)) == 1) {
                        Collections.swap(orderedActions, 0, 1);
                    }
                }
            };
            // Decides visibility from lifecycle events. A pause schedules onAppHidden after 800
            // ms. A created or started activity cancels that timer, so moving between activities
            // never reports the app as hidden.
            QcmMaker.this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                final Handler handler = new Handler(Looper.getMainLooper());

                private void onAppHidden() {
                    QcmMaker maker = QcmMaker.this;
                    if (maker.activityCreated)
                        maker.dispatchVisibility(false);
                    QcmMaker.this.activityCreated = false;
                }

                @Override
                public void onActivityCreated(Activity activity, android.os.Bundle bundle) {
                    // Only a re-created activity, one with saved state, becomes current here;
                    // onActivityStarted sets the others.
                    if (bundle != null) {
                        QcmMaker.this.currentActivity = activity;
                    }
                    handler.removeCallbacksAndMessages(null);
                    QcmMaker maker = QcmMaker.this;
                    if (!maker.activityCreated)
                        maker.dispatchVisibility(true);
                    QcmMaker.this.activityCreated = true;
                    // A FragmentActivity other than the splash checks the engine while it is not
                    // yet valid. An invalid or missing result runs startFallback unless safe mode
                    // is on.
                    if (EngineChecker.getInstance().getState() != EngineChecker.STATE_VALID && !(activity instanceof SplashActivity)
                            && activity instanceof FragmentActivity) {
                        EngineChecker.getInstance().checkEngine().whenDone(new Promise.Callback() {
                            public void handle(Promise.Result result) {
                                if ((result == null || result.getValue() == null || !((EngineChecker.CheckResult) result.getValue()).isValid())
                                        && !DebugDetector.isSafeMode()) {
                                    QcmMaker.this.startFallback.run();
                                }
                            }

                            @Override
                            public void onPromise(Object value) {
                                handle((Promise.Result) value);
                            }
                        });
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (activity instanceof MainScreenActivity) {
                        QcmMaker.this.foregroundActivity = null;
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    QcmMaker.this.activityPaused = true;
                    // A finishing activity that is not its task's root schedules no hide, since
                    // another activity of the task will show.
                    if (activity.isFinishing() && !activity.isTaskRoot()) {
                        return;
                    }
                    Application.ActivityLifecycleCallbacks callbacks = this;
                    handler.postDelayed(() -> onAppHidden(), 800L);
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    QcmMaker.this.currentActivity = activity;
                    QcmMaker maker = QcmMaker.this;
                    maker.activityPaused = false;
                    if (!maker.activityCreated) {
                        maker.dispatchVisibility(true);
                    }
                    QcmMaker.this.activityCreated = true;
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, android.os.Bundle bundle) {
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    handler.removeCallbacksAndMessages(null);
                    QcmMaker maker = QcmMaker.this;
                    // Activity listeners hear of each switch to a different activity. The previous
                    // class is recorded, and kept as lastHomeClass when it was a home screen.
                    if (maker.currentActivity != null && activity != maker.currentActivity) {
                        maker.notifyActivityChanged(maker.currentActivity, activity);
                        maker.lastActivityClass = maker.currentActivity.getClass();
                        if (HomeActivity.class.isAssignableFrom(maker.lastActivityClass) || MySpaceActivity.class.isAssignableFrom(maker.lastActivityClass))
                            maker.lastHomeClass = maker.lastActivityClass;
                    }
                    if (activity instanceof MainScreenActivity)
                        maker.foregroundActivity = activity;
                    maker.currentActivity = activity;
                    boolean wasVisible = maker.activityCreated;
                    maker.firstResume = !wasVisible;
                    if (!wasVisible) {
                        maker.dispatchVisibility(true);
                    }
                    maker.activityCreated = true;
                    maker.activityPaused = false;
                    // The service is relaunched from any started activity while it is not running.
                    if (!QMService.isRunning())
                        QMService.launch(activity);
                }

                @Override
                public void onActivityStopped(Activity activity) {
                    Log.d("qcmmaker_app", "app activity stopped");
                }
            };
            QcmMaker.this.editorListener = new EditorPackageHandler(this);
        }

        private boolean onAppSignal(String name, Arguments args) {
            QcmMaker.this.startFallback.run();
            return false;
        }

        /**
         * Activity and Fragment hosts get a DialogActivity that shows the import dialog; any other
         * host returns false.
         */
        private static boolean openFilePicker(Object host, int requestCode) {
            Provider provider = (Provider<DialogActivity, MessageDialog>) dialogActivity -> createImportDialog(dialogActivity);
            if (host instanceof Activity) {
                DialogActivity.startFor((Activity) host, provider, requestCode);
            } else if (host instanceof Fragment) {
                DialogActivity.startForFragment((Fragment) host, provider, requestCode);
            } else
                return false;
            return true;
        }

        private Boolean shouldShowToast(Context context) {
            return !QcmMaker.this.isAppVisible();
        }

        /**
         * Returns the imported temp file's uri with RESULT_OK; the stream argument is not read
         * here.
         */
        private static void setImportResult(File file, DialogActivity dialogActivity, InputStream inputStream) {
            Intent intent = new Intent();
            intent.setData(Uri.parse("file://" + file.getAbsolutePath()));
            dialogActivity.setResult(Activity.RESULT_OK, intent);
        }

        /**
         * Any button other than positive cancels the result.
         */
        private static void onDialogResult(DialogActivity dialogActivity, MessageDialog dialog, int which) {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                dialogActivity.setResult(Activity.RESULT_CANCELED);
            }
        }

        /**
         * Each import writes the same "qcmmaker_app" temp file, replacing the previous one.
         */
        private static MessageDialog createImportDialog(DialogActivity dialogActivity) {
            File file = FileCache.fromName(dialogActivity, FileCache.NAME_SPACE_TEMPS).getFile("qcmmaker_app");
            MessageDialog dialog = FileImportDialog.create(dialogActivity,
                    input -> onFileImported(file, dialogActivity, (InputStream) input), file);
            dialog.addClickListener((shownDialog, which) -> onDialogResult(dialogActivity, shownDialog, which));
            return dialog;
        }

        private void runInitialization(Promise.TaskContext session) {
            initialize(session);
        }

        /**
         * Drops the other pending start, so a completed fetch cancels the 20-second one. While the
         * task still runs, initialize starts on a new thread, or success is reported at once when
         * bit 2 is already set.
         */
        private void startInitialization(Handler handler, Promise.TaskContext session) {
            handler.removeCallbacksAndMessages(null);
            if (isRunning()) {
                if ((QcmMaker.this.initFlags & 2) == 0) {
                    EnsureEngineStartedProcess process = this;
                    initThread = new Thread(() -> process.runInitialization(session));
                    initThread.start();
                } else {
                    notifySuccess(QcmMaker.this.initFlags);
                }
            }
        }

        /**
         * Runs for any successful fetch, whether or not new values were activated, and sets bit
         * 64.
         */
        private void onRemoteConfigActivated(Boolean result) {
            QcmMaker.this.initFlags |= 64;
        }

        private static void onRemoteConfigComplete(Runnable runnable, Task task) {
            runnable.run();
        }

        /**
         * Once the settings apply, it fetches and activates. Completion starts initialization, and
         * a 20-second post starts it too if the fetch hangs.
         */
        private void onRemoteConfigSettingsApplied(FirebaseRemoteConfig config, Runnable runnable, Handler handler, Void unused) {
            EnsureEngineStartedProcess process = this;
            remoteConfigTask = config
                    .fetchAndActivate()
                    .addOnSuccessListener(result -> process.onRemoteConfigActivated(result))
                    .addOnCompleteListener(task -> onRemoteConfigComplete(runnable, task));
            handler.postDelayed(runnable, 20000L);
        }

        /**
         * When the settings cannot be applied, initialization starts at once without fetching.
         */
        private static void onRemoteConfigFailed(Runnable runnable, Exception e2) {
            runnable.run();
        }

        /**
         * Runs once per install. It holds back messages for 420000 ms (7 minutes). Legacy
         * workspace mode is set to whether the device runs Android 11 or later, unless legacy
         * external storage is in effect with permission on Android 10 and up. The app switches to
         * English when the system language is supported but not fully translated and Remote Config
         * asks for it.
         */
        private void onFirstInitialization() {
            MessagingService.suppress(420000);
            if (!PermissionUtils.hasStoragePermission(QcmMaker.this) || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !Environment.isExternalStorageLegacy()) {
                QcmMaker.getWorkspaceStorage().setLegacyMode(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R);
            }
            RemoteConfiguration configuration = QcmMaker.this.getAppConfiguration();
            if (QcmMaker.this.isSystemLocaleSupported() && !QcmMaker.this.isSystemLocaleFullyTranslated()
                    && configuration.shouldForceDefaultLocaleForUncompleteLocalization()) {
                QcmMaker.this.setLanguage("EN");
            }
        }

        /**
         * Starts a cleanup thread when a day or more has passed since the stored regularization
         * time; this method only reads that time.
         */
        private void regularizeEnvironment() {
            long currentTimeMillis = System.currentTimeMillis();
            long lastEnvironmentRegularizationTime = QcmMaker.getInstance2()
                    .getPreferences().getLong("last_environment_regularization_time", 0L);
            if (currentTimeMillis - lastEnvironmentRegularizationTime >= TimeUnit.DAYS.toMillis(1)) {
                new Thread(new CacheCleanupTask(this, currentTimeMillis)).start();
            }
        }

        /**
         * Returns the cached configuration unless no usable cache exists or Firebase fetched after
         * the cache was written. For example, cache at 1000 and fetch at 1200 rebuild it and log
         * "sync_remote_config"; a fetch at 900 keeps the cache. Each key is applied separately, so
         * one bad value only skips itself.
         */
        private androidx.core.util.Pair<RemoteConfiguration, Integer> loadRemoteConfiguration() {
            RemoteConfiguration configuration = new RemoteConfiguration();
            final PreferenceStore prefs = QcmMaker.this.getPreferences("remote_config");
            String cachedConfigString = prefs.getString("app_configuration");
            long timestamp = prefs.getLong("app_configuration_timestamp", -1L);
            RemoteConfiguration cachedConfiguration;
            boolean usableCache;
            if (cachedConfigString != null) {
                try {
                    cachedConfiguration = RemoteConfiguration.fromJson(TextCodec.decode(cachedConfigString));
                    usableCache = cachedConfiguration != null;
                } catch (Exception error) {
                    error.printStackTrace();
                    cachedConfiguration = null;
                    usableCache = false;
                }
            } else {
                cachedConfiguration = null;
                usableCache = false;
            }
            Gson jsonMapper = new Gson();
            Type bundleType = new TypeToken<Bundle>() {
            }.getType();
            Type listType = new TypeToken<List<Bundle>>() {
            }.getType();
            Type stringBooleanMapType = new TypeToken<HashMap<String, Boolean>>() {
            }.getType();
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance());
            if (!usableCache || remoteConfig.getInfo().getFetchTimeMillis() > timestamp) {
                String lastSyncKind = usableCache ? "sync" : "init";
                QcmMaker.getAnalytics().logRaw(lastSyncKind + "_remote_config");
                try {
                    // A global configuration that cannot be parsed falls back to the cache, or to
                    // an empty configuration when there is none.
                    configuration = Objects.requireNonNull(RemoteConfiguration.fromJson(remoteConfig.getString("globalConfiguration")));
                } catch (Exception exp) {
                    if (cachedConfiguration != null) {
                        configuration = cachedConfiguration;
                    }
                }
                try {
                    String deniedAccessesJson = remoteConfig.getString("deniedAccesses");
                    if (!StringUtils.isEmpty(deniedAccessesJson)) {
                        configuration.put("deniedAccesses", (List) jsonMapper.fromJson(deniedAccessesJson, listType));
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                try {
                    String pingRequestsJson = remoteConfig.getString("pingRequests");
                    if (!StringUtils.isEmpty(pingRequestsJson)) {
                        configuration.put("pingRequests", (List) jsonMapper.fromJson(pingRequestsJson, listType));
                    }
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
                try {
                    String appPromotionJson = remoteConfig.getString("promotedAppOnShareActionBundle");
                    if (!StringUtils.isEmpty(appPromotionJson)) {
                        configuration.put("promotedAppOnShareActionBundle", (Bundle) jsonMapper.fromJson(appPromotionJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String defaultSettingsBundleJson = remoteConfig.getString("defaultSettings");
                    if (!StringUtils.isEmpty(defaultSettingsBundleJson)) {
                        configuration.put("defaultSettings", (Bundle) jsonMapper.fromJson(defaultSettingsBundleJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String lastVersionBundleJson = remoteConfig.getString("lastVersion");
                    if (!StringUtils.isEmpty(lastVersionBundleJson)) {
                        configuration.put("lastVersion", (Bundle) jsonMapper.fromJson(lastVersionBundleJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String disallowedVersionBundleJson = remoteConfig.getString("disallowedVersions");
                    if (!StringUtils.isEmpty(disallowedVersionBundleJson)) {
                        configuration.put("disallowedVersions", (List) jsonMapper.fromJson(disallowedVersionBundleJson, listType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String minAllowedVersionBundleJson = remoteConfig.getString("minAllowedVersion");
                    if (!StringUtils.isEmpty(minAllowedVersionBundleJson)) {
                        configuration.put("minAllowedVersion", (Bundle) jsonMapper.fromJson(minAllowedVersionBundleJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String promotedApps = remoteConfig.getString("promotedAppOnShareAction");
                    if (!StringUtils.isEmpty(promotedApps)) {
                        configuration.put("promotedAppOnShareAction", promotedApps);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String isDisAllowedFlag = remoteConfig.getString("isDisallowedVersion");
                    if (!StringUtils.isEmpty(isDisAllowedFlag)) {
                        configuration.put("isDisallowedVersion", Boolean.valueOf(Boolean.parseBoolean(isDisAllowedFlag)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String hiddenHomeMenuDrawerMenuItemsJson = remoteConfig.getString("overrideHomeMenuDrawerItemVisibility");
                    if (!StringUtils.isEmpty(hiddenHomeMenuDrawerMenuItemsJson)) {
                        configuration.put("overrideHomeMenuDrawerItemVisibility", (HashMap) jsonMapper.fromJson(hiddenHomeMenuDrawerMenuItemsJson, stringBooleanMapType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String buildToolExpirationTimeJson = remoteConfig.getString("buildToolExpirationTimes");
                    if (!StringUtils.isEmpty(buildToolExpirationTimeJson)) {
                        configuration.put("buildToolExpirationTimes", (Bundle) jsonMapper.fromJson(buildToolExpirationTimeJson, bundleType));
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    String banInfoBundleJson = remoteConfig.getString("banInfo");
                    if (!StringUtils.isEmpty(banInfoBundleJson)) {
                        configuration.put("banInfo", (Bundle) jsonMapper.fromJson(banInfoBundleJson, bundleType));
                    }
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
                try {
                    String pingRequestBundleJson = remoteConfig.getString("pingRequest");
                    if (!StringUtils.isEmpty(pingRequestBundleJson)) {
                        configuration.put("pingRequest", (Bundle) jsonMapper.fromJson(pingRequestBundleJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String accessDenied = remoteConfig.getString("accessDenied");
                    if (!StringUtils.isEmpty(accessDenied)) {
                        configuration.put("accessDenied", Boolean.valueOf(Boolean.parseBoolean(accessDenied)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String forceDefaultLocaleJson = remoteConfig.getString("forceDefaultLocaleForUncompleteLocalization");
                    if (!StringUtils.isEmpty(forceDefaultLocaleJson)) {
                        configuration.put("forceDefaultLocaleForUncompleteLocalization",
                                Boolean.valueOf(Boolean.parseBoolean(forceDefaultLocaleJson)));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    String qcmKeystorePromotionalUri = remoteConfig.getString("qcmKeystorePromotionalUri");
                    if (!StringUtils.isEmpty(qcmKeystorePromotionalUri)) {
                        configuration.put("qcmKeystorePromotionalUri", qcmKeystorePromotionalUri);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Applied last with putAll, so its entries override the keys set above.
                    String overriddenConfigJson = remoteConfig.getString("overriddenConfiguration");
                    if (!StringUtils.isEmpty(overriddenConfigJson)) {
                        configuration.putAll((Bundle) jsonMapper.fromJson(overriddenConfigJson, bundleType));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The rebuilt configuration becomes the cache, with the time of the rebuild.
                prefs.putString("app_configuration", TextCodec.encode(configuration.toString()));
                prefs.putLong("app_configuration_timestamp", System.currentTimeMillis());
                cachedConfiguration = configuration;
            }
            // Also sets the app's field. The returned flag is always 0.
            return androidx.core.util.Pair.create(QcmMaker.this.remoteConfiguration = cachedConfiguration, 0);
        }

        /**
         * Starts from built-in defaults. When a refresh is due, it starts from the cache instead,
         * if any, and overlays each remote section. A section is applied only when the unsyncable
         * list does not mention it and either there is no usable cache or the overridable list
         * mentions it. Both lists are tested with String.contains on the raw strings. The returned
         * flags mark sections whose content changed.
         */
        private androidx.core.util.Pair<MonetizationConfiguration, Integer> loadMonetizationConfiguration() {
            MonetizationConfiguration configuration = new MonetizationConfiguration();
            int allFlags = 0;
            configuration.setAdsUserFreeDeactivationAllowed(false);
            configuration.setPremiumPointsUserDeactivationAllowed(true);
            configuration.setPremiumPointsMonetizationAvailable(true);
            configuration.setUnitaryFeatureMonetizationAvailable(true);
            configuration.setEnforceInterstitialAdsMonetizationEnabled(true);
            configuration.setAllowInterstitialAdsReward(false);
            configuration.setAllowFreeAppDistributionPromotion(false);
            configuration.setConsiderFreeAppAsMonetizationAlternative(false);
            configuration.setAuthorizeAppDistributionJugglingPenalty(true);
            configuration.setAllowIgnoreAppDistributionJugglingPenalty(false);
            configuration.setTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE);
            configuration.setAllowAdsDeactivationOnTrialPeriod(false);
            configuration.setRequireAdsActivationOnTrialPeriod(true);
            configuration.setAllowAppliedRewardProfileDynamization(true);
            configuration.setAllowEditorAccessRestrictionOnNoPlanRunning(true);
            configuration.setAllowPremiumPointMonetizationEnforcementAtStarting(false);
            configuration.setKeepPremiumPointMonetizationEnforcedAtStarting(false);
            configuration.setEnforcePremiumPointMonetizationSuggestionOnNoPlanAllowed(true);
            configuration.setInitialRewardConfiguration(
                    new Monetizer.RewardConfiguration.Builder()
                            .setAutomatic(false).setDuration(60000L).setExpiration(-1L).build());
            configuration.setProductRewardConfiguration(
                    new Monetizer.RewardConfiguration.Builder()
                            .setAutomatic(false).setDuration(60000L).build());
            configuration.setAllowAutomaticRewardSuggestionOptOutOption(true);

            final PreferenceStore prefs = QcmMaker.this.getPreferences("remote_config");
            String cachedConfigString = prefs.getString("monetizer_configuration");
            long timestamp = prefs.getLong("monetizer_configuration_timestamp", -1L);
            MonetizationConfiguration cachedConfiguration;
            boolean usableCache;
            if (cachedConfigString != null) {
                try {
                    cachedConfiguration = MonetizationConfiguration.fromJson(TextCodec.decode(cachedConfigString));
                    usableCache = cachedConfiguration != null;
                } catch (Exception error) {
                    error.printStackTrace();
                    cachedConfiguration = null;
                    usableCache = false;
                }
            } else {
                cachedConfiguration = null;
                usableCache = false;
            }
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance());
            if (!usableCache || remoteConfig.getInfo().getFetchTimeMillis() > timestamp) {
                String lastSyncKind = usableCache ? "sync" : "init";
                QcmMaker.getAnalytics().logRaw(lastSyncKind + "_monetizer_config");
                if (cachedConfiguration != null) {
                    configuration = cachedConfiguration;
                }
                String overridableConfigKeys = remoteConfig.getString("overridableConfigurations");
                String nonSyncableConfigKeys = remoteConfig.getString("unSyncableConfigurations");
                Gson jsonMapper = new Gson();
                Type bundleType = new TypeToken<Bundle>() {
                }.getType();
                if (!nonSyncableConfigKeys.contains("globalMonetizationConfiguration")
                        && (!usableCache || overridableConfigKeys.contains("globalMonetizationConfiguration"))) {
                    try {
                        String globalConfigBundleJson = remoteConfig.getString("globalMonetizationConfiguration");
                        configuration.putAll((Bundle) jsonMapper.fromJson(globalConfigBundleJson, bundleType));
                        // Assigns instead of combining, so this section sets the starting flags: 1
                        // when its content changed.
                        allFlags = updateSignature(prefs, "globalMonetizationConfiguration", globalConfigBundleJson) ? 1 : 0;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        allFlags = 0;
                    }
                } else {
                    allFlags = 0;
                }
                if (!nonSyncableConfigKeys.contains("premiumLimitation") && (!usableCache || overridableConfigKeys.contains("premiumLimitation"))) {
                    try {
                        String limitationMapJson = remoteConfig.getString("premiumLimitation");
                        configuration.putAll((Bundle) jsonMapper.fromJson(limitationMapJson, bundleType));
                        if (updateSignature(prefs, "premiumLimitation", limitationMapJson)) {
                            allFlags = 1;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("monetizationProfile") && (!usableCache || overridableConfigKeys.contains("monetizationProfile"))) {
                    try {
                        String appMonetizationProfileJson = remoteConfig.getString("monetizationProfile");
                        if (!StringUtils.isEmpty(appMonetizationProfileJson)) {
                            Bundle appMonetizationProfile = (Bundle) jsonMapper.fromJson(appMonetizationProfileJson, bundleType);
                            String trialStrategyName = appMonetizationProfile.getString("trialStrategy");
                            Monetizer.TrialStrategy trialStrategy = Monetizer.TrialStrategy.NONE;
                            if (trialStrategyName != null) {
                                // The name is matched case-insensitively; an unknown name keeps
                                // NONE.
                                switch (trialStrategyName.toUpperCase()) {
                                    case "NONE":
                                        break;
                                    case "REQUEST_ON_FEATURE_USAGE":
                                        trialStrategy = Monetizer.TrialStrategy.REQUEST_ON_FEATURE_USAGE;
                                        break;
                                    case "REQUEST_ON_START":
                                        trialStrategy = Monetizer.TrialStrategy.REQUEST_ON_START;
                                        break;
                                    case "UNKNOWN":
                                        trialStrategy = Monetizer.TrialStrategy.UNKNOWN;
                                        break;
                                }
                            }
                            appMonetizationProfile.put("trialStrategy", trialStrategy);
                            configuration.putAll(appMonetizationProfile);
                            if (updateSignature(prefs, "monetizationProfile", appMonetizationProfileJson)) {
                                allFlags |= 2;
                            }
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    } finally {
                        // The profile is logged even when parsing failed.
                        QcmMaker.getAnalytics().logMonetizationProfile(lastSyncKind, configuration);
                    }
                }
                if (!nonSyncableConfigKeys.contains("initialRewardProfile") && (!usableCache || overridableConfigKeys.contains("initialRewardProfile"))) {
                    try {
                        String initialRewardConfigurationJson = remoteConfig.getString("initialRewardProfile");
                        Monetizer.RewardConfiguration initialRewardConfiguration = Monetizer.RewardConfiguration.fromJson(initialRewardConfigurationJson);
                        if (initialRewardConfiguration != null) {
                            configuration.put("initialRewardProfile", initialRewardConfiguration);
                        }
                        if (updateSignature(prefs, "initialRewardProfile", initialRewardConfigurationJson)) {
                            allFlags |= 4;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("productRewardProfile") && (!usableCache || overridableConfigKeys.contains("productRewardProfile"))) {
                    try {
                        String productRewardConfigurationJson = remoteConfig.getString("productRewardProfile");
                        Monetizer.RewardConfiguration productRewardConfiguration = Monetizer.RewardConfiguration.fromJson(productRewardConfigurationJson);
                        if (productRewardConfiguration != null) {
                            configuration.put("productRewardProfile", productRewardConfiguration);
                        }
                        if (updateSignature(prefs, "productRewardProfile", productRewardConfigurationJson)) {
                            allFlags |= 8;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("featurePointCost") && (!usableCache || overridableConfigKeys.contains("featurePointCost"))) {
                    try {
                        String featurePointConfigJson = remoteConfig.getString("featurePointCost");
                        configuration.put("featurePointCost", (Bundle) jsonMapper.fromJson(featurePointConfigJson, bundleType));
                        if (updateSignature(prefs, "featurePointCost", featurePointConfigJson)) {
                            allFlags |= 0x10;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("maxRewardSuggestedPremiumPoints")
                        && (!usableCache || overridableConfigKeys.contains("maxRewardSuggestedPremiumPoints"))) {
                    try {
                        String balanceMaxConfigJson = remoteConfig.getString("maxRewardSuggestedPremiumPoints");
                        configuration.put("maxRewardSuggestedPremiumPoints", (Bundle) jsonMapper.fromJson(balanceMaxConfigJson, bundleType));
                        if (updateSignature(prefs, "maxRewardSuggestedPremiumPoints", balanceMaxConfigJson)) {
                            // Shares bit 0x10 with "featurePointCost".
                            allFlags |= 0x10;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("billing") && (!usableCache || overridableConfigKeys.contains("billing"))) {
                    try {
                        String billingConfigJson = remoteConfig.getString("billing");
                        configuration.putAll((Bundle) jsonMapper.fromJson(billingConfigJson, bundleType));
                        if (updateSignature(prefs, "billing", billingConfigJson)) {
                            allFlags |= 0x20;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("monetizationBehaviors") && (!usableCache || overridableConfigKeys.contains("monetizationBehaviors"))) {
                    try {
                        String monetizationBehaviorsConfigJson = remoteConfig.getString("monetizationBehaviors");
                        configuration.putAll((Bundle) jsonMapper.fromJson(monetizationBehaviorsConfigJson, bundleType));
                        if (updateSignature(prefs, "monetizationBehaviors", monetizationBehaviorsConfigJson)) {
                            allFlags |= 0x80;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                if (!nonSyncableConfigKeys.contains("communication") && (!usableCache || overridableConfigKeys.contains("communication"))) {
                    try {
                        String communicationConfigJson = remoteConfig.getString("communication");
                        configuration.putAll((Bundle) jsonMapper.fromJson(communicationConfigJson, bundleType));
                        if (updateSignature(prefs, "communication", communicationConfigJson)) {
                            allFlags |= 0x40;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // Applied whenever the overridable list mentions it, even when the unsyncable list
                // does too; it shares bit 0x40 with "communication".
                if (overridableConfigKeys.contains("overriddenMonetizationConfiguration")) {
                    try {
                        String overriddenMonetizationConfigurationJson = remoteConfig.getString("overriddenMonetizationConfiguration");
                        configuration.putAll((Bundle) jsonMapper.fromJson(overriddenMonetizationConfigurationJson, bundleType));
                        if (updateSignature(prefs, "overriddenMonetizationConfiguration", overriddenMonetizationConfigurationJson)) {
                            allFlags |= 0x40;
                        }
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
                // For example, a first run where every section parses and is new gives
                // 1|2|4|8|0x10|0x20|0x40|0x80 = 255.
                prefs.putString("monetizer_configuration", TextCodec.encode(configuration.toString()));
                prefs.putLong("monetizer_configuration_timestamp", System.currentTimeMillis());
                cachedConfiguration = configuration;
            }
            QcmMaker.this.monetizationConfiguration = cachedConfiguration;
            return androidx.core.util.Pair.create(cachedConfiguration, allFlags);
        }

        /**
         * Runs the steps in order and sets a bit after each. Bit 2 is set last, then success is
         * reported with the flags. Any exception reports failure and resets the flags to 4.
         */
        private void initialize(Promise.TaskContext session) {
            try {
                createListeners();
                QcmMaker.this.initFlags |= 8;
                initializeComponents();
                QcmMaker.this.initFlags |= 16;
                registerFilePicker();
                QcmMaker.this.initFlags |= 32;
                regularizeEnvironment();
                QcmMaker.this.initFlags |= 2;
                notifySuccess(QcmMaker.this.initFlags);
            } catch (Exception exp) {
                notifyFailure(exp);
                onFailed(exp);
            }
        }

        /**
         * Interrupts the initialization thread if it is alive and not already interrupted.
         */
        @Override
        protected void onCancel() {
            Task task = remoteConfigTask;
            if (task != null && !task.isComplete()) {
                remoteConfigTask.isCanceled();
            }
            Thread thread = initThread;
            if (thread != null && thread.isAlive() && !initThread.isInterrupted()) {
                initThread.interrupt();
            }
        }

        @Override
        protected void process(Promise.TaskContext session) {
            final Handler handler = new Handler(Looper.getMainLooper());
            // Bit 1 marks that the engine start has begun.
            QcmMaker.this.initFlags |= 1;
            EnsureEngineStartedProcess process = this;
            Runnable timeOutRunnable = () -> process.startInitialization(handler, session);
            FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance(FirebaseApp.getInstance());
            remoteConfig.setConfigSettingsAsync(
                            new FirebaseRemoteConfigSettings.Builder()
                                    .setMinimumFetchIntervalInSeconds(15L)
                                    .build())
                    .addOnSuccessListener(v1 -> process.onRemoteConfigSettingsApplied(remoteConfig, timeOutRunnable, handler, v1))
                    .addOnFailureListener(e2 -> onRemoteConfigFailed(timeOutRunnable, e2));
        }

        /**
         * Replaces all bits with 4, which clears bit 2, so the next ensureEngineReady starts a new
         * process.
         */
        protected void onFailed(Throwable err) {
            QcmMaker.this.initFlags = 4;
        }
    }

    public abstract static class ComputeDurationConfig {
        public static String EVENT_NAME = "qcmmaker_compute_duration";
        public static String computeDurationKey = "compute_duration";
    }

    public enum EntryMode {
        READER, EDITOR, IMPORT
    }

    /**
     * Older engines, each built on first use by its synchronized static accessor below and then
     * reused.
     */
    com.android.qmaker.core.engines.QEditor editor;
    com.android.qmaker.core.engines.QReader reader;
    com.android.qmaker.core.engines.Qpm qpm;
    com.android.qmaker.core.engines.EngineRegistry engineRegistry;
    com.android.qmaker.core.engines.QBuilder builder;
    com.android.qmaker.core.engines.QSharer sharer;
    com.android.quasatro.core.process.QPUnit qpUnit;

    /**
     * The older engines, made on first use; null before onCreate. The editor keeps its subjects and
     * knowledge levels in this application's database.
     */
    public static synchronized com.android.qmaker.core.engines.QEditor editor() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.editor == null) {
            maker.editor = new com.android.qmaker.core.engines.QEditor(maker);
            // Both repositories use this application's database name.
            maker.editor.useSubjectRepository(new com.android.qmaker.core.utils.SQLiteSubjectRepository(maker.getDbName()));
            maker.editor.useKnowledgeLevelRepository(new com.android.qmaker.core.utils.SQLiteKnowledgeLevelRepository(maker.getDbName()));
        }
        return maker.editor;
    }

    public static synchronized com.android.qmaker.core.engines.QReader reader() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.reader == null) {
            maker.reader = new com.android.qmaker.core.engines.QReader(maker);
        }
        return maker.reader;
    }

    public static synchronized com.android.qmaker.core.engines.Qpm qpm() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.qpm == null) {
            maker.qpm = new com.android.qmaker.core.engines.Qpm(maker);
        }
        return maker.qpm;
    }

    public static synchronized com.android.qmaker.core.engines.EngineRegistry getEngineRegistry() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.engineRegistry == null) {
            // Built on the project repository singleton instead of the application.
            maker.engineRegistry = new com.android.qmaker.core.engines.EngineRegistry(app.engine.ProjectRepository.getInstance());
        }
        return maker.engineRegistry;
    }

    public static synchronized com.android.qmaker.core.engines.QBuilder builder() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.builder == null) {
            maker.builder = new com.android.qmaker.core.engines.QBuilder(maker);
        }
        return maker.builder;
    }

    public static synchronized com.android.qmaker.core.engines.QSharer sharer() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.sharer == null) {
            maker.sharer = new com.android.qmaker.core.engines.QSharer(maker);
        }
        return maker.sharer;
    }

    public static synchronized com.android.quasatro.core.process.QPUnit getQPUnit() {
        QcmMaker maker = getInstance2();
        if (maker == null) {
            return null;
        }
        if (maker.qpUnit == null) {
            maker.qpUnit = new com.android.quasatro.core.process.QPUnit(maker);
        }
        return maker.qpUnit;
    }

    /**
     * The preferences file of that name, the one QuasatroApp.getStorage(key) writes; null before
     * onCreate.
     */
    public static com.android.quasatro.core.memories.Preferences preferences(String key) {
        QcmMaker maker = getInstance2();
        return maker == null ? null : (com.android.quasatro.core.memories.Preferences) new com.android.quasatro.core.memories.Preferences(maker).getFile(key);
    }

    public static istat.android.base.utils.ImageLoader newImageLoader() {
        return com.android.qmaker.core.engines.AndroidQuasatro.newImageLoader(getInstance2());
    }

    public static long getFirstOpenAt() {
        return QuasatroApp.getFirstLaunchTime();
    }

    /**
     * Uses the data-modified time; getFirstOpenAt uses the first launch time.
     */
    public static long getFirstInstallAt() {
        return QuasatroApp.getDataModifiedTime();
    }

    public static AccessManager getPointsCounter() {
        return Monetizer.getPremiumPointsManager();
    }

    /**
     * True only when a current reward configuration exists and is not automatic. The built-in
     * reward defaults set automatic to false.
     */
    public boolean shouldUseFixedRewards() {
        Monetizer.RewardConfiguration configuration = Monetizer.getCurrentRewardConfiguration();
        return configuration != null && !configuration.isAutomatic();
    }
}
