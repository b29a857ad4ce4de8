/*
 * Builds the end-of-test result dialog and its text. show locks the host activity's orientation,
 * builds a non-cancelable AlertDialog around the text from getScoreMessage with quit, replay and
 * correct or review buttons, and restores the saved orientation when the dialog is cancelled,
 * which each button does first. getScoreMessage assembles the score, elapsed time, an optional
 * description, the marks policy description and the correction mode into one string. The saved
 * orientation and pending flag are static and shared, so a restore applies whatever the latest
 * setUpOrientation saved.
 */
package com.android.qmaker.exercise.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.android.qmaker.core.utils.HardCodedMarksPolicyDefinitionRepository;
import com.android.quasatro.core.interfaces.TestRunner;
import com.android.qmaker.exercise.R;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.utils.Rating;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

public class ScoreDialog extends DialogFragment {

    /**
     * Holds the requested orientation saved by setUpOrientation and is reset to 0 after a restore.
     */
    static int activityHostOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

    /**
     * Set by setUpOrientation and cleared by restoreOrientation.
     */
    static boolean orientationPending = true;

    public ScoreDialog() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        return super.onCreateDialog(savedInstanceState);
    }

    public static Dialog show(final Activity context, final TestRunner testInterface) {
        // The lock is taken before the dialog is built, so the screen cannot rotate while the
        // result is shown; the cancel listener undoes it.
        setUpOrientation(context);


        final TestManager mTestManager = testInterface.getTestManager();
        // Correction mode 1 labels the negative button as review; any other value labels it as
        // correct.
        final int corrMode = mTestManager.getCurrentTest().getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        final String message = getScoreMessage(context, mTestManager);

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(R.string.title_result)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(R.string.txt_quit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Each button cancels first, which fires the cancel listener below and
                        // restores the orientation before the button's action runs.
                        dialog.cancel();
                        testInterface.finish();
                    }
                })
                .setNeutralButton(R.string.action_replay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        // Replay resets only a started test; otherwise a message is shown and the
                        // host activity closes.
                        if (mTestManager.wasTestStarted()) {
                            mTestManager.resetTest();
                        } else {
                            Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_LONG).show();
                            context.finish();
                        }


                    }
                })
                .setNegativeButton(corrMode != 1 ? R.string.action_correct : R.string.action_review, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        if (testInterface != null)
                            testInterface.correct();
                    }
                });
        final AlertDialog alert = dialog.create();

        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                restoreOrientation(context);
            }
        });
        // Together with setCancelable(false), neither the back key nor an outside touch dismisses
        // the dialog, so only the three buttons close it and trigger the restore.
        alert.setCanceledOnTouchOutside(false);

        // The dialog is shown only on a live activity but is returned either way.
        if (context != null && !context.isFinishing())
            alert.show();
        return alert;
    }

    public static String getScoreMessage(Context context, TestManager mTestManager) {
        return getScoreMessage(context, mTestManager, null);
    }

    public static String getScoreMessage(Context context, TestManager mTestManager, String description) {
        final Test test = mTestManager.getCurrentTest();
        final Rating rating = mTestManager.getCurrentTest().getRating();
        final int corrMode = test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        // Mode 0 hides correction, and the correction section at the end of the message is then
        // skipped.
        final boolean corrHidden = corrMode == 0;
        final long duration = test.getElapsedTime();

        // The first two lines give the marks through adjustNumber, for example 12/20 after the
        // txt_score label, then the elapsed time formatted by timeToString.
        String message = context.getString(R.string.txt_score) + ": " + ToolKits.Word.adjustNumber(rating.getReachedMarks()) + "/" + ToolKits.Word.adjustNumber(rating.getMaximumMarks())
                + "\n" + context.getString(R.string.txt_time_past) + ": " + com.quasatro.core.utils.ToolKits.timeToString(duration);

        RatingPolicyDefinition marksPolicyDefinition = test.getQuestionnaireConfig().getRatingPolicyDefinition();


        if (!TextUtils.isEmpty(description)) {
            message += "\n\n" + description;
        }

        // Without a policy definition, the message warns that the default policy applies and shows
        // its description, looked up using the description of MarksPolicyDefinition.DEFAULT as the
        // id.
        if (null == marksPolicyDefinition) {
            message += "\n\n" + context.getString(R.string.message_error_no_marks_def_defined_when_editing);
            message += "\n" + context.getString(R.string.message_default_marks_policy_applied);

            String defaultDescription = new HardCodedMarksPolicyDefinitionRepository(context)
                    .findById(MarksPolicyDefinition.DEFAULT.getDescription()).getDescription();
            message += "\n\n" + context.getString(R.string.txt_marks_policy) + ":\n" + defaultDescription;
        } else {

            String policyDescription = marksPolicyDefinition.getDescription();

            // Compat policies keep an id in their title: the repository's description is used when
            // that id is found, else the title itself, and an empty result falls back to the
            // no-description message.
            if ("marks_policy_compat".equals(marksPolicyDefinition.getType())) {
                com.android.quasatro.core.interfaces.MarksPolicyDefinition editorDefinition
                        = new HardCodedMarksPolicyDefinitionRepository(context)
                        .findById(marksPolicyDefinition.getTitle());

                if (editorDefinition != null)
                    policyDescription = editorDefinition.getDescription();
                else
                    policyDescription = marksPolicyDefinition.getTitle();
            }
            if (TextUtils.isEmpty(policyDescription))
                policyDescription = context.getString(R.string.message_no_rating_policy_description);
            message += "\n\n" + context.getString(R.string.txt_marks_policy) + ":\n" + policyDescription;
        }


        // Mode 1 adds the readable mode name plus the not-proposed notice; any other non-zero mode
        // adds the name plus the partial-correction notice.
        if (!corrHidden) {
            message += "\n\n" + context.getString(R.string.txt_qcm_conf_show_correction) + ": " + com.android.quasatro.core.utils.ToolKits.getShowCorrectionModeHumanReadableValue(context, corrMode);
            if (corrMode == 1)
                message += "\n" + context.getString(R.string.message_correction_not_proposed);
            else
                message += "\n" + context.getString(R.string.message_correction_partial);

        }
        return message;

    }

    /**
     * Locks the orientation the screen has now. The previous requested orientation is saved for
     * restoreOrientation.
     */
    static int setUpOrientation(Activity context) {
        int or = context.getRequestedOrientation();
        context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);

        activityHostOrientation = or;
        // Set even when a restore is still pending, so the next restore uses the value saved here.
        orientationPending = true;
        return or;

    }

    static void restoreOrientation(Activity context) {
        // Acts only when an orientation is pending, then sets it to 0, so a second call does
        // nothing.
        if (orientationPending) {
            context.setRequestedOrientation(activityHostOrientation);
            activityHostOrientation = 0;
            orientationPending = false;
        }
    }


}
