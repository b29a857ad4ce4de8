/*
 * Runs one-time data migrations when the stored code version differs from the built-in version
 * 159, then records 159 as the new version. start builds the singleton and runs checkAndUpgrade,
 * which reads the last known version and calls migrate. migrate notifies listeners' onStart and
 * runs upgradeFrom, and checkAndUpgrade reports the outcome through notifyFinished. upgradeFrom
 * applies version-gated steps in a fixed order, touching preferences, feedback eligibility,
 * onboarding state, locale and caches, and some steps return early so later ones are skipped. A
 * true result means the work ended synchronously. A false result means an asynchronous project
 * load will call notifyFinished from its promise, so running stays set until then.
 */
package app.engine;

import promise.Promise;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import app.licence.BroadcastTask;
import app.licence.SaveTask;
import app.resid.ResourceIds;
import app.events2.BatchResult;
import app.storage.PrefsHelper;
import app.util.PermissionUtils;
import app.util2.FileUtils2;
import com.android.quasatro.core.memories.FileCache;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.onboardings.ManageCompatibilityOnboarding;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.TextCodec;
import com.solrozo.qcm.workers.MessagingService;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class VersionUpgrader {

    /**
     * Set only by start, so getInstance returns null and isInitialized returns false until start
     * has been called.
     */
    static VersionUpgrader instance;
    QcmMaker maker;
    /**
     * ConcurrentLinkedQueue iterators are weakly consistent, so listeners can be added or removed
     * from other threads while a notification loop is iterating.
     */
    final ConcurrentLinkedQueue<UpgradeListener> listeners= new ConcurrentLinkedQueue<>();
    /**
     * Volatile because it is set on the upgrade path and may be cleared from a promise callback
     * while other threads read it through isRunning or addListener.
     */
    volatile boolean running = false;
    private VersionUpgrader(QcmMaker maker) {
        this.maker = maker;
    }

    /**
     * Every registered listener gets onStart before any migration step runs, and upgradeFrom
     * receives the constant 159 as its target.
     */
    private boolean migrate(int oldVersion, int newVersion){
        if(!listeners.isEmpty()){
            for (UpgradeListener listener:listeners){
                listener.onStart(oldVersion, newVersion);
            }
        }
        return upgradeFrom(oldVersion, 159);
    }

    public static VersionUpgrader getInstance() {
        return instance;
    }

    /**
     * Replaces any earlier instance and runs the version check synchronously on the calling thread
     * before returning the new instance.
     */
    public static VersionUpgrader start(QcmMaker maker){
         (instance=new VersionUpgrader(maker)).checkAndUpgrade();
         return instance;
    }
    /**
     * The localized_state flag is written once, on the first run of this check, and is read later
     * by the translation step in upgradeFrom.
     */
    private void checkAndUpgrade(){
        if(!maker.createStorage().hasKey("localized_state")){
            maker.createStorage().putBooleanAsText("localized_state",QcmMaker.getInstance2().isSystemLocaleSupported());
        }
        // A missing version key is treated as a fresh install. The current version is stored and
        // also recorded as the first-install version, so the comparison below returns at once.
        if(!maker.createStorage().hasKey("last_know_code_version")){
            maker.createStorage().putInt("last_know_code_version", 159);
            markFirstInstall(159);
        }
        int oldVersion=getLastKnownCodeVersion();
        // Equal versions mean there is nothing to migrate, so running is never set and no listener
        // callback fires.
        if (oldVersion==159) return;
        running=true;
        try {

            // When migrate returns false, completion is reported later by the project-load
            // promise, so notifyFinished is not called here.
            if(migrate(oldVersion,159)) {
                notifyFinished(oldVersion,159,true);
            }
        } catch (Exception e) {
            if (maker!=null) {
                ToastHelper.makeToastFromResource(maker,ResourceIds.upgradeFailedMessage,Toast.LENGTH_SHORT).show();
            }
            notifyFinished(oldVersion,159,false);
        } finally {
            maker.createStorage().putInt("previous_code_version",oldVersion);
            maker.createStorage().putInt("last_know_code_version", 159);
        }

    }
    public static boolean isInitialized(){
        return instance!=null;
    }
    /**
     * Runs once the default component initializer's promise resolves, so it may execute after
     * checkAndUpgrade has returned. The access-manager part is skipped entirely when that manager
     * is not initialized.
     */
    private static void applyFeatureDefaults(int oldVersion,BatchResult result){
        if (AccessManager.isInitialized()){
            AccessManager manager=AccessManager.getInstance();
            // Both bounds are exclusive, so only versions 102 and 103 take this branch.
            if (101<oldVersion&&oldVersion<104){

                if (!Monetizer.isPremiumPointsActive()&&manager.getAmount()==0){
                    manager.getTotal();
                }
            }
            if (manager.hasPremium()){
                double premiumPoints=manager.getAmount();
                // premiumPoints keeps the value read before normalize, so a balance of -5 is
                // normalized and still counts as at most 50 in the check below.
                if (premiumPoints<0){
                    manager.normalize();
                }
                if (Monetizer.isPremiumPointsActive()&&premiumPoints<=50){
                    Monetizer.createSuggestionPromise();
                }
            }
        }
        // Only versions 146 and 147 with a valid licence get these gesture defaults. Keys the user
        // already set are left out of the bundle, so existing choices are kept.
        if(145<oldVersion&& oldVersion<148&&!QcmMaker.getInstance2().isLicenceInvalid()){
            PlayerSettings playerSettings=PlayerSettings.getInstance();
            Bundle bundle=new Bundle();
            if (!playerSettings.hasPreference("player_gesture_auto_swipe_pause_on_touch")){
                bundle.put("player_gesture_auto_swipe_pause_on_touch", true);
            }
            if (!playerSettings.hasPreference("player_gesture_swipe_to_move_next")){
                bundle.put("player_gesture_swipe_to_move_next", true);
            }
            playerSettings.savePreferences(bundle);
        }
    }
    /**
     * update_info eligibility follows licence validity, and update_rating eligibility follows
     * whether monetization is enabled. State is reset only for the eligible kinds, while both
     * flags are always written. Exceptions are printed and swallowed, so a failure here does not
     * reach the upgrade result.
     */
    private static void refreshUpdateFlags(BatchResult result){
        try{
            FeedbackManager feedbackManager =FeedbackManager.getInstance();
            boolean shouldCollectUpdateInfo = !QcmMaker.getInstance2().isLicenceInvalid();
            boolean shouldCollectUpdateRating = QcmMaker.getInstance2().isMonetizationEnabled();
            if (shouldCollectUpdateInfo){
                feedbackManager.resetFeedbackState("update_info");
            }
            if (shouldCollectUpdateRating){
                feedbackManager.resetFeedbackState("update_rating");
            }
            feedbackManager.setEligible("update_info", shouldCollectUpdateInfo);
            feedbackManager.setEligible("update_rating", shouldCollectUpdateRating);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Besides notifying listeners, this records the completion time read by getLastVersionUpdateAt
     * and hasLastVersionUpdate. It also clears running, so addListener stops replaying onStart.
     */
    private void notifyFinished(int oldVersion, int newVersion, boolean okStatus){
        if(!listeners.isEmpty()){
            for (UpgradeListener listener:listeners){
                listener.onComplete(oldVersion, newVersion, okStatus);
            }
        }
        maker.createStorage().putLong("last_version_update_at",System.currentTimeMillis());
        running=false;
    }
    /**
     * done and all carry the package position and the list size from the project load.
     */
    private void notifyProgress(int oldVersion, int newVersion, int done, int all ,boolean okStatus){
        if(!listeners.isEmpty()){
            for (UpgradeListener listener:listeners){
                listener.onProgress(oldVersion, newVersion, done, all);
            }
        }
    }
    private void markFirstInstall(int newVersion){
        maker.createStorage().putInt("first_install_code_version", newVersion);
    }
    /**
     * Steps run in source order, each gated by its own threshold, until one of them returns.
     * Example: from version 10 below Android 11, the <145, <113, <140, <65, <62, <55, <20, <24,
     * <33 and <27 blocks run. The <36 block is then skipped by its lower bound, and the <16 block
     * starts an asynchronous project load and returns false.
     */
    private boolean upgradeFrom(int oldVersion, int newVersion){
        // Feature defaults wait until component initialization finishes, while the cache directory
        // is cleared immediately on every migration.
        QcmMaker.getInstance2().getComponentInitializerDefault().then(v->applyFeatureDefaults(oldVersion,(BatchResult) v));
        FileUtils.clearDirectory(maker.getCacheDir());
        // stays true while no upgrade step has forced a feedback request
        boolean asIs = true;
        // Makes the mixed replay handler the active one and records simple as its default value.
        if (oldVersion<145){
            PrefsHelper prefsHelper = PlayerSettings.getInstance().getPreferences();
            prefsHelper.putBoolean("replay_handler_mixed", true);
            prefsHelper.putBoolean("replay_handler_simple", false);
            prefsHelper.putBoolean("replay_handler_advanced", false);
            prefsHelper.putBoolean("default_value_replay_handler_simple", true);

        }
        // Copies the no-network enforcement setting into the configuration and stores it, encoded
        // with TextCodec, under remote_config. Nothing is written when no configuration is loaded.
        if(oldVersion<113){
            QcmMaker qcmMaker =QcmMaker.getInstance2();
            MonetizationConfiguration configuration=qcmMaker.getMonetizationConfiguration();
            if (configuration!=null){
                PrefsHelper prefsHelper = qcmMaker.getPrefs("remote_config");
                configuration.setKeepPremiumPointMonetizationEnforcedAtStarting(configuration.getBoolean("keepPremiumPointMonetizationEnforcementAtStartingOnNoNetwork", false));
                prefsHelper.putString("monetizer_configuration", TextCodec.encode(configuration.toString()));
            }

        }
        if (oldVersion<140){
            AnalyticsTracker tracker = AnalyticsTracker.getInstance(maker);
            tracker.getLogStore().putLong("first_play_time", System.currentTimeMillis());
        }
        // checkAndUpgrade writes localized_state from the same isSystemLocaleSupported call before
        // this runs. A value written in this same run therefore satisfies both checks only if that
        // result changes between the two calls. In the usual case the branch needs a false stored
        // by an earlier run and a locale that is supported now.
        if(oldVersion>65&&!maker.createStorage().getBoolean("localized_state",true)){
           if(QcmMaker.getInstance2().isSystemLocaleSupported()){
               asIs=false;
               FeedbackManager feedbackManager =FeedbackManager.getInstance();
               feedbackManager.resetFeedbackState("update_translation_info");
               feedbackManager.setEligible("update_translation_info", true);
               feedbackManager.resetFeedbackState("update_translation_rating");
               feedbackManager.setEligible("update_translation_rating", true);
               OnBoardingManager.clearDone("home", "localization_update");
               OnBoardingManager.clearDone("home", "overview");
               OnBoardingManager.clearDone("home", "overview");
               OnBoardingManager.clearDone("qcmfile_found_list", "overview");
               feedbackManager.enableForceFeedback();
           }
        }
        // Resets the stored locale only when the system language contains it or de and differs
        // from the stored one. A missing stored locale defaults to the system language and so
        // never triggers the reset. Example: a system language of de with a stored en clears the
        // preference and re-applies the system locale.
        if(oldVersion<65) {
            Locale locale = QcmMaker.getSystemLocale();
            if (locale != null) {
                String language = locale.getLanguage().toLowerCase();
                String langCountry = locale.getLanguage().toLowerCase();
                String mainLanguage = QcmMaker.getInstance2().createStorage().getStringOr("locale", language).toLowerCase();
                boolean isImpeded = langCountry != null && (language.contains("it") || language.contains("de"));
                boolean isLocaleReversed = !language.equals(mainLanguage);
                if (isImpeded && isLocaleReversed) {
                    QcmMaker.getInstance2().createStorage().remove("locale");//clears locale preference
                    QcmMaker.getInstance2().setLocaleFromLocale(locale, false);
                    QcmMaker.getAnalytics().logSystemEventName("update_local_rebased_" + language);
                }
            }
            // On API 30 and above, both paths return true, so every later step is skipped. The
            // early return covers apps that keep all-files access with legacy external storage.
            // Otherwise the data storage is activated, and feedback is forced toward update_info
            // with store-rating prompts and invitations turned off.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                if (PermissionUtils.hasAllFilesPermission(maker)&& Environment.isExternalStorageLegacy()){
                    return true;
                }
                QcmMaker.getDataStorage().setActive(true);
                MessagingService.setSuppressed(false);
                FeedbackManager feedbackManager = FeedbackManager.getInstance();
                feedbackManager.resetFeedbackState("update_info");
                feedbackManager.setEligible("update_info", true);
                feedbackManager.setEligible("gplay_vote", false);
                feedbackManager.setEligible("gplay_rate_5_stars", false);
                feedbackManager.setInvitationAllowed(false);
                feedbackManager.setForceFeedback(true);
                AnalyticsTracker tracker = QcmMaker.getAnalytics();
                tracker.logSystemEventName("update_to_saf_ " + Build.VERSION.SDK_INT);
                tracker.setUserProperty("migrated_to_saf", Boolean.TRUE);
                QcmMaker.getInstance2().createStorage().putBooleanAsText("migrated_to_saf", true);
                return true;

            }
        }

        // The preferences file's last-modified time is written back into it as creation_time,
        // formatted with the default locale. Any error is printed and the remaining steps
        // continue.
        if(oldVersion<62){
            try{
                // The parent of the files dir is the app data dir; "quasatro.db" minus any "/" plus
                // "db_file" gives "quasatro.dbdb_file", the same preferences file opened below.
                File preferenceDataFile= new File(maker.getFilesDir().getParentFile(), "shared_prefs/"+"quasatro.dbdb_file.xml");
                if (preferenceDataFile.exists()){
                    long creationMills=preferenceDataFile.lastModified();
                    SharedPreferences.Editor editor=maker.getSharedPreferences("quasatro.db".replace("/","")+"db_file", Context.MODE_PRIVATE).edit();
                    editor.putString("creation_time",new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(creationMills)));
                    editor.apply();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }

        }

        if(oldVersion<55){
            // Installs that have engines but no chosen workspace mode are moved to DUAL, with
            // analytics disabled only around that call.
            if(!QcmMaker.hasWorkspaceMode()&&QcmMaker.getEngineRegistry().size()>0){
                AnalyticsTracker.setEnabled(false);
                QcmMaker.applyWorkspaceMode(QcmMaker.WorkspaceMode.DUAL,true);
                AnalyticsTracker.setEnabled(true);
            }
            // If switching to SINGLE is possible, update_info feedback is forced and the current
            // mode is logged. asIs becomes false, which skips markFeedbackShown at the end.
            if(QcmMaker.canSwitchWorkspaceMode(QcmMaker.WorkspaceMode.SINGLE)){
                asIs=false;
                FeedbackManager feedbackManager=FeedbackManager.getInstance();
                feedbackManager.resetFeedbackState("update_info");
                feedbackManager.setEligible("update_info",true);
                feedbackManager.enableForceFeedback();
                QcmMaker.getAnalytics().logSystemEventName("update_workspace_"+QcmMaker.getWorkspaceMode());
            }

        }
        // Reached only below API 30, because on newer systems the <65 block has already returned.
        // Eligibility for both update prompts follows whether the default language contains pt,
        // and the true return skips every later step.
        if (oldVersion<8){
            boolean isLocaleRelevant=false;
            String language = Locale.getDefault().getLanguage().toLowerCase();
            FeedbackManager feedbackManager = FeedbackManager.getInstance();
            if (language.contains("pt")){
                isLocaleRelevant = true;
                feedbackManager.resetFeedbackState("update_info");
                feedbackManager.resetFeedbackState("update_rating");
                feedbackManager.clearFeedbackHistory();
                OnBoardingManager.clearDone("home", "overview");
                OnBoardingManager.clearDone("home", "overview");
                OnBoardingManager.clearDone("qcmfile_found_list", "overview");

            }
            feedbackManager.setEligible("update_info",isLocaleRelevant);
            feedbackManager.setEligible("update_rating",isLocaleRelevant);
            return true;
        }
        // Runs before the <24 step, so the renamed snapshots content is included when drafts is
        // moved to the legacy cache location.
        if(oldVersion<20){
            FileCache.cacheOf(this.maker,"snapshots").asFile().renameTo(FileCache.cacheOf(this.maker,"drafts").asFile());
            if (QcmMaker.isStdSignedWithPro()&&maker!=null){
                maker.createStorage().putBooleanAsText("has_both_version",true);
                QcmMaker.getAnalytics().logSystemEventName("std_pre_installed");
            }
        }
        if (oldVersion<24){
            try {

                // Move failures are printed and do not stop the remaining steps.
                FileUtils2.moveDirectory(FileCache.cacheOf(this.maker,"drafts").asFile(),FileCache.legacyCacheOf(this.maker,"drafts").asFile());
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        // Both update prompts are made eligible here. For versions below 27, the deferred
        // refreshUpdateFlags call below later overwrites both flags from licence and monetization
        // state.
        if(oldVersion<33){
            FeedbackManager feedbackManager=FeedbackManager.getInstance();
            feedbackManager.resetFeedbackState("update_info");
            feedbackManager.resetFeedbackState("update_rating");
            feedbackManager.setEligible("update_info",true);
            feedbackManager.setEligible("update_rating",true);
            feedbackManager.clearFeedbackHistory();
        }
        if(oldVersion<27){
            QcmMaker.getInstance2().getComponentInitializerDefault().then(v->refreshUpdateFlags((BatchResult) v));
        }
        // The lower bound leaves versions below 16 to the next step. checkAndUpgrade advances the
        // stored version as soon as this returns false, while running stays true until the promise
        // callback calls notifyFinished.
        if(oldVersion<36&&oldVersion>=16){
             ProjectRepository.getInstance().loadProjectsAsync().addListener(new BroadcastTask.PackageListener() {
                @Override
                public void onPackage(List items, QPackage current, int pos, int nPassed) {
                    notifyProgress(oldVersion,newVersion,pos,items.size(),nPassed==1);
                }
            }).then(new Promise.PromiseCallback<Promise>() {
                 @Override
                 public void onPromise(Promise promise) {
                    notifyFinished(oldVersion,newVersion,promise!=null&&promise.isSuccessful());
                 }
             });
            // False tells checkAndUpgrade not to report completion itself, because the promise
            // callback does. asIs is never checked on this path.
            return false;

        }
        // The localization-update onboarding is reopened for Spanish and marked done otherwise.
        // update_info is always made eligible and feedback is forced before projects are loaded in
        // plain mode.
        if (oldVersion<16){
            ManageCompatibilityOnboarding.setEnable(true);
            FeedbackManager feedbackManager=FeedbackManager.getInstance();
            boolean isLocaleRelevant =Locale.getDefault().getLanguage().toLowerCase().contains("es");
            if (isLocaleRelevant){
                OnBoardingManager.clearDone("home", "localization_update");
                OnBoardingManager.clearDone("qcmfile_found_list", "overview");
            }
            else {
                OnBoardingManager.markDone("home", "localization_update");
            }
            feedbackManager.resetFeedbackState("update_rating");
            feedbackManager.setEligible("update_rating",isLocaleRelevant);
            feedbackManager.resetFeedbackState("update_info");
            feedbackManager.setEligible("update_info",true);
            feedbackManager.enableForceFeedback();
            ProjectRepository.getInstance().loadProjects(SaveTask.MODE_PLAIN).addListener(new SaveTask.SaveListener() {

                @Override
                public void onPackage(List items, QPackage current, int pos, int nPassed) {
                    notifyProgress(oldVersion,newVersion,pos,items.size(),nPassed==1);

                }
            }).then(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise promise) {
                    notifyFinished(oldVersion,newVersion,promise!=null&&promise.isSuccessful());
                }
            });
            return false;
        }
        // Reached only when no step returned early. Feedback is marked as shown unless the
        // translation or workspace step forced a request.
        if(asIs){
            FeedbackManager.getInstance().markFeedbackShown();
        }
        return true;
    }

    /**
     * Because the default is 159, a missing key reads as up to date.
     */
    public int getLastKnownCodeVersion(){
        return maker.createStorage().getInt("last_know_code_version", 159);
    }
    /**
     * Returns the current time when no migration has finished yet, so hasLastVersionUpdate is
     * needed to tell that case apart.
     */
    public long getLastVersionUpdateAt() {
        return maker.createStorage().getLong("last_version_update_at",System.currentTimeMillis());
    }
    /**
     * Falls back to the last known version, so before any migration both getters return the same
     * value.
     */
    public int getPreviousCodeVersion(){
        return maker.createStorage().getInt("previous_code_version",getLastKnownCodeVersion());
    }
    public boolean isRunning() {
        return running;
    }

    /**
     * While a migration is running, a new listener gets onStart immediately so it does not miss
     * the start, even when it is already registered. Null or duplicate listeners are not added,
     * and the method returns false for them.
     */
    public boolean addListener(VersionUpgrader.UpgradeListener listener){
        if(isRunning()&&listener!=null) {
            listener.onStart(getPreviousCodeVersion(), 159);
         }
        if (listener!=null&& !listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }



    @Override
    public String toString() {
        return super.toString();
    }

    public boolean removeListener(VersionUpgrader.UpgradeListener listener){
        return listeners.remove(listener);
    }
    /**
     * True once notifyFinished has run, since that is the only writer of this key in the class.
     */
    public boolean hasLastVersionUpdate(){
        return maker.createStorage().containsKey("last_version_update_at");
    }

    /**
     * onStart and the synchronous onComplete run on the thread that called start. onProgress and
     * the deferred onComplete come from the project-load callbacks.
     */
    public interface UpgradeListener {
        public void onStart(int oldVersion , int newVersion);
        public void onProgress(int oldVersion , int newVersion, int count,int fromTotal);
        public void onComplete(int oldVersion , int newVersion, boolean okStatus);
    }

}
