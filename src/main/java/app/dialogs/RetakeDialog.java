/*
 * Shows a menu of retake choices. Tapping an item dismisses the dialog and resets the current test
 * in the same activity, with no activity switch. The menu is filtered by the copy sheet: the
 * mistakes-only choice is hidden when exercises are fully composed, the failed-only choice when
 * there are no failures, and the retake-all item is retitled after a partial retake. The reset is
 * wrapped in a PromiseSource and offered first to the ResultHandler, which may defer it.
 */
package app.dialogs;

import promise.Promise;

import app.adapter.MenuAdapter;
import app.coreres.CoreStringIds;
import app.resid.BoolIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.PromiseSource;
import app.util.ResultPromise;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.utils.TestRetakeUtils;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.utils.PayLoad;

public class RetakeDialog extends TestDialogBase {

    /**
     * Items are clickable, so taps reach the listener that onSetupDialog registers.
     */
    public RetakeDialog(){

        setLayoutWithFactory(MenuIds.retake_dialog, MenuAdapter.DEFAULT_VIEW_HOLDER_FACTORY);
        setDismissible(true);
        setClickable(true);

    }

    /**
     * A null or not-started test manager shows a toast and finishes the activity. An item id that
     * is not one of the three retake ids leaves the mode UNKNOWN and the decoder null, so the
     * whole test is reset and "unknown" is recorded.
     */
    static void startRetake(Activity activity, MenuItem item, TestManager testManager,CopySheet copySheet, ResultHandler resultHandler){
        if(testManager !=null && testManager.wasTestStarted()){
            final Test test = testManager.getCurrentTest();
            Decoder decoder = null;
            RetakeMode retakeMode = RetakeMode.UNKNOWN;

            if(item.getItemId()==StringIds.retake_all){ retakeMode = RetakeMode.ALL;}
            else if(item.getItemId()== StringIds.retake_failed){ retakeMode=RetakeMode.FAILURE_ONLY; decoder = TestRetakeUtils.createComposedDecoder(test, copySheet); }
            else if(item.getItemId()==StringIds.retake_mistakes) { retakeMode=RetakeMode.MISTAKE_ONLY; decoder = TestRetakeUtils.createRetakeDecoder(test,copySheet);}

            final RetakeMode fretakeMode = retakeMode;
            final Decoder fdecoder = decoder;

            PromiseSource source = PromiseSource.fromProvider(payload -> buildRetakePayload(test, fretakeMode, activity, fdecoder, testManager, payload));

            // Same contract as in PlayModeDialog: a handler that returns true requests the source
            // itself; otherwise it is requested here.
            if(resultHandler==null || !resultHandler.handle(retakeMode, source))
                source.request();

        }
        else {
            ToastHelper.makeToastFromResource(activity, CoreStringIds.test_not_started, Toast.LENGTH_LONG);
            activity.finish();
        }
    }

    /**
     * The retake mode is written to the test's extras only when the source is requested. Privacy
     * is enabled outside QuizActivity when a partial-retake decoder exists. Payload variable 0
     * decides resetTest's first argument, as in PlayModeDialog.
     */
    private static Promise buildRetakePayload(Test test, RetakeMode retakeMode, Activity activity, Decoder decoder, TestManager testManager, PayLoad payLoad) {
        test.putExtra("retake_mode", retakeMode.name().toLowerCase());
        boolean enablePrivacy = !(activity instanceof QuizActivity ) && decoder!=null;
        return ResultPromise.newSuccessPromise(testManager.resetTest(!payLoad.isVariableDefined(0) || payLoad.getBooleanVariable(0), decoder, enablePrivacy));
    }


    /**
     * Only clicks on views with the menu_item id start a retake. The copySheet field is read
     * directly; getCopySheet in onCreateDialog, setTestManager or setCopySheet fill it.
     */
    private boolean onRetakeMenuClicked(FragmentActivity activity, View v, MenuItem item, int index) {
        if(v.getId()==StringIds.menu_item){
            dismiss();
            startRetake(activity, item,testManager,copySheet,resultHandler);
            return true;
        }
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        if(activity!=null){
            MenuBuilder menuBuilder = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(BoolIds.retake, menuBuilder);

            final CopySheet copySheet= getCopySheet();

            if(copySheet!=null){

                String retakeMode = (String) copySheet.getExtra("retake_mode");

                if(copySheet.isExercisesFullyComposed()){
                    final MenuItem mixedItem = menuBuilder.findItem(StringIds.retake_mistakes); //Mistake only
                    if(mixedItem!=null){
                        mixedItem.setVisible(false);
                    }
                }
                if(retakeMode!=null && !retakeMode.equals(RetakeMode.ALL.name().toLowerCase())){
                    final MenuItem completeItem = menuBuilder.findItem(StringIds.retake_all); //Complete  mode
                    if(completeItem!=null){
                        completeItem.setTitle(ResourceIds.retake_all_title);
                    }
                }
                if(copySheet.getRating().getFailureCount()<=0){
                    final MenuItem failedItem = menuBuilder.findItem(StringIds.retake_failed); //Failed only
                    if(failedItem!=null){
                        failedItem.setVisible(false);
                    }
                }
            }
            setMenu(menuBuilder);
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Overrides the base method without calling it, so a missing test manager does not cancel this
     * dialog; startRetake handles that case with a toast instead.
     */
    @Override
    protected void onSetupDialog(FragmentActivity activity, Dialog dialog) {
        addClickListener((view,item,index) -> onRetakeMenuClicked(activity, view, item, index));
    }
}
