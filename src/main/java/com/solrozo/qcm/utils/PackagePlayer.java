/*
 * Starts playback of a question package and puts up to three gates in front of it: a feature
 * check, unlocking an encrypted package, and, for non-anonymous surveys with repositories, one or
 * two form dialogs whose results become extras. Entry points funnel into playWithCheck, then
 * playChecked, and end in launchPlayer, either directly or later from a dialog callback, so a
 * false return also covers play that starts after user input. launchPlayer chooses the activity
 * from the configured play mode and then notifies a static, lock-guarded listener list. A
 * per-survey flag in the "QPackagePLayer" preference store records whether its form was completed.
 */
package com.solrozo.qcm.utils;

import quasatro.launch.QuasatroLauncher;

import app.callback.Callback2;

import app.storage.PreferenceStore;

import app.core.QuasatroApp;
import app.dialogs.QcmDialogs;
import app.engine.FeatureChecker;
import app.engine.FeedbackManager;
import app.resid.ResourceIds;
import app.util.FeatureSet;
import app.util.ParcelableHolder;
import app.survey.dialog.FormDialogs;

import android.content.Context;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.entities.Survey;

import tuple.Pair2;

import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PackagePlayer {
    /**
     * Shared by all callers; every read and change in this class happens while holding the list's
     * own lock.
     */
    static final List<PlayListener> listeners = new ArrayList();

    static PreferenceStore settings() {
        return QuasatroApp.getStorage("QPackagePLayer");
    }

    private static void notifyListeners(Context context, QPackage res, int playLevel, String configuratorName) {
        synchronized (listeners) {
            Iterator iterator = listeners.iterator();

            while (iterator.hasNext()) {
                PlayListener listener = (PlayListener) iterator.next();
                listener.onPlay(context, res, playLevel, configuratorName);
            }

        }
    }

    private static final boolean startPlayer(Context context, QPackage res, String configuratorName, String playConfigConfigurator, String password) {
        return launchPlayer(context, res, configuratorName, playConfigConfigurator, password, null);
    }

    private static final boolean launchPlayer(Context context, QPackage res, String configuratorName, String playConfigConfigurator, String password, Bundle extras) {
        // The play mode comes from the named play-settings configurator's config for this package.
        int playLevel = QcmMaker.getPlaySettingsConfigurator(playConfigConfigurator).getConfig(res).getPlayMode();
        QuasatroLauncher launcher = QcmMaker.getInstance2().createExerciseBuilder().addQuasatroBundle(extras).setPackage(res);
        // A password provider is added only for a non-empty password, so a package that is already
        // open launches without one.
        if (!StringUtils.isEmpty(password)) {
            launcher.addPasswordProvider(new PackageKeyProvider(password));
        }

        // Play mode 1 selects QuizActivity; any other value selects ExerciseActivity.
        if (playLevel == 1) {
            launcher.setActivityClass(QuizActivity.class);
        } else {
            launcher.setActivityClass(ExerciseActivity.class);
        }

        // Listeners are notified after the runner is requested, and the method returns true
        // unconditionally.
        launcher.getRunner(context);
        notifyListeners(context, res, playLevel, configuratorName);
        return true;
    }

    public static final boolean playDefault(Context context, QPackage res, String caller) {
        // Uses the play-settings configurator named "default" and no password.
        return playWithMode(context, res, caller, "default");
    }

    public static final boolean playWithMode(Context context, QPackage res, String caller, String playConfigConfigurator) {
        return playWithCheck(context, res, caller, playConfigConfigurator, null);
    }

    /**
     * A null package or context returns false, with a long toast shown when the context exists.
     */
    public static final boolean playWithCheck(final Context context, final QPackage res, final String caller, final String playConfigConfigurator, String password) {
        if (res != null && context != null) {
            if (context instanceof FragmentActivity) {
                final FragmentActivity activity = (FragmentActivity) context;
                // Only a FragmentActivity goes through the feature check. A non-empty result from
                // checkAndReport returns false at once and leaves the outcome to the callback:
                // code -2 calls rateOnPlayStore, -1 continues to playChecked, and any other code
                // or an empty diff does nothing.
                if (!FeatureChecker.checkAndReport(activity, QcmMaker.EntryMode.READER, res, new Callback2<Pair2<Integer, FeatureSet.FeatureDiff>>() {
                    @Override
                    public void onComplete(Pair2<Integer, FeatureSet.FeatureDiff> result) {
                        FeatureSet.FeatureDiff diff = result.second;
                        if (diff != null && !diff.isEmpty()) {
                            if (-2 == (Integer) result.first) {
                                FeedbackManager.rateOnPlayStore(activity);
                            } else if (-1 == (Integer) result.first) {
                                playChecked(context, res, caller, playConfigConfigurator, password);
                            }
                        }

                    }
                }).isEmpty()) {
                    return false;
                }
            }

            return playChecked(context, res, caller, playConfigConfigurator, password);
        } else {
            if (context != null) {
                ToastHelper.makeToastFromResource(context, ResourceIds.invalidPackageMessage, Toast.LENGTH_LONG).show();
            }

            return false;
        }
    }

    private static boolean playChecked(final Context context, final QPackage res, final String caller, final String playConfigConfigurator, String password) {
        // A package with no questions is offered for sharing instead of being played, but only in
        // SINGLE workspace mode; in other modes it goes on to play.
        if (res.getSummary().getConfig().getTotalQuestionCount() <= 0 && QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            if (context instanceof FragmentActivity) {
                QcmDialogs.createShareDialog((FragmentActivity) context, res, "QPackagePLayer");
            }

            return false;
        } else {
            if (!Quasatro.isEncryptionProtectionOpened(res)) {
                // Tries the remembered password first. On success, the recursive call finds the
                // protection open and takes the play branch with that password.
                if (res instanceof QcmFile) {
                    QPackageImpl iface = (QcmFile) res;
                    String microFormat = QcmMaker.getInstance2().getUserPasswordProvider().getIfFresh(iface);

                    try {
                        if (!StringUtils.isEmpty(microFormat) && iface.openEncryptionProtection(microFormat)) {
                            return playChecked(context, res, caller, playConfigConfigurator, microFormat);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached when no password was remembered, it failed to open the package, or the
                // package is not a QcmFile. Play can then start only from the unlock dialog, so
                // false is returned.
                confirmAndPlay(context, res, caller, playConfigConfigurator);
            } else {
                try {
                    // A package that is not a valid survey throws InvalidSurveyException and is
                    // simply played.
                    Survey survey = Survey.from(res);
                    // When forms are shown, play resumes from their callbacks, so false is
                    // returned here.
                    if (survey.getRepositoryCount() > 0 && !survey.isAnonymous() && requiresAgreement(context, survey, caller, playConfigConfigurator, password)) {
                        return false;
                    }
                } catch (Survey.InvalidSurveyException ignored) {
                }



                return startPlayer(context, res, caller, playConfigConfigurator, password);
            }

            return false;
        }
    }

    private static boolean requiresAgreement(final Context context, final Survey survey, final String caller, final String playConfigConfigurator, final String password) {
        // Outside a FragmentActivity no dialog can be shown, so returning false lets the caller
        // start play without the forms.
        if (!(context instanceof FragmentActivity)) {
            return false;
        } else {
            Repository repository = survey.getRepository(0);
            List<Form.Field> paramIdentities = repository.getIdentities().getEmptyFields();
            Form surveyForm = survey.getForm();
            // Keyed by the survey's signature, so each signature has its own flag, which reads
            // true until one of the form callbacks stores false.
            final String surveyFormKey = "survey_require_agreement_" + survey.getSummary().getLastComputedSignature();
            final ParcelableHolder requiresAgreement = new ParcelableHolder(settings().getBoolean(surveyFormKey, true));
            // Surveys built with tools older than 5.0, or with no empty identity fields, get a
            // single non-cancelable dialog for the survey form. Otherwise the repository's empty
            // identity fields are asked for first, and SurveyCallback chains on to the survey
            // form.
            if (survey.getSummary().getConfig().getBuildToolsVersion() < 5.0F) {
                FormDialogs.createFormDialogNoCancel((FragmentActivity) context, survey.getForm(), (Boolean) requiresAgreement.getValueOfType(Boolean.class), new Callback2<Form>() {
                    @Override
                    public void onComplete(Form result) {
                        settings().putBoolean(surveyFormKey, false);
                        Bundle extras = new Bundle(result.getContentMap());
                        resumePlay(context, survey, caller, playConfigConfigurator, password, extras);
                    }
                });
            } else if (!paramIdentities.isEmpty()) {
                FormDialogs.createFormDialog((FragmentActivity) context, repository, new Form(repository.getIdentities().getEmptyFields()), (Boolean) requiresAgreement.getValueOfType(Boolean.class), new SurveyCallback(surveyFormKey, surveyForm, context, requiresAgreement, survey, caller, playConfigConfigurator, password));
            } else {
                FormDialogs.createFormDialogNoCancel((FragmentActivity) context, survey.getForm(), (Boolean) requiresAgreement.getValueOfType(Boolean.class), new Callback2<Form>() {
                    @Override
                    public void onComplete(Form result) {
                        settings().putBoolean(surveyFormKey, false);
                        Bundle extras = new Bundle(result.getContentMap());
                        resumePlay(context, survey, caller, playConfigConfigurator, password, extras);
                    }
                });
            }

            return true;
        }
    }

    static void resumePlay(Context context, Survey survey, String configuratorName, String playConfigConfigurator, String password, Bundle extras) {
        // The survey itself is launched as the package, with the form contents as extras.
        launchPlayer(context, survey, configuratorName, playConfigConfigurator, password, extras);
    }

    /**
     * Duplicates are rejected with false. Only an index below size inserts in place; anything
     * else appends. With three listeners, index 2 inserts before the last one.
     */
    public static boolean insertListener(int index, PlayListener listener) {
        synchronized (listeners) {
            boolean added;
            if (!listeners.contains(listener)) {
                if (index >= 0 && index < listeners.size()) {
                    listeners.add(index, listener);
                } else {
                    listeners.add(listener);
                }

                added = true;
            } else {
                added = false;
            }

            return added;
        }
    }

    public static boolean addListener(PlayListener listener) {
        // -1 is never a valid index, so the listener is appended.
        return insertListener(-1, listener);
    }

    public static boolean removeListener(PlayListener listener) {
        synchronized (listeners) {
            // Returns whether the listener was registered.
            boolean removed = listeners.remove(listener);
            return removed;
        }
    }

    /**
     * Does nothing outside a FragmentActivity or when the activity is finishing.
     */
    private static void confirmAndPlay(Context context, final QPackage res, final String caller, final String playConfigConfigurator) {
        if (!(context instanceof FragmentActivity)) {
            return;
        }

        final FragmentActivity activity = (FragmentActivity) context;
        if (activity != null && !activity.isFinishing()) {
            final AnalyticsTracker checker = AnalyticsTracker.getInstance(activity);
            QcmDialogs.createUnlockDialog(activity, res, new Callback2<Pair2<String, Boolean>>() {
                @Override
                public void onComplete(Pair2<String, Boolean> passInfo) {
                    // Play starts only when the dialog reports success, using the password it
                    // returns; the analytics call runs either way, with a different code than the
                    // one logged on cancel.
                    if (passInfo.second) {
                        startPlayer(activity, res, caller, playConfigConfigurator, passInfo.first);
                    }

                    checker.logPlayEncrypted(res, -1);
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    checker.logPlayEncrypted(res, 4);
                }
            });
        }

    }

    /**
     * Called once per launch, while the list lock is held, with the resolved play mode and the
     * caller name passed as configuratorName.
     */
    public interface PlayListener {
        void onPlay(Context context, QPackage res, int playLevel, String configuratorName);
    }

    public static final boolean play(Context context, QPackage res, String caller, String playConfigConfigurator) {
        return playWithMode(context, res, caller, playConfigConfigurator);
    }
}
