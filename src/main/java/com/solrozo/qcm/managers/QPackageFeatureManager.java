/*
 * Checks a QPackage's declared features against the feature strings this app supports, and records
 * which features a package actually uses. checkUp runs QPackageFeatureChecker with the reader or
 * editor list, chosen by entry mode. When the result is unsafe, the activity-bound variant also
 * shows an error or warning dialog and reports the dialog's value together with the result through
 * the callback. setUpUsedFeatures works in the other direction: it inspects the package's summary
 * extras, sound entries and question types, and registers the matching features in the summary.
 * Question-type features are built from one template by substituting "$type".
 */
package com.solrozo.qcm.managers;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.utils.QPackageFeatureChecker;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.Analytics;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import java.io.IOException;
import java.util.List;

public class QPackageFeatureManager {
    public static final String FEATURE_QUIZ_MODE = "quasatro.software.play.quiz:quizzer:1";
    public static final String FEATURE_EXAM_MODE = "quasatro.software.play.exam:exam-simulator:1";
    public static final String FEATURE_AUDIO_PLAYER = "quasatro.hardware.audio.player:audio-player:1";
    public static final String FEATURE_GROUP_QCM_TYPE_VIEW = "quasatro.software.handler.answer.type";
    /**
     * Template for question-type features: "$type" is replaced by a type name, so "open" gives
     * "quasatro.software.handler.answer.type:open:1:1".
     */
    public static final String CANVAS_QCM_TYPE_VIEW_FEATURE = FEATURE_GROUP_QCM_TYPE_VIEW + ":$type:1:1";

    /**
     * Features handled when reading: three mode features plus ten question-type features made from
     * the template. setUpUsedFeatures also passes this array to ignoreFeatures.
     */
    static final String[] FEATURES_SUPPORTED_READER = {
            FEATURE_QUIZ_MODE,
            FEATURE_EXAM_MODE,
            FEATURE_AUDIO_PLAYER,
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "select_each"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "open"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "select_all"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "enumerate_all"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "enumerate_each"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "match_all_column"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "match_each_column"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "put_in_order"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "fill_in_all_blank"),
            CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", "fill_in_each_blank"),
    };

    /**
     * The same array instance as the reader list, so editing and reading are checked against
     * identical features and any element change applies to both.
     */
    static final String[] FEATURES_SUPPORTED_EDITOR = FEATURES_SUPPORTED_READER;

    /**
     * Returns the check result at once. For an unsafe result it also shows a dialog, and the
     * callback fires later from that dialog, or immediately with -1 when a warning dialog is not
     * shown. A safe result never reaches the callback.
     */
    public static QPackageFeatureChecker.CheckUpResult checkUp(FragmentActivity activity, QcmMaker.EntryMode intent, final QPackage qPackage, CompletionListener<Pair<Integer, QPackageFeatureChecker.CheckUpResult>> callback) {
        // Any mode other than READER, null included, selects the editor list.
        QPackageFeatureChecker.CheckUpResult result = (intent == QcmMaker.EntryMode.READER ? QPackageFeatureChecker.withFeatureDescriptions(FEATURES_SUPPORTED_READER) :
                QPackageFeatureChecker.withFeatureDescriptions(FEATURES_SUPPORTED_EDITOR)).checkUp(qPackage);
        if (!result.isSafe())
            showUnsafeDialog(activity, intent, qPackage, result, callback);
        return result;
    }

    /**
     * Does nothing without a result or an activity. Errors take precedence over warnings. An
     * unsafe result that has neither errors nor warnings leaves the callback uncalled.
     */
    private static void showUnsafeDialog(final FragmentActivity activity, QcmMaker.EntryMode intent, final QPackage file, final QPackageFeatureChecker.CheckUpResult result, final CompletionListener<Pair<Integer, QPackageFeatureChecker.CheckUpResult>> callback) {
        if (result != null && activity != null)
            if (result.hasError()) {
                Analytics.getInstance(activity).logFeatureNotFound("error", file);
                final CompletionListener<Integer> listener = new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        if (callback != null)
                            callback.onComplete(new Pair<>(which, result));

                    }
                };
                // In editor mode the error dialog uses the may-not-edit title and offers continue
                // and update. In reader mode it uses the cannot-read title and offers update only,
                // so the value reported back refers to different button sets per mode.
                MessageDialog.show(activity, R.drawable.ic_action_white_error_outline, intent == QcmMaker.EntryMode.EDITOR ? activity.getString(R.string.title_waring_may_not_edit_properly_this_qcm_file) :
                                activity.getString(R.string.title_error_can_not_read_this_qcm_file),
                        intent == QcmMaker.EntryMode.EDITOR ? activity.getString(R.string.message_error_editing_features_required) : activity.getString(R.string.message_error_reading_features_required),
                        intent == QcmMaker.EntryMode.EDITOR ? new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_make_app_update)} : new String[]{activity.getString(R.string.action_make_app_update)}, listener);
            } else if (result.hasWarning()) {
                Analytics.getInstance(activity).logFeatureNotFound("warning", file);
                // The dialog below is keyed by a fixed prefix plus the package URI, so the
                // do-not-show-again choice applies per file. A null file falls back to the shared
                // "unknown_uri" key.
                final CompletionListener<Integer> listener = new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        if (callback != null)
                            callback.onComplete(new Pair<>(which, result));

                    }
                };
                // a null return means the dialog was not shown, so the listener is completed directly
                if (DialogFactory.showDoesNotShowAgainCheckableMessageDialog(false, DialogFactory.BOOLEAN_MEMORY_CACHE, "warning_features_unavailable:" + (file != null ? file.getUriString() : "unknown_uri"), null, activity, R.drawable.ic_action_white_warning_15, activity.getString(R.string.title_warning), activity.getString(R.string.message_warning_feature_unavailable), activity.getString(R.string.text_do_not_show_again_for_this_session), new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_make_app_update)}, listener) == null)
                    listener.onComplete(-1);
            }
    }

    /**
     * Rebuilds the summary's used-feature list from the package content and returns it. After
     * passing the reader list to ignoreFeatures, it adds quiz mode when the "supports" extra
     * equals "quiz" and the audio player when the "sounds" section is non-empty. Both mode
     * features get an extra ":1" suffix, so quiz mode becomes "...:quizzer:1:1". A null context
     * leaves every description null.
     */
    public static List<QSummary.Feature> setUpUsedFeatures(Context context, QPackage qp) throws IOException {
        QSummary summary = qp.getSummary();
        summary.ignoreFeatures(FEATURES_SUPPORTED_READER);
        if ("quiz".equals(summary.getStringExtra("supports")))
            summary.useFeature(QSummary.Feature.create(FEATURE_QUIZ_MODE + ":1", context != null ? context.getString(R.string.txt_feature_description_quiz) : null));
        List<QPackage.Section.Entry> sounds = qp.getResource().getEntries("sounds");
        if (sounds != null && !sounds.isEmpty())
            summary.useFeature(QSummary.Feature.create(FEATURE_AUDIO_PLAYER + ":1", context != null ? context.getString(R.string.txt_feature_description_audio_player) : null));
        // Questions are visited only when the config reports at least one question. A type of
        // "open" yields "quasatro.software.handler.answer.type:open:1:1".
        if (summary.getConfig().getTotalQuestionCount() > 0)
            for (Qcm qcm : qp.getQuestionnaire().getQcms()) {
                String t = qcm.getType();
                // A null or empty type and "auto" add no feature. Repeated types call useFeature
                // again for each question.
                if (!TextUtils.isEmpty(t) && !"auto".equals(t))
                    summary.useFeature(QSummary.Feature.create(CANVAS_QCM_TYPE_VIEW_FEATURE.replace("$type", qcm.getType()), context != null ? context.getString(R.string.txt_feature_description_qcm_type, t) : null));
            }
        return summary.getUsedFeatures();
    }

    /**
     * Same check and list choice as the activity variant, but with no dialog, analytics or
     * callback.
     */
    public static QPackageFeatureChecker.CheckUpResult checkUp(QcmMaker.EntryMode module, QPackage qPackage) {
        return (module == QcmMaker.EntryMode.READER ? QPackageFeatureChecker.withFeatureDescriptions(FEATURES_SUPPORTED_READER) :
                QPackageFeatureChecker.withFeatureDescriptions(FEATURES_SUPPORTED_EDITOR)).checkUp(qPackage);
    }

    /**
     * True as soon as one error feature's group equals FEATURE_GROUP_QCM_TYPE_VIEW. Returns false
     * when there are no errors.
     */
    private static boolean assertRequireProfessionalEditorFeature(QPackageFeatureChecker.CheckUpResult result) {
        for (QSummary.Feature feature : result.getErrors())
            if (FEATURE_GROUP_QCM_TYPE_VIEW.equals(feature.getGroup()))
                return true;
        return false;
    }
}
