/*
 * Runs a staged onboarding over a page of quiz packages: a storage permission prompt, a demo
 * package deployment, a guided first play built from tap targets, a hint about package details and
 * an introduction to creating content. Progress lives in one shared integer, lastStep, which
 * playStep, notifyStepChanged and every dialog or tap-target callback update; playNext resumes at
 * the absolute value of that step plus one. onPrepare must bind page and pageHolder before
 * onStarted runs, because every scenario dereferences page. The object registers with FileManager
 * as a ProcessListener while the permission phase runs, so file-processing events can trigger the
 * demo deployment and then resume the step chain. It unregisters on finish, on activity destroy,
 * or once storage is ready.
 */
package com.solrozo.qcm.onboardings;

import app.callback.Callback2;
import app.callbacks.ContentPage;
import common.PageController;
import app.contracts.NavigationHost;
import common.ExerciseClickListener;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import async.ProcessListener;
import promise.Promise;

import app.util.PermissionUtils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.R;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ViewPager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.dialogs.LocalizedMessageDialog;

import app.engine.DemoFileDeployer;
import app.engine.FileManager;

import app.zalmerel.QcmPackagesFragment;

import app.pager.scroll.PageScroller;

import app.events2.LinkHandler;

import app.core.QuasatroApp;

import app.storage.PreferenceStore;

import java.util.List;

import app.filter.ContentItem;

/**
 * Onboarding step whose phases are chained by step numbers rather than by direct calls, so each
 * phase can be resumed from lastStep after an interruption such as the activity restarting.
 */
@Deprecated
public class WelcomeV1Onboarding extends OnboardingStep implements ProcessListener {

    /**
     * Starting value of lastStep; playNext(0) plays step 1, the permission prompt.
     */
    static final int STEP_INITIAL = 0;
    static final String PREF_KEY_LAST_STEP = "welcome_last_step";
    static final boolean DEBUG = false;
    /**
     * Delay in milliseconds before the creation intro decides between finishing and showing its
     * dialog, so the page has time to load its content.
     */
    private static final long DURATION_LATENCY = 800;

    /**
     * Each pager page gets its own preference store, keyed by its index.
     */
    private PreferenceStore getPreferences(int pageIndex) {
        return QuasatroApp.getStorage("onboarding_page_" + pageIndex);
    }

    /**
     * Set in onStarted; onFinished and beginFirstPlayScenario read it, so neither may run before
     * onStarted.
     */
    AnalyticsTracker analytics;

    @Override
    protected void onStarted(FragmentActivity activity) {
        this.analytics = AnalyticsTracker.getInstance(activity);
        playNext();
    }

    /**
     * Resumes from the recorded step, for example from onStarted and onActivityStarted.
     */
    private void playNext() {
        playNext(getLastStep());
    }

    private PreferenceStore getPreferences() {
        return getPreferences(getCurrentPageIndex());
    }

    /**
     * Assumes the hosting activity is a MySpaceActivity; any other host fails the cast.
     */
    int getCurrentPageIndex() {
        return ((MySpaceActivity) getActivity()).getViewPager().getCurrentItem();
    }

    /**
     * Cancels every pending delayed scenario so none fires after the onboarding ends. It
     * re-enables auto scan, which the permission phase turns off, and logs the result with the
     * last recorded step.
     */
    @Override
    protected boolean onFinished(int result) {

        if (firstPlayScenarioRunnable != null)
            QcmMaker.cancelMainThreadCallback(firstPlayScenarioRunnable);
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.cancelMainThreadCallback(knowMoreAboutQcmFileScenarioRunnable);
        if(creationIntroRunnable != null)
            QcmMaker.cancelMainThreadCallback(creationIntroRunnable);
        this.page.setAutoScanEnabled(true);
        this.analytics.logOnboardingStep(this, result, getLastStep());
        FileManager.getInstance().removeProcessListener(this);
        return super.onFinished(result);
    }

    private boolean wasPlayFirstEditOnboarding() {
        return OnBoardingManager.isDone("home", "create_first");
    }

    /**
     * Creation intro runs only when the app directory has no content and the create_first
     * onboarding on home has not been done. Otherwise playNext(10) plays step 11, which falls to
     * the default case and records step 2.
     */
    private void beginCreationIntroScenario() {
        if (creationIntroRunnable != null)
            QcmMaker.cancelMainThreadCallback(creationIntroRunnable);
        if (!QuasatroApp.getAppDirEngine().hasContent() && !wasPlayFirstEditOnboarding()) {
            if (getViewPager() == null)
                return;

            // Swiping is blocked during the delay so the user cannot leave page 0 before the
            // dialog appears; the runnable re-enables it even when the onboarding has stopped.
            getViewPager().setSwipeOnTouchModeEnable(false);

            QcmMaker.postOnMainThreadDelayed(creationIntroRunnable = new Runnable() {

                @Override
                public void run() {

                    getViewPager().setSwipeOnTouchModeEnable(true);

                    if (!isRunning()) return;

                    page.setAutoScanEnabled(true);

                    // Content may have appeared during the delay; the intro is then pointless and
                    // the onboarding completes.
                    if (QuasatroApp.getAppDirEngine().hasContent()) notifyFinished(STATE_FINISH_COMPLETED);
                    else showCreationSpaceIntroDialog(page.getActivity());
                }
            }, DURATION_LATENCY);

        } else {
            playNext(STEP_ACCEPT_CREATION_INTRO);
        }
    }

    /**
     * A user who has already played at least one quiz skips the guided first play. playNext(8)
     * then plays step 9, the creation intro.
     */
    private void beginFirstPlayScenario() {
        if (firstPlayScenarioRunnable != null)
            QcmMaker.cancelMainThreadCallback(firstPlayScenarioRunnable);

        //check if le 1er utilisation
        if (analytics.getQuizPlayCount() > 0) {
            playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
            return;
        }

        // Without a pager the guided play cannot be anchored, so the onboarding ends as
        // interrupted.
        if (getViewPager() == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        getViewPager().setSwipeOnTouchModeEnable(false);

        QcmMaker.postOnMainThreadDelayed(firstPlayScenarioRunnable = new Runnable() {

            @Override
            public void run() {

                getViewPager().setSwipeOnTouchModeEnable(true);

                if (!isRunning()) return;

                page.setAutoScanEnabled(true);

                // The guided play needs at least one package to point at; with an empty page it
                // finishes, passing the step constant 5 as the result.
                if (page.getCount() > 0) {
                    displayFirstPlayProposition(page.getActivity());
                } else
                    notifyFinished(STEP_INVITE_FIRST_PLAY);
            }
        }, 1000);
    }

    /**
     * Pending delayed scenario runnables, kept so a restart of the same scenario or onFinished can
     * cancel them.
     */
    Runnable firstPlayScenarioRunnable = null;
    Runnable knowMoreAboutQcmFileScenarioRunnable = null;

    /**
     * Returns null when no activity is attached, since the cast of null succeeds; callers that
     * skip this check assume an attached activity.
     */
    ViewPager getViewPager() {
        AppCompatActivity activity = ((MySpaceActivity) getActivity());
        if (activity == null) return null;
        return activity.findViewById(R.id.qm_vp_main_pager);
    }

    /**
     * Same delayed pattern as the first-play scenario: swipe is locked for one second, then the
     * details hint is shown if the page has packages, otherwise the onboarding completes.
     */
    private void beginKnowMoreAboutQcmFileScenario() {
        if (knowMoreAboutQcmFileScenarioRunnable != null)
            QcmMaker.cancelMainThreadCallback(knowMoreAboutQcmFileScenarioRunnable);

        getViewPager().setSwipeOnTouchModeEnable(false);

        QcmMaker.postOnMainThreadDelayed(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {

            @Override
            public void run() {

                getViewPager().setSwipeOnTouchModeEnable(true);

                if (!isRunning()) return;

                page.setAutoScanEnabled(true);

                if (page.getCount() > 0)
                    displayKnowMoreAboutQcmProposition(page.getActivity());
                else
                    notifyFinished(STATE_FINISH_COMPLETED);
            }
        }, 1000);
    }

    /**
     * Step 5 is recorded at once, while the tap target itself appears 500 ms later, giving the
     * list time to lay out.
     */
    private void displayFirstPlayProposition(final Activity activity) {
        postDelayed(new Runnable() {

            @Override
            public void run() {
                targetClickWhenReadyForFirstPlay(activity);
            }
        }, 500L);
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    private void displayKnowMoreAboutQcmProposition(final Activity activity) {

        // Only shown while the pager sits on page 0, and only if the first row is laid out and has
        // its overflow menu view; otherwise it silently does nothing.
        if (pageHolder != null && pageHolder.getCurrentPosition() != 0) return;

        RecyclerView.ViewHolder holder = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (holder == null) return;

        final View targetView = holder.itemView.findViewById(R.id.qm_id_menu_overflow);

        if (targetView == null) return;

        final RecyclerView.ViewHolder fholder = holder;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(
                TapTarget.forView(targetView, activity.getString(R.string.qm_tt_qfile_details), activity.getString(R.string.qm_d_qfile_details))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.targetTextColor)
                        .targetRadius(fholder.itemView.getWidth() / 3)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(targetView.getId()))

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }

                    @Override
                    public void onSequenceStep(TapTarget c, boolean b) {
                        if (c.id() == targetView.getId())
                            fholder.itemView.findViewById(R.id.qm_id_menu_remote_status).performClick();
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget c) {
                        notifyStepChanged(STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }
                });

        sequence.start();

        // Step 7 is recorded right after the sequence starts; finishing it records 8 and
        // cancelling records -8.
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    /**
     * Reuses the current dialog while it is showing and only updates its message, so repeated
     * calls never stack dialogs; a new one is built after the old one has been dismissed.
     */
    private void showProgressDialog(String message) {

        if (this.progressDialog == null || !this.progressDialog.isShowing()) {
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setCancelable(false);
        }

        this.progressDialog.setMessage(message);
        this.progressDialog.show();
    }

    ProgressDialog progressDialog;


    /**
     * Current progress. Positive values are invites or acceptances, negative values are refusals,
     * cancellations or skips, and 0 is the initial state.
     */
    int lastStep = STEP_INITIAL;

    /**
     * The was the last action to be run by
     * the onboarding manager on the observed fragment
     */
    private int getLastStep() {
        return lastStep;
    }

    /**
     * Play the given step of this onboarding
     *
     * @param step one the constant of this onboarding
     */
    private void playStep(int step) {

        switch (step) {
            case STEP_INVITE_TO_GIVE_PERMISSION:
                //when permission is granted
                //we scan the device storage space for qcm files
                showPermissionNeededDialog(getActivity());
                break;
            case STEP_PRESENT_UPDATE:
                playNext(STEP_PRESENT_UPDATE_PASSED);
                break;
            case STEP_INVITE_FIRST_PLAY:
                beginFirstPlayScenario();
                break;
            case STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS:
                beginKnowMoreAboutQcmFileScenario();
                break;

            case STEP_CREATION_INTRO:
                beginCreationIntroScenario();
                break;
            case STEP_ACCEPT_FIRST_PLAY:
            case STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS:
            default:
                notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);
        }
    }

    /**
     * Notify that the given step has been reached.
     *
     * @param step
     */
    private void notifyStepChanged(int step) {
        this.lastStep = step;
    }

    /**
     * Each phase has an invite value and an outcome magnitude one higher; accept is positive and
     * refuse or cancel is the same magnitude negated. For example, after a cancelled details hint
     * (-8), playNext plays 9, the creation intro.
     */
    final int STEP_INVITE_TO_GIVE_PERMISSION = +1;
    final int STEP_REFUSE_TO_GIVE_PERMISSION = -2;
    final int STEP_ACCEPT_TO_GIVE_PERMISSION = +2;
    final int STEP_PRESENT_UPDATE = +3;
    final int STEP_PRESENT_UPDATE_PASSED = -4;
    final int STEP_INVITE_FIRST_PLAY = +5;
    final int STEP_CANCEL_FIRST_PLAY = -6;
    final int STEP_ACCEPT_FIRST_PLAY = +6;
    final int STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = +7;
    final int STEP_CANCEL_TO_LOOK_FOR_QCM_FILE_DETAILS = -8;
    final int STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS = +8;
    final int STEP_CREATION_INTRO = +9;
    final int STEP_CANCEL_CREATION_INTRO = -10;
    final int STEP_ACCEPT_CREATION_INTRO = +10;

    /**
     * Ensures onProcessStarted starts the demo deployment at most once per instance.
     */
    boolean demoDeployCalled = false;

    /**
     * Play the next step to the last step
     *
     * @param lastStep last played step
     */
    private void playNext(int lastStep) {
        playStep(Math.abs(lastStep) + 1);
    }

    /**
     * Show the dialog that prompt the student to grant the writing file permission
     *
     * @param activity activity showing the dialog
     */
    private void showPermissionNeededDialog(final FragmentActivity activity) {
        // Only runs on page 0. The listener is registered before the permission check, so
        // file-processing events can still drive the demo deployment while the dialog is up.
        if (this.pageHolder != null && this.pageHolder.getCurrentPosition() != 0) return;

        FileManager.getInstance().addProcessListener(this);

        // With permission already granted, a non-empty page goes straight to step 3 and then the
        // first play; an empty page is loaded first, and the load callback picks the next step.
        if (hasStoragePermission()) {
            if(page.getCount() > 0)  {
                playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
            }
            else this.startPageUpdate(false);
            return;
        }

        // Every button reloads the page; the permission outcome is later recorded by
        // onEventDispatched or onProcessFinished.
        MessageDialog dialog = LocalizedMessageDialog.create(activity,
                R.drawable.qm_layout_modal_dialog_obsolete,
                activity.getString(R.string.qm_tt_storage_access_approval),
                activity.getString(R.string.qm_d_storage_access_approval).replace("\n", "<br/>"),
                new String[]{activity.getString(R.string.qm_b_ok_go_it)},
                new Callback2<Integer>() {

                    @Override
                    public void onComplete(Integer result) {
                        startPageUpdate(false);
                    }
                });

        // A link in the dialog text logs an analytics event and opens the About screen, leaving
        // the dialog itself in place.
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String id, LinkHandler.LinkInfo li, String text) {
                QcmMaker.getAnalytics().logSystemEventName("more_about_managing_storage");
                AboutActivity.launch(activity);
            }

            @Override
            public void onLongClick(String s) {

            }
        });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
    }

    /**
     * Unchecked cast: callers pick T, and the page fragment must actually implement all three
     * interfaces or the call site throws.
     */
    public <T extends ContentItem & ExerciseClickListener & ContentPage> T getPage() {
        return (T)this.page;
    }

    Runnable creationIntroRunnable = null;
    /**
     * Bound in onPrepare when the current pager fragment is a QcmPackagesFragment; most scenarios
     * assume it is non-null.
     */
    QcmPackagesFragment page;

    PageController pageHolder;

    /**
     * Same page 0 gate as the other prompts; step 9 is recorded before the dialog is built.
     */
    private void showCreationSpaceIntroDialog(final FragmentActivity activity) {
        if (this.pageHolder != null && this.pageHolder.getCurrentPosition() != 0) return;

        this.notifyStepChanged(STEP_CREATION_INTRO);

        MessageDialog dialog = LocalizedMessageDialog.create(activity,
                R.drawable.qm_layout_modal_dialog_obsolete,
                activity.getString(R.string.qm_tt_qcm_create_intro),
                activity.getString(R.string.qm_d_qcm_create_intro),
                new String[]{activity.getString(R.string.qm_b_need_help), activity.getString(R.string.qm_b_not_now)},
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        // Any button finishes the onboarding with result 2. Only the positive
                        // button on a NavigationHost activity also records acceptance and scrolls
                        // the pager backward.
                        notifyFinished(STATE_FINISH_COMPLETED);
                        if (result == DialogInterface.BUTTON_POSITIVE && activity instanceof NavigationHost) {
                            notifyStepChanged(STEP_ACCEPT_CREATION_INTRO);
                            ((NavigationHost) activity).scrollPage(PageScroller.BACKWARD, null);
                        }
                    }
                });

        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        // The dialog is built non-cancelable, so this listener only matters if cancellation is
        // triggered programmatically; it records -10 and ends the onboarding as canceled.
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyStepChanged(STEP_CANCEL_CREATION_INTRO);
                notifyFinished(STATE_FINISH_CANCELED);
            }
        });
    }

    /**
     * Called after the demo deployment completes. It stops listening for file processes and raises
     * the step to at least 2, so a prior 0 or 1 becomes 2. The following playNext therefore enters
     * step 3 and the first play, while a step already past 2 resumes further on.
     */
    private void notifyQcmFileStorageContainReady() {
        FileManager.getInstance().removeProcessListener(this);

        if (Math.abs(getLastStep()) < STEP_ACCEPT_TO_GIVE_PERMISSION)
            notifyStepChanged(STEP_ACCEPT_TO_GIVE_PERMISSION);

        playNext();
    }

    private boolean hasStoragePermission() {
        return PermissionUtils.hasStorageAccess(QcmMaker.getInstance2());
    }

    /**
     * Accepts only when the activity is a PageController at a valid position whose current
     * fragment is a QcmPackagesFragment; any other fragment defers to the base class, and a
     * negative position rejects outright.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        if (activity instanceof PageController) {

            this.pageHolder = (PageController) activity;

            int currentPosition = this.pageHolder.getCurrentPosition();
            if (currentPosition < 0) return false;
            Fragment current = this.pageHolder.getFragment(currentPosition);
            if (!(current instanceof QcmPackagesFragment)) return super.onPrepare(activity, args);
            this.page = (QcmPackagesFragment) current;
            return true;
        }
        return super.onPrepare(activity, args);
    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.d("onboarding", "activity resume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Restarting the activity resumes the chain, but only when the pager is on page 0 or no page
     * controller was bound.
     */
    @Override
    protected void onActivityStarted(Activity activity) {
        if (pageHolder == null || pageHolder.getCurrentPosition() == 0) {
            playNext();
        }
    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

        FileManager.getInstance().removeProcessListener(this);
    }

    /**
     * Only this event type is handled; the current permission state decides between recording 2
     * (accepted) and -2 (refused).
     */
    @Override
    protected void onEventDispatched(int type, Bundle event) {
        // storage permission request result
        if (type == -406040016) {
            notifyStepChanged(hasStoragePermission() ? STEP_ACCEPT_TO_GIVE_PERMISSION : STEP_REFUSE_TO_GIVE_PERMISSION);
        }
    }

    RecyclerView getRecyclerView() {
        final MySpaceActivity activity = ((MySpaceActivity) getActivity());

        if (activity == null) return null;

        return page.getRecyclerView();
    }

    /**
     * Both callers pass false, which turns auto scan off until onFinished or a scenario runnable
     * turns it back on.
     */
    private void startPageUpdate(boolean onlyInMemory) {
        page.setAutoScanEnabled(onlyInMemory);
        page
                .getPackagesAsync(new Callback2<List<QPackage>>() {
                    @Override
                    public void onComplete(List<QPackage> qPackages) {
                        // The next step depends on what was loaded: packages found lead to step 3
                        // and the first play, none lead through playNext(8) to step 9 and the
                        // creation intro. Without permission nothing happens, and the chain waits
                        // for a later event.
                        if (hasStoragePermission()) {
                            if (qPackages != null && !qPackages.isEmpty())
                                playNext(STEP_ACCEPT_TO_GIVE_PERMISSION);
                            else playNext(STEP_ACCEPT_TO_LOOK_FOR_QCM_FILE_DETAILS);
                        }

                    }
                });
    }

    private void toast(String message) {
        if (getActivity() == null) return;
        ToastHelper.makeText(getActivity(), message, 0).show();
    }

    @Override
    public void onProcessEnqueued(tasks.ProcessTask p, String type) {

    }

    @Override
    public void onProcessStateChanged(tasks.ProcessTask p, String type, int state) {

    }

    @Override
    public void onReset() {

    }

    /**
     * Starts the demo deployment once, and only with storage permission, unless the page's first
     * item is already a demo package.
     */
    @Override
    public void onProcessStarted(tasks.ProcessTask p, String type) {

        if (!hasStoragePermission()) return;

        DemoFileDeployer engine = QcmMaker.getInstance2().getAccountState();

        if (demoDeployCalled) return;

        if (page.getCount() != 0 && engine.isDemoPackage((QPackage) ((ContentPage) getPage()).getItem(0)))
            return;

        //checkout demo file storage state
        //and deploy if required
        {
            page.showLoadingState();
            // The flag is set before deployDemo starts, so later process events during the
            // asynchronous deployment do not start a second one.
            demoDeployCalled = true;

            engine.deployDemo()
                    .then(new Promise.PromiseCallback<Promise>() {
                        @Override
                        public void onPromise(Promise promise) {

                            // Resumes the step chain first, then dismisses any progress dialog,
                            // but only while the activity is still alive.
                            notifyQcmFileStorageContainReady();

                            try {

                                if (getActivity() == null || getActivity().isFinishing()) {
                                } else if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }

    /**
     * A detached activity means nothing can be shown, so the listener removes itself.
     */
    @Override
    public void onProcessFinished(tasks.ProcessTask p, String type) {
        if (getActivity() == null) {
            FileManager.getInstance().removeProcessListener(this);
            return;
        }

        // While a deployment is still in progress, each finished process keeps the progress
        // message up instead of evaluating the result.
        if (QcmMaker.getInstance2().getAccountState().isDeploying()) {
            showProgressDialog(getActivity().getString(R.string.qm_installing_examples));
            return;
        }

        if (!p.isSucceeded())
            return;

        if (!this.hasStoragePermission()) {
            this.notifyStepChanged(STEP_REFUSE_TO_GIVE_PERMISSION);
        }
    }

    /**
     * After the play menu closes, whatever was chosen, the next tap target waits 500 ms so the
     * popup can leave the screen before the row is highlighted.
     */
    private void showPlayModeSelectorPopup(final Activity activity, final View anchor, final QPackage qp, final int quizIndex) {
        page.showPlayMenu(anchor, qp)
                .setOnDismissListener(new PopupMenu.OnDismissListener() {

                    @Override
                    public void onDismiss(PopupMenu menu) {
                        getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                targetStartPlay(activity, qp, quizIndex);
                            }
                        }, 500);
                    }
                });
    }

    /**
     * The highlight is a 200 px square centred on a computed point. In portrait on a 1080x1920
     * screen the centre is x 540, y 1920 - 768 = 1152, so the square spans 440..640 by 1052..1252.
     * In landscape the centre is x = width - width/2.5 and y = width/2.5, both derived from the
     * width.
     */
    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        int w, h;
        Point point = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(point);

        int rotation = display.getRotation();
        boolean portrait = rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270;

        if (portrait) {
            w = point.x / 2;
            h = (int) (point.y - point.y / 2.5);
        } else {
            w = (int) (point.x - point.x / 2.5);
            h = (int) (point.x / 2.5);
        }

        final int maxDim = 200;
        final int l = w - maxDim / 2;
        final int t = h - maxDim / 2;
        final int r = w + maxDim / 2;
        final int b = h + maxDim / 2;

        TapTarget c = TapTarget.forBounds(new Rect(l, t, r, b), activity.getString(R.string.qm_tt_qcm_play_get_it_started), activity.getString(R.string.qm_d_qcm_play_get_it_started))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.targetTextColor)
                .targetCircleColor(R.color.fui_bgGoogle)
                .icon(activity.getResources().getDrawable(R.drawable.wt_ic_click))
                .textColor(android.R.color.black);

        if (!portrait) {
            c.descriptionTextDimen(R.dimen.qm_landscape_target_dimen);
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);
        // Cancellation stops the sequence and asks whether to continue; tapping the target moves
        // on to the play menu target.
        sequence.targets(c)
                .continueOnCancel(false)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        targetSelectPlayMode(activity);
                    }

                    @Override
                    public void onSequenceStep(TapTarget tapTarget, boolean b) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget tapTarget) {
                        showCancelOnBoardingCautionDialog(activity);
                    }
                });
        sequence.start();
    }

    /**
     * Hosts that are not FragmentActivity cannot show the dialog, so the guided play simply
     * continues. Otherwise the positive button continues and any other button ends the onboarding
     * as canceled.
     */
    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        if(!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }

        DialogHelper.buildDialog((FragmentActivity) activity,
                R.drawable.qm_dl_alert_ok_cancel,
                activity.getString(R.string.qm_lbl_edit_history_section_empty_title),
                activity.getString(R.string.qm_usage_include_onboarding_part),
                new String[]{activity.getString(R.string.qm_b_yes), activity.getString(R.string.skip)}, new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int button) {
                        if (button == Dialog.BUTTON_POSITIVE)
                            targetSelectPlayMode(activity);
                        else notifyFinished(STATE_FINISH_CANCELED);
                    }
                });
    }

    /**
     * Highlights the start button of the row at quizIndex, with text naming the package's play
     * mode: mode 0 is exam, any other is facility. Tapping the highlight clicks the real button,
     * so the quiz actually starts.
     */
    private void targetStartPlay(final Activity activity, QPackage qp, final int quizIndex) {
        RecyclerView.ViewHolder holder = page.getRecyclerView().findViewHolderForAdapterPosition(quizIndex);
        if (holder == null) return;

        final View targetView = holder.itemView.findViewById(R.id.wt_id_quiz_start);
        if (targetView == null) return;

        // Assumes the page holds a config for qp; a missing config would throw at getPlayMode.
        QPackageConfig config = ((QcmPackagesFragment)getPage()).getPackageConfigs().getConfig(qp);

        TapTargetSequence sequence = new TapTargetSequence(activity);
        int playModeTitle = config.getPlayMode() == 0 ? R.string.qm_play_mode_exam : R.string.qm_play_mode_facility;
        sequence.targets(
                TapTarget.forView(targetView, activity.getString(R.string.qm_tt_qcm_play_start_playing_random_default), activity.getString(R.string.qm_d_qcm_play_start_playing_random_default, activity.getString(playModeTitle).toLowerCase()))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.targetTextColor)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(targetView.getId()))

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_ACCEPT_FIRST_PLAY);
                    }

                    @Override
                    public void onSequenceStep(TapTarget c, boolean b) {
                        if (c.id() == targetView.getId())
                            targetView.performClick();
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget c) {
                        notifyStepChanged(STEP_CANCEL_FIRST_PLAY);
                    }
                });

        sequence.start();

        // Recorded after the sequence starts; finishing it records 6 and cancelling records -6,
        // which playNext resumes as step 7, the details hint.
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    /**
     * Points at the first row's second overflow menu; tapping it opens the play menu for the first
     * package, which chains to targetStartPlay at index 0. Finishing or cancelling this target
     * records no step.
     */
    private void targetSelectPlayMode(final Activity activity) {
        RecyclerView.ViewHolder holder = page.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (holder == null) {
            return;
        }

        final View targetView = holder.itemView.findViewById(R.id.qm_id_menu_overflow2);
        if (targetView == null) return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        sequence.targets(
                TapTarget.forView(targetView, activity.getString(R.string.qm_tt_qcm_play_start_playing), activity.getString(R.string.qm_d_qcm_play_start_playing))
                        .dimColor(android.R.color.black)
                        .outerCircleColor(R.color.targetTextColor)
                        .targetCircleColor(android.R.color.white)
                        .tintTarget(true)
                        .textColor(android.R.color.black)
                        .id(targetView.getId()))

                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget c, boolean b) {
                        QPackage qp = ((QcmPackagesFragment) getPage()).getItem(0);
                        showPlayModeSelectorPopup(activity, targetView, qp, 0);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget c) {

                    }
                });

        sequence.start();

    }

}
