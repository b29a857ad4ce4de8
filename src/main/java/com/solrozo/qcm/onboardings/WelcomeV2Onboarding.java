/*
 * Runs a multi-step welcome tour on the home screen's workspace list. It asks for storage access,
 * deploys a demo quiz, and then walks through first play, file details, creating a project, the
 * file option menu and long-click selection. Progress is held in lastStep: scenario methods record
 * it with notifyStepChanged, and playNext adds one to it and dispatches through playStep.
 * Tap-target and dialog listeners chain each scenario to the next one. Delayed runnables and a
 * FileManager process listener are shared state that onFinished, onActivityDestroyed and
 * notifyQcmFileStorageContainReady tear down. onPrepare has to bind pageHolder and workspacePage
 * before onStarted runs the tour.
 */
package com.solrozo.qcm.onboardings;

import app.callback.Callback2;
import common.PageController;
import promise.Promise;

import app.core.QuasatroApp;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.dialogs.HtmlMessageDialog;
import app.dialogs.WorkspaceMenuBottomSheetDialog;

import app.engine.DemoFileDeployer;
import app.engine.FileManager;
import app.engine.PlayModes;
import app.engine.WorkspaceStorage;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.LinkHandler;


import app.zalmerel.PackageListFragment;

import resources.R;

import app.storage.PreferenceStore;

import tasks.ProcessTask;

import app.util.DefaultPromise;
import app.util.FileUtils2;
import app.util.PermissionUtils;
import app.util.ResultPromise;
import app.util.TaskPromise;
import app.util.Triplet;

import app.util2.ScreenUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import async.ProcessListener;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.core.uis.views.ViewPager;
import com.solrozo.qcm.activities.AboutActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import java.io.File;
import java.nio.file.ReadOnlyFileSystemException;
import java.util.List;

/**
 * This class handle the new version of on boarding which starting operation is request storage permission.
 */
public class WelcomeV2Onboarding extends OnboardingStep implements ProcessListener {

    static final String PREF_KEY_LAST_STEP = "welcome_last_step";

    static final boolean DEBUG = false;
    /**
     * Step numbers are ordered as the tour runs, because playNext plays the recorded step plus
     * one. playStep maps each value from 1 to 7 to a scenario. STEP_INITIAL (0) has no scenario of
     * its own, so playNext(0) starts at the permission step.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_INVITE_TO_GIVE_PERMISSION = 1;
    public static final int STEP_START_DEMO_QUIZ_DEPLOYING = 2;
    public static final int STEP_INVITE_FIRST_PLAY = 3;
    public static final int STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS = 4;
    public static final int STEP_CREATION_INTRO = 5;
    public static final int STEP_QCM_FILE_OPTION_MENU = 6;
    public static final int STEP_QCM_FILE_LONG_CLICK_SELECTION = 7;

    /**
     * Key under which the permission scenario stores the time it first ran, in the page-scoped
     * preferences. On a later run, the presence of this key together with existing workspaces lets
     * that scenario end the tour early.
     */
    static String PREF_KEY_FIRST_START = "welcome_v2_first_start";

    /**
     * The list fragment the tour points at. onPrepare binds it, or getWorkspacePage later reads it
     * from page 0. Most scenario methods dereference it without a null check, so it has to be
     * bound before they run.
     */
    PackageListFragment workspacePage;
    PageController pageHolder;
    /**
     * Reused by showProgressDialog while it is still showing, and dismissed when the demo deploy
     * task resolves.
     */
    ProgressDialog progressDialog;

    /**
     * Last step recorded by notifyStepChanged. It can be restored from the first onPrepare
     * parameter, is replayed by onStarted, is advanced by playNext and is logged by onFinished.
     */
    int lastStep = 0;
    /**
     * Each pending delayed scenario runnable is kept so that a new call to the same scenario, or
     * onFinished, can cancel it through QcmMaker.removeCallbacks before it fires.
     */
    Runnable firstPlayScenarioRunnable = null, knowMoreAboutQcmFileScenarioRunnable = null;
    Runnable creationIntroRunnable = null;
    /**
     * Assigned in onStarted. beginFirstPlayScenario reads the play count from it, so that scenario
     * depends on onStarted having run first.
     */
    AnalyticsTracker analytics;
    /**
     * Makes sure the demo deploy task is started at most once per instance. Later calls to
     * startDeployingDemoQuiz look up the deployed demo package instead.
     */
    boolean demoDeployCalled = false;
    private static final long DURATION_LATENCY_SHORT = 500;
    /**
     * Delay before the permission scenario clears the done flags.
     */
    private static final long DURATION_LATENCY_LONG = 800;

    /**
     * Accepts only when the host is a PageController showing a valid page and that page holds a
     * PackageListFragment. Otherwise the decision is left to the superclass. A first parameter
     * restores lastStep. For example, parameters {4} set lastStep to 4, and onStarted then replays
     * step 4 directly if the workspace is writable.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] parameters) {

        if (activity instanceof PageController) {
            pageHolder = (PageController) activity;
            final int index = pageHolder.getCurrentPage();

            // A negative index means no page is showing, so there is nothing to attach the tour
            // to.
            if (index < 0) {
                return false;
            }

            if (parameters != null && parameters.length > 0) {
                Arguments args = new Arguments(parameters);
                lastStep = args.getIntVariable(0);
            }

            Fragment fragment = pageHolder.getFragment(index);

            if (fragment instanceof PackageListFragment) {
                workspacePage = (PackageListFragment) fragment;
                return true;
            }
        }

        return super.onPrepare(activity, parameters);
    }

    @Override
    protected void onEventDispatched(int pageIndex, Bundle info) {
        // Only this exact page index value records the permission step. Nothing is played here;
        // the next playNext continues from that step.
        if (pageIndex == -406040016) {
            notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        }

    }

    private PreferenceStore getPreferences(int pageIndex) {
        // Preferences are scoped per page by a name prefix plus the index; page 0 uses the store
        // "onboarding_page_0".
        return QuasatroApp.getStorage("onboarding_page_" + pageIndex);
    }

    private void playNext() {
        playNext(getLastStep());
    }


    private PreferenceStore getPreferences() {
        // The page index comes from getCurrentPageIndex, which requires a HomeActivity2 host.
        return getPreferences(getCurrentPageIndex());
    }

    private void playNext(int currentStep) {
        // Math.abs makes a negative recorded step count as its positive value. For example, 3 or
        // -3 both play step 4, the file-details scenario. After step 7 the result is 8, which
        // falls into playStep's default branch.
        playStep(Math.abs(currentStep) + 1);
    }


    /**
     * Cancels any pending creation runnable, then locks pager swiping for 500 ms before showing
     * the creation tap target. Swiping is turned back on before the isRunning check, so a tour
     * that finished during the delay does not leave the pager locked.
     */
    private void beginCreationIntroScenario() {
        if (creationIntroRunnable != null)
            QcmMaker.removeCallbacks(creationIntroRunnable);

        // Without a pager there is nothing to lock, and the creation intro is silently skipped.
        if (getViewPager() == null)
            return;

        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(creationIntroRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning())
                    return;
                workspacePage.setScanEnabled(true);
                displayFirstCreationProposition(workspacePage.getHostActivity());
            }
        }, 500);
    }


    /**
     * Works only on page 0. Highlights the "create new" entry of the workspace bottom sheet. When
     * the sheet has no owner activity or lacks that entry, it falls back to the option-menu step
     * unless the activity is finishing. Tapping the target wires the HomeActivity project dialog:
     * its positive button runs the given runnable, and any other button or a cancel goes to the
     * option menu. Then the sheet is dismissed.
     */
    final void beginNewProjectTapTarget(final FragmentActivity activity, final WorkspaceMenuBottomSheetDialog dialog, final Runnable runnable) {
        PageController holder_ = this.pageHolder;
        if (holder_ != null && holder_.getCurrentPage() != 0) {
            return;
        }

        if (dialog == null || dialog.getOwnerActivity() == null) {
            if (!activity.isFinishing())
                beginShowingQcmFileOptionMenu(activity);
            return;
        }
        // The target view is looked up inside the sheet's own root view, because the entry lives
        // in the dialog rather than in the activity layout.
        final View view = dialog.getRootView().findViewById(R.id.create_new_menu_item);
        if (view == null) {
            if (!activity.isFinishing())
                beginShowingQcmFileOptionMenu(activity);
            return;
        }
        TapTargetSequence targetView = new TapTargetSequence(dialog.getOwnerActivity());
        // The highlight radius is a third of the entry's width; an entry 240 px wide gets an 80 px
        // radius.
        targetView.targets(TapTarget.forView(view, activity.getString(R.string.title_new_project), activity.getString(R.string.description_new_project) + " " + activity.getString(R.string.description_new_project_hint))
                .dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary).targetRadius(view.getWidth() / 3).targetCircleColor(android.R.color.white).tintTarget(true).textColor(android.R.color.black).id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget targetInfo) {
                        beginShowingQcmFileOptionMenu(activity);
                    }

                    @Override
                    public void onSequenceFinish() {

                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean tapped) {
                        if (target.id() == view.getId()) {
                            // The cast needs a HomeActivity host; displayFirstCreationProposition
                            // only reaches this path after checking that.
                            final MessageDialog dialog1 = ((HomeActivity) activity).getProjectDialog();
                            dialog1.addCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    beginShowingQcmFileOptionMenu(activity);
                                }
                            });
                            dialog1.addClickListener(new MessageDialog.ButtonClickListener() {
                                @Override
                                public void onClick(MessageDialog cDialog, int buttonId) {
                                    if (buttonId == DialogInterface.BUTTON_POSITIVE) {
                                        if (runnable != null) {
                                            runnable.run();
                                        }
                                    } else {
                                        beginShowingQcmFileOptionMenu(activity);
                                    }
                                }
                            });
                            // The bottom sheet is dismissed only after both project-dialog
                            // listeners are attached.
                            dialog.dismiss();
                        }
                    }
                });
        targetView.start();
        // Records step 4, so a later playNext resumes at STEP_CREATION_INTRO (5).
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    /**
     * Works only on page 0. Records step 1, and when the workspace is already writable it moves
     * straight on to the demo deploy step. Otherwise it may end the tour early, or it shows a
     * non-cancelable storage dialog. On the plain path that dialog's button starts a content
     * update. When all-files access is missing, the button opens a document picker instead.
     */
    private void beginRequestStoragePermissionScenario(final FragmentActivity activity) {
        if (pageHolder != null && pageHolder.getCurrentPage() != 0) {
            return;
        }

        notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        // Example: with a writable workspace, playNext(1) calls playStep(2), which deploys the
        // demo quiz.
        if (isWorkspaceInitialized()) {
            playNext();
            return;
        }

        List<Uri> workspaces = QcmMaker.getWorkspaceManager().getAllWorkspaceUris();
        if (!workspaces.isEmpty() && getPreferences().contains(PREF_KEY_FIRST_START)) {
            //normally the workspaces accessible contain Download folder or another and this
            //situation prompt to we skip onboarding for small file wait latency

            for (Uri w : workspaces) {
                if (FileUtils2.isDownloadsOrExternalUri(w)) {
                    // The value of STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS is passed here as the
                    // finish cause.
                    notifyFinished(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    return;
                }
            }
        }

        // While storage access is awaited, file processing events reach onProcessStarted and
        // onProcessFinished. The listener is removed in notifyQcmFileStorageContainReady,
        // onFinished, onActivityDestroyed and onProcessFinished.
        FileManager.getInstance().addProcessListener(this);
        // Stored after the early-exit check, so the first run never takes that exit.
        getPreferences().putLong(PREF_KEY_FIRST_START, System.currentTimeMillis());

        // After 800 ms both this onboarding and "welcome" are marked not done. They become done
        // again only when the content update resolves, so an interrupted permission step makes the
        // tour count as unfinished.
        postDelayed(() -> {
            OnBoardingManager.clearDone(getGroup(), getName());
            OnBoardingManager.clearDone(getGroup(), "welcome");
        }, DURATION_LATENCY_LONG);

        // Newlines become <br/> because the dialog renders its message as HTML.
        final String permissionMessage = activity.getString(R.string.message_storage_permission).replace("\n", "<br/>");
        // When all-files access is missing, both the message and the button's behaviour change.
        final boolean requireAllFilesAccess = QcmMaker.getWorkspaceManager().lacksAllFilesAccess();
        final String additionPermissionMessage = requireAllFilesAccess ? activity.getString(R.string.message_all_files_access).replace("\n", "<br/>") : permissionMessage;
        // Updates the list without scanning. startWorkspaceContentUpdate picks the next step
        // itself, and the resolve handler here only restores the done flags.
        final Runnable startContentUpdate = new Runnable() {
            @Override
            public void run() {
                startWorkspaceContentUpdate(false).onResolved(result -> {
                    OnBoardingManager.markDone(WelcomeV2Onboarding.this.getGroup(), WelcomeV2Onboarding.this.getName());
                    OnBoardingManager.markDone(WelcomeV2Onboarding.this.getGroup(), "welcome");
                });
            }
        };

        MessageDialog d = HtmlMessageDialog.create(activity, R.drawable.ic_dialog_info,
                activity.getString(R.string.title_storage_permission), additionPermissionMessage,
                new String[]{activity.getString(R.string.action_allow) + ", " + activity.getString(R.string.action_proceed)},
                which -> {

                    if (requireAllFilesAccess) {
                        // Triplet of a workspace Uri, a File and a Boolean. The cleanup below
                        // deletes the File only when it is present and the Boolean is true.
                        Triplet<Uri, File, Boolean> withUri = WorkspaceStorage.resolveAuthorizedWorkspace(true);

                        final Runnable deleteCreatedFileIfAnyRunnable = () -> {
                            if (withUri.second != null && withUri.third) {
                                withUri.second.delete();
                            }
                        };

                        DialogHelper.pickDocumentWithUri(activity, new Callback2<Triplet>() {
                            @Override
                            public void onComplete(Triplet result) {
                                // Cleanup runs when the picker result's persist state is anything
                                // other than NOT_PERSISTED, or when it returns no Uri. Cancelling
                                // the picker also runs cleanup.
                                if (result.third != PermissionUtils.PersistResult.NOT_PERSISTED || result.first == null) {
                                    deleteCreatedFileIfAnyRunnable.run();
                                }
                            }
                        }, withUri.first).addCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                deleteCreatedFileIfAnyRunnable.run();
                            }
                        });
                        // On this path the content update is not started from this dialog.
                        return;
                    }

                    startContentUpdate.run();
                    //update content in background
                });

        d.setOnLinkClickListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String tag, LinkHandler.LinkInfo linkInfo, String url) {
                // Only the "#more_about" link is handled; it logs an event and opens
                // AboutActivity, and every other link is ignored.
                if ("#more_about".equals(url)) {
                    QcmMaker.getAnalytics().logSystemEventName("more_about_managing_storage");
                    AboutActivity.launch(activity);
                }
            }

            @Override
            public void onLongClick(String tag) {

            }
        });


        // The dialog can neither be cancelled nor dismissed by an outside touch, so the user has
        // to press its single button. HTML and links are enabled so the <br/> tags render and the
        // link listener fires.
        d.setCancelable(false);
        d.setCanceledOnTouchOutside2(false);
        d.setMessageAsHtml(true);
        d.setLinksEnabled(true);
    }

    /**
     * On success, notifyQcmFileStorageContainReady advances the tour. On failure, it finishes as
     * interrupted when the activity is gone. With a writable workspace it offers restart, retry or
     * skip. When the workspace is not writable, the error is only printed and no step follows.
     */
    private void beginDemoQuizDeployingScenario() {
        startDeployingDemoQuiz().onResolved(result -> notifyQcmFileStorageContainReady()).onRejected(error -> {
            if (error != null) {
                error.printStackTrace();
            }

            final FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                notifyFinished(STATE_FINISH_INTERRUPTED);
                return;
            }

            if (isWorkspaceInitialized()) {
                MessageDialog msgDialog = DialogHelper.buildDialog(activity, R.drawable.ic_dialog_error, activity.getString(R.string.title_onboarding_error), activity.getString(R.string.message_demo_deploy_failed),
                        new String[]{activity.getString(R.string.action_restart), activity.getString(R.string.action_retry), activity.getString(R.string.action_skip)},
                        new MessageDialog.ButtonClickListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                // The values -1, -2 and -3 equal Android's DialogInterface
                                // BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL. -1 restarts
                                // after 1 s with a toast. -2 calls playNext from the recorded
                                // step, which is 2 after startDeployingDemoQuiz, so it plays step
                                // 3. -3 cancels the tour and reloads the list with a permission
                                // check.
                                if (-1 == which) {
                                    postDelayed(() -> {
                                        ToastHelper.makeToastFromResource(activity, R.string.message_onboarding_restarting, Toast.LENGTH_LONG).show();
                                        restart();
                                    }, 1000);


                                } else if (-2 == which) {
                                    playNext();

                                } else if (-3 == which) {
                                    notifyFinished(STATE_FINISH_CANCELED);
                                    final PackageListFragment page = workspacePage;
                                    if (page != null) {
                                        page.loadWithPermissionCheck(1);
                                    }
                                }
                            }
                        });

                // Neither a touch outside nor a back press closes this dialog, so one of its
                // buttons has to be chosen.
                msgDialog.setCanceledOnTouchOutside2(false);
                msgDialog.setCancelable(false);
            }

        });
    }

    /**
     * Cancels any pending first-play runnable. A user who has already played a quiz skips to the
     * file-details scenario. Without a pager the tour finishes as interrupted. Otherwise swiping
     * is locked for 1 s, and then the first-play target is shown if the list has items. With an
     * empty list the tour finishes as failed and the list reloads. Step 3 is recorded right away,
     * before the delay.
     */
    private void beginFirstPlayScenario() {
        final Runnable runnable = this.firstPlayScenarioRunnable;
        if (runnable != null)
            QcmMaker.removeCallbacks(runnable);

        if (analytics.getQuizPlayCount() > 0) {
            beginKnowMoreAboutQcmFileScenario();
            return;
        }

        if (getViewPager() == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }


        getViewPager().setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(firstPlayScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                // Swiping is re-enabled before the isRunning check so a finished tour does not
                // leave the pager locked.
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning())
                    return;
                workspacePage.setScanEnabled(true);
                if (workspacePage.getItemCount() > 0) {
                    displayFirstPlayProposition(workspacePage.getHostActivity());
                } else {
                    notifyFinished(STATE_FINISH_PROCESS_FAILED);
                    PackageListFragment page = workspacePage;
                    if (page != null) {
                        page.loadWithPermissionCheck(1);
                    }
                }
            }
        }, 1000);

        notifyStepChanged(STEP_INVITE_FIRST_PLAY);

    }

    /**
     * Cancels any pending runnable. When the pager or the page is missing, it logs an error and
     * offers restart, retry or skip. Retry calls playNext from the recorded step. Otherwise
     * swiping is locked for 1 s, and then either the file-details target is shown or, with an
     * empty list, the tour finishes as completed.
     */
    private void beginKnowMoreAboutQcmFileScenario() {
        final Runnable runnable = this.knowMoreAboutQcmFileScenarioRunnable;
        if (runnable != null)
            QcmMaker.removeCallbacks(runnable);
        final ViewPager pager = getViewPager();
        if (pager == null || workspacePage == null) {
            QcmMaker.getAnalytics().logSystemError("wlcm_obdg_viewpager_NULL");
            FragmentActivity activity = getActivity();
            if (activity == null || activity.isFinishing()) {
                notifyFinished(STATE_FINISH_INTERRUPTED);
                return;
            }

            MessageDialog msgDialog = DialogHelper.buildDialog(activity, R.drawable.ic_dialog_error, activity.getString(R.string.title_onboarding_error), activity.getString(R.string.message_onboarding_page_unavailable),
                    new String[]{activity.getString(R.string.action_restart), activity.getString(R.string.action_retry), activity.getString(R.string.action_skip)},
                    new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            // In this dialog, restart calls reset() after the toast. The
                            // demo-deploy dialog calls restart() instead.
                            if (-1 == which) {
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastHelper.makeToastFromResource(activity, R.string.message_onboarding_restarting, Toast.LENGTH_LONG).show();
                                        reset();
                                    }
                                }, 1000);

                            } else if (-2 == which) {
                                playNext();

                            } else if (-3 == which) {
                                notifyFinished(STATE_FINISH_CANCELED);

                            }
                        }
                    });

            // Only back-press cancellation is turned off here; touch-outside is left at the
            // dialog's default.
            msgDialog.setCancelable(false);

            return;
        }

        pager.setSwipeOnTouchModeEnable(false);
        QcmMaker.runDelayed(knowMoreAboutQcmFileScenarioRunnable = new Runnable() {
            @Override
            public void run() {
                getViewPager().setSwipeOnTouchModeEnable(true);
                if (!isRunning())
                    return;
                workspacePage.setScanEnabled(true);
                if (workspacePage.getItemCount() > 0) {
                    displayKnowMoreAboutQcmFileTapTarget(workspacePage.getHostActivity());
                } else {
                    notifyFinished(STATE_FINISH_COMPLETED);
                }
            }
        }, 1000);

    }


    /**
     * Waits 500 ms and shows the first-play target only if the tour is still running then. Step 3
     * is recorded right away.
     */
    private void displayFirstPlayProposition(final Activity activity) {
        final Runnable target = new Runnable() {
            @Override
            public void run() {
                if (isRunning()) {
                    targetClickWhenReadyForFirstPlay(activity);
                }
            }
        };
        postDelayed(target, 500);
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    /**
     * A finished or missing activity ends the tour as interrupted. Otherwise the create card is
     * highlighted, titled by whether the user has edited projects before. Tapping it on a
     * HomeActivity sends a returning creator straight to the option menu. A first-time creator
     * gets the workspace bottom sheet with its new-project target. On any other activity the
     * card's own click is performed.
     */
    private void displayFirstCreationProposition(final FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }
        notifyStepChanged(STEP_CREATION_INTRO);

        final boolean hasAlreadyCreatedProjects = QcmMaker.getAnalytics().getQProjectEditionCount() > 0;
        TapTargetSequence targetView = new TapTargetSequence(activity);
        targetView.targets(TapTarget.forView(activity.findViewById(R.id.create_card), activity.getString(hasAlreadyCreatedProjects ? R.string.title_create_another : R.string.title_create_first), activity.getString(R.string.description_create))
                .dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary).targetCircleColor(android.R.color.white).tintTarget(true).textColor(android.R.color.black).id(R.id.create_card))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        beginShowingQcmFileOptionMenu(activity);
                    }

                    @Override
                    public void onSequenceFinish() {
                        //do nothing
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        if (target.id() == R.id.create_card) {
                            if (activity instanceof HomeActivity) {
                                if (hasAlreadyCreatedProjects)
                                    beginShowingQcmFileOptionMenu(activity);
                                else {
                                    // Records step 6, then schedules the option menu through
                                    // ActivityTaskScheduler for HomeActivity in the RESUMED state
                                    // with a 500 ms delay argument.
                                    final Runnable runnable = () -> {
                                        notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);
                                        ActivityTaskScheduler.scheduleRunnable(QcmMaker.getInstance2(), HomeActivity.class, new Runnable() {
                                            @Override
                                            public void run() {
                                                beginShowingQcmFileOptionMenu(activity);
                                            }
                                        }, ActivityTaskScheduler.RESUMED, 500);
                                    };
                                    // Only option 0 continues the tour; the listener returns false
                                    // for every option.
                                    final WorkspaceMenuBottomSheetDialog dialog = WorkspaceMenuBottomSheetDialog.open(activity, (dialog1, option, data) -> {
                                        if (option == 0) {
                                            runnable.run();
                                        }
                                        return false;
                                    });
                                    dialog.addOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            // Cancelling the sheet still moves the tour on to the
                                            // option menu.
                                            beginShowingQcmFileOptionMenu(activity);
                                        }
                                    });
                                    dialog.addOnShowListener(new DialogInterface.OnShowListener() {
                                        @Override
                                        public void onShow(DialogInterface dialogInterface) {
                                            // Waits 1 s after the sheet is shown before it looks
                                            // up the new-project entry in the sheet's view.
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    beginNewProjectTapTarget(activity, dialog, runnable);
                                                }
                                            }, 1000);
                                        }
                                    });
                                }
                            } else
                                activity.findViewById(target.id()).performClick();
                        }
                    }
                });
        targetView.start();
    }

    /**
     * Display the Tap target on the menu of the first item of the recycler view
     */
    final void beginShowingQcmFileOptionMenu(final FragmentActivity activity) {

        // Works only on page 0. It needs the view holder of row 0. If that row is not bound yet,
        // it waits for the list to load and retries after 500 ms, repeating as long as row 0 stays
        // unbound. The row's menu view is highlighted. Tapping it opens the package popup, which
        // leads to the long-click step. Cancelling the target finishes the tour as completed.
        PageController holder_ = this.pageHolder;
        if (holder_ != null && holder_.getCurrentPage() != 0) {
            return;
        }
        // workspacePage is used without a null check, so it has to be bound by this point.
        final RecyclerView recyclerView = workspacePage.getRecyclerView();
        final RecyclerView.ViewHolder VH;
        if (recyclerView != null)
            VH = recyclerView.findViewHolderForAdapterPosition(0);
        else
            VH = null;

        if (VH == null) {
            // The value returned by toggleOrientationLock is given back to setRequestedOrientation
            // once the list has loaded.
            int orientation = ScreenUtils.toggleOrientationLock(activity);
            workspacePage.runWhenLoaded(new Callback2<List<QPackage>>() {
                @Override
                public void onComplete(List<QPackage> result) {
                    activity.setRequestedOrientation(orientation);
                    final long latency = 500;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            beginShowingQcmFileOptionMenu(activity);
                        }
                    }, latency);
                }
            });
            return;
        }

        final View view = VH.itemView.findViewById(R.id.package_item_menu_view);
        // Without a menu view the method returns, and the tour waits without a target or a finish.
        if (view == null)
            return;
        notifyStepChanged(STEP_QCM_FILE_OPTION_MENU);
        final TapTargetSequence tapTargetView = new TapTargetSequence(activity);
        tapTargetView.targets(TapTarget.forView(view, activity.getString(R.string.title_qcm_file_options), activity.getString(R.string.description_qcm_file_options))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.onboarding_primary)
                .targetRadius(view.getHeight() / 3)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget targetInfo) {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean tapped) {
                        if (target.id() == view.getId()) {
                            QPackage qPackage = workspacePage.getItem(0);
                            PopupMenu popupMenuHelper = workspacePage.showPackageMenu(view, qPackage);
                            popupMenuHelper.setOnDismissListener(new PopupMenu.OnDismissListener() {
                                @Override
                                public void onDismiss(PopupMenu pHelper) {
                                    displayLongClickOnQcmFileTapTarget(activity);
                                }
                            });
                            popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    // The dismiss listener is cleared before the popup closes, so
                                    // dismissal does not also open the long-click target. The info
                                    // dialog's button or a cancel opens it instead, exactly once.
                                    popupMenuHelper.setOnDismissListener(null);

                                    DialogHelper.buildDialog(activity, R.drawable.ic_dialog_info, activity.getString(R.string.title_qcm_file_option),
                                            activity.getString(R.string.message_qcm_file_option), new String[]{activity.getString(R.string.action_got_it)},
                                            new MessageDialog.ButtonClickListener() {
                                                @Override
                                                public void onClick(MessageDialog dialog, int which) {
                                                    displayLongClickOnQcmFileTapTarget(activity);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    displayLongClickOnQcmFileTapTarget(activity);
                                                }
                                            });

                                    // Returning false reports the menu click as not handled.
                                    return false;
                                }
                            });
                        }
                    }
                });
        tapTargetView.continueOnCancel(true).start(); // Finally the show method
    }

    /**
     * Ends the tour as interrupted when there is no activity or page 0 is not showing. It uses the
     * same load-and-retry wait for row 0 as the option menu. Then it highlights row 0's thumbnail.
     * A tap clicks the row's info view and schedules the creation intro for when HomeActivity is
     * resumed. A cancel starts the creation intro directly. Step 4 is recorded after the sequence
     * starts.
     */
    private void displayKnowMoreAboutQcmFileTapTarget(final FragmentActivity activity) {
        if (activity == null || (pageHolder != null && pageHolder.getCurrentPage() != 0)) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        final RecyclerView recyclerView = workspacePage.getRecyclerView();
        final RecyclerView.ViewHolder VH;
        if (recyclerView != null) {
            VH = recyclerView.findViewHolderForAdapterPosition(0);
        } else {
            VH = null;
        }

        if (VH == null) {
            int orientation = ScreenUtils.toggleOrientationLock(activity);
            workspacePage.runWhenLoaded(new Callback2<List<QPackage>>() {
                @Override
                public void onComplete(List<QPackage> result) {
                    activity.setRequestedOrientation(orientation);
                    final long latency = 500;
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            displayKnowMoreAboutQcmFileTapTarget(activity);
                        }
                    };
                    postDelayed(runnable, latency);
                }
            });
            return;
        }

        final View view = VH.itemView.findViewById(R.id.package_item_thumbnailView);
        if (view == null)
            return;
        TapTargetSequence targetView = new TapTargetSequence(activity);
        targetView.targets(TapTarget.forView(view, activity.getString(R.string.title_qcm_file_details), activity.getString(R.string.description_qcm_file_details))
                .dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary).targetRadius(VH.itemView.getWidth() / 3).targetCircleColor(android.R.color.white).tintTarget(true).textColor(android.R.color.black).id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        beginCreationIntroScenario();
                    }

                    @Override
                    public void onSequenceFinish() {
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        if (target.id() == view.getId()) {
                            VH.itemView.findViewById(R.id.package_item_info).performClick();
                            ActivityTaskScheduler.scheduleCallbackDelayed(QcmMaker.getInstance2(), HomeActivity.class,
                                    new ActivityTaskScheduler.ActivityCallback() {
                                        @Override
                                        public void onRun(Activity newOne, int eventCause) {
                                            beginCreationIntroScenario();
                                        }
                                    },
                                    ActivityTaskScheduler.RESUMED, 500);
                        }
                    }
                });
        targetView.start();
        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
    }

    /**
     * Display the Tap target on the thumbnail of the first item of the recycler view
     */
    final void displayLongClickOnQcmFileTapTarget(final FragmentActivity activity) {
        PageController holder_ = this.pageHolder;
        if (holder_ != null && holder_.getCurrentPage() != 0) {
            return;
        }
        final RecyclerView recyclerView = workspacePage.getRecyclerView();
        final RecyclerView.ViewHolder VH;
        if (recyclerView != null)
            VH = recyclerView.findViewHolderForAdapterPosition(0);
        else
            VH = null;

        if (VH == null) {
            int orientation = ScreenUtils.toggleOrientationLock(activity);
            workspacePage.runWhenLoaded(new Callback2<List<QPackage>>() {
                @Override
                public void onComplete(List<QPackage> result) {
                    activity.setRequestedOrientation(orientation);
                    final long latency = 500;
                    final Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            displayLongClickOnQcmFileTapTarget(activity);
                        }
                    };
                    postDelayed(runnable, latency);
                }
            });
            return;
        }

        final View view = VH.itemView.findViewById(R.id.package_item_thumbnailView);
        if (view == null)
            return;
        final TapTargetSequence targetView = new TapTargetSequence(activity);
        targetView.targets(TapTarget.forView(view, activity.getString(R.string.title_qcm_file_long_click), activity.getString(R.string.description_qcm_file_long_click))
                .dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary).targetRadius(VH.itemView.getWidth() / 4).targetCircleColor(android.R.color.white).tintTarget(true).textColor(android.R.color.black).id(view.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        // This runs for any step and ignores both the target id and the tapped
                        // flag; the sequence holds only one target.
                        workspacePage.startSelection(0);
                    }
                });
        targetView.start();
        notifyStepChanged(STEP_QCM_FILE_LONG_CLICK_SELECTION);
    }

    private int getLastStep() {
        return lastStep;
    }

    /**
     * @return true when the workspace storage can be written.
     */
    private boolean isWorkspaceInitialized() {
        return QcmMaker.getWorkspaceManager().canWriteWorkspace();
    }


    private void notifyQcmFileStorageContainReady() {
        // Demo content is ready, so file processing events no longer need to drive the tour.
        FileManager.getInstance().removeProcessListener(this);
        final int lastStep = getLastStep();
        // The step is raised to 2 only when its magnitude is below 2, so later steps are never
        // rewound. startDeployingDemoQuiz has already recorded 2, so playNext normally plays step
        // 3 next. If 4 had been recorded, it would stay 4 and step 5 would play.
        if (Math.abs(lastStep) < STEP_START_DEMO_QUIZ_DEPLOYING)
            notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
        playNext();//step value +1
    }

    /**
     * Only records the step; playing it is up to playNext or playStep.
     */
    final void notifyStepChanged(int stepChanged) {
        this.lastStep = stepChanged;
    }

    /**
     * Dispatches a step number to its scenario. The default branch covers 0, negative values and
     * anything above 7, such as the 8 that follows playNext(7). It records step 2 and starts
     * nothing.
     */
    private void playStep(int stepToPlay) {
        switch (stepToPlay) {
            case STEP_INVITE_TO_GIVE_PERMISSION:
                beginRequestStoragePermissionScenario(getActivity());
                break;
            case STEP_START_DEMO_QUIZ_DEPLOYING:
                beginDemoQuizDeployingScenario();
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

            case STEP_QCM_FILE_OPTION_MENU:
                beginShowingQcmFileOptionMenu(getActivity());
                break;

            case STEP_QCM_FILE_LONG_CLICK_SELECTION:
                displayLongClickOnQcmFileTapTarget(getActivity());
                break;

            default:
                notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
                break;
        }
    }

    /**
     * Asks whether to resume or quit after the first-play target is cancelled. The positive button
     * resumes at the play-mode target, and any other button cancels the tour. Hosts that are not
     * FragmentActivity skip the dialog and resume directly.
     */
    private void showCancelOnBoardingCautionDialog(final Activity activity) {
        if (!(activity instanceof FragmentActivity)) {
            targetSelectPlayMode(activity);
            return;
        }
        DialogHelper.buildDialog((FragmentActivity) activity, R.drawable.ic_dialog_caution, activity.getString(R.string.title_cancel_onboarding),
                activity.getString(R.string.message_cancel_onboarding), new String[]{activity.getString(R.string.action_resume), activity.getString(R.string.action_quit)},
                new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            targetSelectPlayMode(activity);
                        else
                            notifyFinished(STATE_FINISH_CANCELED);
                    }
                });
    }


    /**
     * Shows the package popup for the given file. On dismissal it may apply the remote play-mode
     * strategy, and after 500 ms it highlights the play button of the same row. The strategy
     * applies only when the file's mode value does not have bit 8 set. "invert" saves 1 for mode 0
     * and 0 for anything else, so mode 4 saves 0. "apply" saves the mode unchanged.
     */
    private void showPlayModeSelectorPopup(final Activity activity, final View menu, final QPackage qcmFile, final int itemPosition) {
        final PopupMenu popupMenu = workspacePage.showPackageMenu(menu, qcmFile);
        //Show menu items and lead user to click item
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu pHelper) {
                RemoteConfiguration configuration = QcmMaker.getInstance2().getRemoteConfiguration();
                if (configuration != null) {
                    String action = configuration.getOnboardingChoiceDefaultPlayModeStrategy();
                    if (action != null) {
                        int playMode = PlayModes.getPackageMode(qcmFile);
                        if ((playMode & 8) != 8) {
                            if (action.equals("invert")) {
                                PlayModes.saveDefaultPlayMode(playMode == 0 ? 1 : 0, activity);
                            } else if (action.equals("apply")) {
                                PlayModes.saveDefaultPlayMode(playMode, activity);
                            }
                            PackageListFragment fragment = getWorkspacePage();
                            // The list refreshes only when it holds more than one item.
                            if (fragment != null && fragment.getItemCount() > 1) {
                                fragment.refresh();
                            }
                        }
                    }
                }
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        targetStartPlay(activity, qcmFile, itemPosition);
                    }
                }, 500);
            }
        });
    }

    /**
     * A dialog that is still showing is reused and only its message changes. Otherwise a new
     * non-cancelable dialog is created on the current activity.
     */
    private void showProgressDialog(String message) {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);

        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    /**
     * @return a promise that will return the demo file Uri when invoke later if file deployed sucessfully
     */
    private Promise<Uri> startDeployingDemoQuiz() {
        try {
            notifyStepChanged(STEP_START_DEMO_QUIZ_DEPLOYING);
            if (!isWorkspaceInitialized()) {
                return ResultPromise.newFailedPromise(new ReadOnlyFileSystemException());
            }

            final DemoFileDeployer accountState = QcmMaker.getInstance2().getAccountState();
            PackageListFragment fragment = getWorkspacePage();
            if (fragment == null) {
                QcmMaker.getAnalytics().logSystemError("wlcm_obdg_main_page_NULL");
                return ResultPromise.newFailedPromise(new IllegalStateException("The workspace page have no been found."));
            }

            // Example: an empty list on the first call deploys the demo. A list whose item 0 is
            // the demo, or any call after the first, goes to the id lookup instead.
            if (!demoDeployCalled && (fragment.getItemCount() == 0 || !accountState.isDemoPackage(getWorkspacePage().getItem(0)))) {
                // The fragment's own progress view is hidden once the demo task takes over.
                fragment.hideProgressView();
                demoDeployCalled = true;
                TaskPromise deployPromise = new TaskPromise(accountState.getDemoTask());
                deployPromise.onResolved(result -> {
                    // A failure while dismissing the progress dialog is printed instead of
                    // reaching the promise.
                    try {
                        if (progressDialog != null) {
                            if (getActivity() != null && !getActivity().isFinishing())
                                if (progressDialog.isShowing())
                                    progressDialog.dismiss();

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                });
                return deployPromise;
            }

            List<? extends QPackage> packages = QuasatroApp.getUserEngine().getPackagesById("d9f890ee-677e-4d72-895d-f84813d5e150");
            QPackage qPackage;
            if (packages != null && !packages.isEmpty())
                qPackage = packages.get(0);
            else
                qPackage = null;
            // No package for that id gives a failed promise, which sends
            // beginDemoQuizDeployingScenario to its error dialog.
            return qPackage != null ? ResultPromise.newSuccessPromise(Uri.parse(qPackage.getUriString())) :
                    ResultPromise.newFailedPromise(new IllegalStateException("Demo file is not deployed due to unexpected state: demo quiz available but not the first element on the list."));
        } catch (Exception e) {
            return ResultPromise.newFailedPromise(e);
        }
    }

    /**
     * Start content update by requesting {@link PackageListFragment} to update its view,
     * then play the next step according to the received items.
     */
    final Promise<List<QPackage>> startWorkspaceContentUpdate(boolean doScan) {
        final DefaultPromise settablePromise = new DefaultPromise();
        workspacePage.setScanEnabled(doScan);
        workspacePage.requestItems(new Callback2<List<QPackage>>() {
            @Override
            public void onComplete(List<QPackage> result) {
                if (isWorkspaceInitialized()) {
                    settablePromise.resolve(result);
                    if (result == null || result.isEmpty())
                        playNext(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    else {
                        playNext(STEP_INVITE_FIRST_PLAY);
                    }
                } else {
                    settablePromise.reject(new IllegalAccessException("You have not yet the permission to read storage disk"));
                }
            }
        });
        return settablePromise;
    }

    /**
     * A missing or finishing activity ends the tour as completed. Otherwise it highlights a 200 px
     * square on the screen. Cancelling it opens the caution dialog, and finishing it moves to the
     * play-mode target.
     */
    private void targetClickWhenReadyForFirstPlay(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }

        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        boolean isPortrait;
        // Rotations 0 and 180 count as portrait, and so does any other value.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                isPortrait = true;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                isPortrait = false;
                break;
            default:
                isPortrait = true;
        }

        int height, width;
        if (isPortrait) {
            // Portrait on a 1080x1920 display gives the centre (540, 1152) and bounds 440..640 by
            // 1052..1252. Landscape on a 1920x1080 display gives width 1920 - 768 = 1152, and the
            // height is also taken from size.x: 1920 / 2.5 = 768.
            width = size.x / 2;
            height = (int) (size.y - size.y / 2.5);
        } else {
            width = (int) (size.x - size.x / 2.5);
            height = (int) (size.x / 2.5);
        }
        int offset = 100;

        Rect bounds = new Rect(width - offset, height - offset, width + offset, height + offset);
        TapTarget target = TapTarget.forBounds(bounds, activity.getString(R.string.title_first_play),
                activity.getString(R.string.description_first_play)).dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary)
                .targetCircleColor(R.color.onboarding_accent).icon(activity.getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_normal)).textColor(android.R.color.black);

        if (!isPortrait) {
            // In landscape the description text uses the caret dimension.
            target.descriptionTextDimen(R.dimen.caret);
        }
        TapTargetSequence tapTargetView = new TapTargetSequence(activity);
        tapTargetView.targets(target);
        // With continueOnCancel(false), cancelling goes to the caution dialog and not to
        // onSequenceFinish.
        tapTargetView.continueOnCancel(false).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget target) {
                showCancelOnBoardingCautionDialog(activity);
            }

            @Override
            public void onSequenceFinish() {
                targetSelectPlayMode(activity);
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {

            }
        });
        tapTargetView.start();
    }

    /**
     * Highlights the menu view of row 0. A missing row or menu returns without finishing the tour.
     * Cancelling goes straight to the start-play target on row 0, and a tap opens the play-mode
     * popup for row 0's file.
     */
    private void targetSelectPlayMode(final Activity activity) {
        RecyclerView.ViewHolder VH = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(0);
        if (VH == null)
            return;
        final View menu = VH.itemView.findViewById(R.id.package_item_menu);
        if (menu == null)
            return;


        TapTargetSequence tapTargetView = new TapTargetSequence(activity);
        tapTargetView.targets(TapTarget.forView(menu, activity.getString(R.string.title_select_play_mode), activity.getString(R.string.description_select_play_mode))
                .dimColor(android.R.color.black)
                .outerCircleColor(R.color.onboarding_primary)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(menu.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget targetInfo) {
                        QPackage qcmFile = getWorkspacePage().getItem(0);
                        targetStartPlay(activity, qcmFile, 0);
                    }

                    @Override
                    public void onSequenceFinish() {
                        //do nothing
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        QPackage qcmFile = getWorkspacePage().getItem(0);
                        showPlayModeSelectorPopup(activity, menu, qcmFile, 0);
                    }
                });
        tapTargetView.start(); // Finally the show method
    }

    /**
     * Highlights the play button of the given row. The description names the configured mode in
     * lower case: mode 0 shows training and any other mode shows exam. A tap performs the click
     * and schedules the file-details scenario for when HomeActivity resumes. A cancel starts that
     * scenario directly. Finishing records step 4, and starting the sequence records step 3.
     */
    private void targetStartPlay(final Activity activity, QPackage qcmFile, final int itemPosition) {
        RecyclerView.ViewHolder VH = workspacePage.getRecyclerView().findViewHolderForAdapterPosition(itemPosition);
        if (VH == null)
            return;
        final View playView = VH.itemView.findViewById(R.id.package_item_play_view);
        if (playView == null)
            return;


        QPackageConfig config = getWorkspacePage().getPlayConfig().getConfig(qcmFile);

        TapTargetSequence tapTargetView = new TapTargetSequence(activity);
        int pMode = config.getPlayMode() == 0 ? R.string.play_mode_training : R.string.play_mode_exam;
        tapTargetView.targets(TapTarget.forView(playView, activity.getString(R.string.title_start_play), activity.getString(R.string.description_start_play, activity.getString(pMode).toLowerCase()))
                .dimColor(android.R.color.black).outerCircleColor(R.color.onboarding_primary)
                .targetCircleColor(android.R.color.white).tintTarget(true).textColor(android.R.color.black).id(playView.getId()))
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceCanceled(TapTarget target) {
                        beginKnowMoreAboutQcmFileScenario();
                    }

                    @Override
                    public void onSequenceFinish() {
                        notifyStepChanged(STEP_INVITE_TO_LOOK_FOR_QCM_FILE_DETAILS);
                    }

                    @Override
                    public void onSequenceStep(TapTarget target, boolean targetClicked) {
                        if (target.id() == playView.getId()) {
                            playView.performClick();
                            ActivityTaskScheduler.scheduleCallbackDelayed(QcmMaker.getInstance2(), HomeActivity.class,
                                    new ActivityTaskScheduler.ActivityCallback() {
                                        @Override
                                        public void onRun(Activity newOne, int eventCause) {
                                            beginKnowMoreAboutQcmFileScenario();
                                        }
                                    },
                                    ActivityTaskScheduler.RESUMED, 500);
                        }
                    }
                });
        tapTargetView.start(); // Finally the show method
        notifyStepChanged(STEP_INVITE_FIRST_PLAY);
    }

    private void toast(String message) {
        // Does nothing when no activity is attached.
        if (getActivity() == null)
            return;
        ToastHelper.makeToast(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * @return index of the page currently shown by the host activity pager
     */
    int getCurrentPageIndex() {
        // Requires a HomeActivity2 host; the index is the pager's current item.
        return ((HomeActivity2) getActivity()).getViewPager().getCurrentItem();
    }


    /**
     * Returns null only when there is no activity; otherwise it returns the bound page's list.
     */
    RecyclerView getRecyclerView() {
        HomeActivity2 homeActivity = ((HomeActivity2) getActivity());

        if (homeActivity == null) {
            return null;
        }

        return workspacePage.getRecyclerView();
    }


    /**
     * Returns null when no activity is attached; scenarios check this before locking swiping.
     */
    ViewPager getViewPager() {
        HomeActivity2 activity = (HomeActivity2) getActivity();
        if (activity == null)
            return null;
        return (ViewPager) activity.getViewPager();
    }


    /**
     * Binds page 0's fragment lazily when none is bound yet. Any exception, including one from a
     * null pageHolder, makes the method return null.
     */
    public PackageListFragment getWorkspacePage() {
        try {
            if (workspacePage == null) {
                Fragment fragment = pageHolder.getFragment(0);
                if (fragment instanceof PackageListFragment) {
                    workspacePage = (PackageListFragment) fragment;
                }
            }
        } catch (Exception error) {
            return null;
        }

        return workspacePage;
    }

    /**
     * When the activity is finishing and storage is still not writable, the tour is reset and
     * "welcome" is marked not done so it runs again. When the activity is destroyed without
     * finishing, this onboarding is restarted on the next instance of the same class once it is
     * STARTED, with a 1 s delay argument.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {
        FileManager.getInstance().removeProcessListener(this);
        if (activity.isFinishing()) {
            if (!isWorkspaceInitialized()) {
                reset();
                OnBoardingManager.clearDone("home", "welcome");
            }

        } else {
            //restart onboarding
            ActivityTaskScheduler.scheduleCallbackDelayed(activity.getApplication(), activity.getClass(), new ActivityTaskScheduler.ActivityCallback() {
                @Override
                public void onRun(Activity newOne, int eventCause) {
                    OnBoardingManager.getInstance().start((FragmentActivity) newOne, getGroup(), getName(), true);
                }
            }, ActivityTaskScheduler.STARTED, 1000);
        }

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {
        Log.d("onboarding", "activity resume");
    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * Cancels the three pending scenario runnables and turns scanning back on. It also logs the
     * cause with the last step and drops the process listener. A completed finish marks "welcome"
     * done before the superclass handles the rest.
     */
    @Override
    protected boolean onFinished(int cause) {

        Runnable runnable = this.firstPlayScenarioRunnable;
        if (runnable != null)
            QcmMaker.removeCallbacks(runnable);
        runnable = this.knowMoreAboutQcmFileScenarioRunnable;
        if (runnable != null)
            QcmMaker.removeCallbacks(runnable);
        runnable = this.creationIntroRunnable;
        if (runnable != null)
            QcmMaker.removeCallbacks(runnable);
        final PackageListFragment page = this.workspacePage;
        if (page != null) {
            // startWorkspaceContentUpdate(false) turns scanning off, so it is turned back on here
            // when the tour ends.
            page.setScanEnabled(true);
        }

        final AnalyticsTracker analytics = this.analytics;
        if (analytics != null) {
            analytics.logOnboardingStep(this, cause, getLastStep());
        }
        FileManager.getInstance().removeProcessListener(this);

        if (cause == STATE_FINISH_COMPLETED) {
            OnBoardingManager.markDone("home", "welcome");
        }

        return super.onFinished(cause);
    }


    @Override
    protected void onRestart() {
        // playNext(0) plays step 1, the storage permission scenario.
        playNext(STEP_INITIAL);
    }

    /**
     * If the page's view does not exist yet, the method waits for onViewCreated, re-enters itself
     * and removes its listener; detaching also removes that listener. Then it binds analytics.
     * With a writable workspace and a positive step, it replays that step. Otherwise it advances
     * from it: a fresh start with 0 plays step 1, and an unwritable workspace with step 3 plays
     * step 4.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {
        PackageListFragment page = workspacePage;
        if (page != null && page.getView() == null) {
            page.addListener(new PackageListFragment.LifecycleListener() {
                @Override
                public void onAttach(Context context) {

                }

                @Override
                public void onDetach() {
                    workspacePage.removeListener(this);
                }

                @Override
                public void onViewCreated(View view, Bundle savedInstanceState) {
                    WelcomeV2Onboarding.this.onStarted(activity);
                    workspacePage.removeListener(this);
                }
            });
            return;
        }
        // Assigned before any scenario runs, because beginFirstPlayScenario reads it.
        this.analytics = AnalyticsTracker.getInstance(activity);
        if (isWorkspaceInitialized() && lastStep > 0) {
            playStep(lastStep);
        } else
            playNext();
    }

    @Override
    public void onReset() {
    }

    @Override
    public void onProcessEnqueued(ProcessTask task, String qcmFileUri) {

    }

    @Override
    public void onProcessStarted(ProcessTask task, String qcmFileUri) {
        // Processing that starts before step 2 is recorded triggers the demo deploy scenario, for
        // example while the permission step is showing.
        if (getLastStep() < STEP_START_DEMO_QUIZ_DEPLOYING) {
            beginDemoQuizDeployingScenario();
        }
    }

    @Override
    public void onProcessFinished(ProcessTask task, String qcmFileUri) {
        // Once the activity is gone, the tour stops listening for processing events.
        if (getActivity() == null) {
            FileManager manager = FileManager.getInstance();
            if (manager != null)
                manager.removeProcessListener(this);
            return;
        }
        DemoFileDeployer accountState = QcmMaker.getInstance2().getAccountState();
        // While the demo is loaded, a progress dialog is shown and nothing else happens. An
        // unresolved task is ignored.
        if (accountState != null && accountState.isDemoLoaded()) {
            showProgressDialog(getActivity().getString(R.string.message_deploying_demo));
            return;
        } else if (!task.isResolved()) {
            return;
        }
        // A finished task without write access sends the recorded step back to the permission
        // step.
        if (!isWorkspaceInitialized()) {
            notifyStepChanged(STEP_INVITE_TO_GIVE_PERMISSION);
        }
    }

    @Override
    public void onProcessStateChanged(ProcessTask task, String qcmFileUri, int state) {

    }

}
