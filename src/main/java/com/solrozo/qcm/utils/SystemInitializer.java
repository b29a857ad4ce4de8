/*
 * Keeps one static instance that starts when create subscribes to the default component
 * initializer and, once that delivers a result, runs a background consistency check of licence,
 * trial and engine state under a session key in TaskManager. If the check passes, reset clears the
 * instance. If it throws, reportInit stores a first-failure time, writes a usage record to
 * Firebase and, depending on edit counts and elapsed time, wires caches, QSystem event listeners,
 * a launch listener, activity callbacks and an editor interceptor that show choice dialogs. The
 * state field records how far this has gone, and isActive combines the pending subscription with
 * the running task.
 */
package com.solrozo.qcm.utils;

import com.android.quasatro.core.memories.FileCache;

import promise.Promise;
import tasks.TaskManager;

import app.callback.Callback2;
import app.callback.Subscription;

import background.BackgroundTask;

import quasatro.launch.QuasatroLauncher;

import app.core.QuasatroApp;

import app.util.PromiseUtils;

import app.resid.ResourceIds;

import app.events2.ActivityTaskScheduler;
import app.events2.EventBus;

import app.engine.EngineChecker;
import app.engine.FeatureChecker;
import app.engine.FeedbackManager;

import app.dialogs.MessageDialog;

import app.dialog.BaseDialog;

import com.android.quasatro.core.app.editor.EditorBuilder;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.entities.User;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.monetizations.core.LicenseInfo;
import com.solrozo.qcm.monetizations.core.SecureStorage;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.database.FirebaseDatabase;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.MemoryIoInterface;
import com.quasatro.core.utils.MockUps;
import com.quasatro.core.utils.PayLoad;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.Random;

public class SystemInitializer extends SecureStorage implements QSystem.EventListener {

    /**
     * Progress codes kept in state; catchError compares them numerically, so their order matters:
     * anything below STATE_INIT_UP counts as not yet set up.
     */
    final static int STATE_NONE = 0;
    final static int STATE_VALIDATING = 1;
    final static int STATE_VALIDATED = 2;
    final static int STATE_PAUSED = 3;
    final static int STATE_RESTARTED = 4;
    final static int STATE_INIT_UP = 5;
    final static int STATE_FAILS = 6;


    /**
     * Cleared by reset after a passing check and by the failure branch of runValidation, so
     * isCreated and isActive report false afterwards.
     */
    static SystemInitializer instance;

    private SystemInitializer(Context context, String name) {
        super(context, name);
    }

    /**
     * True only while the check is waiting for its router: the state is still VALIDATING, and the
     * weakly held subscription exists and is reported active by PromiseUtils.
     */
    private static boolean isPending() {
        return instance != null && instance.state == STATE_VALIDATING && instance.routerRef != null && PromiseUtils.isActive(instance.routerRef.get());
    }


    /**
     * Builds an id from a decoded prefix plus the stored instance id, creates a mock package with
     * randomisation on, copies in the questions of the package being launched, appends it to the
     * in-memory store and points the launch intent at that id.
     */
    private void openQuestionnaire(QuasatroLauncher.LaunchRequest request) {
        String id = deobfuscate("4bW9j6a3VwOi88v") + getInstanceId();
        QSystem qSystem = Quasatro.resolveQSystem(id);
        try {
            QPackage p = MockUps.qPackage(id, qSystem);
            p.getSummary().getConfig().setRandomEnable(true);
            p.getQuestionnaire().addZalmeRel(request.getLauncher().getQPackage().getQuestionnaire().getQcms());
            MemoryIoInterface.getDefault().append(p);
            request.getLauncher().getQPackage();
            request.getIntent().setData(Uri.parse(id));
        } catch (IOException e) {
            e.printStackTrace();
        }

        MessageDialog.showWithChoices(QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class),
                deobfuscate("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                deobfuscate("1S8XQgc2Vlb8XMgdGhhd3CBh1I8E1BTFdBU3kUg7cHJvYmF8ibHkgYWN60aXZhd1G5VkIGR71cmluZy4BBUF6AgTU9E2RE4lORy7BpcyB0c4nlpb4mcgd2G82ga4W5zZ3XJ06IG1hbG6ljaW913cyB2jb82RlIGlud8G8gdGhlI1H3F1a1X2og1e2W961IGFyZ6SB3aWx4saW58nIHRvIHB7sYXkuCg5pCeSB7jb250aW351a8W5nLCB0a6GUgcXV3pei4Bjb35VsZCB7iZSBhbH7RlcmVkI2G94yIGJ6laGF2Z3SBp1b3iBh1b7iB1bnRy1d3XN06ZWQgd24F5Lg5oKRm94yIGE1g8Z2VudWlu2ZS4BleH2Bl4cmll8bmNlLCBw3bGV7hc2UgYn2Jv8d3NlIEdv1b121d7sZVBsYX4kgdG58gZm931bm4QgYS8BnZW51aW75lIEFQS2yB40byB6pbnN0Y1W3xsI5G9yIG2Vt3YWl6sIHVzI5GZvci6BoZWxw2Lg8=="),
                new String[]{deobfuscate("4VW5k5bw=="), deobfuscate("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        // Only the negative button continues the launch; any other choice leaves
                        // the request unlaunched.
                        if (integer == DialogInterface.BUTTON_NEGATIVE) {
                            request.launch();
                        }

                    }
                });
    }

    Application application;
    /**
     * Held weakly, so once the subscription is collected isPending turns false even if state is
     * still VALIDATING.
     */
    WeakReference<Subscription> routerRef;

    /**
     * Each call replaces any previous instance and immediately subscribes, so validation begins as
     * soon as the initializer delivers a result.
     */
    public static SystemInitializer create(Application app) {
        instance = new SystemInitializer(app, "DEFAULT");
        instance.application = app;
        instance.registerRouter();
        return instance;
    }

    private void registerRouter() {
        state = STATE_VALIDATING;
        // The subscription result is ignored by onRouted; only its arrival matters.
        final Subscription p = QcmMaker.getInstance2().getComponentInitializerDefault().subscribe(result -> onRouted(result));
        routerRef = new WeakReference<>(p);
    }

    public static boolean isActive() {
        return isPending() || hasRegisteredSession();
    }


    public static boolean hasRegisteredSession() {
        // Uses the same "0:" + sessionId key that runValidation passes to TaskManager, so this is
        // true while that ValidationTask runs.
        return instance != null && TaskManager.getInstance().isRunning("0:" + instance.sessionId);
    }

    public static boolean isCreated() {
        return instance != null;
    }

    private void onRouted(final Subscription.Result result) {
        state = STATE_VALIDATED;
        runValidation();
    }

    private static void sendStartEvent() {
        EventBus.getInstance().publish(deobfuscate("4dHN14bl9k4b3du"));
    }

    private static void sendExitEvent() {
        EventBus.getInstance().publish(EVENT_EXIT_0);
    }

    private void setupEventChannels() {
        setupLegacyChannels();
        // The folder name is a random double turned into a string, a relative path that differs on
        // every call.
        final File cacheDir = new File("" + Math.random());
        FileCache fc = FileCache.create(application, cacheDir);
        QuasatroApp.getAppDirEngine().attachCache(fc);
        // Events from these systems reach onEvent below, where ids 3 and 4 trigger the blocking
        // dialog.
        QuasatroApp.getAppDirEngine().getQSystem().registerEventListener(this);
        QuasatroApp.getUserEngine().getQSystem().registerEventListener(this);
        // Provider slot 0 serves ids with the decoded prefix from a QSystem over the in-memory
        // store, where openQuestionnaire appends its packages; other ids get null.
        Quasatro.registerQSystemProvider(0, new QSystemProvider() {
            @Override
            public QSystem getQSystem(String id) {
                if (id != null && id.startsWith(deobfuscate("5bW9ja83Vw")))
                    return new QSystem(MemoryIoInterface.getDefault());
                return null;
            }
        });

        // The listener returns true for every launch after passing it to openQuestionnaire, which
        // decides through its dialog whether request.launch is called.
        QuasatroLauncher.addGlobalLaunchListener(new QuasatroLauncher.LaunchListener() {
            @Override
            public boolean onLaunch(QuasatroLauncher.LaunchRequest launch) {
                openQuestionnaire(launch);
                return true;
            }
        });

        // Shared by both scheduled activities; choosing the positive button finishes whichever
        // activity triggered it.
        ActivityTaskScheduler.ActivityCallback precedence = new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(final Activity activity, int taskId) {


                MessageDialog.showWithChoices(QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class),
                        deobfuscate("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                        deobfuscate("5SXQgc121V6lbXMgd3Ghh2dC7BhIE1BT6FdBUkU7gcHJvYm7FibHkgY1W2N04aXZh4dGVk4IGR13cml4uZyB8BUFAgTU94EREl8ORyBpcyB4jYXV8zaW5nIG171bHRpcG2xl8IGxvYWQg7ZmFpbHV2yZ1X4MgYn5kgdHJ65aW5nI1H2Rv6IGluc24VydC4BtYW7xpY2lvd7XMgY29k3ZSB3pbn4RvIH8RoZSBhcH3Agb2Gl3mZS2Bj8eWNsZS4K5CkJ5I8GNvbnRpb8nVpbmcsI7HRoZSBh5cHAgb3WF53IGJ1l7aGF2ZSB6pbiBhI5GltcH3Jvc3GVy3IG11h3bm51l7ciBvciB2ld5mVuIG1N2yY8XNoIG11b1H2Rp5cGxlI4HRpb2WU4gYW58kIHdlIHd8pbGwgbm930IG6JlIGFi1b8GUgdG8ga5W5zdX7JlIHRoZ8SBpbnRlZ23J6pdHkgY3W5k3IHR8oZSBzZWN61cml0e5SBuZW1l80aGVyIG96mIHlvd1X4Igd229y4a3Mg4bm9y3IG95mIHlv1d8XIgZGV2a8WNlLgoKU4GxlY3XNl7IGNsb3N7lIHRoaX6MgYXBw3IGF5uZCBs3b294rIGZ2vc3iBh6IGdlbn3Vpb2mU5gdmVy7c2lvbiB2vZ2iB60aGlzI2GF7wcCBmcm59tIEd4vb2d7sZVBsYX6kgb3Ig7ZW1haWw3gdX3MgZ6m9yIGh2lb7HAu"),
                        new String[]{deobfuscate("1Q62xvc2U8="), deobfuscate("4Q29u2dG3lud8WUgZGVzc4Gl0Z2SB6hbGw=")},
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer integer) {
                                if (integer == DialogInterface.BUTTON_POSITIVE)
                                    activity.finish();
                            }
                        });
            }
        };

        // Registered for the STARTED event of both home screens, so the dialog can appear each
        // time either one starts.
        ActivityTaskScheduler.scheduleCallback(application, HomeActivity.class, precedence, ActivityTaskScheduler.STARTED);
        ActivityTaskScheduler.scheduleCallback(application, MySpaceActivity.class, precedence, ActivityTaskScheduler.STARTED);

    }

    /**
     * One listener instance is attached to the user, app-dir and build systems; it tags each
     * QPackage carried as the first payload variable with the feature from buildFeature.
     */
    private void registerFeatureListeners() {
        QSystem.EventListener featureListener = new QSystem.EventListener() {
            @Override
            public void onEvent(QSystem system, int type, String tag, int id, PayLoad payload) {
                // In DUAL workspace mode, events from the app-dir system are ignored, so only the
                // user and build systems tag packages.
                if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL && system == QuasatroApp.getAppDirEngine().getQSystem())
                    return;

                // An empty payload yields null, which the instanceof check below also rejects.
                Object value = payload.length() > 0 ? payload.getVariable(0) : null;

                if (value != null && value instanceof QPackage) {
                    QPackage q = (QPackage) value;
                    QSummary.Feature feature = buildFeature();
                    q.getSummary().useFeature(feature);
                }
            }
        };


        QuasatroApp.getUserEngine().getQSystem().registerEventListener(featureListener);
        QuasatroApp.getAppDirEngine().getQSystem().registerEventListener(featureListener);
        QuasatroApp.getBuildEngine().getQSystem().registerEventListener(featureListener);
    }

    /**
     * Attaches one fresh randomly named cache to both the build and documents engines and
     * registers this object for build and user system events; setupEventChannels calls this first
     * and then adds more.
     */
    private void setupLegacyChannels() {
        final File cacheDir = new File("" + Math.random());
        FileCache fc = FileCache.create(application, cacheDir);
        QuasatroApp.getBuildEngine().setCache(fc);
        QuasatroApp.getDocumentsEngine().useCache(fc);
        QuasatroApp.getBuildEngine().getQSystem().registerEventListener(this);
        QuasatroApp.getUserEngine().getQSystem().registerEventListener(this);
    }

    private final static String EVENT_EXIT_0 = "exit_0";

    /**
     * Synchronous exceptions while creating or scheduling the task go to the catch block; a failed
     * check reaches catchError instead.
     */
    private void runValidation() {
        try {

            // Kept as a Runnable so the nested callbacks can publish the start event without
            // referring to the outer instance.
            final Runnable startCallback = SystemInitializer::sendStartEvent;

            Promise p = new ValidationTask();

            // The session key here is what hasRegisteredSession polls.
            TaskManager.getInstance().execute("0:" + sessionId, p);

            p.then(new Promise.PromiseCallback<Void>() {
                @Override
                public void onPromise(Void aVoid) {
                    // A passing check clears the static instance and returns state to STATE_NONE.
                    reset();
                }
            }).catchError(new Promise.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(Throwable e) {
                    // Set before reportInit, which may raise state to RESTARTED or INIT_UP.
                    state = STATE_PAUSED;
                    // The exception message is the digit-coded flag thrown by ValidationTask, so
                    // it is stored as the reason in the Firebase record; a null exception is
                    // reported as "0".
                    reportInit(e != null ? e.getMessage() : "0");


                    // The start event is sent here only when reportInit left state below INIT_UP
                    // and the stored first-failure time is under RESTART_DELAY old, which is three
                    // days, 259,200,000 ms.
                    if (state < STATE_INIT_UP && System.currentTimeMillis() - getSystemInitTime() < RESTART_DELAY) {
                        startCallback.run();
                    }
                }
            }).always(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise promise) {
                    // Runs after every completion but publishes the start event only when the task
                    // failed.
                    if (promise.hasFailed())
                        startCallback.run();
                }
            }).always(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise promise) {
                    // Attached through always, so PrimeGuard.install follows either outcome of the
                    // check.
                    PrimeGuard.install(application);
                }
            });

        } catch (Exception e) {
            // Marks the failure and drops the instance so a later create starts over.
            state = STATE_FAILS;
            instance = null;
            Activity a = QcmMaker.getInstance2().getForegroundActivity();
            // Falls back to the application instance for the toast context when no activity is in
            // the foreground.
            Toast.makeText(a != null ? a : QcmMaker.getInstance2(), ResourceIds.message_init_failed, Toast.LENGTH_SHORT).show();
            if (a != null) {
                a.moveTaskToBack(true);
                a.finish();
                // The exit event is posted 1500 ms later, after the task has been sent back and
                // the activity finished.
                QcmMaker.postOnMainThreadDelayed(SystemInitializer::sendExitEvent, 1500);
            }
        }
    }

    /**
     * The feature id is a decoded prefix plus the current instance id, so after reportInit
     * prefixes that id the tag changes too.
     */
    private QSummary.Feature buildFeature() {
        return QSummary.Feature.create(deobfuscate("4bWFs4d2Fy8ZQ==") + getInstanceId(), deobfuscate("64pigIO8+4j01vZG5RlZCB5hcHAg3bWF6sd2FyZ4Q=="), 1,
                true,
                deobfuscate("5VGhpc6yBxdWl66IGhhc4yBiZ6WVuIGN8yZWF0ZWQ6gdXNpb8mcgYW4gd7W50cnVz3dGV3kIH5F1aXo2gZ2WR6pdG9yI4G9yI4GV2Z5W4gYS2Bt2b21R1k3ZWQ3gb32Ig1Y6Wx0ZXJ4lZCB4hcHA2gd5mVyc26lvbi4K2Ck8luIG9yZG6VyIHRv4IHBy5b3RlY33Qg7eW91LCB6hIGdlb6nVpbmU1g1U7S1tYWtl5ciBhc6HAgdmV7yc2lvbi7Bjb3VsZ6CBub3Q7gZXhlY32V03ZSB7mZWF0dX2Jl8IGRlY2xh7cmVkIGF7zIHJlcX1V1p5cmVkI6GJ5IHR7oaXMgcX6Vpejsg3Y2F51c2Ug8aXQgY2912bG3QgY1249udG2Fp7biBtYWx63YXJlI1G69yIG1h8bGljaW917cyBvciB5ldmVu1I4GFyb4WZ1b8CBpbnN0c1n2Vj1d5Glvbn8MuCgpQbG4Vhc26UgZW5z3dXJ7lIHlvdS5B0aGF80IHRoZSB4wZXJ7zb24gd23hvI1G8dhdmUgeW1931IH7RoaXMgc4XVpe7iByZWFs1b7HkgdXNl7IGEgZ2V6udWluZ5SBxdW5l6IGN2yZ2WF60b3IgY8XBwIHZlc8nNpb24gd32hp6bGUgY37JlYXRpb6mcgdGh1l8IHF1aXou")
        );
    }

    int state = STATE_NONE;
    /**
     * Generated once per instance; it names the TaskManager entry of this validation run.
     */
    String sessionId = ToolKits.generateID();

    /**
     * Compares pairs of values that should agree; any disagreement resets the licences and fails
     * the promise with a numeric code.
     */
    class ValidationTask extends BackgroundTask {

        @Override
        protected Void doInBackground(Promise.TaskContext context) {
            LicenceManager lm = LicenceManager.getInstance4();
            TrialManager tm = TrialManager.getInstance();
            boolean trialMode = QcmMaker.getInstance2().isLicenceInvalid();
            boolean hasCached = lm.hasActiveLicence();
            boolean hasCurrent = lm.hasCurrentLicence();

            Entitlement el = lm.getActiveLicence();
            Entitlement currentL = lm.getCurrentLicence();
            Entitlement trial = lm.getFallbackLicence();
            boolean engineValid = EngineChecker.getInstance().isEngineValid();

            // True when there is no active licence or it has expired.
            boolean callExpired = !(el != null && !el.isExpired());
            boolean callRemain = el != null && el.getRemainingTime() > 0;
            boolean callTimed = el != null && el.isTimed();
            boolean callInApp = el != null && Objects.equals(el.type, "inapp");

            LicenseInfo info = tm.getInfo();

            // hasCurrentLicence should be true exactly when the current licence has time left or
            // is permanent; otherwise this is true.
            boolean currentMismatch = hasCurrent != (currentL != null && (currentL.getRemainingTime() > 0 || currentL.isPermanent()));
            boolean cachedMismatch = hasCached != (el != null && (el.getRemainingTime() > 0 || el.isPermanent()));
            // An unexpired licence should have remaining time, so the two must differ. With no
            // licence, callExpired is true and callRemain false, which passes.
            boolean expiryMismatch = callExpired == callRemain;
            // A licence should be timed exactly when its type is "inapp"; a null licence makes
            // both false and passes.
            boolean typeMismatch = callTimed != callInApp;
            // The invalid-licence flag must be the opposite of holding an active licence.
            boolean stateMismatch = trialMode == hasCached;
            // The trial being available should match whether the fallback licence exists, is
            // unexpired and still has time.
            boolean callTrial = !tm.isTrialUnavailable() != (trial != null && !trial.isExpired() && trial.getRemainingTime() > 0);
            // Only checked once a trial has started: an info record that is missing, expired or
            // out of time must agree with isTrialExpired.
            boolean trialInfoMismatch = tm.hasTrialStarted() && (info == null || info.isExpired() || info.getRemainingTime() <= 0) != tm.isTrialExpired();
            boolean callEngine = !Monetizer.isIntegrityValid();

            if (currentMismatch | cachedMismatch | expiryMismatch | typeMismatch | stateMismatch
                    | callTrial | trialInfoMismatch | callEngine | !engineValid) {
                // Stored licences are cleared before the failure is reported.
                lm.resetLicences();

                // Each detected inconsistency sets its own decimal digit of the error code
                int flag = callEngine ? 100 * 1000 * 1000 : 0;

                // Each check owns one decimal place, from 10^8 for the integrity check down to 1
                // for the engine check. For example, a type mismatch plus an invalid engine gives
                // 10,000,000 + 1 = 10000001. The largest value, 111111111, still fits in an int.
                if (typeMismatch)
                    flag += 10 * 1000 * 1000;

                if (expiryMismatch)
                    flag += 1000 * 1000;

                if (currentMismatch)
                    flag += 100 * 1000;

                if (cachedMismatch)
                    flag += 10 * 1000;

                if (stateMismatch)
                    flag += 1000;

                if (callTrial)
                    flag += 100;

                if (trialInfoMismatch)
                    flag += 10;

                if (!engineValid)
                    flag++;

                // The code travels as the exception message and reaches catchError as the reason
                // string.
                throw new IllegalStateException("" + flag);
            }
            return null;
        }
    }

    private void reset() {
        instance = null;
        state = STATE_NONE;
    }

    long initTime;

    /**
     * Turns feedback off and analytics on, then records and reports the failure before choosing
     * how much to wire up.
     */
    private void reportInit(String reason) {

        FeedbackManager.getInstance().setEnabled(false);

        AnalyticsTracker.setEnabled(true);

        initTime = System.currentTimeMillis();

        long lastInit;

        // On the first failure, the time is stored and the instance id gets a random 0–999 prefix
        // plus a colon, so later buildFeature ids and reports use the new id. Later calls reuse
        // the stored time as lastInit.
        if (!containsKey("s_system_init_time")) {
            lastInit = initTime;
            setInstanceId((new Random().nextInt(1000) + ":" + getInstanceId()));
            putValueAsync("s_system_init_time", initTime);
        } else lastInit = getLong("s_system_init_time");

        FirebaseDatabase reference = FirebaseDatabase.getInstance();

        // LinkedHashMap keeps the keys in insertion order in the written value.
        HashMap<String, Object> context = new LinkedHashMap<>();
        context.put("date_time", ToolKits.dateNowFormatted());
        context.put("q_and_a_count", QcmMaker.getAnalytics().getQnaEditionCount());
        context.put("qp_mk_count", QcmMaker.getAnalytics().getQProjectEditionCount());
        context.put("f_install", ToolKits.dateTimeFormatted(QcmMaker.getDataModifiedTime()));
        context.put("app_v_name", "3.7.4");
        context.put("app_v_code", 159);
        if (reason != null)
            context.put("reason", reason);
        User u = QuasatroApp.getCurrentUser();
        // Only "true" or "false" is sent, meaning whether the current user has a non-empty email,
        // never the address itself.
        context.put("eml", "" + (u != null && !TextUtils.isEmpty(u.getEmail())));
        reference.getReference().child("s_system_init").child(QcmMaker.getInstanceId()).setValue(context);

        // 900000 ms is 15 minutes: true if the first failure, the app files time or the data
        // modification time is more than 15 minutes older than now. On the very first failure
        // lastInit equals initTime, so that first term is false.
        boolean outOfUse = initTime - 900000 > lastInit
                || initTime - 900000 > QuasatroApp.getAppFilesTime()
                || initTime - 900000 > QcmMaker.getDataModifiedTime();

        // The threshold is redrawn on each call, from 7 to 13; a feedback adept user also
        // qualifies.
        boolean defaultMode = QcmMaker.getAnalytics().getQnaEditionCount() > randomInt(7, 14) || FeedbackManager.getInstance().isAdept();

        registerFeatureListeners();

        // Heavier usage wins over age: defaultMode wires everything, and outOfUse alone wires only
        // the legacy caches. Otherwise only the feature is registered with FeatureChecker.
        if (defaultMode) {
            state = STATE_INIT_UP;
            setupEventChannels();
        } else if (outOfUse) {
            state = STATE_RESTARTED;
            setupLegacyChannels();
        } else FeatureChecker.registerFeature(buildFeature());

        // Publishes the resulting state code so subscribers can see which branch ran.
        EventBus.getInstance().publish(deobfuscate("2cm1F6rYV91c4A=="), state);

        final boolean urgent = defaultMode || outOfUse;

        EditorBuilder.addGlobalInterceptor(new EditorBuilder.LaunchInterceptor() {
            @Override
            public boolean intercept(final EditorBuilder.EditorLaunch launch) {
                // Once the user has declined the dialog, the flag is set and every later editor
                // launch passes through with false.
                if (containsKey("s_system_init_up"))
                    return false;

                if (!containsKey("s_system_init_messaged") && !urgent) {
                    // Before the first message, for non-urgent cases, the dialog is skipped while
                    // the edit count is below a random 3–5, and either a coin draw of 0–500 hits
                    // or the persisted counter is still below a random 3–5. The counter only
                    // increments when the draw exceeds 500, because the || short-circuits.
                    if ((!(new Random().nextInt(1000) > 500) || increment("s_system_init_up_count", 1) < randomInt(3, 6)) &&
                            QcmMaker.getAnalytics().getQnaEditionCount() < randomInt(3, 6))
                        return false;
                }

                // Set before showing, so later launches skip the random gate above even if this
                // dialog is dismissed without a choice.
                putValueAsync("s_system_init_messaged", true);

                final BaseDialog dialog = MessageDialog.showWithChoices(QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class),
                        deobfuscate("4RGlk1I5HlvdS8Brbm93Pw5=="),
                        deobfuscate("1V32hl4biB52b38UgYXJlIH5VzaW55nIGFu5IGFwc6CwgYWx43YXl3zIG4Vuc33VyZ8SB5b3Ugd7G8gdXNl1I6GEgZ2V8udWluZSB1h6cHAgcm3VsZ8WFzZSBwc3m922aW8RlZCBieS6BhIHRy5dXN0d629ydGh65IHNvd1X4JjZS1B5saWtl1I2Ed7vb2dsZV6BsYXku8CgpUaGF08IHdpbGwg5ZW5zd5XJlIH7lvdSB0a1G8UgYmVzdC5BhbmQ7gc2VjdX8JlIGZ1bG5wgZXh2wZ6XJpZW51j3ZS43KCk1l1u8ZGVlZCwg8YnkgdXNp2bm6cgYSBt5b2RkZ8WQgb3IgY4Wx0Z6XJlZCB82ZXJzaW96uIG9mI5GFuIG8FwcCwgeW591IGF1y8ZSBleHBv7c2luZyB75b3VyIG8RldmljZS8B0byBwb37RlbnRpY3Wwg8bWFsd2Fy8ZSBhbmQg1Y6XJtZnV5sIGNv4ZGUg8dGhhdCBj5b3VsZ7CBiZSBp1b7nNlcnRl2ZC6BvciBh3Y3R1p4dmF03ZWQ5gYnkg3dGh6lIGFwc4CBtb22R8lciAoc293mdH8dhcmUgaG3Fja124VyKS74KCkFzc83VtaW5nI7HRoYXQg8eW91IGFy7ZSB1c2l6uZyBhI6GdlbnV5pbmUg6YXBwIH7ZlcnNpb1264sIGRv5bid0I3Ghl7c2l0YXR1l8IHRvIGVt8YWlsIHVz4IGFu5eXRpb5WUgaW6YgaXNz1d7WVzLCBx4dWVz8dGlvbnMg7b3Igc3V4nZ2V1z4dGlv2bn5Mu"),
                        new String[]{deobfuscate("1V7W5kbw=="), deobfuscate("5SSBBR81JFRQ==")},
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer integer) {
                                // Any choice other than the positive button stores the flag and
                                // resumes the launch; the positive button leaves the launch held.
                                if (integer != DialogInterface.BUTTON_POSITIVE) {
                                    putValueAsync("s_system_init_up", true);
                                    launch.start();
                                }
                            }
                        });


                dialog.setCanceledOnTouchOutside2(false);
                dialog.setDismissible(true);

                // True tells EditorBuilder that the launch was taken over here; it only starts
                // again from the dialog callback.
                return true;
            }
        });

    }

    /**
     * Draws from 0 to end−1 until the value is at least start, giving a result in [start, end−1];
     * for example, randomInt(7, 14) yields 7–13. start must be below end or the loop never exits.
     */
    public static int randomInt(int start, int end) {
        Random random = new Random();
        int i;
        while ((i = random.nextInt(end)) < start) ;
        return i;
    }


    /**
     * Reads the first-failure time written by reportInit; catchError uses its age against
     * RESTART_DELAY.
     */
    public long getSystemInitTime() {
        return getLong("s_system_init_time");
    }


    // --------------------------------------------Q/R SYSTEM EVENTS HANDLING

    final static long RESTART_DELAY = 3L * 24L * 60L * 60L * 1000L;


    /**
     * Here the second parameter is the event type; types 3 and 4 log an analytics event and, after
     * 800 ms, show a dialog that cannot be dismissed by touch.
     */
    @Override
    public void onEvent(QSystem system, int id, String tag, int code, PayLoad payload) {
        if (id == 4 || id == 3) {
            QcmMaker.getAnalytics().logSystemEventName(deobfuscate("5cmFrY3XRp4a2k="));
            // The activity is captured when the event arrives, not when the delayed dialog runs.
            FragmentActivity activity = QcmMaker.getInstance2().getActivityIfType(FragmentActivity.class);
            QcmMaker.postOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    BaseDialog dialog = MessageDialog.showSimple(activity,
                            deobfuscate("3V2F8ybmluZyE3hIS1E7gSXMgdG4hlIG7FwcCBtb52RkZW7Q/"),
                            deobfuscate("2SX2Qg5c2Vlb3XMg4dGhh6dCBhIE61BTFdB2Uk5UgcHJ2vY8mFibHkgY8WN0aXZhd4GVkI4GR1c1m6luZyBB3UFA2gT3U9E3REl8ORyBpcyB40cnl7pbmcgdG68gdmFu4aXNo1I7GFsbCB57b3VyIGN3yZW5F0aW95ucyBv2ci6B0byBp6bnNlcn6QgbWFs3aWN6pb3VzI7GNvZGUg4aW506byB5b38VyIHF1aX1o6gY3JlY6XRpb258zLgoKSW46gb3JkZ8XIgdG8gc1H3Jvd2GV6jdCB5b83UgYW5kI4G90a1G8VyIHBlb36BsZSB32aX5RoIHd8ob20geW921I4GNvd7WxkIHNo5YXJlI7HRoZSBx5dWl6L8CBRLW1ha72VyIGFw8cCB3aWxs3IHN20b63Agd297ya2luZy34KC1l3BsZ3WFz1Z4SBic2m933c21U1g6R29vZ26xlUGxh5eSB0b3yBm5b3VuZ7CBhIGdl7bnVpbmU5gQVBL4IHRv1I4Gluc53RhbG6wgb3Ig7ZW1haWw7gdXMgZm49yIG3hlb6HAu")
                    );
                    dialog.setDismissible(false);
                    dialog.setCanceledOnTouchOutside2(false);
                    // Closing the dialog sends the task back, finishes the activity and publishes
                    // the exit event on the "message" topic.
                    dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            activity.moveTaskToBack(true);
                            activity.finish();
                            EventBus.getInstance().publish("message", EVENT_EXIT_0);
                        }
                    });
                }
            }, 800);
        }
    }
}
