/*
 * Builds the play-mode dialog, where the user picks a play mode (0 or 1) and a retake mode, then
 * resets the current test and starts it again. A dismiss listener stores each menu choice in two
 * ParcelableHolder objects, and the retake button reads them only when it is clicked.
 * resetTestAndStart wraps the reset in PromiseSource providers. When the chosen mode targets the
 * other activity class, requesting the source first finishes the current activity, waits for the
 * next app activity, starts the runner there, and only then resets. A ResultHandler may take the
 * source and request it later; otherwise it is requested at once.
 */
package app.dialogs;

import app.callback.Callback2;
import promise.Promise;

import app.ui.DialogType;

import app.coreres.CoreStringIds;

import app.dialog.CheckConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialog;


import app.util.DefaultPromise;
import app.util.ParcelableHolder;
import app.util.PromiseSource;
import app.util.ResultPromise;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.engine.PlayModes;
import app.events2.ActivityTaskScheduler;
import app.events2.LinkHandler;
import app.resid.BoolIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.qmaker.exercise.activities.ExerciseActivity;
import com.android.quasatro.exercise.activities.QuizActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.AdManager;
import com.solrozo.qcm.utils.TestRetakeUtils;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.engines.TestManager;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.PayLoad;

import java.util.List;

/**
 * Inherits the test manager, copy sheet and result-handler chain from TestDialogBase, whose
 * onSetupDialog cancels the dialog when no test manager was set.
 */
public class PlayModeDialog extends TestDialogBase{

    /**
     * When true, onCreateDialog neither reads the questionnaire's mode nor adds the reset key
     * filter; it only matters if set through setResetHandled before the dialog is created.
     */
    boolean resetHandled=false;

    public PlayModeDialog(){
        setMenuLayout(MenuIds.play_mode_item);
        setDismissible(true);
        setClickable(false);
    }

    /**
     * Mode 1 launches QuizActivity, any other value ExerciseActivity, reusing the current
     * activity's intent. The launch waits for the next app activity after this one finishes;
     * callback then receives retakeMode.
     */
    protected static void startTestActivity(final Activity activity, final int mode, final RetakeMode retakeMode, final TestManager testManager, final Callback2 callback){
        // A copy of the current intent keeps its extras for the relaunched runner; the reuse flag
        // added later goes onto this copy only, not onto the finishing activity's intent.
        Intent qintent= new Intent(activity.getIntent());
        Class uClass= mode==1 ? QuizActivity.class : ExerciseActivity.class;
        // Set before activity.finish() at the end of this method, so the flag is in place while
        // the activity is being torn down.
        if(activity instanceof ExerciseActivity){
            ((ExerciseActivity) activity).setOwnsRunner(false);
        }
        // Registered before finish() so that the activity change caused by finishing is observed;
        // the listener stays until it sees an app activity.
        QcmMaker.getInstance2().addActivityListener(new QcmMaker.ActivityChangeListener() {

            @Override
            public void onActivityChanged(Activity previousActivity, Activity activity) {

                // Changes to activities that UriHelper does not treat as app objects are skipped,
                // and the listener stays registered for the next change.
                if(!UriHelper.isAppObject(activity))
                    return;

                // Removed at the first app activity, so later activity changes do not launch the
                // runner a second time.
                QcmMaker.getInstance2().removeActivityListener(this);

                LoadingDialog dialog = null;

                // A loading dialog is shown only over a FragmentActivity; otherwise finalDialog
                // stays null and dismissAndComplete skips the dismissal.
                if(activity instanceof FragmentActivity){
                    dialog = DialogHelper.createLoadingDialog((FragmentActivity) activity);
                }

                // Added to the copied intent so that setFromIntent below reads it together with
                // the original extras.
                qintent.putExtra("allow_reuse_running_test_manager", true);

                // Effectively final copy, needed so the lambda below can capture the possibly null
                // dialog.
                LoadingDialog finalDialog = dialog;


                // Builds the runner for uClass in the newly shown activity; once the runner
                // completes, the loading dialog closes and the callback gets the retake mode that
                // was passed in.
                final Runnable runnable = () -> {
                    QcmMaker.getInstance2().createExerciseBuilder()
                            .setFromIntent(qintent)
                            .setActivityClass(uClass)
                            .getRunner(activity).onComplete((r)->{
                                dismissAndComplete(finalDialog, callback, retakeMode);
                            });
                };

                // Waits one second on the main thread, then defers the launch until any queued
                // interstitial ad has closed.
                QcmMaker.postOnMainThreadDelayed(()->{
                    runWhenAdClosed(runnable, activity);

                }, 1000);


            }

            // If an interstitial show task is queued, the launch waits for the close event of the
            // first one only. If none is queued and the foreground activity is not an app object,
            // it is handed to ActivityTaskScheduler with this activity's class and the DESTROYED
            // state. Otherwise it runs at once.
            private static void runWhenAdClosed(Runnable showAction, Activity activity) {

                final List<AdManager.InterstitialShowTask> tasks = AdManager.getInstance().getCache().getTaskQueue().getAllOfType(AdManager.InterstitialShowTask.class);

                if(tasks.isEmpty()){
                    if(!UriHelper.isAppObject(QcmMaker.getInstance2().getForegroundActivity()))
                        ActivityTaskScheduler.schedule(QcmMaker.getInstance2(), activity.getClass(), showAction, ActivityTaskScheduler.DESTROYED);
                    else
                        showAction.run();
                }
                else
                    tasks.get(0).getCloseEvent().then(showAction);
            }

            // Either argument may be null, and each step is skipped in that case.
            private static void dismissAndComplete(LoadingDialog msgDialog, Callback2 callback, RetakeMode retakeMode) {
                if(msgDialog!=null){
                    msgDialog.dismiss();
                }
                if(callback!=null){
                    callback.onComplete(retakeMode);
                }
            }
        });
        // The listener above is already registered, so the next activity change after this finish
        // triggers the relaunch.
        activity.finish();
    }

    /**
     * If the test was never started, no source is built: a toast is shown and the activity
     * finishes. onReady may be null, and then the source is requested at once.
     */
    protected static void resetTestAndStart(final Activity activity, final int mode, final RetakeMode retakeMode, final TestManager testManager, final CopySheet copySheet, ResultHandler onReady){

        final boolean fromQuiz = activity instanceof QuizActivity;
        // True when the chosen mode targets the other activity. From QuizActivity, mode 0 gives
        // true (switch to ExerciseActivity). From any other activity, mode 1 gives true (switch to
        // QuizActivity). Mode 0 outside QuizActivity gives false, so the reset happens in place.
        final boolean modeToAdvanced = (fromQuiz ? mode == 0 : mode == 1);

        if(testManager.wasTestStarted()){

            final Test test = testManager.getCurrentTest();
            Decoder decoder = null;

            // ALL and UNKNOWN leave the decoder null, so the whole test is reset; the two partial
            // modes build their decoder from the copy sheet.
            if(retakeMode==RetakeMode.FAILURE_ONLY)
                decoder = TestRetakeUtils.createComposedDecoder(test, copySheet);
            else if(retakeMode==RetakeMode.MISTAKE_ONLY)
                decoder = TestRetakeUtils.createRetakeDecoder(test,copySheet);

            // Extras may be null; then neither the retake mode nor the previous-mode marker is
            // recorded.
            Bundle extras = test.getExtras();

            if(extras!=null) {
                // Stored in lower case, for example FAILURE_ONLY becomes "failure_only", the same
                // form onCreateDialog compares against "all" when it reads the copy sheet's extra.
                extras.put("retake_mode", retakeMode.name().toLowerCase());
                // Records 1 when leaving QuizActivity and 0 when leaving another activity; when
                // staying, the key is removed so a marker from an earlier switch does not remain.
                if(modeToAdvanced)
                    extras.put("reset_play_mode_change_previous_execution_mode", fromQuiz ?1:0);
                else
                    extras.remove("reset_play_mode_change_previous_execution_mode");
            }

            final Decoder fdecoder = decoder;
            // Uses the activity the dialog was opened from, even when switching. Example:
            // ExerciseActivity with MISTAKE_ONLY gives true; QuizActivity, or the ALL mode, gives
            // false.
            final boolean enablePrivacy = (!fromQuiz) && (decoder!=null);

            // Nothing is reset yet; resetSource runs only when it is requested through one of the
            // sources below.
            PromiseSource resetSource = PromiseSource.fromProvider(payload -> resetTestPayload(testManager, fdecoder, enablePrivacy, payload));

            // When switching activity, requesting the source first relaunches and only then runs
            // resetSource. Otherwise the request goes straight to resetSource.
            final PromiseSource source = modeToAdvanced ? PromiseSource.fromProvider(payload -> buildLaunchPayload(activity, mode, retakeMode, testManager, resetSource, payload))
                    : PromiseSource.fromProvider(payload -> proceedWithPayload(resetSource, payload));


            // A handler that returns true takes over requesting the source; a null handler, or one
            // that returns false, leaves the request to this line.
            if(onReady==null || !onReady.handle(retakeMode, source))
                source.request();

        }
        else {
            ToastHelper.makeToastFromResource(activity, CoreStringIds.test_not_started, Toast.LENGTH_LONG);
            activity.finish();
        }

    }

    /**
     * Returns a promise that stays pending until the relaunched runner completes; it is then
     * resolved with the result of requesting the reset source.
     */
    private static Promise buildLaunchPayload(Activity activity, int mode, RetakeMode retakeMode, TestManager testManager, PromiseSource source, PayLoad payLoad) {
        final DefaultPromise promise = new DefaultPromise();

        // The reset only runs once the test activity has been relaunched
        startTestActivity(activity, mode, retakeMode,testManager, completedMode -> deliverResult(promise, source, (RetakeMode) completedMode));

        return promise;
    }

    /**
     * Called from the startTestActivity callback, so the reset request happens in the new
     * activity's context.
     */
    private static void deliverResult(DefaultPromise promise, PromiseSource source, RetakeMode retakeMode) {
        promise.resolveWith(source.request());
    }

    /**
     * Same-activity path: the request goes straight to the reset.
     */
    private static Promise proceedWithPayload(PromiseSource resetSource, PayLoad payload) {
        return resetSource.request();
    }

    /**
     * Variable 0 of the payload decides resetTest's first argument: undefined gives true, defined
     * false gives false, defined true gives true.
     */
    private static Promise resetTestPayload(TestManager testManager, Decoder fdecoder, boolean enablePrivacy, PayLoad payload) {
        return ResultPromise.newSuccessPromise(testManager.resetTest(!payload.isVariableDefined(0) || payload.getBooleanVariable(0), fdecoder, enablePrivacy));
    }

    /**
     * Passed to setLayout as the way to find the list inside the dialog layout.
     */
    private static RecyclerView findRecyclerView(View view) {
        return view.findViewById(StringIds.recycler_view);
    }

    /**
     * Opens the play-modes documentation page in MarkdownActivity through the app's URI router; it
     * serves as the link listener of the reset caution dialog.
     */
    private void openPlayModeDoc(final String clickString, LinkHandler.LinkInfo info, String url){
        QcmMaker.buildUriRouter().open(getActivity(),
                "qcmmakerpro://activities/MarkdownActivity?intent_data=https://docs.example/documentations/play-modes/body-${app.language}.md"
        );

    }

    /**
     * Reacts only to the reset item id. It logs an analytics event that carries the mode number
     * and builds a caution dialog that needs its checkbox ticked before confirming. Returning true
     * consumes the key; any other id returns false.
     */
    private boolean onResetItemSelected(int mode, FragmentActivity activity, MenuItem item){

        if(item.getItemId()==StringIds.reset){ //reset
            QcmMaker.getAnalytics().logEvent("test_reset_caution_p_mode_"+mode+"_only");
            // Bit 0 of mode picks the wording: 9 gives the advanced title and name, 8 gives the
            // simple ones.
            CheckConfirmDialog dialog = CheckConfirmDialog.newInstance(activity, LayoutIds.ic_caution,
                    StringUtils2.ensureEndsWithPunctuation(activity.getString((mode&1)==1 ? ResourceIds.reset_advanced_title : ResourceIds.reset_simple_title), "!"),
                    activity.getString(ResourceIds.reset_caution_message, activity.getString((mode&1)==1 ? ResourceIds.mode_advanced_name : ResourceIds.mode_simple_name)),
                    activity.getString(ResourceIds.button_positive),
                    new String[]{activity.getString(ResourceIds.button_negative)}
            )
                    .setCheckRequired(activity.getString(ResourceIds.check_confirm_label), -1);

            dialog.setForceStackButtons(true);
            dialog.setLinkListener((text,info,url)->openPlayModeDoc(text, info, url));

            return true;
        }

        return false;
    }

    /**
     * Reacts only to the reset_all id. It builds a checkbox-confirmed caution dialog whose links
     * open help messages through onCautionConfirmed.
     */
    private static boolean onResetAllSelected(FragmentActivity activity, MenuItem item){

        if(item.getItemId()==StringIds.reset_all){ //reset all
            QcmMaker.getAnalytics().logEvent("test_reset_caution_all_only");
            CheckConfirmDialog dialog = CheckConfirmDialog.newInstance(activity, LayoutIds.ic_caution, activity.getString(ResourceIds.retake_all_title)+"?",
                    activity.getString(ResourceIds.reset_all_caution_message),
                    activity.getString(ResourceIds.button_positive),
                    new String[]{activity.getString(ResourceIds.button_negative)}
            )
            .setCheckRequired(activity.getString(ResourceIds.check_confirm_label), -1);
            dialog.setLinkListener((text,info,url)->onCautionConfirmed(activity, dialog, text,info,url)).setForceStackButtons(true);
            return true;
        }

        return false;
    }

    /**
     * Shows the caution dialog again after the help message closes, so the user returns to the
     * confirmation.
     */
    private static void onCautionDismissed(CheckConfirmDialog checkDialog, DialogInterface di) {
        checkDialog.showDialog();
    }

    /**
     * s is the link target. "#all", "#missed" and "#failed" each choose a help title and text. The
     * caution dialog is dismissed, and the help message reopens it when it is dismissed.
     */
    private static void onCautionConfirmed(FragmentActivity activity, CheckConfirmDialog checkDialog, String value, LinkHandler.LinkInfo info, String s) {

        String title = null;
        String content = null;

        switch (s){

            case "#all":  title = activity.getString(ResourceIds.retake_all_title);content = activity.getString(ResourceIds.retake_all_help);break;
            case "#missed":  title = activity.getString(ResourceIds.retake_missed_title);content = activity.getString(ResourceIds.retake_missed_help);break;
            case "#failed":  title = activity.getString(ResourceIds.retake_failed_title);content = activity.getString(ResourceIds.retake_failed_help);break;

        }

        // Any other link target leaves both values null, so the caution dialog stays open and
        // nothing is shown.
        if(title==null || content==null)
            return;

        checkDialog.dismiss();
        DialogHelper.buildMessage(activity, DialogType.INFO, title, content).enableSecondaryImage()
                .addDismissListener((di) -> onCautionDismissed(checkDialog, di));
    }


    /**
     * Mode items write 0 or 1 into modeA and update modeItem's icon and title. Retake items write
     * a RetakeMode into retakeA and update resetItem. Both branches hide the keyboard and return
     * true; other ids return false.
     */
    private boolean onModeMenuItemSelected(ParcelableHolder modeA, MenuItem modeItem, ParcelableHolder retakeA, MenuItem resetItem, MenuItem item){

        if(item.getItemId()==StringIds.mode_simple || item.getItemId()==StringIds.mode_advanced){

            if(item.getItemId()==StringIds.mode_simple){
                modeA.setValue(0);
                modeItem.setIcon(LayoutIds.ic_mode_simple);
            }
            else if(item.getItemId()==StringIds.mode_advanced){
                modeA.setValue(1);
                modeItem.setIcon(LayoutIds.ic_mode_advanced);
            }

            modeItem.setTitle(item.getTitle());
            hideKeyboard();
            return true;
        }
        else if(item.getItemId()==StringIds.retake_all || item.getItemId()==StringIds.retake_failed || item.getItemId()==StringIds.retake_mistakes){

            if(item.getItemId()==StringIds.retake_all){
                retakeA.setValue(RetakeMode.ALL);
                resetItem.setIcon(LayoutIds.ic_retake_all);
            }
            else if(item.getItemId()==StringIds.retake_failed){
                retakeA.setValue(RetakeMode.FAILURE_ONLY);
                resetItem.setIcon(LayoutIds.ic_retake_failed);
            }
            else if(item.getItemId()==StringIds.retake_mistakes){
                retakeA.setValue(RetakeMode.MISTAKE_ONLY);
                resetItem.setIcon(LayoutIds.ic_retake_mistakes);
            }

            resetItem.setTitle(item.getTitle());
            hideKeyboard();
            return true;
        }



        return false;
    }

    /**
     * The holders fall back to mode 0 and RetakeMode.ALL when they hold no value of the expected
     * type. The dialog is dismissed only after resetTestAndStart has run.
     */
    private void onRetakeClick(FragmentActivity activity, ParcelableHolder modeA, ParcelableHolder retakeA, CopySheet copySheet, View v) {

        resetTestAndStart(activity,
                (Integer) modeA.getValueOfTypeOr(Integer.class, 0),
                (RetakeMode) retakeA.getValueOfTypeOr(RetakeMode.class, RetakeMode.ALL),
                testManager
                ,copySheet
                ,resultHandler
        );

        dismiss();

    }

    /**
     * Looks up the retake button in the built dialog. The holders are read at click time, so the
     * latest menu choice is used.
     */
    private void bindRetakeClick(FragmentActivity activity, ParcelableHolder modeOption, final ParcelableHolder retakeOption, CopySheet copySheet, final DialogInterface dialog) {
        final View v = ((Dialog) dialog).findViewById(StringIds.retake_button); /** Retake button*/
        v.setOnClickListener((vv)-> onRetakeClick(activity, modeOption, retakeOption, copySheet, vv));
    }

    @Override
    public Dialog onCreateDialog(android.os.Bundle savedInstanceState) {

        // The layout is set before anything else, so it applies even when there is no activity and
        // no menu is built.
        setLayout(MenuIds.play_mode_dialog , PlayModeDialog::findRecyclerView);

        FragmentActivity activity = getActivity();

        if(activity!=null){

            // The default mode matches the current screen: 1 inside QuizActivity, which mode 1
            // launches, and 0 elsewhere.
            int defaultOption = activity instanceof QuizActivity ? 1 : 0;
            RetakeMode defaultRetakeMode = RetakeMode.ALL;

            final ParcelableHolder modeOption = new ParcelableHolder(defaultOption);
            final ParcelableHolder retakeOption = new ParcelableHolder(defaultRetakeMode);

            MenuBuilder menuBuilder = new MenuBuilder(activity);
            activity.getMenuInflater().inflate(BoolIds.play_mode, menuBuilder);

            // These two items act as the visible selectors. onModeMenuItemSelected rewrites their
            // icon and title as the user picks a mode or a retake choice.
            final MenuItem modeItem = menuBuilder.findItem(StringIds.reset); //reset
            final MenuItem resetItem = menuBuilder.findItem(StringIds.reset_all); //reset all

            // The initial icon and title come from the default mode: 0 gives the simple look, 1
            // the advanced one.
            if(((Integer) modeOption.getValueOfTypeOr(Integer.class, Integer.valueOf(0))).intValue()==0){
                modeItem.setIcon(LayoutIds.ic_mode_simple);
                modeItem.setTitle(ResourceIds.reset_simple);
            }
            else{
                modeItem.setIcon(LayoutIds.ic_mode_advanced);
                modeItem.setTitle(ResourceIds.reset_advanced);
            }

            // Needs a non-null test manager with a current test when resetHandled is false. The
            // reset key filter is added only when bit value 8 is set in m.
            if(!resetHandled) {
                int m = PlayModes.modeFromSummary(getTestManager().getCurrentTest().getOriginalQuestionnaire());
                if ((m&8) == 8) {
                    addKeyFilter((item) -> onResetItemSelected(m, activity, item), KeyEvent.KEYCODE_UNKNOWN);
                }
            }
            CopySheet copySheet = getCopySheet();

            // With no copy sheet, the menu is shown without any of the filtering below.
            if(copySheet!=null){
                String retakeMode = (String) copySheet.getExtra("retake_mode");
                // Hides the mistakes-only choice when the copy sheet reports its exercises as
                // fully composed.
                if(copySheet.isExercisesFullyComposed()){
                    final MenuItem mixedItem = menuBuilder.findItem(StringIds.retake_mistakes); //Mistake only
                    if(mixedItem!=null){
                        mixedItem.setVisible(false);
                    }
                }
                // The retake-all item is retitled only when the previous retake was recorded and
                // was not "all"; for example "failure_only" retitles it, while null or "all"
                // leaves it as it is.
                if(retakeMode!=null && !retakeMode.equals(RetakeMode.ALL.name().toLowerCase())){
                    final MenuItem completeItem = menuBuilder.findItem(StringIds.retake_all); //Complete  mode
                    if(completeItem!=null){
                        completeItem.setTitle(ResourceIds.retake_all_title);
                    }
                }
                // With zero failures, the failed-only choice is hidden.
                if(copySheet.getRating().getFailureCount()<=0){
                    final MenuItem failedItem = menuBuilder.findItem(StringIds.retake_failed); //Failed only
                    if(failedItem!=null){
                        failedItem.setVisible(false);
                    }
                }
                // A flawless copy sheet adds the reset-all key filter.
                if(copySheet.isExercisesFlawless()) {
                    addKeyFilter((item)-> onResetAllSelected(activity, item), KeyEvent.KEYCODE_UNKNOWN);
                }
            }

            setMenu(menuBuilder);

            // Keeps the holders and the two selector items in step with each choice.
            addDismissListener(item -> onModeMenuItemSelected(modeOption, modeItem, retakeOption, resetItem, item));

            // The retake button is bound once the built dialog is available, because the view
            // lookup needs it.
            addPermissionListener(dialog -> bindRetakeClick(activity, modeOption, retakeOption, copySheet, dialog));
        }



        return super.onCreateDialog(savedInstanceState);
    }

    public void setResetHandled(boolean resetHandled) {
        this.resetHandled = resetHandled;
    }
}
