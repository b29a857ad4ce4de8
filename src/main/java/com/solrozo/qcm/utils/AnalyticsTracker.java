/*
 * Records app usage in Firebase Analytics and keeps local counters and timestamps in the "log"
 * preference store. One lazily created instance holds the FirebaseAnalytics handle, and the static
 * enabled flag is applied to Firebase's collection switch both in setEnabled and when getInstance
 * first builds the instance. Most public methods build a Bundle through the putPackageInfo,
 * putSummaryInfo, putItemInfo and putState helpers, then send one named event. Several methods
 * write local counters before or without checking the flag, and setPlayCountProperties later sends
 * those counters as user properties. Screen and disposition logs are debounced on the main looper
 * through two pending Runnable fields, and flush runs both at once.
 */
package com.solrozo.qcm.utils;

import network.ConnectionInfo;

import app.core.QEngine;
import app.core.QuasatroApp;

import ui.ContentLengthProvider;
import app.callbacks.ContentPage;
import common.ExerciserHolder;
import promise.Promise;

import app.storage.PreferenceStore;

import app.engine.WorkspaceStorage;

import app.storage.PrefsHelper;

import app.util.QcmValidator;
import app.util.FileUtils2;

import app.util2.StringUtils2;
import app.util2.StringUtils;

import app.filter.ContentItem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.creator.entities.ImportResult;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;
import com.solrozo.qcm.monetizations.app.uis.pages.EmptyMonetizationFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.MonetizationSettingsFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PassCodeProductPage;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumInfoFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumPlanFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.PremiumProductsFragment;
import com.solrozo.qcm.monetizations.app.uis.pages.SkuProductPage;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenseInfo;
import com.solrozo.qcm.monetizations.core.ProductDetails;
import com.solrozo.qcm.monetizations.core.TrialManager;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QFileUtils;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Instances come only from getInstance, so every caller shares one Firebase handle, one
 * main-thread handler and one pair of pending debounced tasks.
 */
public class AnalyticsTracker {

    /**
     * Fetched with the application context in the constructor. Every event send and user-property
     * write in this class goes through this handle.
     */
    private final FirebaseAnalytics firebaseAnalytics;
    /**
     * Assigned once by getInstance. The static setEnabled and isReady methods read it, so
     * setEnabled only reaches Firebase after the instance exists.
     */
    static AnalyticsTracker instance;
    /**
     * Defaults to false, so nothing gated by it is sent until setEnabled(true). Most logging
     * methods test it first, and isReady combines it with the Firebase handle.
     */
    static boolean enabled;
    /**
     * The screen-focus task waiting in mainHandler. scheduleScreenLog replaces it and cancels the
     * old one, and flush clears it after running it.
     */
    Runnable pendingScreenTask;
    /**
     * The disposition task waiting in mainHandler. scheduleDispositionLog replaces it and cancels
     * the old one, so only the latest call within 8 seconds is logged.
     */
    Runnable pendingEventTask;
    /**
     * Bound to the main looper, so the debounced tasks run on the UI thread whatever thread
     * scheduled them.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The context passed to the first getInstance call. putState uses it for the connectivity
     * test, and when it is null the state string has no online or offline part.
     */
    Context context;

    /**
     * Private, so getInstance is the only way to build the tracker.
     */
    private AnalyticsTracker(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        this.context = context;
    }

    /**
     * Maps the monetization state to a short tag for the state parameter. The licence type is
     * checked first: PER_FEATURE with 3 in-app purchases gives "3FT", and SUBSCRIPTION_LICENCE
     * gives "SL". With no type, or one outside these five cases, an active limited trial gives
     * "TL", then an expired licence "OL", then a pass-code licence "PCL" or a rewarded licence
     * "RL". Otherwise the result is null.
     */
    public static String getBillingState() {
        Monetizer.LicenceType licenceType = Monetizer.getLicenceType();
        if (licenceType != null) {
            switch (licenceType) {
                case ADS:
                    return "AD";
                case PER_FEATURE:
                    return Monetizer.getInAppPurchaseCount() + "FT";
                case PERIOD_LICENCE:
                    return "PL";
                case SUBSCRIPTION_LICENCE:
                    return "SL";
                case LIMITLESS_LICENCE:
                    return "LTL";
            }
        }
        // Reached when the licence type is null or matches none of the five cases above.
        if (Monetizer.isLimitedTrialActive()) {
            return "TL";
        } else {
            Monetizer.MonetizationState monetizationState = Monetizer.getCurrentState();
            if (monetizationState != null) {
                if (monetizationState.isLicenceExpired()) {
                    return "OL";
                } else if (monetizationState.hasLicence) {
                    // Objects.equals keeps a null licence type from throwing and lets it fall
                    // through to the null result.
                    if (Objects.equals(monetizationState.licence.type, "pass_code")) {
                        return "PCL";
                    } else if (Objects.equals(monetizationState.licence.type, "rewarded")) {
                        return "RL";
                    }

                }
            }
        }
        return null;
    }

    /**
     * Stores the flag even before the instance exists; getInstance then applies it at creation.
     * With an instance, Firebase collection is switched at once, so events already queued by
     * Firebase follow the new setting.
     */
    public static void setEnabled(boolean enabled) {
        AnalyticsTracker.enabled = enabled;
        AnalyticsTracker instance = AnalyticsTracker.instance;
        if (instance != null) {
            instance.firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
    }

    /**
     * Used as the gate by billing, trial and editor methods. It reads the instance field, so it is
     * only meaningful after getInstance has run.
     */
    public static boolean isReady() {
        return enabled && (instance.firebaseAnalytics != null);
    }

    /**
     * Runs on the worker thread that logQnaAdded starts. The EditorQnaBundle built from the batch
     * and running totals is written into the given store with putAll.
     */
    private void postEditorStats(final PreferenceStore logStore, int addedCount, int finalAdded, final QPackage qPackage) {
        EditorQnaBundle bundle = new EditorQnaBundle(this, addedCount, finalAdded, qPackage);
        logStore.putAll(bundle);
    }

    /**
     * Runs on the background thread from logLeaveExerciser. It adds test details and state, and
     * for a timed-out test it also evaluates the copy sheet's rating and stores a LastPlayBundle.
     * Any exception is printed and drops the rest of the logging.
     */
    private void logExerciserLeft(TestManager testManager) {
        try {
            Test test = testManager.getCurrentTest();
            CopySheet copySheet = testManager.getTestCopySheet();
            Bundle bundle = new Bundle();
            putTestDetails(bundle, test);
            putState(bundle);
            // Only tests in the timeout state are scored. Other states skip the evaluation and
            // send just the general leave event.
            if (test.state == Test.STATE_TIMEOUT) {
                double score = copySheet.getRating().eval();
                bundle.putDouble("score", score);
                String eventName = "leave_exerciser_eval";
                // The reader name picks a suffix: "_0" when it contains ExerciseActivity's
                // canonical name, "_1" for any other reader, and none when the extra is absent.
                String readerClass = test.getStringExtra("quasatro_reader_name");
                if (readerClass != null) {
                    if (readerClass.contains(ExerciseActivity.class.getCanonicalName())) {
                        eventName = eventName + "_" + 0;
                    } else {
                        eventName = eventName + "_" + 1;
                    }
                }

                // Scores below 0.75 send no eval event. For example, reader ExerciseActivity with
                // score 0.8 gives "leave_exerciser_eval_0_good", and a score of 1.0 gives
                // "leave_exerciser_eval_0_ok".
                if (score >= 0.75d) {
                    eventName = score >= 1.0d ? (eventName + "_ok") : (eventName + "_good");
                    firebaseAnalytics.logEvent(eventName, bundle);
                }

                // The last-play snapshot is written for every timed-out test, including those
                // whose score was too low for an eval event.
                final LastPlayBundle logBundle = new LastPlayBundle(this, score, test);
                getLogStore().putAll(logBundle);

            }
            // The general event goes out for every test state when ready; only timed-out tests
            // carry the score key.
            if (isReady()) {
                firebaseAnalytics.logEvent("leave_exerciser", bundle);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the task that scheduleDispositionLog posts. The disposition is sent as a string,
     * so action "rate" with disposition 2 gives the event "rate_dispo" with disposition "2".
     */
    private void logDisposition(int disposition, String action) {
        Bundle bundle = new Bundle();
        bundle.putString("disposition", "" + disposition);
        firebaseAnalytics.logEvent(action + "_dispo", bundle);
    }

    /**
     * Both wrappers end in logAdsPlan with a null origin, so the opt-in is never marked as
     * enforced and no origin key is sent.
     */
    private void logAdsPlanChange(boolean enable, int change) {
        logAdsPlanOrigin(enable, change, null);
    }

    private void logAdsPlanOrigin(boolean enable, int change, String origin) {
        logAdsPlan(enable, change, origin);
    }

    /**
     * Sends two events: a billing_event named through logBillingEventOrigin, and a detailed
     * opt_in_ads_plan or opt_out_ads_plan event. Opting in with change 3 from a screen other than
     * BillingProductActivity gives the billing name "opt_in_ads_plan_3_ef" and cause "enforced".
     * Opting in from that activity gives "opt_in_ads_plan_3" with cause "requested".
     */
    private void logAdsPlan(boolean enable, int change, String origin) {
        String event;
        boolean forced = false;
        if (enable) {
            // A change of zero or less adds no suffix, giving plain "opt_in_ads_plan".
            event = "opt_in_ads_plan" + ((change > 0) ? ("_" + change) : "");
        } else {
            event = "opt_out_ads_plan";
        }
        if (origin != null) {
            if (enable) {
                if (!origin.equals(BillingProductActivity.class.getSimpleName())) {
                    event += "_" + "ef";
                    forced = true;
                }
            }
        }
        logBillingEventOrigin(event, origin);
        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            bundle.putString("origin", origin);
        }
        if (enable) {
            if (isReady()) {
                if (change > 0) {
                    bundle.putInt("change", change);
                }
                bundle.putString("cause", forced ? "enforced" : "requested");
                firebaseAnalytics.logEvent("opt_in_ads_plan", bundle);
            }

            // The first opt-in time is written once, even when analytics is not ready, and later
            // opt-ins keep it. getAdsPlanOptInTime reads it back.
            PrefsHelper prefsHelper = getLogStore();
            if (!prefsHelper.contains("first_time_opt_in_ads_based_plan"))
                prefsHelper.putLong("first_time_opt_in_ads_based_plan", System.currentTimeMillis());
        } else {
            if (isReady()) {
                // On opt-out, quantity is earned points minus welcome points from
                // getPremiumNetBalance, and change is the free points left from
                // getFreePremiumPoints.
                bundle.putDouble("quantity", getPremiumNetBalance());
                bundle.putDouble("change", getFreePremiumPoints());
                firebaseAnalytics.logEvent("opt_out_ads_plan", bundle);
            }
        }
    }

    /**
     * Every billing-named event shares the Firebase event name billing_event and is told apart by
     * its name parameter. An empty origin is left out.
     */
    private void logBillingEvent(String eventName, String origin) {
        if (!isReady()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", eventName);
        if (!StringUtils.isEmpty(origin)) {
            bundle.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("billing_event", bundle);
    }

    /**
     * Checks only the flag, not isReady. logScreenObject feeds it a screen class name or an
     * object's text, which is sent under origin.
     */
    private void logInterpreterUpdate(String version) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(version))
            bundle.putString("origin", version);
        firebaseAnalytics.logEvent("interpreter_app_update", bundle);
    }


    /**
     * The key becomes the name parameter and the value becomes origin. logLanguageChange passes
     * e.g. "language=fr" with no value, and logKeyValue passes "key=value" with the preference key
     * as origin.
     */
    private void logSettingsChanged(String key, String value) {
        if (!isReady() || key == null) {
            return;
        }
        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(value))
            bundle.putString("origin", value);
        bundle.putString("name", key);
        firebaseAnalytics.logEvent("settings_changed", bundle);
    }

    /**
     * A null hasAds is derived: it is true only when nothing was bought in-app and a trial is
     * active. For example, 7 days with ads gives item_name "P7D+ads" and quantity 7.0. The same
     * request is also recorded as the system_event name trial_request_init.
     */
    private void logTrialRequest(int days, String origin, Boolean hasAds) {
        if (isReady()) {
            Bundle param = new Bundle();
            if (!StringUtils.isEmpty(origin)) {
                param.putString("origin", origin);
            }

            if (hasAds == null) {
                hasAds = !Monetizer.isInAppPurchased() && Monetizer.isTrialActive();
            }
            String product = "P" + days + "D";
            param.putString("item_name", hasAds ? (product + "+ads") : product);
            param.putDouble("quantity", days);
            putState(param);
            firebaseAnalytics.logEvent("trial_request_init", param);
            logSystemEventName("trial_request_init");
        }
    }

    /**
     * Duration and remaining whole days are added only when the trial manager has started and info
     * is given. Otherwise the event carries just origin, and it is still mirrored as a
     * system_event.
     */
    private void logTrialRevoked(LicenseInfo info, String origin) {
        if (isReady()) {
            Bundle param = new Bundle();
            if (!StringUtils.isEmpty(origin)) {
                param.putString("origin", origin);
            }
            if (TrialManager.isStarted()) {
                if (info != null) {
                    param.putString("item_name", "P" + info.getTrialDurationDays() + "D");
                    param.putDouble("quantity", info.getTrialDurationDays());
                    param.putDouble("change", info.getRemaining(TimeUnit.DAYS));
                }
            }

            firebaseAnalytics.logEvent("trial_revoked", param);
            logSystemEventName("trial_revoked");
        }
    }

    /**
     * Joins connectivity and billing tag, e.g. "online+SL" or "offline". Without a context the
     * string starts empty, so a billing tag alone gives "+PL". With neither part, no state key is
     * put, and a null bundle is ignored.
     */
    private void putState(final Bundle bundle) {
        if (bundle != null) {
            String state = "";
            if (context != null) {
                if (ConnectionInfo.isConnected(context)) {
                    state = "online";
                } else {
                    state = "offline";
                }
            }
            final String billingState = getBillingState();
            if (!StringUtils.isEmpty(billingState)) {
                state += "+" + billingState;
            }
            if (!StringUtils.isEmpty(state)) {
                bundle.putString("state", state);
            }
        }
    }

    /**
     * Takes the current test from the manager; the reader counters in putTestDetails are bumped on
     * every call.
     */
    private void putTestInfo(Bundle param, TestManager testManager) {
        putTestDetails(param, testManager.getCurrentTest());
    }


    /**
     * Besides filling the bundle, it increments the per-reader use count and stores the last-use
     * time in the log store. Every event that adds test details therefore also counts a reader
     * use.
     */
    private void putTestDetails(Bundle param, Test test) {
        String readerClass = test.getStringExtra("quasatro_reader_name");
        if (!StringUtils.isEmpty(readerClass)) {
            param.putString("reader_name", readerClass);
            getLogStore().increment("player_use_count_" + readerClass);
            getLogStore().putLong("player_last_use_" + readerClass, System.currentTimeMillis());
        }
        final Questionnaire questionnaire = test.getQuestionnaire();
        if (questionnaire.getConfig() != null) {
            long duration = questionnaire.getConfig().getDuration();
            // The duration is kept only when positive and under 5 hours, i.e. 18,000,000 ms. For
            // example, 1,800,000 ms is sent as 1800.
            if (duration > 0 && duration < TimeUnit.MILLISECONDS.convert(5, TimeUnit.HOURS)) {
                param.putLong("duration", TimeUnit.SECONDS.convert(duration, TimeUnit.MILLISECONDS)); //in seconds
            }
        }
        putSummaryInfo(param, questionnaire);
    }

    /**
     * Fills item_id, a lower-cased item_name, a boolean has_description and a has_picture string
     * "true" or "false". The item is cast to IDHolder for its id. Any exception is printed, and
     * the keys already put stay in the bundle.
     */
    private void putItemInfo(Bundle bundle, IconItem summary) {
        try {
            bundle.putString("item_id", summary != null && !StringUtils.isEmpty(((IDHolder) summary).getId()) ? ((IDHolder) summary).getId() : ("unknown_" + summary.getClass().getSimpleName() + "_id"));
            bundle.putString("item_name", summary != null && !StringUtils.isEmpty(summary.getTitle()) ? summary.getTitle().toLowerCase() : ("unknown_" + summary.getClass().getSimpleName() + "_title"));
            bundle.putBoolean("has_description", summary != null && !StringUtils.isEmpty(StringUtils.trimToString(summary.getDescription())));
            bundle.putString("has_picture", summary != null && !StringUtils.isEmpty(summary.getIconUri()) ? "true" : "false");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null package, or a package with no summary, leaves the bundle unchanged.
     */
    private void putPackageInfo(Bundle bundle, QPackage qpackage) {
        if (qpackage == null) {
            return;
        }
        final QSummary summary = qpackage.getSummary();
        if (summary != null) {
            putSummaryInfo(bundle, summary);
        }
    }

    /**
     * Adds item info, then subject, level, randomise and smart-choice flags, language, question
     * and contributor counts, using placeholder strings such as "subject_undefined" when parts are
     * missing. An exception from any getter stops the remaining keys and is printed.
     */
    private void putSummaryInfo(Bundle bundle, QSummary summary) {
        try {
            putItemInfo(bundle, summary);
            bundle.putString("subject", summary.hasSubject() ? summary.getSubject().getTitle() : "subject_undefined");
            bundle.putString("knowledgeLevel", summary.getLevel() != null ? summary.getLevel().getTitle() : "level_undefined");
            bundle.putBoolean("config_randomise", summary.isRandomEnable());
            bundle.putBoolean("config_smart_choice", (summary.getConfig() != null && summary.getConfig().isSmartChoiceEnable()));
            bundle.putString("config_language", (summary.getConfig() != null && !StringUtils.isEmpty(summary.getConfig().getLanguage())) ? summary.getConfig().getLanguage() : "unknown");
            bundle.putInt("question_count", (summary.getConfig() != null) ? summary.getConfig().getTotalQuestionCount() : 0);
            bundle.putInt("contributor_count", summary.getContributors() != null ? summary.getContributors().size() : 0);
            // characteristics is "limitless" only for a negative value or one of at least 5 hours
            // in milliseconds. A value of 0 puts no characteristics key.
            String duration = "";
            long durationSeconds = summary.getConfig().getDuration();
            if (durationSeconds < 0 || durationSeconds >= TimeUnit.MILLISECONDS.convert(5, TimeUnit.HOURS)) {
                duration = "limitless";
            }
            if (!TextUtils.isEmpty(duration)) {
                bundle.putString("characteristics", duration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Goes into the item_category parameter of qpackage_share. A QcmFile whose system is the same
     * object as the app-dir engine's system is "qp_project", any other QcmFile is "qcm_file", and
     * every other package kind is "unknown".
     */
    private String packageType(QPackage qpackage) {
        if (qpackage instanceof QcmFile) {
            if (qpackage.getSystem() == QuasatroApp.getAppDirEngine().getSystem()) {
                return "qp_project";
            } else {
                return "qcm_file";
            }
        }
        return "unknown";
    }

    /**
     * Reached from logTestEnded after its flag check. The cause is one of canceled, timeout or
     * completed, and the test details also bump the reader counters.
     */
    private void logTestFinished(String origin, String rootCause, TestManager testManager) {
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        putTestInfo(bundle, testManager);
        bundle.putString("cause", rootCause);
        putState(bundle);
        firebaseAnalytics.logEvent("test_finished", bundle);
    }

    /**
     * Creates the single tracker on the first call and applies the current enabled flag to
     * Firebase at that moment. Later calls return the same instance and ignore their argument.
     */
    public static AnalyticsTracker getInstance(Context application) {
        if (instance != null) {
            return instance;
        } else {
            instance = new AnalyticsTracker(application);
            instance.firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
        }
        return instance;
    }

    /**
     * Sent by the debounced screen task as "<screen>_focus", with the content length in params. An
     * empty action sends nothing.
     */
    private void logFocus(String action, Bundle params) {
        if (StringUtils.isEmpty(action)) {
            return;
        }
        firebaseAnalytics.logEvent(action + "_" + "focus", params);
    }

    /**
     * Reads the largest question count that logFileEvent has recorded for an edited project, or 0
     * before any.
     */
    public int getMaxQnaCount() {
        return QuasatroApp.getStorage("log").getInt("log_max_qproject_question_edition_count", 0);
    }

    /**
     * The event name joins the version and the absolute reason, so version "v2" with reason -3
     * gives "email_us_for_improve_v23", and a null version gives "email_us_for_improve_3".
     */
    public void logEmailUsForImprove(String origin, String version, Integer reason) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("email_us_for_improve_" + (StringUtils.isEmpty(version) ? "" : version) + Math.abs(reason), bundle);
    }

    /**
     * For example, 50 earned points and 20.0 welcome points give 30.0. The result can be negative
     * when welcome points exceed earned ones.
     */
    public double getPremiumNetBalance() {
        return getEarnedPremiumPoints() - getWelcomePoints();
    }

    /**
     * Sends package info, the renamed flag, origin and state as editor_qp_import; a null package
     * only leaves out the package keys.
     */
    public void logQPackageImport(String origin, QPackage qPackage, boolean renamed) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        putPackageInfo(bundle, qPackage);
        bundle.putBoolean("was_renamed", renamed);
        bundle.putString("origin", origin);
        putState(bundle);
        firebaseAnalytics.logEvent("editor_qp_import", bundle);
    }

    /**
     * Same path as logEvent: counted locally even when disabled, then sent without a bundle.
     */
    public void logAction(String action) {
        logEvent(action);
    }

    /**
     * An action on a package file, with the screen it came from.
     */
    public void logFileAction(QPackage qPackage, String action, String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        // The action itself is the Firebase event name, so callers choose names such as
        // "package_removed".
        if (qPackage != null)
            putPackageInfo(bundle, qPackage);
        bundle.putString("origin", origin);
        putState(bundle);
        firebaseAnalytics.logEvent(action, bundle);
    }

    /**
     * The tag is the event name. A null error sends null for both keys, and a null message is sent
     * as the text "null" because of String.valueOf.
     */
    public void logError(String tag, Throwable error) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("error", error != null ? error.getClass().getSimpleName() : null);
        bundle.putString("message", error != null ? String.valueOf(error.getMessage()) : null);
        firebaseAnalytics.logEvent(tag, bundle);
    }

    /**
     * A package that failed to load or change, with the screen and step where it happened.
     */
    public void reportPackageError(QPackage qPackage, Exception error, Activity activity, String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (qPackage != null)
            putPackageInfo(bundle, qPackage);
        bundle.putString("origin", origin);
        // Only simple class names are sent for the screen and the error type, never the exception
        // message.
        bundle.putString("screen", activity != null ? activity.getClass().getSimpleName() : null);
        bundle.putString("error", error != null ? error.getClass().getSimpleName() : null);
        firebaseAnalytics.logEvent("package_error", bundle);
    }

    /**
     * Goes through setUserProperty, so the value is also saved for init to replay.
     */
    public void setProperty(String key, Object value) {
        setUserProperty(key, value);
    }

    /**
     * Same path as logEvent: counted locally, then sent without a bundle.
     */
    public void trackEvent(String actionCode) {
        logEvent(actionCode);
    }

    public void logRaw(String actionCode) {
        logEvent(actionCode);
    }

    /**
     * An event with the screen or component that sent it.
     */
    public void logEventWithSource(String actionCode, String source) {
        // Unlike logEvent, this path does not count the event locally.
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", source);
        firebaseAnalytics.logEvent(actionCode, bundle);
    }

    /**
     * The bare action is counted locally, while the event sent is "feedback_" plus the action,
     * with the tag as origin.
     */
    public void logFeedbackAction(String tag, String action) {
        countEvent(action);
        logEventWithSource("feedback_" + action, tag);
    }

    public void logShareAppLink(String origin) {
        logEventWithSource("share_app_link", origin);
    }

    public void logShareApk(String origin) {
        logEventWithSource("share_apk", origin);
    }

    /**
     * Goes through logEvent, so "failure_<action>" is counted in the log store even with analytics
     * off.
     */
    public void logFailure(String action) {
        logEvent("failure_" + action);
    }

    public void logFreePlanAction() {
        logEvent("free_plan_chosen");
    }

    /**
     * Each choice gets its own event name, and both are counted locally through logEvent.
     */
    public void logAdsPlanChoice(boolean accepted) {
        logEvent(accepted ? "ads_plan_accepted" : "ads_plan_declined");
    }

    public void logFullScan() {
        logEvent("full_scan");
    }

    public void trackIndexRebuild() {
        logEvent("index_rebuild");
    }

    public void logExerciseSpeaking() {
        logEvent("exercise_speaking");
    }

    public void logDebugTrip() {
        logEvent("debug_trip");
    }

    public void logShutdown() {
        logEvent("shutdown");
    }

    /**
     * For example, option "sound" with value 1 gives the event "option_sound" carrying value 1.
     */
    public void trackOption(String option, int value) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("value", value);
        firebaseAnalytics.logEvent("option_" + option, bundle);
    }

    /**
     * An event about one package, with the screen it came from.
     */
    public void trackPackageEvent(QPackage qPackage, String action, String origin) {
        // A plain alias of logFileAction, so the action becomes the event name.
        logFileAction(qPackage, action, origin);
    }

    public void logEditQpLocked(QPackage qPackage) {
        logFileAction(qPackage, "edit_qp_locked", null);
    }

    public void logWebPreviewDownload(QPackage qPackage) {
        logFileAction(qPackage, "web_preview_download", null);
    }

    public void logProjectImport(String origin, QPackage qPackage, boolean renamed) {
        logQPackageImport(origin, qPackage, renamed);
    }

    /**
     * The outcome picks the event name; a failed pin still sends package info and state.
     */
    public void logShortcutPinned(String origin, QPackage qPackage, boolean pinned) {
        logFileAction(qPackage, pinned ? "shortcut_pinned" : "shortcut_pin_failed", origin);
    }

    public void trackRemoval(String origin, QPackage qPackage, boolean removed) {
        logFileAction(qPackage, removed ? "package_removed" : "package_removal_failed", origin);
    }

    /**
     * Unlike logPlay, no state key is added.
     */
    public void logPlayModeChange(QPackage qPackage, String origin, int mode) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (qPackage != null)
            putPackageInfo(bundle, qPackage);
        bundle.putString("origin", origin);
        bundle.putInt("mode", mode);
        firebaseAnalytics.logEvent("play_mode_changed", bundle);
    }

    public void trackPlayMode(QPackage qPackage, String origin, int mode) {
        logPlayModeChange(qPackage, origin, mode);
    }

    /**
     * Adds package info, origin, mode and state under the single event name "play".
     */
    public void logPlay(String origin, QPackage qPackage, int mode) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (qPackage != null)
            putPackageInfo(bundle, qPackage);
        bundle.putString("origin", origin);
        bundle.putInt("mode", mode);
        putState(bundle);
        firebaseAnalytics.logEvent("play", bundle);
    }

    /**
     * The value goes through String.valueOf, so a null value is sent as "null". The setting name
     * is part of the event name, e.g. "setting_theme".
     */
    public void logSettingChange(String setting, Object value, String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("value", String.valueOf(value));
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("setting_" + setting, bundle);
    }

    /**
     * Delegates to logInstallState, where the package name is the key.
     */
    public void logAppInstallationChanged(String packageName, boolean installed) {
        logInstallState(packageName, installed);
    }

    public void updateLocale(Locale locale) {
        logLocale(locale);
    }

    /**
     * Sends the fixed name as a system_event name parameter.
     */
    public void logRk31State() {
        logSystemEventName("ts.rk_state_31");
    }

    /**
     * Goes through logSystemEvent(String), so it is logged twice: as a billing_event tagged with
     * the foreground activity and as a system_event. For example, "x" with disposition 2 gives
     * "request_exchange_x_2".
     */
    public void logExchangeRequest(String familly, int disposition) {
        logSystemEvent("request_exchange_" + familly + "_" + disposition);
    }

    /**
     * Any null argument sends nothing. page_title is the item's class name, and content_length is
     * the count the SubjectCounts returns for this subject.
     */
    public void logContentFiltered(ContentItem activity, Subject subject, QEngine.SubjectCounts message) {
        if (!enabled) {
            return;
        }
        if (activity == null || subject == null || message == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("page_title", activity.getClass().getSimpleName());
        putItemInfo(bundle, subject);
        bundle.putInt("content_length", message.countOf(subject));
        firebaseAnalytics.logEvent("page_content_filtered", bundle);
    }

    /**
     * Sends the fixed name as a system_event name parameter.
     */
    public void logTsunUp() {
        logSystemEventName("tsun_up");
    }

    /**
     * Sends the same event name as logExerciseSpeaking, but directly, without the local count that
     * logEvent adds.
     */
    public void exerciseSpeaking() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("exercise_speaking", null);
    }

    /**
     * Sends package info and origin as qpackage_save_copy.
     */
    public void logQPackageCopy(String origin, QPackage qPackage, String packageId) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        putPackageInfo(bundle, qPackage);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("qpackage_save_copy", bundle);
    }

    /**
     * The language code is part of the event name, so "xx" gives "ukwn_lang_xx".
     */
    public void unknownLanguage(String lang) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("ukwn_lang_" + lang, null);
    }

    /**
     * Everything in the log store except install_usage_time and last_synchronization_time.
     * hasPendingData tests this map for emptiness.
     */
    public Map getUserProperties() {
        Map map = getLogStore().getAll();
        map.remove("install_usage_time");
        map.remove("last_synchronization_time");
        return map;
    }

    /**
     * With a test manager, the detailed logging runs on a new thread and the method returns at
     * once. Without a holder or manager, a bare leave_exerciser event is sent directly.
     */
    public void logLeaveExerciser(ExerciserHolder exerciserHolder) {
        if (exerciserHolder != null) {
            final TestManager testManager = exerciserHolder.getTestManager();
            if (testManager != null) {
                new Thread(() -> {
                    logExerciserLeft(testManager);
                }).start();
                return;
            }
        }
        firebaseAnalytics.logEvent("leave_exerciser", null);
    }

    /**
     * The send is wrapped so that any exception while building the package info is printed instead
     * of reaching the caller.
     */
    public void logQLinkDownload(QPackage qPackage) {
        if (!enabled) {
            return;
        }
        if (qPackage == null) {
            return;
        }
        try {
            Bundle bundle = new Bundle();
            putPackageInfo(bundle, qPackage);
            firebaseAnalytics.logEvent("download_web_preview", bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A negative state is made positive: -2 gives the event "<action>_2" and the user property
     * "on_<action>" = "2". connected is "true" or "false" from the app instance, or "unknown" when
     * there is none.
     */
    public void logConnectedEvent(String origin, String action, int state) {
        if (!enabled) {
            return;
        }
        state = Math.abs(state);

        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);

        bundle.putString("connected", QuasatroApp.getInstance() != null ? ("" + ConnectionInfo.isConnected(QuasatroApp.getInstance())) : "unknown");
        putState(bundle);
        firebaseAnalytics.logEvent(action + "_" + state, bundle);
        firebaseAnalytics.setUserProperty("on_" + action, "" + state);
    }


    /**
     * The running total that logQnaAdded reads and adds each batch to.
     */
    public int getQnaAddedCount() {
        return getLogStore().getInt("qna_added_count", 0);
    }

    /**
     * The action is part of the event name, and origin is the entry mode's enum name in lower
     * case.
     */
    public void logFeatureNfd(String action, QPackage qPackage, QcmMaker.EntryMode origin) {
        if (!enabled) {
            return;
        }
        if (qPackage == null) {
            return;
        }
        Bundle param = new Bundle();
        putPackageInfo(param, qPackage);
        if (origin != null) {
            param.putString("origin", origin.name().toLowerCase());
        }
        firebaseAnalytics.logEvent("feature_nfd_" + action, param);

    }


    /**
     * For example, "pkg" with true gives "pkg_installed". It is recorded as a system_event name
     * when enabled, and as a separate top-level event only for installs.
     */
    public void logInstallState(String key, boolean installed) {
        key = key + "_" + (installed ? "installed" : "uninstalled");
        logSystemEventName(key);
        if (installed) {
            firebaseAnalytics.logEvent(key, null);
        }
    }

    /**
     * Sends the event and then the user's properties, which end with user_state_changed and the
     * play-count properties.
     */
    public void logUserRegistered(User user) {

        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("user_registered", null);
        setUserProperties(user);
    }

    /**
     * Earned points minus the access manager's current amount, clamped at 0. For example, 40
     * earned and 15 held gives 25.0, and 0 earned gives 0 without asking the access manager.
     */
    public double getFreePremiumPoints() {
        final int earned = getEarnedPremiumPoints();
        double amount = (earned <= 0) ? 0 : (earned - AccessManager.getInstance().getAmount());
        return amount > 0 ? amount : 0;
    }


    /**
     * Behaves exactly like logConnectedEvent: same event name, bundle and user property.
     */
    public void logConnectedEventAlt(String origin, String action, int state) {
        if (!enabled) {
            return;
        }
        state = Math.abs(state);

        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);

        bundle.putString("connected", QuasatroApp.getInstance() != null ? ("" + ConnectionInfo.isConnected(QuasatroApp.getInstance())) : "unknown");
        putState(bundle);
        firebaseAnalytics.logEvent(action + "_" + state, bundle);
        firebaseAnalytics.setUserProperty("on_" + action, "" + state);
    }

    /**
     * A null package still sends open_quiz_preview, only without package keys.
     */
    public void logQuizPreview(QPackage qPackage) {
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        if (qPackage != null) {
            putPackageInfo(param, qPackage);
        }

        firebaseAnalytics.logEvent("open_quiz_preview", param);
    }

    /**
     * For email, photo, first name, bibliography and website, only "true" or "false" is sent. The
     * id and gender are sent as values, with "unknown" when empty. It ends with user_state_changed
     * and a refresh of the play-count properties.
     */
    public void setUserProperties(User user) {
        if (!enabled) {
            return;
        }

        if (user == null) {
            return;
        }
        firebaseAnalytics.setUserId(!StringUtils.isEmpty(user.getId()) ? user.getId() : "unknown");
        firebaseAnalytics.setUserProperty("gender", !StringUtils.isEmpty(user.getGender()) ? user.getGender() : "unknown");
        firebaseAnalytics.setUserProperty("email", !StringUtils.isEmpty(user.getEmail()) + "");
        firebaseAnalytics.setUserProperty("hasPhoto", !StringUtils.isEmpty(user.getPictureUri()) + "");
        firebaseAnalytics.setUserProperty("hasFirstName", !StringUtils.isEmpty(user.getFirstName()) + "");
        firebaseAnalytics.setUserProperty("hasBibliography", !StringUtils.isEmpty(user.getBibliography()) + "");
        firebaseAnalytics.setUserProperty("webSite", !StringUtils.isEmpty(user.getWebSite()) + "");
        firebaseAnalytics.setUserProperty("qpm_disposition", QuasatroApp.getStorage().getInt("disposition", 0) + "");
        firebaseAnalytics.setUserProperty("exposed", user.isExposed() + "");


        firebaseAnalytics.logEvent("user_state_changed", null);
        setPlayCountProperties();
    }

    /**
     * Running total that logPremiumPointsEarned keeps as an int in the log store.
     */
    public int getEarnedPremiumPoints() {
        return getLogStore().getInt("total_earned_premium_pts", 0);
    }

    /**
     * The setting is part of the event name, e.g. "shown_<setting>", with origin and state.
     */
    public void logShown(String origin, String setting) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        putState(bundle);
        firebaseAnalytics.logEvent("shown_" + setting, bundle);
    }

    /**
     * Sends only the summary's item info and origin.
     */
    public void logQProjectEdition(String origin, QPackage pkg) {
        if (!enabled) {
            return;
        }
        QSummary summary = pkg.getSummary();
        Bundle bundle = new Bundle();
        putItemInfo(bundle, summary);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("qproject_question_edition", bundle);
    }

    public void logNoSdcard() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("no_sdcard_for_demo", null);
    }


    /**
     * Sums the per-package counters that logTestPlay increments. For example, entries 3 and 2 give
     * 5. Any read or parse failure returns 0 instead of a partial sum.
     */
    public int getQuizPlayCount() {
        int qpPlayCount = 0;
        try {
            PrefsHelper helper = QuasatroApp.getStorage("log_quiz_play_count");


            Map playCount = helper.getAll();

            for (Object e : playCount.entrySet()) {
                int count = StringUtils2.toInt(((Map.Entry) e).getValue());
                qpPlayCount += count;
            }
        } catch (Exception ignored) {
            return 0;
        }

        return qpPlayCount;
    }

    public void logInterpreterObsolete(int status) {
        if (!enabled) {
            return;
        }
        Bundle params = new Bundle();
        params.putFloat("version", 8.1f);
        // status 2 reports obsolete; any other value reports unsafe.
        String event = status == 2 ? "interpreter_obsolete" : "interpreter_unsafe";
        firebaseAnalytics.logEvent(event, params);
    }


    /**
     * Counted locally through logEventWithContext, then sent without a bundle and without state.
     */
    public void logEvent(String actionCode) {
        logEventBundle(actionCode, null);
    }

    /**
     * The activity's simple class name becomes origin, and a null activity sends a null origin.
     */
    public void logEvent(String actionCode, Activity activity) {
        logEventWithSource(actionCode, activity != null ? activity.getClass().getSimpleName() : null);
    }

    /**
     * Gated by isReady. A null mode sends the event with no name key.
     */
    public void logWorkspaceMode(QcmMaker.WorkspaceMode mode) {
        if (!isReady()) {
            return;
        }
        Bundle params = new Bundle();
        if (mode != null) {
            params.putString("name", mode.toString());
        }
        firebaseAnalytics.logEvent("workspace_mode_changed", params);
    }

    /**
     * Sums the question counts logFileEvent stores per built file title. A failure returns 0.
     */
    public int getBuildQaCount() {
        int qaCount = 0;
        try {
            PrefsHelper helper = QuasatroApp.getStorage("log_build_qa_count");


            Map playCount = helper.getAll();

            for (Object e : playCount.entrySet()) {
                qaCount += StringUtils2.toInt(((Map.Entry) e).getValue());
            }
        } catch (Exception ignored) {
            return 0;
        }

        return qaCount;
    }

    /**
     * Sends the level's item info and origin; it is also called from logKnowledgeLevelSelected for
     * recently updated levels.
     */
    public void logKnowledgeLevelEdited(String origin, KnowledgeLevel knowledgeLevel) {
        if (!enabled) {
            return;
        }
        if (knowledgeLevel == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putItemInfo(bundle, knowledgeLevel);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("knowledge_level_edited", bundle);
    }

    /**
     * Sends the given bundle as is, with no state added.
     */
    public void logEventBundle(String actionCode, Bundle state) {
        logEventWithContext(actionCode, state, false);
    }

    /**
     * Once set, hasSynchronized returns true and hasPendingData returns false.
     */
    public void markSynchronized() {

        getLogStore().putLong("last_synchronization_time", System.currentTimeMillis());

    }

    /**
     * Counts projects with a recorded edition count, one entry per title, not the sum of their
     * counts. Two projects with the same title share one entry.
     */
    public int getQProjectEditionCount() {
        return QuasatroApp.getStorage("log_qproject_question_edition_count").size();
    }

    /**
     * A level whose update time is within the last second also counts as edited, so selecting it
     * sends a second event.
     */
    public void logKnowledgeLevelSelected(String origin, KnowledgeLevel knowledgeLevel) {
        if (!enabled) {
            return;
        }
        if (knowledgeLevel == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putItemInfo(bundle, knowledgeLevel);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("knowledge_level_selected", bundle);

        if ((System.currentTimeMillis() - knowledgeLevel.getUpdatedAtTimeStamp()) <= 1000) {
            logKnowledgeLevelEdited(origin, knowledgeLevel);
        }
    }


    /**
     * The counter runs before the enabled check, so events are still counted locally with
     * analytics off. An empty name is neither counted nor sent. With putState true, a null bundle
     * is replaced by a new one to hold the state.
     */
    public void logEventWithContext(String actionCode, Bundle state, boolean putState) {
        if (!TextUtils.isEmpty(actionCode)) {
            countEvent(actionCode);
        }
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(actionCode)) {
            return;
        }
        if (putState) {
            if (state == null) {
                state = new Bundle();
            }
            putState(state);
        }
        firebaseAnalytics.logEvent(actionCode, state);
    }

    /**
     * The screenClass argument is passed on as the second argument of setCurrentScreen, with no
     * third value.
     */
    public void setScreen(Activity activity, String screenClass) {

        setCurrentScreen(activity, screenClass, null);

    }

    /**
     * The number of distinct packages that have been played, since there is one entry per summary
     * id. getQuizPlayCount instead sums the plays.
     */
    public int getQuizPlayCountLog() {
        PrefsHelper helper = QuasatroApp.getStorage("log_quiz_play_count");

        return helper.size();

    }


    /**
     * A French locale gives the settings name "language=fr" with no origin.
     */
    public void logLocale(Locale locale) {
        logLanguageChange("language=" + locale.getLanguage());
    }

    /**
     * Tags the registration with the foreground activity's class name, or a null origin when there
     * is none.
     */
    public void logLicenceRegistered(Promise.PromiseResult promiseResult) {

        logLicenceRegisteredIn(promiseResult, QcmMaker.getInstance().getForegroundActivity());
    }

    /**
     * A null activity or a disabled tracker sends nothing.
     */
    public void setCurrentScreen(Activity activity, String screenClass, String screenName) {
        if (enabled && activity != null) {
            firebaseAnalytics.setCurrentScreen(activity, screenClass, screenName);
        }

    }

    /**
     * Sums the last question count stored per project title by logFileEvent. Any failure returns
     * 0.
     */
    public int getQnaEditionCount() {
        int editCout = 0;
        try {
            PrefsHelper helper = QuasatroApp.getStorage("log_qproject_question_edition_count");


            Map qnaCountsPerQp = helper.getAll();

            for (Object e : qnaCountsPerQp.entrySet()) {
                final int count = StringUtils2.toInt(((Map.Entry) e).getValue());
                editCout = editCout + count;


            }

        } catch (Exception ignored) {
            return 0;
        }
        return editCout;
    }

    public void logManagePropShortcut() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("manage_prop_shortcut", null);
    }

    /**
     * The activity's simple class name becomes origin.
     */
    public void logLicenceRegisteredIn(Promise.PromiseResult promiseResult, Activity activity) {
        logLicenceRegister(promiseResult, activity != null ? activity.getClass().getSimpleName() : null);
    }

    /**
     * The stored total is in milliseconds, so 90,000 converted to SECONDS gives 90.
     */
    public long getUsageTime(TimeUnit timeUnit) {
        long total = getTotalUsageTime();
        return timeUnit.convert(total, TimeUnit.MILLISECONDS);

    }

    public void logMigrationCanceled() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_canceled", null);
    }

    /**
     * The reason extra, when present, is appended: reason "x" gives "revoked_licence_x", otherwise
     * the name is just "revoked_licence".
     */
    public void logLicenceRevoked(Entitlement entitlement) {
        if (!enabled || entitlement == null) {
            return;
        }
        Object cause = entitlement.getExtra("reason");
        logSystemEventName("revoked_licence" + (cause != null ? ("_" + cause) : ""));

    }

    /**
     * An empty id is ignored. The id is also saved under "id" in the user property store, so init
     * later replays it as a user property named "id" as well.
     */
    public void setUserId(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return;
        }
        firebaseAnalytics.setUserId(userId);
        getUserPropertyStore().putString("id", userId);

    }

    /**
     * In milliseconds, as getUsageTime assumes; 0 when never stored.
     */
    public long getTotalUsageTime() {
        return getLogStore().getLong("total_usage_time", 0);
    }

    public void logMigrationCompleted() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_completed", null);
    }

    /**
     * Lifecycle owners and fragments are named by their simple class name, other objects by their
     * toString, and null sends no origin.
     */
    public void logScreenObject(Object object) {
        String objectName = null;
        if (object != null) {
            objectName = (object instanceof androidx.lifecycle.LifecycleOwner) || (object instanceof Fragment) ? object.getClass().getSimpleName() : object.toString();
        }
        logInterpreterUpdate(objectName);
    }

    /**
     * Not gated by the enabled flag. A null value becomes an empty string, and the value is both
     * sent as text and stored so that init can replay it.
     */
    public void setUserProperty(String key, Object value) {
        if (value == null) {
            value = "";
        }
        firebaseAnalytics.setUserProperty(key, "" + value);
        getUserPropertyStore().put(key, value);
    }

    /**
     * The store that setUserProperty, setUserStringProperty and setUserId write to, and that init
     * reads.
     */
    PreferenceStore getUserPropertyStore()

    {
        return QuasatroApp.getStorage("user_properties");
    }

    /**
     * question_count carries the size of the debug log list, or 0 when the list is null.
     */
    public void logMigrationError(List debugLog) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("question_count", debugLog != null ? debugLog.size() : 0);
        firebaseAnalytics.logEvent("migration_error", bundle);
    }


    /**
     * Only the host is sent when the URI has one; otherwise the whole URI string is sent.
     */
    public void logContentProviderView(Uri uri) {
        if (!enabled) {
            return;
        }
        if (uri == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        firebaseAnalytics.logEvent("request_content_provider_view", bundle);
    }

    /**
     * An empty key is ignored. Unlike setUserProperty, the value is passed and stored as given,
     * without turning null into an empty string.
     */
    public void setUserStringProperty(String key, String value) {
        if (StringUtils.isEmpty(key)) {
            return;
        }
        firebaseAnalytics.setUserProperty(key, value);
        getUserPropertyStore().putString(key, value);
    }

    /**
     * Read from the app preferences rather than the log store; 0.0 when unset.
     */
    public double getWelcomePoints() {
        return QcmMaker.getInstance().getPreferences().getDouble("e_p_welcome", 0.0d);

    }

    public void logMigrationAbandoned() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_err_abandoned", null);
    }

    /**
     * Adds host, scheme and authority as separate keys when each is non-empty, besides the
     * provider_uri.
     */
    public void logWebLinkView(Uri uri) {
        if (!enabled) {
            return;
        }
        if (uri == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        if (!StringUtils.isEmpty(uri.getHost())) {
            bundle.putString("host", uri.getHost());
        }
        if (!StringUtils.isEmpty(uri.getScheme())) {
            bundle.putString("scheme", uri.getScheme());
        }
        if (!StringUtils.isEmpty(uri.getAuthority())) {
            bundle.putString("authority", uri.getAuthority());
        }
        firebaseAnalytics.logEvent("request_web_link_view", bundle);
    }

    /**
     * Not gated by the flag. It reads six local counters and sends them as string user properties,
     * from distinct packages played to the largest edited question count.
     */
    public void setPlayCountProperties() {
        firebaseAnalytics.setUserProperty("qp_played_count", "" + getQuizPlayCountLog());
        firebaseAnalytics.setUserProperty("qp_play_session_count", "" + getQuizPlayCount());
        firebaseAnalytics.setUserProperty("qp_play_build_count", "" + getBuildQaCount());
        firebaseAnalytics.setUserProperty("qp_created_count", "" + getQProjectEditionCount());
        firebaseAnalytics.setUserProperty("qp_qna_edit_count", "" + getQnaEditionCount());
        firebaseAnalytics.setUserProperty("qp_max_qna_count", "" + getMaxQnaCount());
    }

    /**
     * True when modes 0 and 1 both have a last-play time, which logTestPlay records per
     * disposition.
     */
    public boolean isPlayedInBothModes() {
        return isPlayedInMode(1) && isPlayedInMode(0);
    }

    public void logMigrationNoChoice() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_error_no_choice", null);
    }

    /**
     * A null package sends nothing. item_category comes from packageType.
     */
    public void logQPackageShare(String origin, QPackage qPackage) {
        if (!enabled) {
            return;
        }
        if (qPackage == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putPackageInfo(bundle, qPackage);
        bundle.putString("item_category", packageType(qPackage));
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("qpackage_share", bundle);
    }

    /**
     * Stamps the sync time first and then copies every entry into the log store. Every key must be
     * a String or the cast throws, and an entry named last_synchronization_time overwrites the
     * fresh stamp.
     */
    public void saveSynchronizedProperties(Map properties) {

        final PrefsHelper helper = getLogStore();
        helper.putLong("last_synchronization_time", System.currentTimeMillis());
        Set<Map.Entry> entries = properties.entrySet();
        for (Map.Entry e : entries) {
            String key = String.class.cast(e.getKey());
            helper.put(key, e.getValue());

        }
    }

    /**
     * Reads the "last_time_played_mode_mode<mode>" key that logTestPlay writes with the raw
     * disposition.
     */
    public boolean isPlayedInMode(int mode) {
        PrefsHelper preferenceStore = getLogStore();
        return preferenceStore != null && preferenceStore.contains("last_time_played_mode_mode" + mode);
    }

    public void logMigrationRetry() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_err_retry", null);
    }

    /**
     * Sends only origin; package details are not available on this path.
     */
    public void logQPackageShareFailed(String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("failed_qpackage_share", bundle);
    }

    /**
     * Adds the delta to the stored long and returns the new total, so 500 stored plus 300 gives
     * 800.
     */
    long accumulateTime(String key, long delta) {
        long value;
        PrefsHelper prefsHelper = getLogStore();
        value = prefsHelper.getLong(key, 0);
        value += delta;
        prefsHelper.putLong(key, value);
        return value;

    }

    /**
     * Sends migration_failed with no bundle.
     */
    public void logMigrationFailed(Throwable cause) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_failed", null);
    }

    /**
     * If any step to the correction mode throws, the mode stays 0 and "test_correction_0" is sent.
     * The test info also bumps the reader counters.
     */
    public void logCorrectionMode(String origin, TestManager testManager) {
        if (!enabled) {
            return;
        }

        int correctionMode = 0;
        try {
            Test test = testManager.getCurrentTest();
            correctionMode = test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        putTestInfo(bundle, testManager);
        putState(bundle);
        firebaseAnalytics.logEvent("test_correction_" + correctionMode, bundle);
    }

    /**
     * Does nothing while disabled. Otherwise first_init is cleared on this run whether or not a
     * user exists, so registration is logged at most once, and only if a user existed on that
     * first enabled run.
     */
    public void logFirstInit() {

        if (!enabled) {
            return;
        }
        if (QuasatroApp.getStorage().getBoolean("first_init", true)) {
            if (QuasatroApp.hasUser()) {
                logUserRegistered(QuasatroApp.getCurrentUser());
            }
        }
        QuasatroApp.getStorage().putBoolean("first_init", false);
    }

    public void logMigrationFailedAbandoned() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_failed_abandoned", null);
    }

    /**
     * Sends origin, test details and state; the test details also bump the reader counters.
     */
    public void logReviewTestChoice(String origin, TestManager manager) {
        if (!enabled) {
            return;
        }
        Bundle b = new Bundle();
        b.putString("origin", origin);
        putTestInfo(b, manager);
        putState(b);
        firebaseAnalytics.logEvent("review_test_choice", b);
    }

    public void logMigrationFailedNoChoice() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_failed_no_choice", null);
    }

    /**
     * Goes through logCodeStoreView, so "shop" is sent under the cause key.
     */
    public void logShopView() {
        logCodeStoreView("shop");
    }

    /**
     * True as soon as markSynchronized or saveSynchronizedProperties has run once.
     */
    public boolean hasSynchronized() {
        return getLogStore().contains("last_synchronization_time");

    }

    /**
     * True when the log store holds entries recorded since the last synchronization.
     */
    public boolean hasPendingData() {
        // True only when no sync time is stored at all and the log store holds keys other than the
        // two that getUserProperties removes.
        return !hasSynchronized() && !getUserProperties().isEmpty();
    }

    /**
     * Sends the stored user properties to Firebase again, so that they hold from the start.
     */
    public void init() {
        // Every stored property is sent again as text, including the "id" entry that setUserId
        // saves.
        Map<String, ?> properties = getUserPropertyStore().getAll();
        for (Map.Entry<String, ?> e : properties.entrySet()) {
            firebaseAnalytics.setUserProperty(e.getKey(), "" + e.getValue());
        }
    }

    /**
     * Runs now the debounced screen and disposition logs still waiting.
     */
    public void flush() {
        // The fields are cleared before the tasks run, so a task that schedules again is not
        // wiped. Each callback is removed from the handler first so that it does not run a second
        // time.
        Runnable screenTask = pendingScreenTask, eventTask = pendingEventTask;
        pendingScreenTask = null;
        pendingEventTask = null;
        if (screenTask != null) {
            mainHandler.removeCallbacks(screenTask);
            screenTask.run();
        }
        if (eventTask != null) {
            mainHandler.removeCallbacks(eventTask);
            eventTask.run();
        }
    }

    /**
     * A storage event of an engine's system, named "<system>_event_<type>"; the URI is not sent.
     */
    public void logSystemEvent(QSystem system, int eventType, String uri) {
        // For a system whose class is LocalSystem and event type 4, the name sent is
        // "localsystem_event_4". The URI is ignored.
        if (!isReady() || system == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("name", system.getClass().getSimpleName().toLowerCase(Locale.ROOT) + "_event_" + eventType);
        firebaseAnalytics.logEvent("system_event", bundle);
    }

    public void logMigrationFailedRetry() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_failed_retry", null);
    }

    /**
     * The origin is sent under the cause key, not origin.
     */
    public void logCodeStoreView(String origin) {
        if (isReady()) {
            Bundle param = new Bundle();
            if (!StringUtils.isEmpty(origin)) {
                param.putString("cause", origin);
            }
            firebaseAnalytics.logEvent("request_view_code_store", param);
        }

    }

    public void logMigrationPaused() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_paused", null);
    }

    /**
     * A null origin sends the event with no origin key.
     */
    public void logWebLinkCrop(String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (origin != null) {
            bundle.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("request_web_link_crop", bundle);
    }

    public void logMigrationResumed() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_resumed", null);
    }

    /**
     * Passes a null origin, so the name sent is just the action.
     */
    public void logSafEvent(String action) {
        logSafEventDetail(action, null);
    }

    public void logMigrationStarted() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("migration_started", null);
    }

    /**
     * The origin is joined to the action with a colon, so "open" with "Home" gives the name
     * "open:Home". A null action sends nothing.
     */
    public void logSafEventDetail(String action, String origin) {
        if (isReady() && action != null) {
            final Bundle params = new Bundle();
            if (!StringUtils.isEmpty(origin)) {
                action = action + ":" + origin;
            }
            params.putString("name", action);
            firebaseAnalytics.logEvent("saf_event", params);
        }
    }

    /**
     * Passes change 0, so no suffix is added and the opt-in is never marked as enforced.
     */
    public void logAdsPlanOptIn(boolean enable) {
        logAdsPlanChange(enable, 0);
    }

    /**
     * The argument is the app's own Bundle type, not android.os.Bundle. Mode "load" gives the
     * event "load_monetization_profile" with the profile name when one is present.
     */
    public void logMonetizationProfile(String mode, com.quasatro.core.utils.Bundle bundle) {

        if (!isReady()) {
            return;
        }
        final String version = bundle.getString("monetizationProfileName");

        Bundle property = new Bundle();
        if (!StringUtils.isEmpty(version)) {
            property.putString("name", version);
        }
        firebaseAnalytics.logEvent(mode + "_monetization_profile", property);

    }

    /**
     * Empty origin or destination values are left out, so the event may carry neither.
     */
    public void logSettingsOpened(String className, String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            bundle.putString("origin", origin);
        }
        if (!StringUtils.isEmpty(className)) {
            bundle.putString("destination", className);
        }
        firebaseAnalytics.logEvent("open_settings", bundle);

    }

    /**
     * The value argument is passed as disposition, with 0 as value.
     */
    public void logOnboarding(OnboardingStep object, int value) {

        logOnboardingStep(object, value, 0);
    }

    public void logLanguageChange(String lang) {

        logSettingsChanged(lang, null);
    }

    /**
     * Its disposition argument fills logObdgState's third parameter and is sent as state, while
     * value fills the fourth and is sent as cause.
     */
    public void logOnboardingStep(OnboardingStep object, int disposition, int value) {
        logObdgState(object.getGroup(), object.getName(), disposition, value);
    }

    /**
     * Joins the key and value into the settings name, with the preference key sent as origin.
     */
    public void logKeyValue(String key, Object value, String prefKey) {

        logSettingsChanged(key + "=" + value, prefKey);

    }

    /**
     * The static enabled flag is passed as the enable argument to logAdsPlan, and the activity's
     * class name is passed as origin.
     */
    public void logAdsPlanActivity(int change, Activity activity) {
        logAdsPlan(enabled, change, activity != null ? activity.getClass().getSimpleName() : null);
    }

    /**
     * The group and object name form the event name, so group "intro" with object "welcome" gives
     * "obdg_intro_welcome". The numbers are sent as strings.
     */
    public void logObdgState(String group, String object, int value, int disposition) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("state", "" + value);
        bundle.putString("cause", "" + disposition);
        firebaseAnalytics.logEvent("obdg_" + group + "_" + object, bundle);

    }

    /**
     * The success flag becomes part of the event name: "qp_desk_shcut_add_true" or
     * "qp_desk_shcut_add_false".
     */
    public void logDeskShortcut(String origin, QPackage qPackage, boolean success) {
        if (!enabled) {
            return;
        }
        if (qPackage == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putPackageInfo(bundle, qPackage);
        if (!StringUtils.isEmpty(origin)) {
            bundle.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("qp_desk_shcut_add_" + success, bundle);

    }

    /**
     * Sends the same event as logShareApk, but a null origin is left out here instead of being
     * sent.
     */
    public void shareApk(String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (origin != null) {
            bundle.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("share_apk", bundle);
    }

    /**
     * Only the last call within 8 seconds is logged, because each call cancels the previous
     * pending task. The lambda captures this call's action and disposition.
     */
    public void scheduleDispositionLog(String action, int dispo) {
        if (!enabled) {
            return;
        }
        if (this.pendingEventTask != null) {
            mainHandler.removeCallbacks(pendingEventTask);
        }
        pendingEventTask = () -> logDisposition(dispo, action);
        mainHandler.postDelayed(pendingEventTask, 8000);

    }

    /**
     * The extra is part of the event name, so "a" gives "shortcut_opened_a".
     */
    public void logShortcutOpened(String extra) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("shortcut_opened_" + extra, null);
    }

    /**
     * The detection time is stored on the first call whatever happens next, so the property and
     * event are attempted only once while the key stays in the log store, even if analytics was
     * not ready then.
     */
    public void checkExpiredTrial() {
        PrefsHelper prefsHelper = getLogStore();
        if (!prefsHelper.contains("first_time_expired_trial_detected")) {
            prefsHelper.putLong("first_time_expired_trial_detected", System.currentTimeMillis());
            if (isReady()) {
                TrialManager instance = TrialManager.isStarted()?TrialManager.getInstance():null;
                if (instance != null) {
                    // A trial counts as expired only when the manager has info and reports it
                    // stale; the property is set to true or false either way.
                    boolean hasExpired = instance.hasInfo() && instance.isStale();
                    setUserProperty("trial_expired", hasExpired);
                    if (hasExpired) {
                        Bundle bundle = new Bundle();
                        final LicenseInfo info = TrialManager.getInstance().getInfo();
                        if (info != null) {
                            bundle.putString("item_name", "P" + info.getTrialDurationDays() + "D");
                        }
                        firebaseAnalytics.logEvent("trial_expired", bundle);

                    }
                }
            }
        }

    }

    /**
     * Schedules with no extra params, so only content_length goes into the focus event.
     */
    public void logScreenView(final Activity activity, final ContentPage exerciseClickListener, final String screen) {
        if (!enabled) {
            return;
        }
        scheduleScreenLog(activity, exerciseClickListener, screen, null);
    }

    /**
     * A null package sends nothing, and an empty origin is left out.
     */
    public void logAuthorInfo(final String origin, QPackage pkg) {
        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        final Bundle params = new Bundle();
        putPackageInfo(params, pkg);
        if (!StringUtils.isEmpty(origin)) {
            params.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("show_author_info", params);
    }

    /**
     * The result must hold an Entitlement or null, since it is cast. The state is recorded both as
     * the system_event name "register_licence_<state>" and as a state parameter, and quantity is
     * the remaining whole days.
     */
    public void logLicenceRegister(Promise.PromiseResult promiseResult, String origin) {
        if (!enabled) {
            return;
        }
        if (isReady()) {
            Bundle param = new Bundle();
            if (promiseResult != null) {
                logSystemEventName("register_licence_" + promiseResult.getState());
                param.putString("state", "" + promiseResult.getState());
                Entitlement entitlement = (Entitlement) promiseResult.getResult();
                if (entitlement != null)
                    param.putLong("quantity", entitlement.getRemaining(TimeUnit.DAYS));
            }

            if (!StringUtils.isEmpty(origin)) {
                param.putString("origin", origin);
            }

            firebaseAnalytics.logEvent("register_licence", param);
        }
    }

    /**
     * Sends the same event as logShareAppLink, but a null origin is left out here.
     */
    public void shareAppLink(String origin) {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        if (origin != null) {
            bundle.putString("origin", origin);
        }
        firebaseAnalytics.logEvent("share_app_link", bundle);
    }

    /**
     * A negative disposition sends no disposition key, while 0 or more adds it to the focus event.
     */
    public void logScreenViewDisposition(final Activity activity, final ContentPage listener, final String action, final int disposition) {
        if (!enabled) {
            return;
        }
        Bundle params = null;
        if (disposition >= 0) {
            params = new Bundle();
            params.putInt("disposition", disposition);
        }
        scheduleScreenLog(activity, listener, action, params);
    }

    /**
     * A null package sends nothing; otherwise only package info is sent.
     */
    public void logContribInfo(QPackage pkg) {
        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        final Bundle params = new Bundle();
        putPackageInfo(params, pkg);

        firebaseAnalytics.logEvent("show_contrib_info", params);
    }

    /**
     * Logs the same name twice: as a billing_event tagged with the foreground activity, and as a
     * system_event.
     */
    public void logSystemEvent(String eventType) {
        logBillingEventForActivity(eventType);
        logSystemEventName(eventType);
    }

    /**
     * Debounces screen logging: each call cancels the previous pending task, so after rapid page
     * changes only the last call is logged, 2 seconds later. Whether the activity is finishing and
     * whether the page is active are checked when the task runs, not when it is scheduled.
     */
    public void scheduleScreenLog(final Activity activity, final ContentPage exerciseClickListener, final String action, final Bundle params) {
        if (!enabled) {
            return;
        }

        if (this.pendingScreenTask != null) {
            mainHandler.removeCallbacks(pendingScreenTask);
        }
        this.pendingScreenTask = new Runnable() {
            @Override
            public void run() {
                final Activity screen = activity;
                if (screen != null && !screen.isFinishing()) {
                    try {
                        final ContentPage listener = exerciseClickListener;
                        if (listener != null && listener.isActive()) {
                            // A null action falls back to the page's simple class name for both
                            // the screen and the focus event.
                            String screenName = action;
                            if (screenName == null) {
                                screenName = exerciseClickListener.getClass().getSimpleName();
                            }
                            firebaseAnalytics.setCurrentScreen(activity, screenName, null);

                            Bundle bundle;
                            if (params != null) {
                                // Copying the params keeps the caller's bundle free of the added
                                // content_length.
                                bundle = new Bundle(params);
                            } else {
                                bundle = new Bundle();
                            }
                            // Every ContentPage is a ContentLengthProvider: its item count.
                            bundle.putInt("content_length", ((ContentLengthProvider) exerciseClickListener).getContentLength());
                            // The focus event name is the screen name plus "_focus".
                            logFocus(screenName, bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        mainHandler.postDelayed(pendingScreenTask, 2000);

    }

    /**
     * Sends "show_edit_lock_qp", an event name distinct from the one editQpLocked sends.
     */
    public void editLockQp(QPackage pkg) {
        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        final Bundle params = new Bundle();
        putPackageInfo(params, pkg);

        firebaseAnalytics.logEvent("show_edit_lock_qp", params);
    }

    /**
     * The index must be within the list, or get throws. origin is the last home class, and
     * item_name is the selected item's SKU.
     */
    public void logBillingPageOpened(List productItems, int index) {
        if (isReady() && productItems != null && !productItems.isEmpty()) {
            final Bundle params = new Bundle();

            Class cls = QcmMaker.getInstance().getLastHomeClass();
            if (cls != null) {
                params.putString("origin", cls.getSimpleName());
            }
            final BillingProductActivity.ProductItem productItem = (BillingProductActivity.ProductItem) productItems.get(index);
            if (productItem != null) {
                params.putString("item_name", productItem.getSku());
            }

            firebaseAnalytics.logEvent("open_billing_page", params);
        }
    }

    /**
     * The counters update even with analytics off: the per-package play count keyed by summary id,
     * and the last time played under the raw disposition. Disposition -1 on an https URI gives the
     * event "test_play_https_1"; any other scheme gives "test_play_1".
     */
    public void logTestPlay(String origin, QPackage pkg, int disposition) {
        if (pkg == null) {
            return;
        }
        URI pkgUri = QFileUtils.createURI(pkg.getUriString());
        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        putPackageInfo(bundle, pkg);
        String event = "test_play";
        if (pkgUri != null && !StringUtils.isEmpty(pkgUri.getScheme())) {
            bundle.putString("scheme", pkgUri.getScheme());
            String scheme = pkgUri.getScheme();
            if (scheme.startsWith("http")) {
                event = "test_play_" + pkgUri.getScheme();
            }
        }
        putState(bundle);
        if (enabled)
            firebaseAnalytics.logEvent(event + "_" + Math.abs(disposition), bundle);
        PrefsHelper prefsHelper = QuasatroApp.getStorage("log_quiz_play_count");
        if (prefsHelper != null) {
            // Read then written back, so 4 plays become 5 under the same summary id.
            int count = prefsHelper.getInt(pkg.getSummary().getId(), 0);
            prefsHelper.putInt(pkg.getSummary().getId(), count + 1);
            getLogStore().putLong("last_time_played_mode_mode" + disposition, System.currentTimeMillis());
        }
    }

    /**
     * Sends "show_edit_qp_locked", an event name distinct from the one editLockQp sends.
     */
    public void editQpLocked(QPackage pkg) {

        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        final Bundle params = new Bundle();
        putPackageInfo(params, pkg);

        firebaseAnalytics.logEvent("show_edit_qp_locked", params);
    }

    /**
     * Tags the billing event with the foreground activity's class name, or sends no origin when
     * there is none.
     */
    public void logBillingEventForActivity(String action) {
        logBillingEventScreen(action, QcmMaker.getInstance().getForegroundActivity());
    }

    /**
     * Disposition 0 adds no suffix, and -2 gives "show_play_qp_encrypted_2".
     */
    public void logPlayEncrypted(QPackage pkg, int disposition) {

        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        final Bundle params = new Bundle();
        putPackageInfo(params, pkg);

        firebaseAnalytics.logEvent("show_play_qp_encrypted" + (disposition == 0 ? "" : ("_" + Math.abs(disposition))), params);

    }

    /**
     * Empty values become "none", so an empty format with target "web" gives the event
     * "qp_conf_details_none" with target "web".
     */
    public void logConfDetails(String packageFormat, String target) {

        if (!enabled) {
            return;
        }
        if (StringUtils.isEmpty(packageFormat)) {
            packageFormat = "none";
        }
        if (StringUtils.isEmpty(target)) {
            target = "none";
        }

        Bundle bundle = new Bundle();
        bundle.putString("target", target);
        firebaseAnalytics.logEvent("qp_conf_details_" + packageFormat, bundle);
    }

    /**
     * A null activity sends no origin key.
     */
    public void logBillingEventScreen(String billingEvent, Activity activity) {
        logBillingEvent(billingEvent, activity == null ? null : activity.getClass().getSimpleName());
    }

    /**
     * An empty signal sends nothing. State is added to every premium_event.
     */
    public void logPremiumEvent(String signal) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(signal)) {
            return;
        }
        Bundle param = new Bundle();
        param.putString("name", signal);
        putState(param);
        firebaseAnalytics.logEvent("premium_event", param);
    }

    public void logSystemError(String action) {
        logSystemErrorDetail(action, null);
    }

    /**
     * Adds the trial duration as "P<days>D" when the manager has started and has info, and mirrors
     * the event as a system_event.
     */
    public void logTrialStarted(String origin) {
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        if (!StringUtils.isEmpty(origin)) {
            param.putString("origin", origin);
        }
        if (TrialManager.isStarted()) {
            final LicenseInfo info = TrialManager.getInstance().getInfo();
            if (info != null) {
                param.putString("item_name", "P" + info.getTrialDurationDays() + "D");
            }
        }
        firebaseAnalytics.logEvent("trial_started", param);
        logSystemEventName("trial_started");
    }

    /**
     * A plain alias of logBillingEvent.
     */
    public void logBillingEventOrigin(String billingEvent, String origin) {
        logBillingEvent(billingEvent, origin);
    }

    /**
     * The total is stored as an int even when disabled: stored 10 plus a coefficient of 2.7 gives
     * 12.7, truncated to 12. value is the access manager's amount when initialized and not
     * negative.
     */
    public void logPremiumPointsEarned(double coefficient) {

        PrefsHelper preferenceStore = getLogStore();
        final String key = "total_earned_premium_pts";
        int total = (int) (preferenceStore.getInt(key, 0) + coefficient);
        preferenceStore.putInt(key, total);
        if (!enabled) {
            return;
        }

        QcmMaker.getAnalytics().setUserProperty(key, total);
        Bundle param = new Bundle();
        param.putDouble("quantity", total);
        param.putDouble("change", coefficient);
        if (AccessManager.isInitialized()) {

            final double amount = AccessManager.getInstance().getAmount();
            if (amount >= 0) {
                param.putDouble("value", amount);
            }
        }


        // origin is the foreground activity's class, or the last home class when UriHelper does
        // not treat that activity as an app object.
        final Activity activity = QcmMaker.getInstance().getForegroundActivity();
        if (activity != null) {
            Class c = activity.getClass();
            if (!UriHelper.isAppObject(activity)) {
                c = QcmMaker.getInstance().getLastHomeClass();
            }

            if (c != null) {
                param.putString("origin", c.getSimpleName());
            }
        }
        firebaseAnalytics.logEvent("premium_point_earned_changed", param);


    }

    /**
     * A Throwable cause is sent as its message, which is the text "null" when it has none. Any
     * other cause is sent as its string form.
     */
    public void logSystemErrorDetail(String action, Object cause) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(action)) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("name", action);
        if (cause != null) {
            bundle.putString("cause", "" + ((cause instanceof Throwable) ? ((Throwable) cause).getMessage() : cause));
        }

        firebaseAnalytics.logEvent("system_error", bundle);
    }

    /**
     * The name depends on QcmMaker.isStdSignedWithPro, and the event is sent under billing_event.
     */
    public void logFreeAppBilling() {
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        param.putString("name", QcmMaker.isStdSignedWithPro() ? "open_free_app" : "opt_in_free_app");
        firebaseAnalytics.logEvent("billing_event", param);
    }

    /**
     * Truncated to an int like the earned total and written even when disabled. Both change and
     * value carry the coefficient, and a null origin gives "unknown_p_session_commit".
     */
    public void logPremiumPointsConsumed(String origin, double coefficient) {
        PrefsHelper preferenceStore = getLogStore();
        final String key = "total_consumed_premium_pts";
        int total = (int) (preferenceStore.getInt(key, 0) + coefficient);
        preferenceStore.putInt(key, total);
        if (!enabled) {
            return;
        }
        QcmMaker.getAnalytics().setUserProperty(key, total);
        Bundle param = new Bundle();
        param.putDouble("quantity", total);
        param.putDouble("change", coefficient);
        param.putDouble("value", coefficient);
        putState(param);
        firebaseAnalytics.logEvent((origin == null ? "unknown" : origin) + "_p_session_commit", param);

    }

    public void logSystemWarning(String action) {
        logSystemWarningDetail(action, null);
    }


    /**
     * The screen name is the fragment's class name unless a known page type replaces it: product
     * pages use their SKU, and the others fixed labels, e.g. PremiumProductsFragment gives
     * "feature_product_page". A null fragment sends nothing.
     */
    public void logBillingScreen(BillingProductActivity billingProductActivity, Fragment fragment) {
        if (!isReady()) {
            return;
        }
        String activityName = null;
        try {
            if (fragment != null) {
                activityName = fragment.getClass().getSimpleName();
            }
            if (fragment instanceof PremiumPlanFragment) {
                activityName = (((PremiumPlanFragment) fragment).getProduct()).getSku();
            } else if (fragment instanceof SkuProductPage) {
                activityName = (((SkuProductPage) fragment).getProduct()).getSku();
            } else if (fragment instanceof PremiumProductsFragment) {
                activityName = "feature_product";
            } else if (fragment instanceof PremiumInfoFragment) {
                activityName = "free_product";
            } else if (fragment instanceof MonetizationSettingsFragment) {
                activityName = "reward_product";
            } else if (fragment instanceof PassCodeProductPage) {
                activityName = "activation_code";
            } else if (fragment instanceof EmptyMonetizationFragment) {
                activityName = "special_offers";
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        if (activityName != null) {
            firebaseAnalytics.setCurrentScreen(billingProductActivity, activityName + "_" + "page", billingProductActivity.getClass().getSimpleName());
        }

    }

    /**
     * A null package still sends open_project_editor, only without package keys.
     */
    public void logProjectEditor(QPackage pkg) {

        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        if (pkg != null) {
            putPackageInfo(param, pkg);
        }

        firebaseAnalytics.logEvent("open_project_editor", param);
    }

    /**
     * Builds the same shape as logSystemErrorDetail, under the event name system_warning.
     */
    public void logSystemWarningDetail(String action, Object cause) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(action)) {
            return;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("name", action);
        if (cause != null) {
            bundle.putString("cause", "" + ((cause instanceof Throwable) ? ((Throwable) cause).getMessage() : cause));
        }
        firebaseAnalytics.logEvent("system_warning", bundle);
    }


    /**
     * The "feature_" prefix is removed once, so SKU "feature_pro" gives "view_info_feature_pro". A
     * SKU without the prefix is kept whole, and a null SKU gives "view_info_feature_null".
     */
    public void logFeatureInfo(ProductDetails product) {
        if (!isReady()) {
            return;
        }
        if (product != null) {
            Bundle param = new Bundle();
            String sku = product.getSku();
            param.putString("name", "view_info_feature_" + ((sku != null && sku.startsWith("feature_")) ? sku.replaceFirst("feature_", ""): sku));
            firebaseAnalytics.logEvent("billing_event", param);
        }
    }

    /**
     * Sends only the state.
     */
    public void logQaCleared() {
        if (!enabled) {
            return;
        }
        Bundle bundle = new Bundle();
        putState(bundle);
        firebaseAnalytics.logEvent("q_a_cleared", bundle);
    }

    /**
     * The source is part of the event name, e.g. "show_qa_import_<source>".
     */
    public void logQaImport(String source) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("show_qa_import_" + source, null);
    }

    /**
     * Also sends a billing_event named "proceed_billing_<code>" for the foreground activity before
     * the billing_completed event.
     */
    public void logBillingCompleted(String type, String sku, int code) {
        if (!isReady()) {
            return;
        }
        logBillingEventForActivity("proceed_billing_" + code);

        final Bundle params = new Bundle();
        params.putString("item_name", sku);
        params.putString("content_type", type);
        params.putString("state", "" + code);
        firebaseAnalytics.logEvent("billing_completed", params);
    }

    /**
     * Passes the result's zalmeRel list and source type on; a null result sends nothing.
     */
    public void logImportResult(ImportResult result, QcmValidator.ValidationException validationException) {
        if (result == null) {
            return;
        }
        logImportList(result.zalmeRel, validationException, result.sourceType);
    }

    public void logSubjectEdited(String origin, Subject subject) {
        if (!enabled) {
            return;
        }
        if (subject == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putItemInfo(bundle, subject);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("subject_edited", bundle);
    }

    /**
     * Only the size of the ignored list is sent, so 2 gives the name "view_owned_features_2" and a
     * null list gives "_0".
     */
    public void logOwnedFeatures(List details, List ignoredFeatures) {
        if (!isReady()) {
            return;
        }
        final Bundle params = new Bundle();
        params.putString("name", "view_owned_features_" + (ignoredFeatures != null ? ignoredFeatures.size() : 0));
        firebaseAnalytics.logEvent("billing_event", params);
    }


    /**
     * A non-empty list with reported issues is "invalid", a non-empty list without an error or
     * without issues is "success", and a null or empty list is "empty" with count 0. For example,
     * source "csv" with 12 items gives "import_q_a_csv_success" and question_count 12.
     */
    public void logImportList(List zalmeRel, QcmValidator.ValidationException error, String sourceType) {

        if (zalmeRel != null && !zalmeRel.isEmpty()) {
            if (error != null && !error.hasNoIssues()) {
                logImportQa(sourceType, "invalid", zalmeRel.size());
            } else {
                logImportQa(sourceType, "success", zalmeRel.size());
            }
        } else {
            logImportQa(sourceType, "empty", 0);

        }
    }

    /**
     * A null subject sends nothing; otherwise only the subject's item info is sent.
     */
    public void logSubjectIconMenu(Subject subject) {
        if (!enabled) {
            return;
        }
        if (subject == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putItemInfo(bundle, subject);
        firebaseAnalytics.logEvent("subject_icon_edit_menu", bundle);
    }

    /**
     * Sends two events with the same bundle: first "set_play_mod_<uri>_<mode>" with package info
     * only, then "set_play_mod" with origin and a name that is "exam" for mode 0 and "challenge"
     * otherwise.
     */
    public void logPlayMode(QPackage pkg, String packageURI, int mode) {
        if (!enabled) {
            return;
        }
        if (pkg == null) {
            return;
        }
        Bundle param = new Bundle();
        putPackageInfo(param, pkg);
        firebaseAnalytics.logEvent("set_play_mod_" + packageURI + "_" + mode, param);

        param.putString("origin", packageURI);
        param.putString("name", mode == 0 ? "exam" : "challenge");
        firebaseAnalytics.logEvent("set_play_mod", param);

    }

    /**
     * Sends "import_q_a_<origin>_error" with state.
     */
    public void logImportError(Throwable th, String origin) {
        logImportQaEvent(origin, "error");
    }

    /**
     * A subject whose update time is within the last second also counts as edited, so selecting it
     * sends a second event.
     */
    public void logSubjectSelected(String origin, Subject subject) {
        if (!enabled) {
            return;
        }
        if (subject == null) {
            return;
        }
        Bundle bundle = new Bundle();
        putItemInfo(bundle, subject);
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("subject_selected", bundle);

        if ((System.currentTimeMillis() - subject.getUpdatedAtTimeStamp()) <= 1000) {
            logSubjectEdited(origin, subject);
        }
    }

    /**
     * The method string keys a per-method timestamp read by getCommunicationTimeFor, next to a
     * global one read by getCommunicationTime. Both are written only when enabled. The tag is sent
     * as origin, and the method under the method key.
     */
    public void logCommunication(String tag, String origin) {
        if (!enabled) {
            return;
        }
        getLogStore().putLong("communication_time_" + origin, System.currentTimeMillis());
        getLogStore().putLong("communication_time", System.currentTimeMillis());
        Bundle bundle = new Bundle();
        if (tag != null) {
            bundle.putString("origin", tag);
        }
        bundle.putString("method", origin);
        firebaseAnalytics.logEvent("communication", bundle);
    }

    /**
     * Sends "import_q_a_qxt_ignore_invalid_qa" with state.
     */
    public void logIgnoreInvalidQa() {
        logImportQaEvent("qxt", "ignore_invalid_qa");
    }

    /**
     * Many methods mirror their events here, and every name ends up under the single Firebase
     * event system_event.
     */
    public void logSystemEventName(String extraCode) {
        if (!enabled) {
            return;
        }
        if (TextUtils.isEmpty(extraCode)) {
            return;
        }

        final Bundle param = new Bundle();
        param.putString("name", extraCode);
        firebaseAnalytics.logEvent("system_event", param);

    }

    public void logCommunity(String origin) {
        if (!enabled) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("origin", origin);
        firebaseAnalytics.logEvent("community", bundle);
    }

    public void logQaQxtExplain() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("q_a_qxt_explain", null);
    }

    /**
     * The same path as logOnboarding: the disposition is sent as state, and the cause is 0.
     */
    public void logOnboardingStepAlt(OnboardingStep object, int disposition) {
        logOnboardingStep(object, disposition, 0);
    }

    /**
     * A lifecycle owner is named by its simple class name; any other origin object is sent through
     * String.valueOf. Only the host of the package URI is sent when it has one.
     */
    public void logDeleteFileError(QPackage qPackage, Throwable error, Object origin, String cause) {
        if (!enabled || qPackage == null) {
            return;
        }
        Bundle param = new Bundle();
        if (origin != null) {
            param.putString("origin", String.valueOf((origin instanceof androidx.lifecycle.LifecycleOwner) ? origin.getClass().getSimpleName() : origin));
        }
        if (cause != null) {
            param.putString("cause", cause);
        }
        if (qPackage.getUriString() != null) {
            Uri uri = Uri.parse(qPackage.getUriString());
            param.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        }

        firebaseAnalytics.logEvent("delete_file_error", param);
    }

    /**
     * A negative count omits question_count. The action and extra form the event name.
     */
    public void logImportQa(String action, String extra, int count) {
        if (!enabled) {
            return;
        }
        Bundle param = new Bundle();
        if (count >= 0) {
            param.putInt("question_count", count);
        }
        putState(param);
        firebaseAnalytics.logEvent("import_q_a_" + action + "_" + extra, param);
    }

    /**
     * Abort takes precedence over timeout, and any other end counts as completed.
     */
    public void logTestEnded(String callerClass, TestManager manager) {
        if (!enabled) {
            return;
        }
        String cause = manager.isTestAborted() ? "canceled" : manager.isTestTimeOut() ? "timeout" : "completed";
        logTestFinished(callerClass, cause, manager);
    }

    /**
     * Returns -1 when the user has never opted in.
     */
    public long getAdsPlanOptInTime() {
        return getLogStore().getLong("first_time_opt_in_ads_based_plan", -1);
    }

    public void logDiskScan() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("disk_scan_global", null);
    }

    public void logQaQxtDoc(String actionCode) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("q_a_qxt_doc_" + actionCode, null);
    }

    /**
     * The absolute value goes into the name, so -29 gives "os_obsolete_29".
     */
    public void logOsObsolete(int os) {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("os_obsolete_" + Math.abs(os), null);
    }

    /**
     * Sends "import_q_a_<action>_<extra>" with state and no question count.
     */
    public void logImportQaEvent(String action, String extra) {
        if (!enabled) {
            return;
        }
        Bundle param = new Bundle();
        putState(param);
        firebaseAnalytics.logEvent("import_q_a_" + action + "_" + extra, param);
    }

    /**
     * A retake_mode other than "default" or "all" counts as partial. Mode "subset" with previous
     * play mode 1 gives cause "subset,quiz", a set_play_mod event named "exam", then test_reset,
     * test_partial_retake and the premium_event name "test_retake_subset".
     */
    public void logTestReset(String callerClass, Test test) {

        if (!enabled) {
            return;
        }
        Bundle param = new Bundle();
        putState(param);
        if (!StringUtils.isEmpty(callerClass)) {
            param.putString("origin", callerClass);
        }
        String resetMode = "default";
        com.quasatro.core.utils.Bundle data = test.getExtras();
        boolean partialRetake = false;
        String rootCause = "default";
        if (data != null) {
            resetMode = data.getString("retake_mode", "default");
            partialRetake = !Objects.equals(resetMode, "default") && !Objects.equals(resetMode, "all");
            rootCause = resetMode;
            int playMode = data.getInt("reset_play_mode_change_previous_execution_mode", -1);
            if (playMode == 0) {
                rootCause = resetMode + ",exam";
            } else if (playMode == 1) {
                rootCause = resetMode + ",quiz";
            }
            if (playMode != -1) {
                // The copy is taken before cause is put, so set_play_mod carries state and origin
                // but no cause.
                Bundle playModeBundle = new Bundle(param);

                playModeBundle.putString("name", playMode == 0 ? "challenge" : "exam");
                firebaseAnalytics.logEvent("set_play_mod", playModeBundle);
            }

        }
        param.putString("cause", rootCause);
        firebaseAnalytics.logEvent("test_reset", param);
        if (partialRetake) {
            firebaseAnalytics.logEvent("test_partial_retake", param);
            if (resetMode != null) {
                logPremiumEvent("test_retake_" + resetMode);
            }
        }
    }

    /**
     * Returns -1 when logCommunication has never run while enabled.
     */
    public long getCommunicationTime() {
        return getLogStore().getLong("communication_time", -1);
    }

    public void logEditPropShortcut() {
        if (!enabled) {
            return;
        }
        firebaseAnalytics.logEvent("edit_prop_shortcut", null);
    }

    public void logImportSelected(String action) {
        logImportQaEvent(action, "selected");
    }

    /**
     * State is put before the test details, and the details also bump the reader counters. On the
     * first play ever, the time is stored and a system_event "first_play_on_<caller>" is sent,
     * falling back to the reader name when the caller is empty.
     */
    public void logTestStarted(String callerClass, Test test) {
        if (!enabled) {
            return;
        }
        Bundle param = new Bundle();
        if (!StringUtils.isEmpty(callerClass)) {
            param.putString("origin", callerClass);
        }
        putState(param);
        putTestDetails(param, test);
        firebaseAnalytics.logEvent("test_started", param);

        PrefsHelper prefsHelper = getLogStore();
        if (!prefsHelper.contains("first_play_time")) {
            prefsHelper.putLong("first_play_time", System.currentTimeMillis());
            String name = callerClass;
            if (StringUtils.isEmpty(name)) {
                name = test.getStringExtra("quasatro_reader_name");
            }
            if (!StringUtils.isEmpty(name)) {
                logSystemEventName("first_play_on_" + name);
            }
        }
    }

    /**
     * Returns -1 when no communication was recorded for that method.
     */
    public long getCommunicationTimeFor(String nickname) {
        return getLogStore().getLong("communication_time_" + nickname, -1);

    }

    public void logEditQpSupports(String supports) {
        if (!enabled) {
            return;
        }
        Bundle param = new Bundle();
        if (!StringUtils.isEmpty(supports)) {
            param.putString("supports", supports);
        }
        firebaseAnalytics.logEvent("edit_qp_supports", param);
    }

    /**
     * A null package or a tracker that is not ready sends nothing. The provider_uri is the host of
     * the package URI, or the whole URI when it has no host.
     */
    public void logQPackageAction(QPackage qPackage, String action, String origin) {
        if (!isReady() || qPackage == null) {
            return;
        }
        Uri uri = Uri.parse(qPackage.getUriString());
        Bundle param = new Bundle();
        putPackageInfo(param, qPackage);
        if (!StringUtils.isEmpty(origin)) {
            param.putString("origin", origin);
        }
        if(!StringUtils.isEmpty(action)) {
            param.putString("name", action);
        }

        param.putString("provider_uri", uri.getHost() != null ? uri.getHost() : uri.toString());
        firebaseAnalytics.logEvent("qpackage_action", param);
    }

    /**
     * The context's simple class name becomes origin, and a null hasAds lets logTrialRequest
     * derive it.
     */
    public void logTrialStartContext(int duration, Context ctx, Boolean hasAds) {
        logTrialRequest(duration, ctx != null ? ctx.getClass().getSimpleName() : null, hasAds);
    }

    /**
     * Returns null when never synchronized. A null unit means milliseconds, and 120,000 ms in
     * MINUTES gives 2.
     */
    public Long getLastSynchronizationTime(TimeUnit unit) {
        if (unit == null) unit = TimeUnit.MILLISECONDS;
        PrefsHelper preferenceStore = getLogStore();
        if (preferenceStore.contains("last_synchronization_time")) {
            long time = preferenceStore.getLong("last_synchronization_time", 0);
            return unit.convert(time, TimeUnit.MILLISECONDS);
        }

        return null;

    }

    /**
     * finalAdded is the stored count plus this batch, so 10 stored and 3 added gives 13. It is
     * sent and saved as a user property now, while the EditorQnaBundle write runs on a new thread.
     * The leave_editor event goes out even when count is 0.
     */
    public void logQnaAdded(QPackage qPackage, int count, Integer time) {
        if (qPackage != null) {
            Bundle param = new Bundle();
            putState(param);
            if (count > 0) {
                param.putInt("quantity", count);
                if (time != null) {
                    param.putDouble("cost", time);
                }
                firebaseAnalytics.logEvent("editor_q_and_a_added", param);
                final PreferenceStore store = getLogStore();
                final int finalAdded = store.getInt("qna_added_count", 0) + count;
                setUserProperty("qna_added_count", finalAdded);

                new Thread(() -> postEditorStats(store, count, finalAdded, qPackage)).start();
            }
            param = new Bundle();
            putPackageInfo(param, qPackage);

            if (isReady()) {
                firebaseAnalytics.logEvent("leave_editor", param);
            }
        }
    }

    /**
     * The context's simple class name becomes origin.
     */
    public void logTrialRevokedContext(LicenseInfo info, Context ctx) {
        logTrialRevoked(info, ctx != null ? ctx.getClass().getSimpleName() : null);
    }

    /**
     * The shared "log" store behind every counter, timestamp and event count in this class.
     */
    public PreferenceStore getLogStore() {
        return QuasatroApp.getStorage("log");
    }

    /**
     * Passes a null version, so the reason alone follows the fixed prefix.
     */
    public void logEmailUsForImproveAlt(String origin, Integer reason) {
        logEmailUsForImprove(origin, null, reason);
    }

    /**
     * Only dispositions 1, 3 and 4 read the file; any other disposition does nothing. The system
     * then picks the action: the memory engine gives install for 4 and update otherwise, and the
     * user engine gives detected for 4 on an unregistered URI. The app-dir engine gives created
     * for 4 and records counts for 3. Disposition 1 from any other system gives built.
     */
    public void logFileEvent(QSystem system, int disposition, String uri) {
        try {
            Bundle params = new Bundle();
            String action = null;
            if (disposition == 1 || disposition == 4 || disposition == 3) {
                final QcmFile qcmFile = system.read(uri);
                putPackageInfo(params, qcmFile);
                if (system == QuasatroApp.getMemoryEngine().getSystem()) {
                    if (disposition == 4) {
                        action = "qpm_install";
                    } else {
                        action = "qpm_update";
                    }
                } else if (system == QuasatroApp.getUserEngine().getSystem() && disposition == 4 && !QuasatroApp.getUserEngine().isRegistered(uri)) {
                    action = "qcm_file_detected";
                } else if (system == QuasatroApp.getAppDirEngine().getSystem()) {
                    if (disposition == 4) {
                        action = "qproject_created";
                        Uri pkgUri = Uri.parse(uri);
                        WorkspaceStorage ws = QcmMaker.getDataStorage();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            boolean internal = ws.isInsideWorkspace(pkgUri);
                            // Only on Android 10 and later: a URI inside the workspace is
                            // main_working_directory, one with a persisted permission is
                            // inside_working_directory, and any other URI is
                            // outside_working_directories.
                            String target = internal ? "main_working_directory" : (ws.hasPersistedPermission(pkgUri) ? "inside_working_directory" : "outside_working_directories");
                            params.putString("target", target);
                        }
                    } else if (disposition == 3) {

                        // An edit sends no event and only updates counters. The question count is
                        // stored per title, and the maximum is replaced when exceeded, so a stored
                        // max of 20 and an edit with 25 stores 25 with this file's id and updates
                        // the user property.
                        PrefsHelper helper = QuasatroApp.getStorage("log_qproject_question_edition_count");
                        PrefsHelper qcmMakerPrefs = QuasatroApp.getStorage("log");
                        int count = qcmFile.getSummary().getConfig().getTotalQuestionCount();


                        helper.putInt(qcmFile.getSummary().getTitle(), count);

                        if (count > qcmMakerPrefs.getInt("log_max_qproject_question_edition_count", 0)) {
                            qcmMakerPrefs.putInt("log_max_qproject_question_edition_count", count);
                            qcmMakerPrefs.putString("log_qp_id_with_maxqproject_question_edition_count", qcmFile.getSummary().getId());

                            setUserStringProperty("qp_max_qna_count", "" + getMaxQnaCount());

                        }
                    }
                } else if (disposition == 1) {

                    // The built file's question count is stored per title for getBuildQaCount, and
                    // its length is sent as content_length in Kb.
                    PrefsHelper helper = QuasatroApp.getStorage("log_build_qa_count");
                    int count = qcmFile.getSummary().getConfig().getTotalQuestionCount();
                    helper.putInt(qcmFile.getSummary().getTitle(), count);
                    action = "qcm_file_built";
                    double sizeKb = FileUtils2.formatSizeInUnit("Kb", qcmFile.length(), 2).getValue();
                    params.putDouble("content_length", sizeKb);


                }


                // Counters above are written even with analytics off; only the event itself is
                // gated.
                if (enabled && !StringUtils.isEmpty(action)) {
                    firebaseAnalytics.logEvent(action, params);
                }


            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The context's simple class name becomes origin.
     */
    public void logTrialStartedContext(Context ctx) {
        logTrialStarted(ctx != null ? ctx.getClass().getSimpleName() : null);
    }

    /**
     * Counts the event by name and keeps its time, whether or not analytics is enabled.
     */
    private void countEvent(String name) {
        PreferenceStore store = getLogStore();
        // Read, increment and write back, so 4 stored becomes 5. last_event_time is refreshed on
        // every call.
        store.putInt("event_count_" + name, store.getInt("event_count_" + name, 0) + 1);
        store.putLong("last_event_time", System.currentTimeMillis());
    }

    /**
     * Returns 0 for a name that was never counted; counts come from logEventWithContext and
     * logFeedbackAction.
     */
    public int getEventCount(String name) {
        return getLogStore().getInt("event_count_" + name, 0);
    }

    public int getOverviewDisplayCount() {
        return getEventCount("overview_display");
    }

    public int getBuildDisplayCount() {
        return getEventCount("build_display");
    }

    /**
     * Time of the last counted event, or 0 when none was counted.
     */
    public long getLastEventTime() {
        return getLogStore().getLong("last_event_time", 0);
    }

    /**
     * How many times the reward suggestion was turned off too early.
     */
    public int getEarlyCloseCount() {
        return getEventCount("rwd_suggest_off_too_early");
    }

    /**
     * The billing tag of the user, or null when none applies.
     */
    public static String getUserTag() {
        // Returns the same tag as getBillingState.
        return getBillingState();
    }

    /**
     * A plain alias of logBillingScreen.
     */
    public void logPageView(BillingProductActivity billingProductActivity, Fragment page) {
        logBillingScreen(billingProductActivity, page);
    }

    /**
     * A plain alias of logBillingPageOpened, with the same index precondition.
     */
    public void logPageNavigation(List productItems, int index) {
        logBillingPageOpened(productItems, index);
    }

    public void trackProductSelection(ProductDetails product) {
        logFeatureInfo(product);
    }

    public void setSupports(String supports) {
        logEditQpSupports(supports);
    }

    /**
     * The trial offer shown: its length and whether the user has to confirm it.
     */
    public void logTrialInfo(int durationDays, Activity activity, boolean requireConfirmation) {
        // For example, 14 days with confirmation gives item_name "P14D", quantity 14.0 and
        // content_type "confirmation".
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        if (activity != null) {
            param.putString("origin", activity.getClass().getSimpleName());
        }
        param.putString("item_name", "P" + durationDays + "D");
        param.putDouble("quantity", durationDays);
        param.putString("content_type", requireConfirmation ? "confirmation" : "notice");
        putState(param);
        firebaseAnalytics.logEvent("trial_info", param);
    }

    /**
     * Sent as a billing_event named trial_already_initialized, with the activity's class name as
     * origin.
     */
    public void logTrialInitialized(Activity activity) {
        logBillingEvent("trial_already_initialized", activity != null ? activity.getClass().getSimpleName() : null);
    }

    /**
     * Points granted for a watched ad.
     */
    public void logPointsReward(int points, Activity activity) {
        // The points are sent as a double quantity with state.
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        if (activity != null) {
            param.putString("origin", activity.getClass().getSimpleName());
        }
        param.putDouble("quantity", points);
        putState(param);
        firebaseAnalytics.logEvent("points_reward", param);
    }

    /**
     * The features offered and the SKUs of those selected, e.g. "feature_a,feature_b".
     */
    public void logFeaturesCheckout(List features, List selected) {
        // Each selected element is cast to ProductDetails, so any other type throws. quantity
        // counts the selected items and content_length the offered ones, and an empty selection
        // sends an empty item_name.
        if (!isReady()) {
            return;
        }
        Bundle param = new Bundle();
        StringBuilder skus = new StringBuilder();
        if (selected != null) {
            for (Object product : selected) {
                if (skus.length() > 0) {
                    skus.append(',');
                }
                skus.append(((ProductDetails) product).getSku());
            }
        }
        param.putString("item_name", skus.toString());
        param.putInt("quantity", selected != null ? selected.size() : 0);
        param.putInt("content_length", features != null ? features.size() : 0);
        putState(param);
        firebaseAnalytics.logEvent("begin_checkout", param);
    }

}
