/*
 * Builds and shows the end-of-test result dialog, whose message sums up score, elapsed time,
 * rating policy and correction mode, with buttons that finish the exercise, restart the test or
 * show the correction. createResultDialog gets its text from buildSummaryText, attaches the button
 * handlers, and adds show and dismiss listeners that lock the activity's orientation while the
 * dialog is up and restore it afterwards. The saved orientation and its pending flag are static,
 * so every dialog in the process shares them, and lockOrientation must run before
 * restoreOrientation for the restored value to be the activity's own. showResultDialog creates the
 * dialog, shows it unless the activity is null or finishing, and then applies the non-dismissable
 * button changes.
 */
package app.result;

import app.core.QuasatroApp;

import common.ExerciserHolder;

import app.util.MarksPolicyText;
import app.util.CommonUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ToolKits;

import app.exercise.callbacks.ExerciseViewProvider;

import app.resources.StringIds;

import app.util2.StringUtils;
import app.util2.StringUtils2;

public class ResultDialogFragment extends DialogFragment
{
    /**
     * Starts pending, so a restoreOrientation call before any lockOrientation still applies this
     * value.
     */
    static
    {
        savedOrientation = Configuration.ORIENTATION_PORTRAIT;
        orientationPending = true;
    }

    /**
     * Builds the end-of-test result dialog.
     */
    public static AlertDialog createResultDialog(Activity activity, ExerciserHolder holder, CopySheet copySheet, final boolean dismissable)
    {
        TestManager manager = holder.getTestManager();
        Test test = manager.getCurrentTest();
        // The correction mode is read once here and picks the negative button's label: mode 1 gets
        // its own label, and every other mode gets the default one.
        final int showCorrectionMode = test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();

        String message = buildSummaryText(activity, test, copySheet, null);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity)
                .setTitle(app.resources.StringIds.resultDialogTitle)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(app.resources.StringIds.positiveButtonLabel, (dialog, which) -> {
                    onPositiveClicked(holder, dialog, which);
                });

        ExerciseActivity.ExerciseSettings exerciseSettings = null;
        // Only an activity that implements ExerciseViewProvider can supply exercise settings. For
        // any other activity the settings stay null, and both the neutral and the negative buttons
        // are added.
        if(activity instanceof ExerciseViewProvider) {
            ExerciseViewProvider exerciseViewProvider = ((ExerciseViewProvider) activity);
            exerciseSettings = exerciseViewProvider.getExerciseView();
        }
        if (exerciseSettings == null || exerciseSettings.isAutoNextEnabled()) {
            builder.setNeutralButton(app.resources.StringIds.neutralButtonLabel, (dialog, which) -> {
                onNeutralClicked(manager, activity, dialog, which);
            });
        }
        if (exerciseSettings == null || exerciseSettings.isAutoFinishEnabled()) {
            // For example, mode 1 gives negativeButtonLabelCorrectionMode1, while mode 0 or 2
            // gives negativeButtonLabel.
            builder.setNegativeButton(showCorrectionMode != 1 ? app.resources.StringIds.negativeButtonLabel : app.resources.StringIds.negativeButtonLabelCorrectionMode1, (dialog, which) -> {
                onNegativeClicked(holder, dialog, which);
            });
        }
        AlertDialog dialog = builder.create();
        // The orientation is locked on show and restored on dismiss, so the screen keeps the
        // orientation it had while the result is visible.
        dialog.setOnShowListener((dialogInterface) -> {
            onShowDialog(activity, dialogInterface);
        });
        dialog.setOnDismissListener((dialogInterface) -> {
            onDismissDialog(activity, dialogInterface);
        });
        dialog.setCanceledOnTouchOutside(false);
        // A non-dismissable dialog hides the neutral button and relabels the negative one. The
        // null checks skip any button that getButton does not return, such as one never added
        // because the settings turned it off.
        if (!dismissable)
        {
            final View neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            final TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            if (neutralButton != null)
                neutralButton.setVisibility(View.GONE);

            if (negativeButton != null)
                negativeButton.setText(app.resources.StringIds.negativeButtonLabelNotDismissable);
        }
        return dialog;
    }

    public static String buildSummaryMessage(Activity activity, TestManager t, String additionalMessage)
    {
        // Takes the current test and its copy sheet from the manager and passes additionalMessage
        // through unchanged.
        return buildSummaryText(activity, t.getCurrentTest(), t.getTestCopySheet(), additionalMessage);
    }

    public static String buildSummaryText(Context context, Test test, CopySheet copySheet, String additionalMessage)
    {
        final Rating rating = copySheet.getRating();
        final int showCorrectionMode =  test.getQuestionnaire().getSummary().getConfig().getShowCorrectionMode();
        final boolean showCorrectionNothing = showCorrectionMode == 0;
        final long elapsedTime = test.getElapsedTime();
        // Reached and maximum marks are both formatted by doubleToString and then joined by a
        // slash after the score label.
        final String userMarks = StringUtils2.doubleToString(rating.getReachedMarks());
        final String userTotalMarks = StringUtils2.doubleToString(rating.getMaximumMarks());

        String message = context.getString(app.resources.StringIds.scoreLabel) + ": " + userMarks + "/" + userTotalMarks;
        message += "\n" + context.getString(app.resources.StringIds.elapsedTimeLabel) + ": " + ToolKits.timeToString(elapsedTime);

        RatingPolicyDefinition ratingPolicy = test.getQuestionnaireConfig().getRatingPolicyDefinition();

        // A null or empty extra message is skipped. Otherwise it sits after the elapsed time and
        // before the policy block, with a blank line on each side.
        if(!StringUtils.isEmpty(additionalMessage))
            message += "\n\n"+additionalMessage;

        // Without a policy definition, the text says so, adds a hint, and then shows the
        // description of the registry's default marks policy.
        if (ratingPolicy == null)
        {
            message += "\n\n" + context.getString(app.resources.StringIds.noRatingPolicyText);
            message += "\n" + context.getString(app.resources.StringIds.noRatingPolicyHint);
            // This relies on the marks policy registry holding a definition under the default policy's
            // description, because the result is dereferenced unchecked.
            MarksPolicyDefinition marksPolicyDefaultImpl = (MarksPolicyDefinition) QuasatroApp.getAppDirEngine().getMarksPolicyRegistry().get(MarksPolicyDefinition.DEFAULT.getDescription());
            message += "\n\n" + context.getString(app.resources.StringIds.ratingPolicyLabel) + ":\n" + marksPolicyDefaultImpl.getDescription();
        }
        else
        {
            String description = ratingPolicy.getDescription();
            // For simple policies the description is chosen in order. A non-empty stored
            // description that the policy prefers to embed gives the policy's own description.
            // Otherwise, a type version below 2 or a policy with no description gives generated
            // text. Otherwise, the stored description is kept. For example, version 1.5 with the
            // preference off gives the generated text from MarksPolicyText.
            if(SimpleRatingPolicy.TYPE_NAME.equals(ratingPolicy.getType()))
            {
                SimpleRatingPolicy policy = new SimpleRatingPolicy(ratingPolicy);
                boolean preferStoredDescription = policy.shouldPreferEmbeddedDescription();
                if(!StringUtils.isEmpty(description) && preferStoredDescription)
                    description = policy.getDescription();
                else if(policy.getTypeVersionNumber() < 2f || StringUtils.isEmpty(policy.getDescription()))
                    description = MarksPolicyText.describePolicy(context, policy);
            }else if("marks_policy_compat".equals(ratingPolicy.getType())) {
                // For the compat type, the title is the registry key. If the registry has no entry
                // under that title, the title itself becomes the description.
                MarksPolicyDefinition policyOption = (MarksPolicyDefinition) QuasatroApp.getAppDirEngine().getMarksPolicyRegistry().get(ratingPolicy.getTitle());
                if (policyOption != null)
                    description = policyOption.getDescription();
                else description = ratingPolicy.getTitle();
            }

            // Policies of any other type keep the definition's own description. Whatever
            // description is still empty here becomes a placeholder, so the policy label is never
            // followed by a blank line.
            if(StringUtils.isEmpty(description))
                description = context.getString(app.resources.StringIds.emptyPolicyDescription);

            message += "\n\n" + context.getString(app.resources.StringIds.ratingPolicyLabel) + ":\n" + description;
        }


        // Mode 0 adds nothing. Mode 1 adds the label and its own hint, and any other mode adds the
        // label and the general hint.
        if (!showCorrectionNothing)
        {
            message += "\n\n" + context.getString(app.resources.StringIds.showCorrectionLabel) + ": " + CommonUtils.getShowCorrectionLabel(context, showCorrectionMode);

            if(showCorrectionMode == 1)
                message += "\n" + context.getString(app.resources.StringIds.correctionMode1Text);
            else
                message += "\n" + context.getString(app.resources.StringIds.correctionModeOtherText);
        }

        return message;
    }

    private static void onPositiveClicked(ExerciserHolder holder, final DialogInterface dialogInterface, final int i1)
    {
        // The dialog is cancelled before the holder finishes, so the dismiss listener restores the
        // orientation first.
        dialogInterface.cancel();
        holder.finish();
    }

    private static void onNeutralClicked(TestManager t, Activity activity, DialogInterface dialogInterface, int i1)
    {
        dialogInterface.cancel();

        // A started test is reset, passing true, and the user stays in the activity. A test that
        // was never started shows a long toast and closes the activity instead.
        if (t.wasTestStarted())
            t.resetTest(true);
        else
        {
            ToastHelper.makeToastFromResource(activity, StringIds.testNotStartedMessage, Toast.LENGTH_LONG);
            activity.finish();
        }
    }

    private static void onNegativeClicked(ExerciserHolder holder, DialogInterface dialogInterface, int i1)
    {
        dialogInterface.cancel();
        // The holder is checked here, unlike in the positive handler, so a null holder only closes
        // the dialog.
        if (holder != null)
            holder.showCorrection();
    }

    private static void onShowDialog(final Activity act, DialogInterface dialogInterface)
    {
        lockOrientation(act);
    }

    private static void onDismissDialog(Activity act, DialogInterface dialog)
    {
        restoreOrientation(act);
    }

    /**
     * Set by lockOrientation to the activity's previously requested orientation. It is seeded by
     * the static initializer and set back to 0 once it has been restored.
     */
    static int savedOrientation;

    private static boolean orientationPending;

    // orientationPending tells whether an orientation is pending restore
    static void restoreOrientation(Activity act) {
        // Restores at most once per lock: after the first restore clears the flag, further
        // dismissals leave the activity's orientation alone.
        if (orientationPending)
        {
            act.setRequestedOrientation(savedOrientation);
            savedOrientation = 0;
            orientationPending = false;
        }
    }

    static int lockOrientation(Activity act)
    {
        // The previous requested orientation is captured before the lock, so restoreOrientation
        // can bring it back and callers get it as the return value.
        final int req = act.getRequestedOrientation();
        // The orientation the screen has now is kept.
        act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        savedOrientation = req;
        orientationPending = true;
        return req;
    }

    /**
     * Display the result dialog.
     */
    public static AlertDialog showResultDialog(Activity activity, ExerciserHolder holder, CopySheet copySheet, final boolean dismissable)
    {
        AlertDialog dialog = ResultDialogFragment.createResultDialog(activity, holder, copySheet, dismissable);
        // When the activity is null or finishing, the dialog is still built and returned but never
        // shown.
        final boolean finished = activity == null || activity.isFinishing();
        if (!finished)
            dialog.show();

        // Repeats the non-dismissable adjustments after show, with the same null checks for
        // buttons that are not returned.
        if (!dismissable)
        {
            final View neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            final TextView negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);

            if (neutralButton != null)
                neutralButton.setVisibility(View.GONE);

            if (negativeButton != null)
                negativeButton.setText(app.resources.StringIds.negativeButtonLabelNotDismissable);
        }
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Only delegates to DialogFragment. The result dialog itself is built by the static
        // methods above, not through this method.
        return super.onCreateDialog(savedInstanceState);
    }
}
