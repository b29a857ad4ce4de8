/*
 * Runs a workspace setup onboarding step that opens with a non-cancelable dialog whose buttons
 * depend on whether the project repository lists any projects. Depending on the button, the step
 * finishes canceled, finishes completed, or first walks through a toolbar tap target and a
 * confirmation dialog. When it finishes with any result other than 4, it chains the "welcome_v2"
 * onboarding. When that one finishes, an action mode with the first workspace item selected and a
 * touch-intercepting list listener lead to an ending dialog, shown after 5 seconds or sooner.
 * Closing the ending dialog tears all of this down and starts "email_us", with four fields on the
 * chained listener holding the shared state.
 */
package com.solrozo.qcm.onboardings;

import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.BoolIds;
import app.resid.ColorIds;
import app.resid.IntegerIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import app.engine.ProjectRepository;
import app.zalmerel.PackageListFragment;

import java.util.List;

public class SingleScreenSetupWorkspaceOnboarding extends OnboardingStep {
    /**
     * Shows one tap target on a toolbar menu item. If the activity has no toolbar it returns
     * without showing anything and without finishing the step.
     */
    private void displayMigrableProjectTapTarget(final FragmentActivity activity, final List<QcmFile> migrableProjects){
        Toolbar toolbar = activity.findViewById(StringIds.toolbarId);
        if(toolbar == null) return;

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget first = TapTarget.forToolbarMenuItem(toolbar, StringIds.migrationTitleId, activity.getString(ResourceIds.migrateProjectsTitle), activity.getString(ResourceIds.migrateProjectsDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.outerCircleColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black);

        // With continueOnCancel(false), dismissing the target goes to onSequenceCanceled, which
        // finishes the step as completed and skips the dialog. Tapping the target ends the
        // one-target sequence and opens the migration dialog.
        sequence.targets(first).continueOnCancel(false).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {}

            @Override
            public void onSequenceFinish() {
                displayProjectMigrationDialog();
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        });

        sequence.start();
    }

    /**
     * Both the resolved and the rejected promise finish the step with STATE_FINISH_COMPLETED, so
     * the choice made in this dialog never changes the result that onFinished receives.
     */
    private void displayProjectMigrationDialog(){
        ((HomeActivity) getActivity()).showDeleteConfirm().then(new Promise.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void result) {
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        }).catchError(new Promise.PromiseCallback<Promise.PromiseResult>() {
            @Override
            public void onPromise(Promise.PromiseResult result) {
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        });
    }

    @Override
    protected boolean onFinished(int result) {
        // The base class runs first, and its return value is passed back unchanged; the chained
        // onboarding below has no effect on it.
        boolean flag = super.onFinished(result);
        final FragmentActivity activity = getActivity();
        // Only a result of exactly 4 skips the follow-up; every other value, whichever finish
        // state produced it, starts "welcome_v2".
        if(result != 4){
            // The single Integer 5 is handed to the started step as its extras array, and this
            // anonymous listener is told when that step finishes.
            getManager().startOnBoarding(activity, "home", "welcome_v2", true, new Object[]{5}, new OnboardingStep.OnboardingListener() {
                @Override public void onPrepare(OnboardingStep step) {}
                @Override public void onOnboardingStarted(OnboardingStep step) {}
                @Override public void onPrepared(OnboardingStep step) {}

                @Override
                public void onOnboardingFinished(OnboardingStep step, int reason, PayLoad result) {
                    // workspacePage is looked up once and captured by every runnable and callback
                    // below; it may be null, which the selection code checks.
                    final PackageListFragment workspacePage = ((HomeActivity)activity).getMainFragment();

                    // Tears down the simulated selection and chains to the "email_us" onboarding
                    final Runnable startEmailUsOnboardingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Undoes the selection made in onCreateActionMode.
                            if(workspacePage != null)
                                workspacePage.getPackageAdapter().clearSelection();

                            // Cancels the pending 5-second post and clears the field, so the
                            // ending dialog can't be shown again once the chain moves on.
                            if(showEndingDialogRunnable != null){
                                QcmMaker.removeCallbacks(showEndingDialogRunnable);
                                showEndingDialogRunnable = null;
                            }

                            if(onItemTouchListener != null){
                                recyclerView.removeOnItemTouchListener(onItemTouchListener);
                                onItemTouchListener = null;
                            }

                            // This runs after showEndingDialogRunnable is already null, so the
                            // onDestroyActionMode triggered by finish() does not show the ending
                            // dialog a second time.
                            if(actionMode != null){
                                actionMode.finish();
                                actionMode = null;
                            }

                            OnBoardingManager.getInstance().start(activity, "home", "email_us",true);
                        }
                    };

                    // The action mode stays open while the ending dialog is pending; its callbacks
                    // are a second way, besides list touches and the timer, to bring that dialog
                    // up.
                    actionMode = activity.startActionMode(new ActionMode.Callback() {
                        @Override
                        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                            activity.getMenuInflater().inflate(BoolIds.workspaceMenu, menu);
                            if(workspacePage != null && !workspacePage.isContentEmpty()){
                                // Item 0 is selected only when the page exists and has content;
                                // otherwise the mode opens with nothing selected.
                                workspacePage.getPackageAdapter().setSelected(0, true);
                            }
                            // The title is built from the plural resource with quantity 1 and
                            // format argument 1, matching the single selected item.
                            mode.setTitle(activity.getResources().getQuantityString(IntegerIds.selectedCountPlural, 1, 1));
                            return true;
                        }

                        @Override
                        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                            // Returning false tells the framework the menu was not changed.
                            return false;
                        }

                        @Override
                        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                            // Tapping any action item shows the ending dialog at once and drops
                            // the delayed post. The field is not cleared here, and returning false
                            // reports the item as unhandled.
                            if(showEndingDialogRunnable != null){
                                showEndingDialogRunnable.run();
                                QcmMaker.removeCallbacks(showEndingDialogRunnable);
                            }
                            return false;
                        }

                        @Override
                        public void onDestroyActionMode(ActionMode mode) {
                            // Closing the mode by other means also shows the dialog. During
                            // teardown the field is already null, so nothing happens.
                            if(showEndingDialogRunnable != null){
                                showEndingDialogRunnable.run();
                                QcmMaker.removeCallbacks(showEndingDialogRunnable);
                            }
                        }
                    });

                    // If workspacePage or its RecyclerView is null, this block throws. The
                    // exception is only printed, and the delayed ending dialog below is still
                    // scheduled.
                    try {
                        recyclerView = (workspacePage).getRecyclerView();
                        // Any touch on the list shows the ending dialog right away
                        onItemTouchListener = new RecyclerView.OnItemTouchListener() {
                            @Override
                            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                                // Returning true claims every gesture on the list, so items can't
                                // be tapped underneath, and routes the events to onTouchEvent.
                                return true;
                            }

                            @Override
                            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                                // The listener removes itself before showing the dialog, so only
                                // the first intercepted touch reacts. The pending post is
                                // cancelled first so the dialog is not shown a second time by the
                                // timer.
                                recyclerView.removeOnItemTouchListener(this);
                                onItemTouchListener = null;
                                if(showEndingDialogRunnable != null){
                                    QcmMaker.removeCallbacks(showEndingDialogRunnable);
                                    showEndingDialogRunnable.run();
                                }
                            }

                            @Override
                            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
                        };
                        recyclerView.addOnItemTouchListener(onItemTouchListener);
                    } catch (Exception e) {e.printStackTrace();}

                    // The assignment inside the call stores the runnable in the shared field, so
                    // the touch listener, action mode and teardown can run or cancel it; it fires
                    // after 5000 ms.
                    QcmMaker.postDelayed(showEndingDialogRunnable = new Runnable() {
                        @Override
                        public void run() {

                            // A button click and a cancel both lead to the same teardown-and-chain
                            // runnable, so every way out of the dialog starts "email_us".
                            DialogHelper.buildMessageWithListener(activity, LayoutIds.dialogLayout, activity.getString(ResourceIds.endingDialogTitle),
                                    activity.getString(ResourceIds.endingDialogMessage), new MessageDialog.ButtonListener() {
                                        @Override
                                        public void onClick(MessageDialog dialog, int button) {
                                            startEmailUsOnboardingRunnable.run();
                                        }
                                    }).setCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    startEmailUsOnboardingRunnable.run();
                                }
                            });
                        }

                    }, 5000L);
                }

                // State shared by the callbacks created in onOnboardingFinished; the teardown
                // runnable nulls each field once it has released it.
                ActionMode actionMode;
                RecyclerView.OnItemTouchListener onItemTouchListener;
                Runnable showEndingDialogRunnable;
                RecyclerView recyclerView;
            });
        }

        return flag;
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        final List<QcmFile> migrableProjects = ProjectRepository.getInstance().listProjects();
        String[] buttons = migrableProjects.isEmpty() ?
                new String[]{ activity.getString(ResourceIds.setupDialogPositiveButton), activity.getString(ResourceIds.setupDialogNegativeButton) } :
                new String[]{ activity.getString(ResourceIds.setupDialogPositiveButton) };

        final MessageDialog dialog = DialogHelper.buildDialog(activity, LayoutIds.dialogLayout, activity.getString(ResourceIds.setupDialogTitle),
                 activity.getString(ResourceIds.setupDialogMessage), buttons, new MessageDialog.ButtonListener() {
                 @Override
                 public void onClick(MessageDialog dialog, int button) {
                     if(button == DialogInterface.BUTTON_POSITIVE){
                         if(migrableProjects.size() > 0) {
                             displayMigrableProjectTapTarget(activity, migrableProjects);
                         }else{
                             SingleScreenSetupWorkspaceOnboarding.this.notifyFinished(STATE_FINISH_COMPLETED);
                         }
                     }else{
                         SingleScreenSetupWorkspaceOnboarding.this.notifyFinished(STATE_FINISH_CANCELED);
                     }
                 }
             }
        );

        dialog.setCancelable(false);
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
                dialog.getMessageView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 14F);
            }
        });
    }
}
