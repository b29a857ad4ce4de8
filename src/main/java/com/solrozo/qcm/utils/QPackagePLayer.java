/*
 * Starts playing a question package in a reader activity after a chain of gates, each of which may
 * stop the call and resume it later from a dialog or callback. The play overloads fill the session
 * tag and configurator name with "default". For a FragmentActivity the path is a feature check-up,
 * then opening protection with a stored password or a password dialog. Next comes a confirmation
 * dialog for non-anonymous surveys with repositories, and finally internalPlay. internalPlay
 * launches QuizActivity or ExerciseActivity and notifies the static listener list, which is
 * guarded by synchronizing on itself.
 */
package com.solrozo.qcm.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.reader.ReaderLauncher;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.memories.Preferences;
import com.android.qmaker.core.utils.QPackageFeatureChecker;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.engines.QcmMaker;
import app.engine.FeedbackManager;
import com.solrozo.qcm.managers.QPackageFeatureManager;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.survey.core.entities.Survey;

import istat.android.base.tools.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class QPackagePLayer {
    /**
     * Also used as the name of the preference store returned by getPreferences.
     */
    public static final String TAG = "QPackagePLayer";

    static final String PREF_KEY_SHOW_QUIZ_MODE_EXPLANATION = "show_explanation";

    /**
     * The package summary id is appended to this prefix, so the "don't show again" choice is kept
     * per questionnaire.
     */
    static final String PREF_KEY_SHOW_SURVEY_EXPLANATION = "show_survey_explanation";

    public static final boolean play(Context context, QPackage qPackage) {
        return play(context, qPackage, "default");
    }

    public static final boolean play(final Context context, final QPackage qPackage, final String sessionTagName) {
        return play(context, qPackage, sessionTagName, "default");
    }

    /**
     * Returns true only when the reader was launched during this call. False means play stopped,
     * or was handed to a dialog or callback that may still launch it.
     */
    public static final boolean play(final Context context, final QPackage qPackage, final String sessionTagName, final String playSettingConfiguratorName) {
        final FragmentActivity activity;
        if (context instanceof FragmentActivity) {
            activity = (FragmentActivity) context;
            // -2 sends the user to the store, -1 lets the reading go on
            if (!QPackageFeatureManager.
                    checkUp(activity, QcmMaker.EntryMode.READER, qPackage, new CompletionListener<Pair<Integer, QPackageFeatureChecker.CheckUpResult>>() {
                        @Override
                        public void onComplete(Pair<Integer, QPackageFeatureChecker.CheckUpResult> result) {
                            // By Java precedence this reads (second non-null and has an error) or
                            // first is -2. Any other code neither opens the store nor plays. A
                            // play started here calls internalPlay directly, so it skips the
                            // protection and survey steps below.
                            if (result.second != null && result.second.hasError() ||
                                    -2 == result.first)
                                FeedbackManager.startGooglePlay(activity);
                            else if (-1 == result.first)
                                internalPlay(context, qPackage, sessionTagName, playSettingConfiguratorName);
                        }
                    }).isSafe())
                return false;

            // A protected package first tries the password the provider returns for a QcmFile. An
            // empty password, a wrong one, an exception or a non-QcmFile package all fall through
            // to the password dialog, which resumes play itself.
            if (!Quasatro.isProtectionOpened(qPackage)) {
                if (qPackage instanceof QcmFile) {
                    QcmFile qcmFile = (QcmFile) qPackage;
                    final String password = QcmMaker.getInstance().getUserPasswordProvider().getPassword(qcmFile);
                    try {
                        if (!TextUtils.isEmpty(password)) {
                            if (qcmFile.openProtection(password)) {
                               return internalPlay(context, qPackage, sessionTagName, playSettingConfiguratorName);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                showOpenProtectionQpackageDialog(activity, qPackage, sessionTagName, playSettingConfiguratorName);
                return false;
            }
        }

        // A context that is not a FragmentActivity reaches this point without the check-up or
        // protection steps. If the package can't be read as a survey, the exception is printed and
        // play goes on normally.
        try {
            final Survey survey = Survey.from(qPackage);

            if (survey.getRepositoryCount() > 0 && !survey.isAnonymous()) {
                // A true result means the explanation dialog is showing and its Continue button
                // will start play, so this call reports false.
                if (showSurveyExplanation(context, survey, sessionTagName, playSettingConfiguratorName))
                    return false;
            }

        } catch (Survey.InvalidSurveyException e) {
           e.printStackTrace();
        }


        return internalPlay(context, qPackage, sessionTagName, playSettingConfiguratorName);
    }

    /**
     * Does nothing for a null or finishing activity, since the dialog needs a live one.
     * Confirmation plays the package; in both the confirm and cancel paths an analytics event is
     * logged, with code -1 or 4.
     */
    private static void showOpenProtectionQpackageDialog(FragmentActivity context, final QPackage qPackage,
                                                         final String sessionTagName, final String playSettingConfiguratorName) {
        if (context == null || context.isFinishing())
            return;
        final Analytics analytics = Analytics.getInstance(context);
        DialogFactory.showOpenProtectionQpackageDialog(context,
                qPackage,
                new CompletionListener<Pair<String, Boolean>>() {
                    @Override
                    public void onComplete(Pair<String, Boolean> result) {
                        if (result.second) {
                            internalPlay(context, qPackage, sessionTagName, playSettingConfiguratorName);
                        }

                        analytics.logPlayShowQpProtectedAction(qPackage, -1);
                    }
                }
        ).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                analytics.logPlayShowQpProtectedAction(qPackage, 4);
            }
        });
    }

    /**
     * Reads the play mode from the named configurator's config for this package. Mode 1 opens
     * QuizActivity and any other value opens ExerciseActivity. Listeners are notified after the
     * launch, and the method always reports true.
     */
    private static final boolean internalPlay(Context context, QPackage qPackage, String sessionTagName, String playSettingConfiguratorName) {
        int mode = QcmMaker.getPlaySettingConfigurator(playSettingConfiguratorName).getConfig(qPackage).getPlayMode();
        ReaderLauncher launcher = QcmMaker.reader().newLauncher().setQPackage(qPackage);
        if (mode == 1) {
            launcher.setReaderClass(QuizActivity.class);
        } else
            launcher.setReaderClass(ExerciseActivity.class);
        launcher.start(context);
        dispatchPlayEvent(context, qPackage, mode, sessionTagName);
        return true;
    }

    private static void dispatchPlayEvent(Context context, QPackage qPackage, int mode, String sessionTagName) {
        // Listeners are called in list order while the lock is held, so registration from other
        // threads waits until every listener has run.
        synchronized (listeners) {
            for (OnPlayStartListener p :
                    listeners) {
                p.onStartPlaying(context, qPackage, mode, sessionTagName);
            }
        }
    }

    /**
     * Reports true when DialogFactory returns a dialog, meaning the user must answer first. A null
     * result, or a context that is not a FragmentActivity, makes the caller play at once.
     */
    private static boolean showSurveyExplanation(final Context context, final Survey survey,
                                                 final String sessionTagName, final String playSettingConfiguratorName) {

        if (!(context instanceof FragmentActivity))
            return false;

        return DialogFactory.showDoesNotShowAgainCheckableMessageDialog(false, PREF_KEY_SHOW_SURVEY_EXPLANATION + survey.getQPackage().getSummary().getId(), new int[]{-1}, (FragmentActivity) context, R.drawable.ic_dialog_icon_white_send, context.getString(R.string.title_caution_qcmfile_survey_enable),
                context.getString(R.string.message_caution_qcmfile_survey_enable),
                context.getString(R.string.txt_always_continue_for_this_questionnaire),
                new String[]{context.getString(R.string.action_continue), context.getString(R.string.action_abandon)}, new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer response) {
                        // ~0 has every bit set, so the mask leaves the response unchanged. Only
                        // the positive button, Continue, starts the survey; Abandon does nothing.
                        if (((Integer) (response & ~0)) == DialogInterface.BUTTON_POSITIVE)
                            prepareSurvey(context, survey, sessionTagName, playSettingConfiguratorName);
                    }
                }) != null;
    }

    private static void prepareSurvey(final Context context, Survey survey, String sessionTagName, String playSettingConfiguratorName) {
        // The Survey itself is played as the package, so listeners receive the Survey object.
        internalPlay(context, survey, sessionTagName, playSettingConfiguratorName);
    }

    public static boolean registerOnPlayListener(OnPlayStartListener listener) {
        return registerOnPlayListener(-1, listener);
    }

    /**
     * Rejects a listener already present and returns false. An index inside [0, size) inserts
     * there; any other index appends. For example, with 3 listeners, index 1 puts the new one
     * second, while index 5 or -1 puts it last.
     */
    public static boolean registerOnPlayListener(int index, OnPlayStartListener listener) {
        synchronized (listeners) {
            if (listeners.contains(listener))
                return false;
            if (index >= 0 && index < listeners.size())
                listeners.add(index, listener);
            else
                listeners.add(listener);
            return true;
        }
    }

    public static boolean unregisterOnPlayListener(OnPlayStartListener listener) {
        synchronized (listeners) {
            // True only if the listener was registered.
            return listeners.remove(listener);
        }
    }

    private static Preferences getPreferences() {
        return QcmMaker.preferences(TAG);
    }

    public interface OnPlayStartListener {
        void onStartPlaying(Context context, QPackage qPackage, int mode, String sessionTagName);
    }

    /**
     * Shared by every caller of this class; all reads and writes synchronize on the list itself.
     */
    static final List<OnPlayStartListener> listeners = new ArrayList<>();
}
