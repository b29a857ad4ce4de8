/*
 * Guides the user through the preview screen in stages: an explanation dialog, then a tap target
 * on the play-mode view. When live edition is allowed, a popup menu follows, then two more targets
 * and a conclusion dialog. onPrepare admits the step only for a QPackage whose summary allows more
 * than one mode. onStarted waits, then shows the dialog; its first button leads after a shorter
 * wait to the play-mode target, while the other asks for confirmation and either cancels the step
 * or rejoins the first path. Each stage writes a step code to lastStep, and onFinished logs the
 * final state to analytics.
 */
package com.solrozo.qcm.onboardings;

import com.quasatro.core.interfaces.Callback;
import app.callback.Callback2;

import app.dialog.CheckConfirmDialog;
import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.resid.ColorIds;
import res.DrawableIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.dialogs.Dialogs;

public class PreviewOverviewOnboarding extends OnboardingStep {

    /**
     * Step codes kept in lastStep; the completed code also serves as the finish state in
     * onSequenceFinish and in the conclusion dialog.
     */
    public static final int STEP_PLAY_MODE_PRESENTATION_COMPLETED = 2;
    public static final int STEP_PLAY_MODE_PRESENTATION_CANCELED = -2;
    public static final int STEP_PLAY_MODE_PRESENTATION = 3;
    public static final int STEP_GENERAL_PRESENTATION = 1;
    private static final long DURATION_LATENCY_DEFAULT = 800;
    /**
     * Shorter wait between choosing to continue in the explanation dialog and showing the
     * play-mode target.
     */
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;
    /**
     * Assigned in onStarted and read for play counts in driveAttentionOnPLayMode, so that method
     * expects onStarted to have run first.
     */
    AnalyticsTracker analytics;
     final static int STEP_INITIAL = 0;
    int lastStep;

    public PreviewOverviewOnboarding() {
        lastStep = STEP_INITIAL;

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] data) {
        // Only the first data item is examined. For example, supports "quiz,exam", "all" or no
        // extra at all goes on to the base class, while "quiz" alone returns false. An empty array
        // or a first item that is not a QPackage also returns false.
        if(data.length > 0){
            Object obj = data[0];
            if(obj != null && obj instanceof QPackage){

                String supports = ((QPackage)obj).getSummary().getStringExtra("supports");

                // Packages restricted to a single mode are skipped
                if(supports != null && !"all".equals(supports) && !supports.contains(","))
                    return false;

                return super.onPrepare(activity, data);
            }
        }
        return false;
    }



    @Override
    public void onReset() {

    }

    /**
     * Caches the tracker first, since later stages read it, then schedules the explanation dialog
     * after DURATION_LATENCY_DEFAULT.
     */
    @Override
    protected void  onStarted(FragmentActivity activity){
        analytics = AnalyticsTracker.getInstance(activity);

        postDelayed(new Runnable() {
            @Override
            public void run() {

                // The delayed task may run after the activity began finishing; then no dialog is
                // built and the step is left as it is.
                if(activity.isFinishing())
                    return;

                clearFocus(activity);

                displayPreviewExplanation(activity);




            }
        }, DURATION_LATENCY_DEFAULT);
    }

    final boolean clearFocus(FragmentActivity activity){

        View focus = activity.getCurrentFocus();
        if(focus != null){
            focus.clearFocus();
            return true;
        }

        return false;
    }

    /**
     * Builds the explanation dialog with a continue button and a skip button, and records
     * STEP_GENERAL_PRESENTATION right after building it.
     */
    private void displayPreviewExplanation(final FragmentActivity activity){


        MessageDialog dialog = Dialogs.create(activity,
                DrawableIds.dialogIconId,
                activity.getString(ResourceIds.previewExplanationTitle),
                activity.getString(ResourceIds.previewExplanationMessage) +"\n" + activity.getString(ResourceIds.previewExplanationPrompt),
                new String[]{activity.getString(ResourceIds.previewExplanationContinue), activity.getString(ResourceIds.previewExplanationSkip)},
                new Callback<Integer>(){

                    @Override
                    public void onComplete(Integer result) {

                        // -1: go on with the play mode presentation, otherwise ask for confirmation
                        if(result == DialogInterface.BUTTON_POSITIVE)
                            postDelayed(()->{
                                // Checked again because of the second delay.
                                if(activity.isFinishing())
                                    return;

                                clearFocus(activity);
                                driveAttentionOnPLayMode(activity);

                            }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);
                        else
                            CheckConfirmDialog.create(activity, DrawableIds.checkDialogIconId,
                                    activity.getString(ResourceIds.skipConfirmTitle),
                                    activity.getString(ResourceIds.skipConfirmMessage)+ " " + activity.getString(ResourceIds.skipConfirmDetails),
                                    activity.getString(ResourceIds.skipConfirmLabel),
                                    new String[]{
                                            activity.getString(ResourceIds.skipConfirmContinue),
                                            activity.getString(ResourceIds.skipConfirmStop)
                                    },
                                    (Callback2<Integer>) given -> {
                                        // A result of 0 calls onComplete(-1), which equals
                                        // DialogInterface.BUTTON_POSITIVE, so the user rejoins the
                                        // continue path; any other value shows a toast and
                                        // finishes the step as canceled.
                                        int res= (int)given;
                                        if(res != 0) {
                                            Toast.makeText(activity, ResourceIds.onboardingSkippedToast, Toast.LENGTH_SHORT).show();
                                            notifyFinished(STATE_FINISH_CANCELED);
                                        }else {
                                            onComplete(-1);

                                        }
                                    }

                            ).setCheckRequired(activity.getString(ResourceIds.skipConfirmCheckText), -1);
                    }
                }
        );

        // Turning off both kinds of cancel leaves the buttons, and so the callback above, as the
        // way to leave this dialog.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);


        notifyStepChanged(STEP_GENERAL_PRESENTATION);
    }

    /**
     * Needs the activity to be a PreviewerActivity, since the cast happens before the view check.
     * If the play-mode view is absent, it returns without finishing the step or changing lastStep.
     */
    final void driveAttentionOnPLayMode(final FragmentActivity activity){

        View playModeView = activity.findViewById(StringIds.playModeViewId);
        PreviewerActivity dualActivity = ((PreviewerActivity)activity);
        if(playModeView == null)
            return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        int  playCount = analytics.getQuizPlayCount();

        // The title is chosen in order. A logged play count of 2 or more gives the experienced
        // title; otherwise a play count of 1 or more gives the returning title; otherwise the
        // new-user title is used with " !" appended. For example, a log of 1 and a count of 0 give
        // the new-user title.
        sequence.targets(
                TapTarget.forView(playModeView,
                        ( analytics.getQuizPlayCountLog() >= 2 ? activity.getString(ResourceIds.playModeTitleExperienced): playCount >= 1  ? activity.getString(ResourceIds.playModeTitleReturning): activity.getString(ResourceIds.playModeTitleNew) + " !" ), activity.getString(ResourceIds.playModeDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(playModeView.getId())
        ).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_CANCELED);
                // When live edition is allowed, the step isn't finished here; the popup menu path
                // ends it through the conclusion dialog instead.
                if(!dualActivity.isLiveEditionAllowed())
                    notifyFinished(STATE_FINISH_CANCELED);
            }

            @Override
            public void onSequenceFinish() {

                notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                if(!dualActivity.isLiveEditionAllowed())
                    notifyFinished(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget
                                               target, boolean targetClicked) {

                // The single target carries the play-mode view's id, so this branch runs for it.
                // With live edition the popup menu opens and its dismissal starts the toolbar
                // stage; otherwise the view itself is clicked.
                if(target.id() == playModeView.getId()){

                    if(dualActivity.isLiveEditionAllowed())
                        dualActivity.createPopupMenu(playModeView)
                                .setOnDismissListener(new PopupMenu.OnDismissListener(){
                                    @Override
                                    public void onDismiss(PopupMenu popup) {

                                        startActionBarMenuTapTargeting(dualActivity);
                                    }
                                });
                    else
                        playModeView.performClick();

                }
            }
        });

        // With continueOnCancel, dismissing the target calls onSequenceStep with targetClicked
        // false and moves on instead of canceling, so the popup or click still happens.
        sequence.continueOnCancel(true).start();

        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION);
    }

    private void notifyStepChanged(int newStep){
        lastStep = newStep;

    }

    /**
     * Second tap-target stage: the action view first, then the toolbar menu item. It returns
     * quietly if there is no toolbar. Because of continueOnCancel, dismissing either target moves
     * on. Reaching the end shows the conclusion dialog, which is what finishes the step on the
     * live-edition path.
     */
    private void startActionBarMenuTapTargeting(final PreviewerActivity activity){

        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);
        if( toolbar == null)
            return;

        final View actionView = activity.findViewById(StringIds.actionMenuViewId);
        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(
                TapTarget.forView(actionView,  activity.getString(ResourceIds.actionViewTargetTitle), activity.getString(ResourceIds.actionViewTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(actionView.getId()),

                TapTarget.forToolbarMenuItem(toolbar, StringIds.toolbarMenuId, activity.getString(ResourceIds.toolbarMenuTargetTitle), activity.getString(ResourceIds.toolbarMenuTargetDescription))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(ColorIds.colorHighlightId)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
        ).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {


            }

            @Override
            public void onSequenceFinish() {

                displayConclusionDialog(activity);
            }

            @Override
            public void onSequenceStep(TapTarget
                                               target, boolean targetClicked) {
            }
        });

        sequence.start();
    }

    /**
     * Adds an extra paragraph when no project edition has been counted (a count of 0 or below) or
     * when the manager holds the home/welcome_v2 flag. For example, a count of 3 without that flag
     * shows the base message only.
     */
    private void displayConclusionDialog(final PreviewerActivity activity){
        String message = activity.getString(ResourceIds.previewConclusionMessage);
        if(QcmMaker.getAnalytics().getQProjectEditionCount() <= 0 || getManager().hasFlag("home", "welcome_v2"))
            message += "\n\n"+ activity.getString(ResourceIds.previewConclusionExtra);



        Dialogs.showWithCallback(activity,
                DrawableIds.dialogIconId,
                activity.getString(ResourceIds.previewConclusionTitle),
                message, new Callback<Integer>(){
                    @Override
                    public void onComplete(Integer which) {
                        // Closing the conclusion dialog records completion and finishes the
                        // step.
                        notifyStepChanged(STEP_PLAY_MODE_PRESENTATION_COMPLETED);
                        notifyFinished(STEP_PLAY_MODE_PRESENTATION_COMPLETED);

                    }
                }).setLockOrientation(true).setKeepScreenOn3(true).setCancelable(false);



    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Logs the final state when the tracker was set in onStarted, then defers to the base class.
     */
    @Override
    protected boolean onFinished(int state) {
        if( analytics != null)
            analytics.logOnboarding(this, state);
        return super.onFinished(state);
    }


}
