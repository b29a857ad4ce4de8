/*
 * Detects an app code change at startup, runs the one-time upgrade steps for the old code, and
 * tells registered listeners when the upgrade starts, progresses and completes.
 * initialize(QcmMaker) compares the stored last known code with the hard-coded current code 23. On
 * a mismatch it records the previous code and runs beginUpdate, then reports completion either
 * directly or, in the migration branch, from the migration's callback. updateProcessing stays true
 * until notifyUpdateCompleted runs, and the current code is saved at the end of every initialize,
 * so the steps run once per change. Listeners are notified in the iteration order of a concurrent
 * queue.
 */
package com.solrozo.qcm.managers;

import android.widget.Toast;

import com.android.quasatro.core.memories.FileCache;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.onboardings.ManageCompatibilityOnboarding;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.istat.freedev.processor.Process;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UpdateManager {

    public static final int VERSION_1_0_3 = 6;
    public static final int VERSION_1_0_5 = 8;
    public static final int VERSION_1_1_0 = 16;
    public static final int VERSION_1_1_4 = 20;
    public static final String TAG = "UpdateManager";

    static final String ENTRY_LAST_KNOW_CODE_VERSION = "last_know_code_version";
    static final String ENTRY_PREVIOUS_CODE_VERSION = "previous_code_version";
    static final String ENTRY_LAST_VERSION_UPDATE_AT = "last_version_update_at";

    static UpdateManager instance;
    /**
     * Iteration order here is the notification order; the positional register method rebuilds the
     * queue to change it.
     */
    final ConcurrentLinkedQueue<UpdateStateChangeListener> listeners = new ConcurrentLinkedQueue<>();
    QcmMaker context;
    /**
     * Volatile because isUpdateProcessing reads it while the migration branch clears it later from
     * its finish callback.
     */
    volatile boolean updateProcessing;

    private UpdateManager(QcmMaker con) {
        updateProcessing = false;
        context = con;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    /**
     * Each call builds a new instance and reruns the version check; since the current code is
     * saved at the end, a second call in a row finds no change.
     */
    public static UpdateManager initialize(QcmMaker context) {
        instance = new UpdateManager(context);
        instance.initialize();
        return instance;
    }

    public static UpdateManager getInstance() {
        return instance;
    }

    private void initialize() {
        // A missing entry defaults to 23, the current code, so a fresh install skips all upgrade
        // steps and only saves the code.
        int lastCodeVersion = getLastKnowVersion();
        final int previousVersion = lastCodeVersion;
        final int currentVersion = 23;
        if (lastCodeVersion != currentVersion) {
            context.getPreferences().save(ENTRY_PREVIOUS_CODE_VERSION, lastCodeVersion);
            updateProcessing = true;
            try {
                // beginUpdate returns false when completion will be reported by the migration's
                // callback, so completion is notified here only on true.
                if (beginUpdate(previousVersion, currentVersion)) {
                    notifyUpdateCompleted(previousVersion, currentVersion, true);

                }
            } catch (Exception exception) {
                // Any exception from the steps or the listeners is shown as a short toast and
                // reported as a failed completion, which also clears updateProcessing.
                if (context != null)
                    Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                notifyUpdateCompleted(previousVersion, currentVersion, false);
            }
        }
        // Saved even after a failure or while the migration is still running, so the next launch
        // finds no change and does not rerun the steps.
        context.getPreferences().save(ENTRY_LAST_KNOW_CODE_VERSION, currentVersion);

    }


    /**
     * Also stamps the completion time, which wasVersionUpdate later tests for, and clears
     * updateProcessing.
     */
    private void notifyUpdateCompleted(int from, int to, boolean isSuccess) {
        if (!listeners.isEmpty()) {
            for (UpdateStateChangeListener listener : listeners) {
                listener.onUpdateCompleted(from, to, isSuccess);
            }
        }
        context.getPreferences().save(ENTRY_LAST_VERSION_UPDATE_AT, System.currentTimeMillis());
        updateProcessing = false;
    }

    private void notifyUpdateProgress(int from, int to, int progress, int total, boolean isSuccess) {
        if (!listeners.isEmpty()) {
            for (UpdateStateChangeListener listener : listeners) {
                listener.onUpdateProgress(from, to, progress, total);
            }
        }

    }

    /**
     * Listeners hear onUpdateStarted before any step runs; the result of onUpdate is passed
     * through unchanged.
     */
    private boolean beginUpdate(int lastCode, int newCode) {
        if (!listeners.isEmpty()) {
            for (UpdateStateChangeListener listener : listeners) {
                listener.onUpdateStarted(lastCode, newCode);
            }
        }
        return onUpdate(lastCode, newCode);
    }

    /**
     * Branches are tested in sequence, and the first returns early, so a code below VERSION_1_0_5
     * gets only that block. Example: lastCode 10 moves the snapshots cache to drafts, then enters
     * the VERSION_1_1_0 block and returns false. lastCode 18 does the move, then requests feedback
     * and returns true.
     */
    private boolean onUpdate(final int lastCode, final int newCode) {
        boolean keepUpdate = false;


        if (lastCode < VERSION_1_0_5) {
            /**
             * We re initialize onboards and feedback
             */
            //onBoards and tutorial
            FeedbackManager feedbackManager = FeedbackManager.getInstance();

            // Matches when the lower-cased default locale language contains "pt"; keepUpdate stays
            // false otherwise and decides whether update_info and update_rating stay eligible.
            final String lanThage = Locale.getDefault().getLanguage().toLowerCase();
            final boolean isPortuguese = lanThage.contains("pt");
            if (isPortuguese) {
                feedbackManager.reset("update_info");
                feedbackManager.reset("update_rating");
                feedbackManager.updateLastFeedbackTimeAsNever();

                OnBoardingManager.reset("home", "overview");
                OnBoardingManager.reset("home", "overview");
                OnBoardingManager.reset("qcmfile_found_list", "overview");


                keepUpdate = true;

            }

            feedbackManager.setFeedbackEligible("update_info", keepUpdate);
            feedbackManager.setFeedbackEligible("update_rating", keepUpdate);
            return true;
        }

        if (lastCode < VERSION_1_1_4) {
            FileCache drafts = FileCache.newInstance(context, "snapshots");
            File rootDrafts = drafts.getRootDir();
            // Moves the snapshots cache directory onto the path of the drafts cache root
            // directory.
            rootDrafts.renameTo(FileCache.newInstance(context, "drafts").getRootDir());
            // The preference flag and the analytics event are recorded only when a sibling
            // distribution is reported.
            if (QcmMaker.hasSiblingDistribution()) {
                if (context != null) {
                    context.getPreferences().save("has_both_version", true);
                    QcmMaker.getAnalytics().logSystemEvent("std_pre_installed");

                }
            }
        }

        if (lastCode < VERSION_1_1_0) {
            ManageCompatibilityOnboarding.setEnable(true);

            // We re initialize onboards and feedback
            //onBoards and tutorial
            FeedbackManager feedbackManager = FeedbackManager.getInstance();

            final String lanThage = Locale.getDefault().getLanguage().toLowerCase();
            final boolean isSpanish = lanThage.contains("es");
            // Spanish locales get the localization_update onboarding reset and update_rating made
            // eligible; other locales call geopardise on that onboarding instead.
            if (isSpanish) {
                OnBoardingManager.reset("home", "localization_update");
                OnBoardingManager.reset("qcmfile_found_list", "overview");
            } else {
                OnBoardingManager.geopardise("home", "localization_update");
            }


            feedbackManager.reset("update_rating");
            feedbackManager.setFeedbackEligible("update_rating", isSpanish);

            feedbackManager.reset("update_info");
            feedbackManager.setFeedbackEligible("update_info", true);

            feedbackManager.requestForFeedbackAsSoonAsPossible();

            // Each migrated file reports progress as its index out of the file count; the finish
            // callback reports success only when the process exists and has succeeded.
            MigrationManager.getInstance()
                    .proceedQuiziEstGlobalMigration(QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_V3_AND_LOWER_COMPATIBILITY)
                    .addProgressionListener(new QuiziEstMigrationProcess.ProgressionListener() {
                        @Override
                        public void onProgress(List<QPackage> files, QPackage currentFile, int index, int state) {
                            notifyUpdateProgress(lastCode, newCode, index, files.size(), state == 1);
                        }
                    })
                    .finish(new Process.PromiseCallback<Process>() {
                        @Override
                        public void onPromise(Process process) {
                            notifyUpdateCompleted(lastCode, newCode, process != null && process.hasSucceed());
                        }
                    });

            // completion is notified once the migration finishes
            return false;
        }

        // Reached for any previous code at or above VERSION_1_1_0, including codes below
        // VERSION_1_1_4 after the cache move.
        FeedbackManager.getInstance().requestForFeedbackAsSoonAsPossible();


        return true;
    }

    public int getLastKnowVersion() {
        // Defaults to 23 when unset, the same value initialize uses as the current code.
        return context.getPreferences().loadInt(ENTRY_LAST_KNOW_CODE_VERSION, 23);
    }

    public long getLastVersionUpdateAt() {
        // Returns the current time when no completion has ever been recorded.
        return context.getPreferences().loadLong(ENTRY_LAST_VERSION_UPDATE_AT, System.currentTimeMillis());
    }

    public boolean wasVersionUpdate() {
        // True once any completion, successful or not, has been recorded.
        return context.getPreferences().contain(ENTRY_LAST_VERSION_UPDATE_AT);
    }

    public int getPreviousVersion() {
        // Written only on a code change, so before any change it reads the default 23.
        return context.getPreferences().loadInt(ENTRY_PREVIOUS_CODE_VERSION, 23);
    }


    public boolean isUpdateProcessing() {
        return updateProcessing;
    }

    public boolean registerUpdateStateChangeListener(UpdateStateChangeListener listener) {
        // Returns false for null or an already registered listener, so the same listener is never
        // notified twice.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
            return true;
        }
        return false;
    }

    /**
     * Rebuilds the queue with the listener at position. Example: [A,B,C] with new D at 1 gives
     * [A,D,B,C], and existing C at 0 gives [C,A,B]. An existing listener whose position is at or
     * past the size stays where it is, and a new listener past the end is appended.
     */
    public boolean registerUpdateStateChangeListener(UpdateStateChangeListener listener, int position) {
        if (listener != null) {
            List<UpdateStateChangeListener> invertListener = new ArrayList<>(listeners);
            if (listeners.contains(listener)) {
                if (position >= invertListener.size() || invertListener.indexOf(listener) == position)
                    return true;
                invertListener.remove(listener);
                invertListener.add(position, listener);
            } else {
                if (position < invertListener.size())
                    invertListener.add(position, listener);
                else
                    invertListener.add(listener);
            }
            listeners.clear();
            listeners.addAll(invertListener);
            return true;
        }

        return false;
    }

    public boolean unregisterUpdateStateChangeListener(UpdateStateChangeListener listener) {
        // Returns whether the listener was registered.
        return listeners.remove(listener);
    }

    public interface UpdateStateChangeListener {
        void onUpdateCompleted(int from, int to, boolean isSuccess);

        void onUpdateProgress(int from, int to, int progress, int total);

        void onUpdateStarted(int from, int to);
    }
}
