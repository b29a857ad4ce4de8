/*
 * Builds the test result dialog and wires its neutral button to retake the test, either by
 * resetting directly or by opening a simple retake sheet or an advanced play-mode sheet.
 * buildReplayDialog shows the result dialog and attaches onRetakeClicked. That method either
 * resets through the TestManager or calls chooseTestHandler, which picks createAdvancedHandler or
 * createSimpleHandler from the execution mode and the questionnaire's play-mode bit. When a sheet
 * is shown, the result dialog is dismissed and is shown again once the sheet is dismissed.
 */
package app.dialogs;

import com.quasatro.core.interfaces.Callback;
import common.ExerciserHolder;
import app.dialog.BaseBottomSheetDialog;
import app.engine.PlayModes;
import app.events2.EventBus;
import app.resources.StringIds;
import app.result.ResultDialogFragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.utils.Rating;

public abstract class TestRetakeDialogs {
    /**
     * The result handler forwards arg to the callback and returns false. The sheet is shown only
     * if the fragment manager has not saved its state, and it is returned either way.
     */
    public static BaseBottomSheetDialog createAdvancedHandler(FragmentActivity context, TestManager testManager, Callback result, CopySheet copySheet) {
        PlayModeDialog dialog = new PlayModeDialog();
        dialog.setCopySheet(copySheet);
        dialog.setTestManager(testManager);

        if (result != null)
            dialog.addResultHandler((arg, ignored) -> {
                result.onComplete(arg);
                return false;
            });

        dialog.setResetHandled(false);
        FragmentManager manager = context.getSupportFragmentManager();
        // When isStateSaved() is true the dialog is built but not shown, and it is still returned to the
        // caller.
        if (!manager.isStateSaved())
            dialog.show(manager, "advanced_test_handler");

        return dialog;
    }

    /**
     * Same setup as the advanced handler but with a RetakeDialog, no reset flag and a different
     * fragment tag.
     */
    public static BaseBottomSheetDialog createSimpleHandler(FragmentActivity context, TestManager testManager, Callback result, CopySheet sheet) {
        RetakeDialog dialog = new RetakeDialog();
        dialog.setCopySheet(sheet);
        dialog.setTestManager(testManager);

        if (result != null)
            dialog.addResultHandler((arg, ignored) -> {
                result.onComplete(arg);
                return false;
            });

        FragmentManager manager = context.getSupportFragmentManager();
        if (!manager.isStateSaved())
            dialog.show(manager, "simple_test_handler");

        return dialog;
    }

    public static BaseBottomSheetDialog chooseTestHandler(
            FragmentActivity context,
            TestManager testManager,
            Callback result,
            CopySheet copySheet,
            TestDialogBase.ExecutionMode mode
    ) {
        // Decision: ADVANCED gives the advanced sheet and SIMPLE gives the simple one. A null mode
        // gives the advanced sheet unless the 8 bit is set. For example, modes 12 with a null mode
        // gives the simple sheet, and modes 4 gives the advanced sheet.
        int modes = PlayModes.modeFromSummary(testManager.getCurrentTest().getOriginalQuestionnaire());
        boolean hasPlayModeFeature = (modes & 8) == 8;
        if (mode == TestDialogBase.ExecutionMode.ADVANCED ||
                (!hasPlayModeFeature && mode != TestDialogBase.ExecutionMode.SIMPLE)) {
            return createAdvancedHandler(
                    context,
                    testManager,
                    result,
                    copySheet == null ? testManager.getTestCopySheet() : copySheet
            );
        }

        //by default retake show the simple retake mode for simple qcm's

        return createSimpleHandler(
                context,
                testManager,
                result,
                copySheet == null ? testManager.getTestCopySheet() : copySheet
        );
    }

    /**
     * Matches the dismiss-listener shape; di is not used, and the result dialog is shown again.
     */
    private static void showDialog(AlertDialog dialog, DialogInterface di) {
        dialog.show();
    }

    private static void onRetakeClicked(
            ExerciserHolder exerciser,
            CopySheet copySheet,
            TestDialogBase.ExecutionMode executionMode,
            FragmentActivity activity,
            AlertDialog resultDialog,
            View view
    ) {
        TestManager testManager = exerciser.getTestManager();
        Rating rating = copySheet.getRating();
        // The test resets with no sheet when the mode is SIMPLE and the rating is total, or when
        // the mode is null and the rating is total or has zero successes. ADVANCED therefore
        // always opens a sheet.
        if (executionMode == TestDialogBase.ExecutionMode.SIMPLE && rating.isTotal()
                || (executionMode == null && (rating.isTotal() || rating.getSuccessCount() == 0))
        ) {
            //reset the test without any dialog
            testManager.resetTest(true);
        } else {
            BaseBottomSheetDialog dialog = chooseTestHandler(
                    activity,
                    exerciser.getTestManager(),
                    null,
                    copySheet,
                    executionMode
            );
            // Dismissing the sheet brings the result dialog back, and the event lets listeners see
            // the sheet that was shown.
            dialog.setOnDismissListener(di -> showDialog(resultDialog, di));
            EventBus.getInstance().publish(
                    "test_retake_handler_shown",
                    exerciser, copySheet, executionMode, dialog, activity
            );
        }

        // The result dialog is dismissed in both branches, because the reset or the sheet replaces
        // it.
        resultDialog.dismiss();
    }


    /**
     * @param context
     * @param exerciser      used to retrieve the test manager
     * @param copySheet      give access to the copySheet or result replayed
     * @param execution      may prevent the use of the advanced retake tool
     * @return the result dialog
     */
    public static AlertDialog createReplayDialog(
            @NonNull FragmentActivity context,
            @NonNull ExerciserHolder exerciser,
            @NonNull CopySheet copySheet,
            @Nullable TestDialogBase.ExecutionMode execution
    ) {
        // Same as buildReplayDialog with showReportFlag set to true.
        return buildReplayDialog(context, exerciser, copySheet, execution, true);
    }

    /**
     * @param context        The activity context
     * @param exerciser      The exerciser holder
     * @param copySheet      The concrete copySheet of what is the result to play
     * @param execution      The execution mode which can influence the retake mode
     * @param showReportFlag flag forwarded to the result dialog
     * @return The created dialog
     */
    public static AlertDialog buildReplayDialog(
            @NonNull FragmentActivity context,
            @NonNull ExerciserHolder exerciser,
            @NonNull CopySheet copySheet,
            @Nullable TestDialogBase.ExecutionMode execution,
            boolean showReportFlag
    ) {
        AlertDialog resultDialog = ResultDialogFragment.showResultDialog(context, exerciser, copySheet, showReportFlag);
        //retake or replay immediately a test
        boolean forceAllowReplay = context.getIntent().getBooleanExtra("force_allow_action_replay", false);
        // The neutral button is the retake button; it is wired only if the dialog has one.
        View btncancel = resultDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btncancel != null) {
            btncancel.setOnClickListener((view) -> {
                onRetakeClicked(exerciser, copySheet, execution, context, resultDialog, view);
            });
        }

        // In forced replay, the dashboard of an ExerciseActivity is disabled, the retake button is
        // hidden and the negative button is relabelled. The dialog can be cancelled, but not by
        // touching outside it.
        if (forceAllowReplay) {
            if (context instanceof ExerciseActivity)
                ((ExerciseActivity) context).getDashBoard().setEnabled(false);

            TextView btnValidate = resultDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            resultDialog.setCancelable(true);
            resultDialog.setCanceledOnTouchOutside(false);
            if (btncancel != null)
                btncancel.setVisibility(View.GONE);
            if (btnValidate != null)
                btnValidate.setText(StringIds.replayNegativeText);
        }
        return resultDialog;
    }
}
