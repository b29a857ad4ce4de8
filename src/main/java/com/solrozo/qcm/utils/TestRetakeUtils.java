/*
 * Prepares a retake of a finished test. A start call resolves the copy sheet on a background task,
 * falling back to the test manager's current sheet when none is given. handleRetake then either
 * resets the whole test at once or shows a bottom-sheet chooser. The promise returned to the
 * caller is created synchronously and settles later: resolved with the current test, cancelled, or
 * rejected with the task's error. The two decoder factories build filters that keep the test's
 * QCMs whose signatures match sheets not fully rated; one of them also requires composed sheets.
 */
package com.solrozo.qcm.utils;

import common.ExerciserHolder;
import promise.Promise;

import app.dialog.BaseBottomSheetDialog;

import app.dialogs.TestDialogBase;
import app.dialogs.TestRetakeDialogs;

import app.events2.EventBus;

import app.util.DefaultPromise;
import app.util.TaskPromise;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.utils.Rating;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

public abstract class TestRetakeUtils
{
    public static Promise startRetake(final FragmentActivity hostActivity, final ExerciserHolder holder, final CopySheet sheet, TestDialogBase.ExecutionMode manageMode) {
        return startRetakeWithCallback(hostActivity, holder, sheet, manageMode, null);
    }

    /**
     * The given sheet is wrapped in a Callable that returns it unchanged, so a null sheet makes
     * requestSheetInternal fall back to the test manager's sheet.
     */
    public static Promise startRetakeWithCallback(final FragmentActivity hostActivity, final ExerciserHolder holder, final CopySheet sheet, TestDialogBase.ExecutionMode manageMode, Callback requestSheetCallback) {
        Callable<CopySheet> sheetRequestable = ()->requestSheetInternalFull(sheet);
        return loadSheetAsync(hostActivity, holder, sheetRequestable, manageMode, requestSheetCallback);
    }

    /**
     * The decoder keeps the test's QCMs that have at least one sheet not fully rated.
     */
    public static Decoder createRetakeDecoder(final Test test, final CopySheet sheet) {
        return questionnaire -> filterUnratedQcms(sheet, test, (Questionnaire) questionnaire);
    }

    /**
     * Like createRetakeDecoder, but a sheet counts only when it is also composed.
     */
    public static Decoder createComposedDecoder(final Test test, final CopySheet sheet) {
        return questionnaire -> filterRetakeQcms(sheet, test, (Questionnaire) questionnaire);
    }

    /**
     * callResult is returned at once. Cancelling the sheet task cancels it, a task error rejects
     * it with the same Throwable, and success passes the sheet on to build the retake views.
     */
    private static Promise loadSheetAsync(final FragmentActivity hostActivity, final ExerciserHolder holder, final Callable<CopySheet> sheetRequestable, final TestDialogBase.ExecutionMode manageMode, final Callback requestSheetCallback)
    {
        final DefaultPromise callResult = new DefaultPromise();
        final Promise copyPromise = TaskPromise.runCallable(()->requestSheetInternal(sheetRequestable, holder))
            .onCancelled((result)->cancelMainPromise(callResult));
        copyPromise.onRejected(error -> callResult.reject((Throwable) error))
                .onResolved(sheetResult->requestRetakeViews(callResult, hostActivity, holder, manageMode, requestSheetCallback, (CopySheet) sheetResult));
        return callResult;
    }

    private static CopySheet requestSheetInternal(final Callable<CopySheet> requestable, final ExerciserHolder holder) throws Exception
    {
        // A null Callable, or one returning null, falls back to the test manager's copy sheet;
        // exceptions from call propagate and reject the task.
        final CopySheet requestResult =  requestable != null? requestable.call(): null;
        return requestResult != null? requestResult: holder.getTestManager().getTestCopySheet();
    }

    private static void requestRetakeViews(final DefaultPromise callResult, final FragmentActivity hostActivity, final ExerciserHolder holder, final TestDialogBase.ExecutionMode manageMode, final Callback requestSheetCallback, final CopySheet sheetResult)
    {
        callResult.bindTo(handleRetake(hostActivity, holder, sheetResult, manageMode, requestSheetCallback));
    }

    private static Promise handleRetake(final FragmentActivity hostActivity, final ExerciserHolder holder, final CopySheet sheet, TestDialogBase.ExecutionMode retakeMode, final Callback requestSheetCallback)
    {
        final DefaultPromise callResult = new DefaultPromise();
        final TestManager testManager = holder.getTestManager();
        final Rating rating = sheet.getRating();
        // The sheet's retake_mode extra is compared with the lowercase enum name, for example
        // "all" for RetakeMode.ALL.
        final String embeddedRetakeMode = (String) sheet.getExtra("retake_mode");
        // The whole test restarts directly unless a retake choice has to be offered
        if((retakeMode == null || retakeMode == TestDialogBase.ExecutionMode.ADAPTIVELY) && (rating.isTotal() || rating.getSuccessCount() == 0 && (embeddedRetakeMode == null || embeddedRetakeMode.equals(TestDialogBase.RetakeMode.ALL.name().toLowerCase()))))
        {
            // Direct reset needs a null or ADAPTIVELY mode and either a total rating, or zero
            // successes with no embedded mode or "all" (&& binds tighter than ||). Example:
            // ADAPTIVELY, 0 successes, retake_mode "all" resets; 2 successes without a total
            // rating shows the chooser.
            testManager.resetTest(true);

            // The promise resolves before the callback runs; the callback gets null because no
            // dialog exists on this path.
            callResult.resolve(testManager.getCurrentTest());

            if(requestSheetCallback != null)
                requestSheetCallback.onComplete(null);
        }

        else {
            // The chosen RetakeMode is not passed on: the promise resolves with whatever test the
            // manager holds when the chooser reports.
            final BaseBottomSheetDialog retakeViews = TestRetakeDialogs.chooseTestHandler(
                    hostActivity,
                    holder.getTestManager(),
                    new Callback<TestDialogBase.RetakeMode>() {
                        @Override
                        public void onComplete(TestDialogBase.RetakeMode result) {
                            callResult.resolve(testManager.getCurrentTest());
                        }
                    },
                    sheet,
                    retakeMode
            );

            // Cancelling the bottom sheet cancels the promise, which callers see as a cancellation
            // rather than a rejection.
            retakeViews.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    callResult.cancel();
                }
            });

            // Here the callback receives the dialog instance instead of null.
            if(requestSheetCallback != null)
                requestSheetCallback.onComplete(retakeViews);

            // Announced after the chooser is built and the callback has run, with the holder,
            // sheet, mode, dialog and activity as arguments.
            EventBus.getInstance().publish("test_retake_handler_shown", holder, sheet, retakeMode, retakeViews, hostActivity);
        }

        return callResult;
    }

    private static void cancelMainPromise(final DefaultPromise callResult)
    {
        callResult.cancel();
    }

    private static CopySheet requestSheetInternalFull(final CopySheet sheet)
    {
        return sheet;
    }

    /**
     * Two passes: collect sheets that are composed and not fully rated, then keep QCMs in
     * questionnaire order whose signature equals any collected sheet's. Objects.equals lets null
     * signatures match, and contains stops duplicates when several sheets share a signature.
     * Example: QCMs A, B, C with a partial composed sheet for B and a total sheet for C give [B].
     */
    private static List<Qcm> filterRetakeQcms(final CopySheet copySheet, final Test test, final Questionnaire questionnaire){
        final  List<Qcm> decodedQcms = new ArrayList<>();
        final List<CopySheet.Sheet> sheets = new ArrayList<>();

        for(CopySheet.Sheet sheet: copySheet.getSheets()){
            if(!sheet.getRating().isTotal() && sheet.isComposed())
                sheets.add(sheet);
        }

        for (Qcm qcm: test.getQuestionnaire().getQcms())
            for (CopySheet.Sheet sheet: sheets)
                if(Objects.equals(sheet.getQcmSignature(), qcm.getSignature()) && !decodedQcms.contains(qcm))
                    decodedQcms.add(qcm);

        return decodedQcms;
    }

    /**
     * Same two passes as filterRetakeQcms without the composed condition. Example: partial sheets
     * for A and C, composed or not, give [A, C].
     */
    private static List<Qcm> filterUnratedQcms(final CopySheet copySheet, final Test test, final Questionnaire questionnaire){
        final  List<Qcm> decodedQcms = new ArrayList<>();
        final List<CopySheet.Sheet> sheets = new ArrayList<>();

        for(CopySheet.Sheet sheet: copySheet.getSheets()){
            if(!sheet.getRating().isTotal())
                sheets.add(sheet);
        }

        for (Qcm qcm: test.getQuestionnaire().getQcms()){
            final String qcmSignature = qcm.getSignature();
            for (CopySheet.Sheet sheet: sheets)
                if(Objects.equals(sheet.getQcmSignature(), qcmSignature) && !decodedQcms.contains(qcm))
                    decodedQcms.add(qcm);
        }

        return decodedQcms;
    }
}
