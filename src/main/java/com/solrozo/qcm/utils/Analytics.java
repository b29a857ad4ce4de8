/*
 * Sends app usage events and user properties to Firebase Analytics through one shared instance,
 * and keeps local counters in named Preferences groups that feed several of those user properties.
 * A static enable flag gates almost every log method, and getInstance or setEnable copies it into
 * Firebase's collection switch. Most events carry a Bundle built by the private fillBundle
 * overloads, which turn a Test, TestManager, QPackage or summary into item, subject, level and
 * config parameters. logPlay and logQPackageEvent update per-package counters, and
 * synchronizeUserAnalyticProperties later sums them into user properties. Focus and disposition
 * events are debounced on a main-looper Handler, so only the last request in each delay window is
 * logged.
 */
package com.solrozo.qcm.utils;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.interfaces.Focusable;
import com.android.quasatro.core.interfaces.ItemHolder;
import com.android.quasatro.core.memories.Preferences;
import com.android.qmaker.core.uis.onboarding.OnBoarding;
import com.android.qmaker.core.utils.BuildTools;
import com.android.quasatro.core.utils.FileUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.KnowledgeLevel;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.IDHolder;
import com.quasatro.core.interfaces.IconItem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.FileIoInterface;
import com.quasatro.core.utils.QFileUtils;

import istat.android.base.interfaces.Filterable;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.network.utils.Connectivity;

import java.io.File;
import java.net.URI;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Analytics {
    /**
     * Parameter, event and user property names sent to Firebase. Many EVENT_ values are only
     * prefixes: methods append "_" and a number, origin or mode, so EVENT_OS_OBSOLETE with p = -3
     * is logged as "os_obsolete_3".
     */
    static final String PARAM_PAGE_TITLE = "page_title" ;
    static final String PARAM_CONFIG_LANGUAGE = "config_language";
    static final String PARAM_CONFIG_RANDOMISE = "config_randomise";
    static final String PARAM_CONFIG_SMART_CHOICE = "config_smart_choice";
    static final String PARAM_WAS_RENAMED = "was_renamed" ;
    static final String PARAM_CAUSE = "cause" ;
    static final String PARAM_MARKS_POLICY = "marks_policy" ;
    static final String PARAM_CONTENT_LENGTH = "content_length" ;
    static final String PARAM_DISPOSITION = "disposition" ;
    static final String PARAM_HAS_DESCRIPTION = "has_description" ;
    static final String PARAM_HAS_PICTURE = "has_picture" ;
    static final String PARAM_VERSION="version";
    static final String EVENT_USER_REGISTERED = "user_registered";
    static final String EVENT_USER_STATE_CHANGED = "user_state_changed";
    static final String EVENT_QPACKAGE_SHARE = "qpackage_share";
    static final String EVENT_QCM_FILE_BUILT = "qcm_file_built";
    static final String EVENT_QCM_FILE_DETECTED = "qcm_file_detected";
    static final String EVENT_QPROJECT_CREATED = "qproject_created";
    static final String EVENT_Q_A_SHOW_QXT_DOC = "q_a_qxt_doc";
    static final String EVENT_Q_A_QXT_EXPLANATION = "q_a_qxt_explain";
    static final String EVENT_Q_A_CLEARED = "q_a_cleared";
    static final String EVENT_Q_A_IMPORT_STATE = "import_q_a";
    static final String EVENT_EMAIL_US_FOR_IMPROVE = "email_us_for_improve";
    static final String EVENT_EDIT_QP_SUPPORTS ="edit_qp_supports";
    static final String EVENT_START_QUESTION_IMPORT = "show_qa_import";
    static final String EVENT_APPLY_PROP_SHORTCUT = "apply_prop_shortcut";
    static final String EVENT_EDIT_PROP_SHORTCUT = "edit_prop_shortcut";
    static final String EVENT_MANAGE_PROP_SHORTCUT = "manage_prop_shortcut";
    static final String EVENT_SUBJECT_SELECTED="subject_selected";
    static final String EVENT_SUBJECT_ICON_EDIT_MENU = "subject_icon_edit_menu";
    static final String EVENT_SUBJECT_EDITED="subject_edited";
    static final String EVENT_SYSTEM_EVENT="system_event";
    static final String EVENT_SYSTEM_ERROR="system_error";
    static final String EVENT_KNOWLEDGE_LEVEL_SELECTED="knowledge_level_selected";
    static final String EVENT_KNOWLEDGE_LEVEL_EDITED="knowledge_level_edited";
    static final String EVENT_TEST_FINISHED ="test_finished";
    /**
     * Name of the Preferences group keyed by package summary id; each value counts how many times
     * logPlay ran for that id, and the play-count getters read it.
     */
    private static final String LOG_QP_PLAY_COUNT ="log_quiz_play_count";
    static final String EVENT_TEST_STARTED ="test_started";
    static final String EVENT_TEST_RESET ="test_started";
    static final String EVENT_REQUEST_TEST_REVIEW = "review_test_choice";
    static final String EVENT_REQUEST_TEST_CORRECTION = "test_correction";
    static final String EVENT_TEST_TESTING="test_testing";
    static final String EVENT_TEST_PLAY="test_play";
    static final String EVENT_FEATURE_NOT_FOUND ="feature_nfd";
    static final String EVENT_SHOW_CAUTION_OPEN_QP_PROTECTED = "show_open_qp_encrypted";
    static final String EVENT_SHOW_CAUTION_PLAY_QP_PROTECTED = "show_play_qp_encrypted";
    static final String EVENT_SHOW_CAUTION_EDIT_QP_PROTECTED = "show_edit_qp_encrypted";
    static final String EVENT_SHOW_CAUTION_EDIT_QP_LOCK = "show_edit_lock_qp";
    static final String EVENT_SHOW_CAUTION_EDIT_QP_LOCKED = "show_edit_qp_locked";
    static final String EVENT_OS_OBSOLETE = "os_obsolete";
    static final String EVENT_PAGE_CONTENT_FILTERED = "page_content_filtered";
    /**
     * Prepended to the event name in logFeedBackAction and logUserChoice, so event "rate" with
     * choice 2 sets user property "on_rate" to "2".
     */
    static final String USER_PROPERTY_CHOICE_PREFIX = "on_";
    static final String USER_PROPERTY_DISPLAY_NAME = "display_name";
    static final String USER_PROPERTY_EMAIL = "email";
    static final String USER_PROPERTY_GENDER = "gender";
    static final String USER_PROPERTY_HAS_PHOTO = "hasPhoto";
    static final String USER_PROPERTY_HAS_FIRST_NAME = "hasFirstName";
    static final String USER_PROPERTY_HAS_BIBLIOGRAPHY = "hasBibliography";
    static final String USER_PROPERTY_HAS_WEBSITE = "webSite";
    static final String USER_PROPERTY_QPM_DISPOSITION = "qpm_disposition";
    static final String USER_PROPERTY_EXPOSED = "exposed";
    /**
     * These public user property names are filled by synchronizeUserAnalyticProperties from the
     * local Preferences counters.
     */
    public static final String USER_PROPERTY_TOTAL_PLAYED_COUNT="qp_played_count";
    public static final String USER_PROPERTY_TOTAL_BUILT_COUNT="qp_play_build_count";
    public static final String USER_PROPERTY_TOTAL_CREATED_COUNT="qp_created_count";
    public static final String USER_PROPERTY_TOTAL_QUESTION_IN_EDITION_COUNT="qp_qna_edit_count";
    /**
     * Also set directly by logQPackageEvent whenever an editor save raises the stored maximum
     * question count.
     */
    public static final String USER_PROPERTY_MAX_QUESTION_PER_CREATION_COUNT="qp_max_qna_count";
    /**
     * Preferences group keyed by package title; each value is the total question count seen at
     * that package's last build event, so rebuilding a title overwrites its value rather than
     * adding to it.
     */
    private static final String LOG_QP_BUILD_QA_COUNT ="log_build_qa_count";
    static final String EVENT_INTERPRETER_UNSAFE="interpreter_unsafe";
    static final String EVENT_QPM_INSTALLED = "qpm_install";
    static final String EVENT_QPM_UPDATED = "qpm_update";
    static final String EVENT_QUESTION_EDITION = "qproject_question_edition";
    static final String EVENT_EXERCISE_SPEAKING = "exercise_speaking";
    /**
     * Preferences group keyed by package title, written on editor saves (disposition 3) with the
     * package's total question count; its entry count is getTotalQPCreatedCount.
     */
    private static final String LOG_QP_EDIT_COUNT ="log_qproject_question_edition_count";
    /**
     * Key in the LOG group holding the summary id of the package that set the current maximum
     * question count.
     */
    private static final String LOG_QP_ID_WITH_MAX_QUESTION_EDITION_COUNT ="log_qp_id_with_maxqproject_question_edition_count";
    /**
     * Key in the LOG group holding the highest question count seen on any editor save;
     * getMaxQuestionPerCreationCount reads it with default 0.
     */
    private static final String LOG_QP_MAX_QUESTION_EDITION_COUNT ="log_max_qproject_question_edition_count";
    static final String EVENT_COMMUNICATION = "communication";
    public static final String COMMUNICATION_FACEBOOK="facebook";
    public static final String COMMUNICATION_EMAIL="mailto";
    public static final String COMMUNICATION_GOOGLE_PLAY="googleplay";
    static final String EVENT_SHARE_AP_LINK ="share_app_link" ;
    static final String EVENT_SHARE_APK ="share_apk" ;
    static final String EVENT_EDITOR_QPACKAGE_IMPORT = "editor_qp_import";
    static final String EVENT_QP_CONF_DETAILS = "qp_conf_details";
    static final String EVENT_MIGRATION_AUTO = "migration_auto";
    static final String EVENT_MIGRATION_ERROR_NO_CHOICE = "migration_error_no_choice";
    static final String EVENT_MIGRATION_FAILED_NO_CHOICE = "migration_failed_no_choice";
    static final String EVENT_MIGRATION_ERROR_RETRY = "migration_err_retry";
    static final String EVENT_MIGRATION_ERROR_ABANDONED = "migration_err_abandoned";
    static final String EVENT_MIGRATION_ERROR = "migration_error";
    static final String EVENT_MIGRATION_STARTED = "migration_started";
    static final String EVENT_MIGRATION_FAILED_RETRY = "migration_failed_retry";
    static final String EVENT_MIGRATION_FAILED_ABANDONED = "migration_failed_abandoned";
    static final String EVENT_MIGRATION_FAILED = "migration_failed";
    static final String EVENT_MIGRATION_PAUSED = "migration_paused";
    static final String EVENT_MIGRATION_RESUMED = "migration_resumed";
    static final String EVENT_MIGRATION_CANCELED = "migration_canceled";
    static final String EVENT_MIGRATION_COMPLETED = "migration_completed";
    static final String EVENT_DELETE_FILE_FAILED = "delete_file_failed";
    static final String EVENT_DELETE_FILE_ERROR = "delete_file_error";
    static final String EVENT_NO_EXTERNAL_STORAGE_DETECTED = "no_sdcard_for_demo";
    static final String EVENT_UNKNOWN_LANGUAGE = "ukwn_lang";
    static final String EVENT_QP_DESKTOP_SHORTCUT_ADDED = "qp_desk_shcut_add";
    static final String EVENT_SHOW_AUTHOR_INFO = "show_author_info";
    static final String EVENT_SHOW_CONTRIBUTION_INFO = "show_contrib_info";
    static final String EVENT_COMMUNITY = "community";
    static final String EVENT_QPACKAGE_SHARE_FAILED = "failed_qpackage_share";
    static final String EVENT_SHORTCUT_OPENED = "shortcut_opened";
    static final String EVENT_CHANGE_PLAY_MODE = "set_play_mod" ;
    /**
     * Name of the general Preferences group used for the maximum-count keys and the communication
     * timestamps.
     */
    private static final String LOG = "log" ;
    static final String EVENT_INTERPRETER_OBSOLETE = "interpreter_obsolete";
    static final String EVENT_INTERPRETER_REQUEST_GP_APP_UPDATE="interpreter_app_update";
    static final String EVENT_OPINION_UPDATE ="opinion_update" ;
    static final String EVENT_EMAIL_US_PROPOSITION = "email_us_proposition";
    static final String EVENT_REQUEST_WEB_LINK_CROP = "request_web_link_crop";
    static final String EVENT_REQUEST_PROPOSITION_TRUE_FALSE_SHORTCUT = "proposition_YN_shortcut" ;
    static final String EVENT_REQUEST_PREVIEW_FROM_CONTENT_PROVIDER = "request_content_provider_view";
    static final String EVENT_REQUEST_PREVIEW_FROM_WEB_LINK = "request_web_link_view";
    static final String EVENT_REQUEST_DOWNLOAD_WEB_PREVIEW = "download_web_preview" ;
    static final String EVENT_SHOW_CHALLENGE_EXPLANATION = "show_challenge_explanation" ;
    static final String EVENT_CHALLENGE_MODE_READ_MORE = "challenge_mode_read_more" ;
    static final String EVENT_REQUEST_DISK_SCAN_GLOBAL ="disk_scan_global" ;
    /**
     * Values returned by getContentType and sent as the item category of share events.
     */
    static final String CONTENT_TYPE_PROJECT="qp_project";
    static final String CONTENT_TYPE_QCM_FILE="qcm_file";

    static final String PARAM_TARGET = "target";
    static final String PARAM_NAME = "name";
    static final String PARAM_CONTRIBUTOR_COUNT ="contributor_count" ;
    static final String PARAM_ORIGIN = "origin";
    static final String PARAM_KNOWLEDGE_LEVEL = "knowledgeLevel";
    static final String PARAM_SUBJECT = "subject" ;
    static final String PARAM_HOST_NAME = "host_name";
    static final String PARAM_AUTHORITY = "authority";
    static final String PARAM_SCHEME = "scheme";
    static final String PARAM_PROVIDER_URI = "provider_uri";
    static final String PARAM_HOST = "host";
    static final String PARAM_COUNT = "question_count";
    static final String PARAM_SUPPORTS = "supports" ;
    static final String PARAM_READER_NAME="reader_name";
    static final String PARAM_CONNECTED = "connected" ;
    static final String PARAM_STATE = "state";
    static final String PARAM_STEP = "step";
    /**
     * Key in the default preferences group; initialize reads it with default true and then writes
     * false.
     */
    static final String PREFERENCE_VAR_FIRST_INIT = "first_init";


    /**
     * Created on the first getInstance call and reused by every later call.
     */
    static Analytics instance;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Static and false by default, so until setEnable(true) is called every method that checks it
     * returns without logging.
     */
    static  boolean enable;
    @NonNull
    Handler handler;
    /**
     * Holds the last posted disposition runnable so the next call can cancel it before posting a
     * new one.
     */
    Runnable dispositionRunnable;
    /**
     * Holds the last posted focus runnable; logPageRequestFocus cancels it before posting a
     * replacement.
     */
    Runnable requestFocusRunnable;

    /**
     * Takes the application context from the given context, so the shared instance holds no
     * reference to an Activity.
     */
    private Analytics(@NonNull Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context.getApplicationContext());
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The context is used only on the first call; later calls return the existing instance and
     * ignore it. On creation the current enable flag is applied to Firebase collection, so a
     * setEnable call made before this one still takes effect.
     */
    public static Analytics getInstance(Context context) {
        if(instance!=null)
            return instance;
        instance=new Analytics(context);
        instance.mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
        return instance;
    }

    /**
     * Stores the flag for every gated method and, when the instance already exists, switches
     * Firebase collection on or off at once.
     */
    public static void setEnable(boolean enable) {
        Analytics.enable = enable;
        if (instance != null) {
            instance.mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
        }
    }

    public static boolean isEnable() {
        return enable;
    }

    /**
     * Passes the summary straight to fillBundle rather than to fillQSummaryBundle, so subject,
     * level and config parameters are not added here.
     */
    public void logQuestionEdition(@NonNull String origin, @NonNull QPackage qPackage) {
        if (!enable) return;
        QSummary summary = qPackage.getSummary();
        Bundle bundle = new Bundle();
        fillBundle(bundle, summary);
        bundle.putString(PARAM_ORIGIN, origin);
        mFirebaseAnalytics.logEvent(EVENT_QUESTION_EDITION, bundle);
    }

    /**
     * The cause is chosen in order: an aborted test gives "canceled" even if it also timed out,
     * then a timeout gives "timeout", otherwise "completed".
     */
    public void logTestFinished(@NonNull String origin, @NonNull TestManager testManager) {
        if (!enable) return;
        logTestFinished(origin,testManager.isTestAborted() ? "canceled" : testManager.isTestTimeOut() ? "timeout" : "completed",testManager);
    }

    /**
     * Private and not gated by enable, because its only caller checks the flag first.
     */
    private void logTestFinished(@NonNull String origin, @NonNull String cause, @NonNull TestManager testManager) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ORIGIN, origin);
        fillBundle(bundle, testManager);
        bundle.putString(PARAM_CAUSE, cause);
        mFirebaseAnalytics.logEvent(EVENT_TEST_FINISHED, bundle);
    }

    public void logTestStarted(@NonNull String origin, @NonNull Test test) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ORIGIN, origin);
        fillBundle(bundle, test);
        mFirebaseAnalytics.logEvent(EVENT_TEST_STARTED, bundle);
    }

    /**
     * The correction mode is read through a chain of getters; any exception along the chain,
     * including a null step, leaves mode at 0. The mode becomes part of the event name, so mode 2
     * logs "test_correction_2".
     */
    public void logRequestTestCorrection(@NonNull String origin, @Nullable TestManager testManager) {
        if (!enable) return;
        int mode=0;
        try {
            mode=testManager.getCurrentTest().getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        } catch (Exception e) {
            e.printStackTrace();
        }

        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ORIGIN, origin);
        fillBundle(bundle, testManager);
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_TEST_CORRECTION + "_" + mode, bundle);
    }

	public void logRequestTestReview(@NonNull String origin, @Nullable TestManager manager) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ORIGIN, origin);
        fillBundle(bundle, manager);
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_TEST_REVIEW, bundle);
    }

    public void logTestReset(@NonNull String origin, @NonNull Test test) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_ORIGIN, origin);
        fillBundle(bundle, test);
        mFirebaseAnalytics.logEvent(EVENT_TEST_STARTED, bundle);
    }

    /**
     * Adds the optional reader name, then sends the test's questionnaire summary through
     * fillQSummaryBundle for subject, level and config parameters.
     */
    private void fillBundle(Bundle bundle, Test test) {
        // The reader name is added only when the test carries a non-empty "quasatro_reader_name"
        // extra.
        String readerName=test.getStringExtra("quasatro_reader_name");
        if(!TextUtils.isEmpty(readerName))
            bundle.putString(PARAM_READER_NAME,readerName);
        fillQSummaryBundle(bundle, test.getQuestionnaire());
    }

    /**
     * Uses only the manager's current test.
     */
    private void fillBundle(Bundle bundle, TestManager testManager) {
        fillBundle(bundle,testManager.getCurrentTest());
    }

    /**
     * Reads the package at uri through the given system, fills the bundle from its summary, and
     * picks an event from the system and disposition. Editor saves and builds also update the
     * local Preferences counters. Any exception, from reading or from the counters, is caught and
     * printed, so the caller never sees a failure from this method.
     */
    public void logQPackageEvent(QSystem qSystem, int disposition, String uri) {
        if (!enable) return;
        try {
            Bundle bundle = new Bundle();
            // Only the disposition values 1, 3 and 4 are handled. Any other value returns without reading
            // the package.
            if ((disposition == 1) || (disposition == 4)||(disposition == 3)) {
                QPackage qPackage = qSystem.read(uri);
                fillBundle(bundle, qPackage);
                String event = null;
                // Systems are compared by identity against the singletons held by AndroidQuasatro.
                // For the package manager's system, disposition == 4 logs an install and 1 or 3 log an
                // update.
                if (qSystem == AndroidQuasatro.qpm().getSystem()) {
                    event = disposition == 4 ? EVENT_QPM_INSTALLED : EVENT_QPM_UPDATED;
                } else if (qSystem == AndroidQuasatro.reader().getSystem() && disposition == 4 && !AndroidQuasatro.reader().isIgnoredURI(uri)) {
                    event = EVENT_QCM_FILE_DETECTED;
                } else if (qSystem == AndroidQuasatro.editor().getSystem()) {
                    // For the editor system, 4 logs a creation and 3 updates the edit counters;
                    // disposition 1 returns at the else below.
                    if(disposition==4){
                        event = EVENT_QPROJECT_CREATED;
                    }else if(disposition==3){
                        // Per-title counts go to the edit-count group, while the running maximum
                        // and its package id go to the LOG group.
                        Preferences preferences = AndroidQuasatro.preferences(LOG_QP_EDIT_COUNT);
                        Preferences log = AndroidQuasatro.preferences(LOG);

                        int total=qPackage.getSummary().getConfig().getTotalQuestionCount();
                        preferences.save(qPackage.getSummary().getTitle(),total );
                        // Only a strictly higher total updates the maximum. With a stored maximum
                        // of 10, a total of 12 saves 12 and this package's id and sets the user
                        // property to "12"; a total of 10 or 8 saves only the per-title count.
                        if(total>log.loadInt(LOG_QP_MAX_QUESTION_EDITION_COUNT,0)){
                            log.save(LOG_QP_MAX_QUESTION_EDITION_COUNT,total);
                            log.save(LOG_QP_ID_WITH_MAX_QUESTION_EDITION_COUNT,qPackage.getSummary().getId());
                            setUserProperty(USER_PROPERTY_MAX_QUESTION_PER_CREATION_COUNT,""+getMaxQuestionPerCreationCount());
                        }
                    }else{
                        // Leaves before the final log, so an editor event with disposition 1
                        // records nothing.
                        return;
                    }

                } else if (disposition == 1) {
                    Preferences preferences = AndroidQuasatro.preferences(LOG_QP_BUILD_QA_COUNT);
                    int total=qPackage.getSummary().getConfig().getTotalQuestionCount();
                    // Keyed by title, so two packages sharing a title share one entry and the
                    // later build overwrites the earlier count.
                    preferences.save(qPackage.getSummary().getTitle(),total);
                    event = EVENT_QCM_FILE_BUILT;
                    // Content length is added only when FileIoInterface gives a file that exists;
                    // its value is the numeric part of FileUtils' size description in the "Kb"
                    // unit.
                    File contentFile= FileIoInterface.create(qPackage);
                    if(contentFile!=null&&contentFile.exists()){
                        bundle.putDouble(PARAM_CONTENT_LENGTH, FileUtils.toSizeDescription("Kb",contentFile,2).getValue());
                    }
                }
                // An editor event with disposition == 3 reaches here with a null event. Its counters are
                // saved, but no event is logged.
                if (!TextUtils.isEmpty(event))
                    mFirebaseAnalytics.logEvent(event, bundle);
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Any non-null value is turned into text by string concatenation, and null becomes the empty
     * string. A call with a String argument binds to the String overload below instead, which
     * skips empty keys. Neither overload checks the enable flag.
     */
    public void setUserProperty(String key, Object value) {
        if(value==null)value="";
        mFirebaseAnalytics.setUserProperty(key, "" + value);
    }

    /**
     * Empty or null ids are ignored, so a previously set Firebase user id stays in place.
     */
    public void setUserId(String userId) {
        if(TextUtils.isEmpty(userId))
            return;
        mFirebaseAnalytics.setUserId(userId);
    }
    /**
     * Only the key is checked; the value, null included, is passed on unchanged.
     */
    public void setUserProperty(String key, String value) {
        if(TextUtils.isEmpty(key))
            return;
        mFirebaseAnalytics.setUserProperty(key,value);
    }

    /**
     * Filled with the sum of all per-package play counts, see getTotalPlaySessionCount.
     */
    public static final String USER_PROPERTY_TOTAL_PLAY_SESSION_COUNT="qp_play_session_count";



    /**
     * The renamed flag is sent as a boolean parameter alongside the package summary fields.
     */
    public void logQPackageImport(String origin, QPackage qp, boolean renamed) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qp);
        bundle.putBoolean(PARAM_WAS_RENAMED, renamed);
        bundle.putString(PARAM_ORIGIN, origin);
        mFirebaseAnalytics.logEvent(EVENT_EDITOR_QPACKAGE_IMPORT, bundle);
    }

    /**
     * Forwards with a null class override, so Firebase keeps its default screen class.
     */
    public void setCurrentScreen(Activity activity, String screenName) {
        if (!enable) return;
        setCurrentScreen(activity, screenName, null);
    }

    /**
     * A negative disposition means no extra bundle; disposition 2 sends {disposition: 2} as extra,
     * while -1 sends null and the focus event carries only the content length.
     */
    public <T extends Focusable & ItemHolder<QPackage>> void logPageRequestFocus(Activity activity, T page, String screen, int disposition) {
        if (!enable) return;
        Bundle bundle=disposition>=0?new Bundle():null;
        if(disposition>=0){
            bundle.putInt(PARAM_DISPOSITION,disposition);
        }
        logPageRequestFocus(activity,page,screen,bundle);
    }

    public <T extends Focusable & ItemHolder<QPackage>> void logPageRequestFocus(Activity activity, T page, String screen) {
        if (!enable) return;
        logPageRequestFocus(activity,page,screen,null);
    }

    /**
     * Debounced: each call cancels the previous pending runnable and posts a new one 2000 ms
     * later, so only the last request within two seconds runs. When it runs it checks again that
     * the activity is not finishing and the page still has focus, so a page that lost focus in the
     * meantime logs nothing. The enable flag is checked when posting, not when the runnable runs.
     */
    public <T extends Focusable & ItemHolder<QPackage>> void logPageRequestFocus(final Activity activity, final T page, final String screen,final Bundle extra) {
        if (!enable) return;
        if(requestFocusRunnable!=null){
            handler.removeCallbacks(requestFocusRunnable);
        }
        requestFocusRunnable = new Runnable() {
            @Override
            public void run() {
                if (activity != null && (!activity.isFinishing())) {
                    try {
                        if (page != null && page.hasFocus()) {
                            // Falls back to the page's simple class name when no screen name was
                            // given.
                            String name = screen != null ? screen : page.getClass().getSimpleName();
                            mFirebaseAnalytics.setCurrentScreen(activity, name, null);
                            // The extra is copied into a new Bundle, so adding the content length
                            // does not change the caller's bundle.
                            Bundle bundle=extra!=null?new Bundle(extra):new Bundle();
                            // The page's item count is sent as content_length.
                            bundle.putInt(PARAM_CONTENT_LENGTH,page.getItemCount());
                            logQPackageContentPage(name,bundle);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        handler.postDelayed(requestFocusRunnable, 2000);
    }

    /**
     * Null packages are dropped before any bundle is built.
     */
    public void logRequestShare(String origin,QPackage qPackage){
        if (!enable) return;
        if (qPackage == null) return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY,getContentType(qPackage));
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_QPACKAGE_SHARE, bundle);
    }

    /**
     * Logs the screen name plus "_focus", so screen "lib" gives "lib_focus"; an empty name logs
     * nothing.
     */
    private void logQPackageContentPage(String screen, Bundle bundle) {
        if(TextUtils.isEmpty(screen))return;
        mFirebaseAnalytics.logEvent("" + screen+"_focus", bundle);
    }
    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        if (!enable) return;
        mFirebaseAnalytics.setCurrentScreen(activity,screenName,screenClassOverride);
    }
    /**
     * A QcmFile owned by the editor's system is a project, any other QcmFile is a qcm file, and
     * any package that is not a QcmFile gives "unknown".
     */
    private String getContentType(QPackage qPackage){
        if(qPackage instanceof QcmFile){
            if(qPackage.getSystem()==AndroidQuasatro.editor().getSystem()){
                return CONTENT_TYPE_PROJECT;
            }else {
                return CONTENT_TYPE_QCM_FILE;
            }
        }
        return "unknown";
    }
    /**
     * A null package or a null summary leaves the bundle untouched, so callers still log the event
     * with only their own parameters.
     */
    private void fillBundle(Bundle bundle, QPackage qp) {
        if(qp==null)return;
        QSummary summary = qp.getSummary();
        if (summary != null) {
            fillQSummaryBundle(bundle, summary);
        }
    }

    /**
     * Adds the summary's own fields through the matching fillBundle overload, then subject, level
     * and config parameters with fixed fallbacks. An exception is caught and printed, and the
     * fields already added stay, so a partially filled bundle is still logged.
     */
    private void fillQSummaryBundle(Bundle bundle, QSummary summary) {
        try {
            fillBundle(bundle, summary);
            bundle.putString(PARAM_SUBJECT, summary.hasSubject() ? summary.getSubject().getTitle() : "subject_undefined");
            bundle.putString(PARAM_KNOWLEDGE_LEVEL, summary.getLevel() != null ? summary.getLevel().getTitle() : "level_undefined");
            bundle.putBoolean(PARAM_CONFIG_RANDOMISE, summary.isRandomEnable());
            // Smart choice is false whenever the config is null.
            bundle.putBoolean(PARAM_CONFIG_SMART_CHOICE, summary.getConfig()!=null&&summary.getConfig().isSmartChoiceEnable());
            bundle.putString(PARAM_CONFIG_LANGUAGE, (summary.getConfig()!=null&&!TextUtils.isEmpty(summary.getConfig().getLanguage()))?summary.getConfig().getLanguage():"unknown");
            // Question count is 0 when the config is null.
            bundle.putInt(PARAM_COUNT,summary.getConfig()!=null?summary.getConfig().getTotalQuestionCount():0);
            bundle.putInt(PARAM_CONTRIBUTOR_COUNT,summary.getContributors()!=null?summary.getContributors().size():0);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Logs the registration event without parameters, then records the user's state and counters
     * through logUserStateChange.
     */
    public void logUserRegistered(User user) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_USER_REGISTERED, null);
        logUserStateChange(user);
    }

    /**
     * Sends the user id, or "unknown" when it is empty, and the gender as given or "unknown".
     * Email, photo, first name, bibliography and website are sent only as "true" or "false" for
     * presence, never their values. The disposition comes from the default preferences key
     * "disposition" with default 0. It ends by pushing the local counters as user properties.
     */
    public void logUserStateChange(User user) {
        if (!enable) return;
        if (user == null) return;
        mFirebaseAnalytics.setUserId(!TextUtils.isEmpty(user.getId())?user.getId():"unknown");
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_GENDER, !TextUtils.isEmpty(user.getGender())?user.getGender():"unknown");
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_EMAIL, "" + !TextUtils.isEmpty(user.getEmail()));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_HAS_PHOTO, ""+!TextUtils.isEmpty(user.getPictureUri()));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_HAS_FIRST_NAME, ""+!TextUtils.isEmpty(user.getFirstName()));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_HAS_BIBLIOGRAPHY, ""+!TextUtils.isEmpty(user.getBibliography()));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_HAS_WEBSITE, ""+!TextUtils.isEmpty(user.getWebSite()));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_QPM_DISPOSITION, ""+AndroidQuasatro.preferences().loadInt("disposition",0));
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_EXPOSED, ""+user.isExposed());
        mFirebaseAnalytics.logEvent(EVENT_USER_STATE_CHANGED, null);
       synchronizeUserAnalyticProperties();
    }

    /**
     * Null arguments return early despite the annotations. The content length is the number of
     * questionnaires the summary counts for that subject.
     */
    public void logQPackagePageSubjectFilterSelected(@NonNull Filterable<QPackage> page, @NonNull Subject subject, @NonNull QContentHandler.ContentSummary summary) {
        if (!enable) return;
        if(page==null||subject==null||summary==null)return;
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_PAGE_TITLE,page.getClass().getSimpleName());
        fillBundle(bundle, subject);
        bundle.putInt(PARAM_CONTENT_LENGTH,summary.getQuestionnaireCountForSubject(subject));
        mFirebaseAnalytics.logEvent(EVENT_PAGE_CONTENT_FILTERED,bundle);
    }

    /**
     * Logs a registration only on the first enabled run that also has a registered user. The flag
     * is written false even when no user is registered, so a user who registers later is never
     * logged from here. When disabled it returns before writing, so the flag stays true until an
     * enabled run.
     */
    public void initialize() {
        if(!enable)return;
        if (AndroidQuasatro.preferences().loadBoolean(PREFERENCE_VAR_FIRST_INIT, true) && AndroidQuasatro.hasRegisteredUser())
            logUserRegistered(AndroidQuasatro.getCurrentUser());
        AndroidQuasatro.preferences().save(PREFERENCE_VAR_FIRST_INIT, false);
    }

    /**
     * Saves both a per-platform and a global timestamp in the LOG group before logging, for
     * example "communication_time_facebook". The timestamps are saved only when enabled, because
     * the flag check comes first.
     */
    public void logCommunication(@Nullable String origin, @NonNull String webPlatform) {
        if (!enable) return;
        getLogPreferences().save("communication_time_"+webPlatform, System.currentTimeMillis());
        getLogPreferences().save("communication_time", System.currentTimeMillis());
        Bundle bundle=new Bundle();
        if(origin!=null)
            bundle.putString(PARAM_ORIGIN,origin);
        bundle.putString("method",webPlatform);
        mFirebaseAnalytics.logEvent(EVENT_COMMUNICATION, bundle);
    }

    /**
     * Returns -1 when no communication with that platform was recorded; not gated by enable.
     */
    public long getLastCommunicationTime(@NonNull String webPlatform) {
        return getLogPreferences().loadLong("communication_time_"+webPlatform,-1);
    }

    /**
     * Returns -1 when no communication was recorded on any platform.
     */
    public long getLastCommunicationTime() {
        return getLogPreferences().loadLong("communication_time",-1);
    }

    /**
     * The origin parameter is added only when it is not null.
     */
    public void logAppShare(String origin) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        if(origin!=null)
            bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_SHARE_AP_LINK, bundle);
    }

    /**
     * Same shape as logAppShare with the APK share event.
     */
    public void logApkShare(String origin) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        if(origin!=null)
            bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_SHARE_APK, bundle);
    }

    @Deprecated
    public void logRequestWebLinkCropping(String origin) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        if(origin!=null)
            bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_WEB_LINK_CROP, bundle);
    }

    public void logRequestPropositionTrueFalseShortcut() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_PROPOSITION_TRUE_FALSE_SHORTCUT, null);
    }

    /**
     * Works for any item that has both an icon and an id. A missing id or title is replaced by
     * "unknown_" plus the item's class name, and the title is lowercased. has_description is a
     * boolean set after trimming the description, while has_picture is the string "true" or
     * "false". Exceptions are caught and printed.
     */
    private <T extends IconItem & IDHolder> void fillBundle(Bundle logBundle, T item) {
        try {
            logBundle.putString(FirebaseAnalytics.Param.ITEM_ID, item != null && !TextUtils.isEmpty(item.getId()) ? item.getId() : "unknown_" + item.getClass().getSimpleName() + "_id");
            logBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item != null && !TextUtils.isEmpty(item.getTitle()) ? item.getTitle().toString().toLowerCase() : "unknown_" + item.getClass().getSimpleName() + "_title");
            logBundle.putBoolean(PARAM_HAS_DESCRIPTION, item!=null&&!TextUtils.isEmpty(TextUtils.trim(item.getDescription())));
            logBundle.putString(PARAM_HAS_PICTURE, (item!=null&&!TextUtils.isEmpty(item.getIconUri()))?"true":"false");
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses Android's TextUtils here; an empty value logs nothing.
     */
    public void logSystemEvent(String value) {
        if (!enable) return;
        if(android.text.TextUtils.isEmpty(value))return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_NAME,value);
        mFirebaseAnalytics.logEvent(EVENT_SYSTEM_EVENT, bundle);
    }

    /**
     * Also logs an edit when the subject's update timestamp is within 1000 ms of
     * System.currentTimeMillis; a subject updated 400 ms ago logs both events, one updated 5 s ago
     * logs only the selection.
     */
    public void logSubjectSelected(String origin, Subject subject){
        if (!enable) return;
        if(subject==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,subject);
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_SUBJECT_SELECTED, bundle);
        if(System.currentTimeMillis()-subject.getUpdatedAtTimeStamp()<=1000L){
            logSubjectEdited(origin,subject);
        }
    }

    /**
     * Subject fields come from the generic item fillBundle, plus the origin.
     */
    public void logSubjectEdited(String origin, Subject subject){
        if (!enable) return;
        if(subject==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,subject);
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_SUBJECT_EDITED, bundle);
    }

    /**
     * Same 1000 ms rule as logSubjectSelected: a level updated within the last second also logs an
     * edit.
     */
    public void logKnowledgeSelected(String origin, KnowledgeLevel level){
        if (!enable) return;
        if(level==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,level);
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_KNOWLEDGE_LEVEL_SELECTED, bundle);
        if(System.currentTimeMillis()-level.getUpdatedAtTimeStamp()<=1000L){
            logKnowledgeEdited(origin,level);
        }

    }

    public void logKnowledgeEdited(String origin, KnowledgeLevel level){
        if (!enable) return;
        if(level==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,level);
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_KNOWLEDGE_LEVEL_EDITED, bundle);
    }


    /**
     * Forwards step 0, so the event name ends with "_0".
     */
    @Deprecated
    public void logPlay(String origin, QPackage qPackage) {
        logPlay(origin,qPackage,0);

    }

    /**
     * Testing versus playing is decided by whether the package belongs to the editor's system. A
     * scheme starting with "http", such as "https", is added to the event name, and the step's
     * absolute value ends it: step -2 on an https package logs "test_play_https_2". After logging,
     * the play count for the package's summary id goes up by one.
     */
    public void logPlay(String origin,QPackage qPackage,int step) {
        if (!enable) return;
        if(qPackage==null)return;
        URI uri=QFileUtils.createURI(qPackage.getUriString());
        Bundle bundle = new Bundle();
            bundle.putString(PARAM_ORIGIN,origin);
            fillBundle(bundle, qPackage);
        String event =qPackage.getSystem()==AndroidQuasatro.editor().getSystem()?EVENT_TEST_TESTING:EVENT_TEST_PLAY;
            if(uri!=null&&!TextUtils.isEmpty(uri.getScheme())){
                bundle.putString(PARAM_SCHEME,uri.getScheme());
                if(uri.getScheme().startsWith("http")){
                    event +="_"+uri.getScheme();
                }
            }

            // The counter is incremented on every logged play, and getTotalQPlayedCount and
            // getTotalPlaySessionCount are derived from it.
            mFirebaseAnalytics.logEvent(event+"_"+Math.abs(step), bundle);
            Preferences preferences = AndroidQuasatro.preferences(LOG_QP_PLAY_COUNT);
            int nb = preferences.loadInt(qPackage.getSummary().getId(), 0);
            nb++;
            preferences.save(qPackage.getSummary().getId(), nb);
    }

    /**
     * Step 0 adds no suffix; step -1 logs "show_open_qp_encrypted_1".
     */
    public void logShowOpenProtectedQpAction(QPackage qPackage,int step) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
            mFirebaseAnalytics.logEvent(EVENT_SHOW_CAUTION_OPEN_QP_PROTECTED+(step!=0?"_"+Math.abs(step):""), bundle);
    }

    /**
     * Same suffix rule: 0 adds nothing, any other step adds "_" and its absolute value.
     */
    public void logPlayShowQpProtectedAction(QPackage qPackage,int step) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
            mFirebaseAnalytics.logEvent(EVENT_SHOW_CAUTION_PLAY_QP_PROTECTED+(step!=0?"_"+Math.abs(step):""), bundle);
    }

    /**
     * The origin is part of the event name, e.g. origin "x" logs "feature_nfd_x".
     */
    public void logFeatureNotFound(String origin,QPackage qPackage) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
            mFirebaseAnalytics.logEvent(EVENT_FEATURE_NOT_FOUND+"_"+origin, bundle);
    }

    public void logShowEditLock(QPackage qPackage) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
            mFirebaseAnalytics.logEvent(Analytics.EVENT_SHOW_CAUTION_EDIT_QP_LOCK, bundle);
    }

    public void logShowEditUnlock(QPackage qPackage) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
            mFirebaseAnalytics.logEvent(Analytics.EVENT_SHOW_CAUTION_EDIT_QP_LOCKED, bundle);
    }

    /**
     * The absolute value of p ends the event name.
     */
    public void logEditAudioOldOs(int p) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_OS_OBSOLETE+"_"+Math.abs(p),null);
    }

     /**
      * Package-private access to the LOG preferences group.
      */
     Preferences getLogPreferences() {
        return AndroidQuasatro.preferences(LOG);
    }

    /**
     * Counts entries, so this is the number of distinct package ids ever played, not the number of
     * plays.
     */
    public int getTotalQPlayedCount() {
        return AndroidQuasatro.preferences(LOG_QP_PLAY_COUNT).length();
    }

    /**
     * Sums the per-id play counts; ids played 3 and 2 times give 5. The raw Set cast gives typed
     * entries, and any exception, from parsing or from the cast, returns 0.
     */
    public int getTotalPlaySessionCount() {
        try {
            Set<Map.Entry<String, Object>> entrys = (Set) AndroidQuasatro.preferences(LOG_QP_PLAY_COUNT).getAll().entrySet();
            int t = 0;
            Iterator<Map.Entry<String, Object>> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                t += ToolKits.Word.parseInt(entry.getValue());
            }
            return t;
        }catch (Exception e){
            return 0;
        }
    }

    /**
     * Sums the stored per-title question totals; titles built with 10 and 15 questions give 25.
     * Any exception returns 0.
     */
    public int getTotalQPBuildCount() {
        try {
            Set<Map.Entry<String, Object>> entrys = (Set) AndroidQuasatro.preferences(LOG_QP_BUILD_QA_COUNT).getAll().entrySet();
            int t = 0;
            Iterator<Map.Entry<String, Object>> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                t += ToolKits.Word.parseInt(entry.getValue());
            }
            return t;
        }catch (Exception e){return 0;}
    }

    /**
     * An empty or null id gives 0 without reading preferences.
     */
    public int getQPlayedCount(String id) {
        if(TextUtils.isEmpty(id))return 0;
        return AndroidQuasatro.preferences(LOG_QP_PLAY_COUNT).loadInt(id,0);
    }

    /**
     * A null package or summary gives 0.
     */
    public int getQPlayedCount(QPackage qPackage) {
        if(qPackage!=null&&qPackage.getSummary()!=null){
            return getQPlayedCount(qPackage.getSummary().getId());
        }
        return 0;
    }

    public String getQPWithMaxQuestionEditedCount() {
        return AndroidQuasatro.preferences(LOG_QP_EDIT_COUNT).load(LOG_QP_ID_WITH_MAX_QUESTION_EDITION_COUNT);
    }

    /**
     * Counts the distinct titles saved by editor events with disposition 3.
     */
    public int getTotalQPCreatedCount() {
        return AndroidQuasatro.preferences(LOG_QP_EDIT_COUNT).length();
    }

    /**
     * Sums the per-title question counts of edited packages; two titles with 8 and 12 questions
     * give 20. Any exception returns 0.
     */
    public int getTotalQuestionInEditionCount() {
        try {
            Set<Map.Entry<String, Object>> entrys = (Set) AndroidQuasatro.preferences(LOG_QP_EDIT_COUNT).getAll().entrySet();
            int t = 0;
            Iterator<Map.Entry<String, Object>> iterator = entrys.iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Object> entry = iterator.next();
                t += ToolKits.Word.parseInt(entry.getValue());
            }
            return t;
        }catch (Exception e){
            return 0;
        }

    }

    /**
     * Reads the maximum kept by logQPackageEvent, 0 when none was stored.
     */
    public int getMaxQuestionPerCreationCount() {
        return AndroidQuasatro.preferences(LOG).loadInt(LOG_QP_MAX_QUESTION_EDITION_COUNT,0);
    }


    /**
     * Sends the URI's host, or the whole URI string when it has no host; a null URI logs nothing.
     */
    public void logRequestPreviewFromContentProvider(Uri uri) {
        if (!enable) return;
        if(uri==null)return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_PROVIDER_URI,uri!=null&&uri.getHost()!=null?uri.getHost():uri.toString());
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_PREVIEW_FROM_CONTENT_PROVIDER,bundle);
    }

    /**
     * The name is part of the event name, e.g. "shortcut_opened_main" for name "main".
     */
    public void logShortcutOpened(String name) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_SHORTCUT_OPENED+"_"+name,null);
    }

    /**
     * Debounced for 8000 ms: each call cancels the pending runnable, so several changes within
     * eight seconds log only the last disposition. The event is the origin plus "_dispo". The
     * enable flag is checked when posting, not when the runnable runs.
     */
    public void logPageDispositionChanged(final String origin, final int disposition) {
        if (!enable) return;
        if(dispositionRunnable!=null){
            handler.removeCallbacks(dispositionRunnable);
        }
        dispositionRunnable=new Runnable() {
            @Override
            public void run() {
                Bundle bundle=new Bundle();
                bundle.putInt(PARAM_DISPOSITION,disposition);
                mFirebaseAnalytics.logEvent(origin+"_dispo",bundle);
            }
        };
        handler.postDelayed(dispositionRunnable,8000);
    }

    public void logRequestShareFailed(String origin) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_QPACKAGE_SHARE_FAILED,bundle);
    }

    public void logCommunity(String origin) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_COMMUNITY,bundle);
    }

    public void logQPackageSaveCopy(String origin,QPackage qPackage,String resultResult) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        fillBundle(bundle, qPackage);
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_QPACKAGE_SHARE_FAILED, bundle);
    }

    /**
     * The origin is part of the event name, and no parameters are sent.
     */
    public void logStartQuestionImport(String origin) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_START_QUESTION_IMPORT+"_"+origin, null);
    }

    /**
     * The event name is "shown_" followed by the given event.
     */
    public void logFeedBackDisplayed(String origin, String event) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent("shown_"+event,bundle);
    }

    /**
     * The value becomes its absolute value first. connected is "true" or "false" from
     * Connectivity, or "unknown" when AndroidQuasatro has no instance. Event "rate" with v = -4
     * logs "rate_4" and sets user property "on_rate" to "4", replacing any earlier choice.
     */
    public void logFeedBackAction(String origin,String event, int v) {
        if (!enable) return;
        v=Math.abs(v);
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        bundle.putString(PARAM_CONNECTED,AndroidQuasatro.getInstance()!=null?""+ Connectivity.isConnected(AndroidQuasatro.getInstance()):"unknown");
        mFirebaseAnalytics.logEvent(""+event+"_"+v,bundle);
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_CHOICE_PREFIX+event,""+v);
    }
    /**
     * Same flow as logFeedBackAction: the absolute choice goes into both the event name and the
     * "on_"-prefixed user property.
     */
    public void logUserChoice(String origin,String event, int userChoice) {
        if (!enable) return;
        userChoice=Math.abs(userChoice);
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        bundle.putString(PARAM_CONNECTED,AndroidQuasatro.getInstance()!=null?""+ Connectivity.isConnected(AndroidQuasatro.getInstance()):"unknown");
        mFirebaseAnalytics.logEvent(""+event+"_"+userChoice,bundle);
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_CHOICE_PREFIX+event,""+userChoice);
    }

    public void logDiskGlobalScan() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_DISK_SCAN_GLOBAL,null);
    }
    /**
     * The absolute level is appended, so -1 logs "opinion_update_1".
     */
    public void logOpinionAboutLastUpdate(Integer level) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_OPINION_UPDATE +"_"+Math.abs(level),null);
    }

    /**
     * Forwards step 0.
     */
    public void logOnboardingFinishState(OnBoarding onBoarding,int state) {
        logOnboardingFinishState(onBoarding,state,0);
    }
    /**
     * State and step are sent as strings, and the event name is "obdg_", then the group, "_", and
     * the onboarding name.
     */
    public void logOnboardingFinishState(OnBoarding onBoarding,int state,int step) {
        if (!enable) return;
        Bundle bundle= new Bundle();
        bundle.putString(PARAM_STATE,""+state);
        bundle.putString(PARAM_STEP,""+step);
        mFirebaseAnalytics.logEvent("obdg_"+onBoarding.getGroup()+"_"+onBoarding.getName(),bundle);
    }

    public void logSystemEventOnboardingFinishState(OnBoarding onBoarding,int state) {
        logOnboardingFinishState(onBoarding,state,0);
    }
    public void logSystemEventOnboardingFinishState(OnBoarding onBoarding,int state,int step) {
        logSystemEvent("obdg_"+onBoarding.getGroup()+""+onBoarding.getName()+(state>0?"_"+state:"")+onBoarding.getName()+(step>0?"-"+step:""));
    }

    /**
     * The absolute state ends the event name.
     */
    public void logEmailUsWyNotCool(String origin,Integer state) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_EMAIL_US_PROPOSITION+"_"+Math.abs(state),bundle);
    }

    /**
     * Forwards a null subject, so no subject text is added to the event name.
     */
    public void logEmailUsForImprove(String origin, Integer p) {
        logEmailUsForImprove(origin,null,p);
    }

    /**
     * The subject and the absolute number are joined with no separator: subject "ui" and p 3 give
     * "email_us_for_improve_ui3", and an empty subject gives "email_us_for_improve_3".
     */
    public void logEmailUsForImprove(String origin, String subject, Integer p) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_EMAIL_US_FOR_IMPROVE+"_"+(TextUtils.isEmpty(subject)?"":subject)+ Math.abs(p), bundle);
    }

    /**
     * The migration methods below each log one fixed event name and differ only in that name.
     */
    public void logMigrationCompleted() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_COMPLETED, null);
    }

    /**
     * Sends the failed package count, 0 when the list is null.
     */
    public void logMigrationError(List<QPackage> faildPackageList) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        bundle.putInt(PARAM_COUNT,faildPackageList!=null?faildPackageList.size():0);
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_ERROR, bundle);
    }

    public void logMigrationErrorRetry() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_ERROR_RETRY, null);
    }

    public void logMigrationErrorAbandon() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_ERROR_ABANDONED, null);
    }

    public void logMigrationStarted() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_STARTED, null);
    }

    public void logMigrationFailed(Throwable e) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_FAILED, null);
    }

    public void logMigrationFailedRetry() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_FAILED_RETRY, null);
    }

    public void logMigrationFailedAbandon() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_FAILED_ABANDONED, null);
    }

    public void logMigrationCanceled() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_CANCELED, null);
    }

    public void logMigrationResumed() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_RESUMED, null);
    }

    public void logMigrationPaused() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_PAUSED, null);
    }

    public void logMigrationErrorNoChoice() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_ERROR_NO_CHOICE, null);
    }

    public void logMigrationFailedNoChoice() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_FAILED_NO_CHOICE, null);
    }

    public void logAutoMigration() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MIGRATION_AUTO, null);
    }

    @Deprecated
    public void logApplyPropositionShortcut() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_APPLY_PROP_SHORTCUT, null);
    }

    public void logManagePropositionShortcut() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_MANAGE_PROP_SHORTCUT, null);
    }

    public void logEditPropositionShortcut() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_EDIT_PROP_SHORTCUT, null);
    }

    public void logExerciseSpeaking() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent( EVENT_EXERCISE_SPEAKING, null);
    }


    /**
     * Reported as state "error" through logQAImportState, so share method "qxt" logs
     * "import_q_a_qxt_error".
     */
    public void logQAImportError(Throwable error, String shareMethod) {
        logQAImportState(shareMethod, "error");
    }

    /**
     * Share method and state are both part of the event name, and no parameters are sent.
     */
    public void logQAImportState(String shareMethod, String state){
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_Q_A_IMPORT_STATE + "_" + shareMethod+"_"+state, null);
    }

    /**
     * A negative result omits the count parameter; the event name is built as in logQAImportState.
     */
    public void logQAImportResultState(String shareMethod, String state,int result) {
        if (!enable) return;
        Bundle bundle=new Bundle();
        if(result>=0){
            bundle.putInt(PARAM_COUNT,result);
        }
        mFirebaseAnalytics.logEvent(EVENT_Q_A_IMPORT_STATE + "_" + shareMethod+"_"+state, bundle);
    }

    /**
     * Checked in order: a null or empty result is "empty" with count 0 even if e is set, then a
     * non-empty checkup exception is "invalid", else "success". Five results with a non-empty
     * exception log "import_q_a_<type>_invalid" with count 5. The enable check happens inside
     * logQAImportResultState.
     */
    public void logQAImportCompleted(List<Qcm> result, BuildTools.CheckupException e,String type) {
        if(result==null||result.isEmpty()){
            logQAImportResultState(type,"empty",0);
        }else if(e!=null&&!e.isEmpty()){
            logQAImportResultState(type,"invalid",result.size());
        }else{
            logQAImportResultState(type,"success",result.size());
        }
    }

    public void logQACleared() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_Q_A_CLEARED, null);
    }

    public void logQAImportQxtExplanation() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_Q_A_QXT_EXPLANATION, null);
    }

    /**
     * The origin of the request ends the event name.
     */
    public void logQAImportShowQxtDoc(String from) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_Q_A_SHOW_QXT_DOC+"_"+from, null);
    }

    /**
     * Logs the state "selected" for the chosen import type.
     */
    public void logQAImportTypeSelected(String from) {
        logQAImportState(from,"selected");
    }

    /**
     * Always uses the "qxt" method with state "ignore_invalid_qa".
     */
    public void logQAImportIgnoreInvalid() {
        logQAImportState("qxt","ignore_invalid_qa");
    }

    /**
     * The language code is part of the event name.
     */
    public void logUnknownLanguage(String lang) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_UNKNOWN_LANGUAGE+"_"+lang, null);
    }

    public void logWarningExternalStorageDetected() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_NO_EXTERNAL_STORAGE_DETECTED, null);
    }

    public void logDeleteFileFailed(QPackage qPackage) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_DELETE_FILE_FAILED, null);
    }

    public void logDeleteFileError(QPackage qPackage, Throwable e) {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_DELETE_FILE_ERROR, null);
    }

    /**
     * Every call sends a fixed float version parameter of 4.0.
     */
    public void logInterpreterUnSafe(int safety) {
        if (!enable) return;
        Bundle bundle= new Bundle();
        bundle.putFloat(PARAM_VERSION, 4.0F);
        // safety == 2 logs the obsolete event, and any other value logs the unsafe one.
        String event = safety == 2 ? EVENT_INTERPRETER_OBSOLETE : EVENT_INTERPRETER_UNSAFE;
        mFirebaseAnalytics.logEvent(event,bundle);
    }

    public void logRequestAppUpdate(String origin) {
        if (!enable) return;
        Bundle bundle= new Bundle();
        bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_INTERPRETER_REQUEST_GP_APP_UPDATE,bundle);
    }

    public void logShowChallengeModeExplanation() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_SHOW_CHALLENGE_EXPLANATION,null);
    }

    public void logChallengeModeReadMore() {
        if (!enable) return;
        mFirebaseAnalytics.logEvent(EVENT_CHALLENGE_MODE_READ_MORE,null);
    }

    /**
     * The mode and the step go into the event name, and unlike most methods here the step keeps
     * its sign: step -1 logs "set_play_mod_<mode>_-1".
     */
    public void logChangePlayMode(QPackage qPackage, String mode,int step) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,qPackage);
            mFirebaseAnalytics.logEvent(EVENT_CHANGE_PLAY_MODE+"_"+mode+"_"+step,bundle);
    }

    /**
     * The supports parameter is added only when the text is not empty.
     */
    public void logEditSupportedPlayMode(String supports) {
        if (!enable) return;
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(supports)) {
            bundle.putString(PARAM_SUPPORTS, supports);
        }
        mFirebaseAnalytics.logEvent(EVENT_EDIT_QP_SUPPORTS, bundle);
    }

    /**
     * Empty origin or target becomes "none"; the origin goes into the event name and the target
     * into a parameter.
     */
    public void logShowQPConfigExplanation(String origin, String target) {
        if (!enable) return;
        origin=TextUtils.isEmpty(origin)?"none":origin;
        target=TextUtils.isEmpty(target)?"none":target;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_TARGET,target);
        mFirebaseAnalytics.logEvent(EVENT_QP_CONF_DETAILS+"_"+origin,bundle);
    }

    public void logSubjectImageEditMenu(Subject subject) {
        if (!enable) return;
        if(subject==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,subject);
        mFirebaseAnalytics.logEvent(EVENT_SUBJECT_ICON_EDIT_MENU,bundle);
    }

    /**
     * Same checks as logSystemEvent, but logged under the system error event.
     */
    public void logSimpleError(String value) {
        if (!enable) return;
        if(android.text.TextUtils.isEmpty(value))return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_NAME,value);
        mFirebaseAnalytics.logEvent(EVENT_SYSTEM_ERROR, bundle);
    }

    /**
     * Exceptions from filling or logging are caught and printed.
     */
    public void logQcmFileWebDownload(QPackage qcmFile) {
        if (!enable) return;
        if(qcmFile==null)return;
        try {
            Bundle bundle = new Bundle();
            fillBundle(bundle, qcmFile);
            mFirebaseAnalytics.logEvent(EVENT_REQUEST_DOWNLOAD_WEB_PREVIEW,bundle);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * provider_uri is the host or, without one, the full URI string. Host, scheme and authority
     * are each added only when they are not empty.
     */
    public void logRequestPreviewFromWebLink(Uri uri) {
        if (!enable) return;
        if(uri==null)return;
        Bundle bundle=new Bundle();
        bundle.putString(PARAM_PROVIDER_URI,uri!=null&&uri.getHost()!=null?uri.getHost():uri.toString());
        if(!TextUtils.isEmpty(uri.getHost())){
            bundle.putString(PARAM_HOST,uri.getHost());
        }
        if(!TextUtils.isEmpty(uri.getScheme())){
            bundle.putString(PARAM_SCHEME,uri.getScheme());
        }
        if(!TextUtils.isEmpty(uri.getAuthority())){
            bundle.putString(PARAM_AUTHORITY,uri.getAuthority());
        }
        mFirebaseAnalytics.logEvent(EVENT_REQUEST_PREVIEW_FROM_WEB_LINK,bundle);
    }

    /**
     * Forwards a null origin, so no origin parameter is sent.
     */
    @Deprecated
    public void logShortcutAdded(QPackage qPackage, boolean added) {
        logShortcutAdded(null,qPackage,added);
    }

    /**
     * The boolean becomes part of the event name, e.g. "qp_desk_shcut_add_true"; the origin is
     * added only when not empty.
     */
    public void logShortcutAdded(String origin,QPackage qPackage, boolean added) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,qPackage);
        if(!TextUtils.isEmpty(origin))
            bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_QP_DESKTOP_SHORTCUT_ADDED+"_"+added,bundle);
    }

    /**
     * The origin is added only when it is not empty.
     */
    public void logShowAuthorInfo(String origin, QPackage qPackage) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,qPackage);
        if(!TextUtils.isEmpty(origin))
            bundle.putString(PARAM_ORIGIN,origin);
        mFirebaseAnalytics.logEvent(EVENT_SHOW_AUTHOR_INFO,bundle);
    }

    public void logShowContributionInfo(QPackage qPackage) {
        if (!enable) return;
        if(qPackage==null)return;
        Bundle bundle=new Bundle();
        fillBundle(bundle,qPackage);
        mFirebaseAnalytics.logEvent(EVENT_SHOW_CONTRIBUTION_INFO,bundle);
    }

    /**
     * Recomputes every local counter from Preferences and sends each one as a string user
     * property. It is not gated by enable, and logUserStateChange calls it after the user's
     * properties are set.
     */
    public void synchronizeUserAnalyticProperties() {
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_TOTAL_PLAYED_COUNT, "" + getTotalQPlayedCount());
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_TOTAL_PLAY_SESSION_COUNT, "" + getTotalPlaySessionCount());
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_TOTAL_BUILT_COUNT, "" + getTotalQPBuildCount());
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_TOTAL_CREATED_COUNT, "" + getTotalQPCreatedCount());
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_TOTAL_QUESTION_IN_EDITION_COUNT, "" + getTotalQuestionInEditionCount());
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_MAX_QUESTION_PER_CREATION_COUNT, "" + getMaxQuestionPerCreationCount());
    }
}
