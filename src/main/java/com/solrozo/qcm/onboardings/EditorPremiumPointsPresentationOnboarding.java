/*
 * Runs a multi-stage onboarding that brings the user into the editor and spotlights the
 * premium-points toolbar item and the QCM type selector. onPrepare holds the step back until a
 * workspace or editor activity is created. onStarted then branches. From the workspace, it asks
 * for consent, picks or creates an editable package and launches the editor on it. From the
 * editor, it asks for consent directly. Both branches reach
 * showEditorIntroductionPremiumPointsTapTarget, which chains into waiting for a type pick, a
 * second points spotlight, a one-point deduction, a points-spent dialog and a conclusion dialog,
 * with exits calling notifyFinished with code 2 or 5.
 */
package com.solrozo.qcm.onboardings;

import promise.Promise;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.ActivityTaskScheduler;
import app.events2.LinkHandler;
import app.editor.session.EditorSessionController;
import app.premium.PremiumDialogs;
import app.qcm.editor.QcmEditorFragment;
import app.zalmerel.PackageListFragment;
import app.zalmerel.ProjectListFragment;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.ui.choice.ChoiceListController;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.PopupWindow;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.app.editor.EditorSnapshotManager;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.Monetizations;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.ResultListener;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.Pair;

import java.util.List;

public class EditorPremiumPointsPresentationOnboarding extends OnboardingStep {

    public static final String NAME = "editor_premium_points_presentation";

    /**
     * Nothing to clear, because the class keeps no instance fields of its own.
     */
    @Override
    public void onReset() {

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] executionPayLoad) {
        // Removes callbacks that an earlier prepare scheduled under this step's name tag, so
        // repeated prepares do not stack duplicate waits.
        ActivityTaskScheduler.cancelByTag(getName());

        //Outside of the workspace and the editor, wait for one of them to be created before starting
        if (activity != null && !(activity instanceof HomeActivity2) && !(activity instanceof EditorActivity)) {
            // The manager and callback are copied into finals so that the anonymous callback can
            // restart the step later, from another activity.
            final OnBoardingManager onBoardingManager = getManager();
            final OnboardingListener finalCallback = this.callback;
            ActivityTaskScheduler.ActivityCallback onRun = new ActivityTaskScheduler.ActivityCallback() {

                @Override
                public void onRun(Activity activity, int time) {
                    // The same callback is registered for two activity classes. Cancelling it by
                    // callback on its first run removes both registrations, so only the first
                    // activity created restarts the onboarding.
                    ActivityTaskScheduler.cancelByCallback(this);
                    onBoardingManager.start((FragmentActivity) activity, getGroup(), getName(), finalCallback);
                }
            };

            // Fires 800 ms after the launch class or the editor reaches CREATED. Both
            // registrations carry the name tag, so the cancelByTag at the top of the next prepare
            // clears them.
            ActivityTaskScheduler.scheduleCallbackTagged(activity.getApplication(), QcmMaker.getLaunchClass(), onRun, ActivityTaskScheduler.CREATED, 800, getName());
            ActivityTaskScheduler.scheduleCallbackTagged(activity.getApplication(), EditorActivity.class, onRun, ActivityTaskScheduler.CREATED, 800, getName());

            // Returning false keeps the step from starting in the current activity; the scheduled
            // callback restarts it through the manager instead.
            return false;
        }

        return super.onPrepare(activity, executionPayLoad);
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        // HomeActivity2 goes through a consent dialog and then navigation into the editor.
        // EditorActivity waits for the session controller before showing its own consent dialog.
        // Any other activity type does nothing here.
        if (activity instanceof HomeActivity2) {
            showBeginHomeToEditorInvitationDialog((HomeActivity2) activity);
        } else if (activity instanceof EditorActivity) {
            // The callback receives the session controller, and its activity is the editor the
            // dialog is built on.
            Monetizer.getAdsSuggestionStore().requestController(pair
                    -> beginEditorPremiumPointPresentation((EditorActivity) pair.getActivity()), EditorSessionController.class);
        }
    }

    private void showBeginHomeToEditorInvitationDialog(final HomeActivity2 activity) {
        // Touching outside and cancelling are disabled, so only the two buttons close the dialog.
        // The positive button starts navigation; any other button ends the step with code 2.
        DialogHelper.buildDialog(activity, LayoutIds.onboardingDialog, "How the premium points works?", "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them to keep using premium features even without an activation licence! Are you ready?", new String[]{activity.getString(ResourceIds.acceptLabel), activity.getString(ResourceIds.declineLabel)}
                , (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE)
                        beginWorkspaceToEditorPremiumPointPresentation(activity);
                    else {
                        notifyFinished(2);
                    }
                }).setLineSpacing(1, 1.1f).setCanceledOnTouchOutside2(false).disableCancelable();

    }

    private void beginWorkspaceToEditorPremiumPointPresentation(HomeActivity2 activity) {

        // HomeActivity and MySpaceActivity are the two workspace variants handled, each with its
        // own package list; any other HomeActivity2 ends the step.
        if (activity instanceof HomeActivity)
            beginHomeToEditorPremiumPointPresentation((HomeActivity) activity);
        else if (activity instanceof MySpaceActivity)
            beginMySpaceToEditorPremiumPointPresentation((MySpaceActivity) activity);
        else {
            notifyFinished(2);
        }
    }

    private void beginMySpaceToEditorPremiumPointPresentation(final MySpaceActivity activity) {
        final ViewPager pager = activity.getViewPager();

        // After 800 ms, page 1 is selected and its ProjectListFragment is read for the project
        // items and the recycler view.
        postDelayed(() -> {

            pager.setCurrentItem(1);

            final ProjectListFragment projectListFragment = (ProjectListFragment) activity.getPageFragment(1);
            // This is a raw List, and the generic overload treats its items as QPackage, so they
            // must be QPackage instances.
            final List projects = projectListFragment.getAdapter2().getItems();

            beginHomeToEditorPremiumPointPresentation(activity, projectListFragment.getRecyclerView(), projects);

        }, 800);

    }

    private void beginHomeToEditorPremiumPointPresentation(final HomeActivity activity) {
        final PackageListFragment fragment = activity.getMainFragment();
        // runWhenLoaded defers the selection until the package list has loaded, so the choice sees
        // the full list.
        fragment.runWhenLoaded(list -> beginHomeToEditorPremiumPointPresentation(activity, fragment.getRecyclerView(), (List) list));
    }

    /**
     * Chooses a package, launches the editor on it and continues the tour once an editor session
     * controller exists; if no package qualifies, it first creates a default one.
     */
    private <T extends QPackage> void beginHomeToEditorPremiumPointPresentation(final FragmentActivity activity, final RecyclerView recyclerView, List<T> qPackages) {

        final OnBoardingManager onBoardingManager = getManager();

        // Turns the juggling penalty off for this flow; nothing in this class sets it back.
        Monetizer.setAuthorizeJugglingPenalty(false);

        final QPackage qPackage = findMostSuitableQPackageToEdit(activity, qPackages);

        final OnboardingListener callback = this.callback;

        // On failure, the step ends with code 5 and is then started again under the "editor"
        // group, with the same name and payload, once an editor controller exists. A failed
        // navigation therefore still gets the in-editor version.
        final Runnable onFailuer = () -> {
            notifyFinished(5);
            Monetizer.getAdsSuggestionStore().requestController(pair -> {
                onBoardingManager.startOnBoarding((FragmentActivity) pair.getActivity(), "editor", getName(), true, getExecutionPayLoad().toArray(), callback);
            }, EditorSessionController.class);
        };

        // Only failure matters to the flow; the success callback is a no-op.
        final Promise.PromiseCallback<Throwable> failure = throwable -> onFailuer.run();
        final Promise.PromiseCallback<Object> success = o -> {
        };

        final ResultListener<QPackage> procedure = (qp) -> {

            QcmMaker.getInstance2().createEditorBuilder()
                    .setPackage(qp)
                    .launch(activity)
                    .then(uri
                            -> Monetizer.getAdsSuggestionStore().requestController(pair -> {
                        // The tour continues only if this step is still the manager's onboarding
                        // for that activity and still running. Otherwise it ends with code 5, for
                        // example when another onboarding took over during the launch.
                        if (getManager().getOnBoarding((FragmentActivity) pair.getActivity()) == this && isRunning()) {
                            showEditorIntroductionPremiumPointsTapTarget((EditorSessionController) pair);
                        } else {
                            notifyFinished(5);
                        }
                    }, EditorSessionController.class))
                    .onError(failure).onDone(success);

        };

        // When no existing package qualifies, a default package is created, looked up by the URI
        // string returned, and then passed to the same procedure.
        if (qPackage != null) {
            procedure.onResult(qPackage);
        } else
            //No suitable package, so create one and edit it
            QcmMaker.getInstance2().getAccountState().createDefaultPackage()
                    .then(uri -> procedure.onResult(QcmMaker.getUserEngine().getPackageByUri(String.valueOf(uri))))
                    .onError(failure).onDone(success);

    }

    private <T extends QPackage> QPackage findMostSuitableQPackageToEdit(FragmentActivity activity, List<T> qPackages) {

        // A null or empty list returns null, which makes the caller create a default package.
        if (qPackages == null || qPackages.isEmpty())
            return null;

        // The draft repository comes from an editor built for the first package; it is used only
        // to tell which packages already have a saved draft.
        final EditorSnapshotManager.SnapshotRepository draftRepository = QcmMaker.getInstance2().createEditorBuilder()
                .setPackage(qPackages.get(0)).createEditor(activity).getHandle();

        // Returns the first package in list order that has no draft, passes
        // isUserHasPermission(63) and is not encryption-protected. For example, with [A has a
        // draft, B encrypted, C passing], C is returned; if none pass, null is returned.
        for (QPackage qPackage : qPackages) {

            // A null repository skips the draft check, leaving only the permission and encryption
            // filters.
            if (draftRepository != null && draftRepository.exists2(qPackage.getUriString()))
                continue;

            QSummary summary = qPackage.getSummary();

            if (!summary.isUserHasPermission(63)) {
                continue;
            }

            if (summary.isEncryptionProtected())
                continue;

            return qPackage;
        }

        return null;
    }

    private void beginEditorPremiumPointPresentation(final EditorActivity activity) {

        // This is the in-editor consent dialog. The positive button waits for the session
        // controller and then shows the spotlight sequence; any other button ends the step with
        // code 2.
        DialogHelper.buildDialog(activity, LayoutIds.onboardingDialog, "How the premium points works?", "Now you are in the ads-based plan, we want to show you a fast overview of the mechanism of how premium points works and how to use them!\n\nThrough this little tutorial we will show you how to keep use premium features even without an activation licence! Are you ready?", new String[]{activity.getString(ResourceIds.acceptLabel), activity.getString(ResourceIds.declineLabel)}
                , (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE)

                        Monetizer.getAdsSuggestionStore().requestController(pair -> showEditorIntroductionPremiumPointsTapTarget((EditorSessionController) pair), EditorSessionController.class);
                    else {
                        notifyFinished(2);
                    }
                }).setCanceledOnTouchOutside2(false).disableCancelable();

    }

    private void showEditorIntroductionPremiumPointsTapTarget(final EditorSessionController controller) {

        final EditorActivity editorActivity = (EditorActivity) controller.getActivity();

        Toolbar toolbar = QuasatroViewUtils.getToolbar(editorActivity.getSupportActionBar());

        // Without a toolbar the points menu item cannot be targeted, so the step ends with code 5.
        if (toolbar == null) {
            notifyFinished(5);
            return;
        }

        final QcmEditorFragment editorFragment = editorActivity.getCurrentPageItem();
        final View qcmTypeView = editorFragment.findViewById(StringIds.qcmType);

        // Targets appear in order: the points toolbar item, then the type view. Because
        // continueOnCancel is true, dismissing a target moves on, so onSequenceFinish still runs
        // and the selector opens either way.
        TapTargetSequence sequence = new TapTargetSequence(editorActivity);

        //Set up the targets
        TapTarget toolbarTopTarget = TapTarget.forToolbarMenuItem(toolbar, controller.getMenuItemId(),
                editorActivity.getString(ResourceIds.pointsTargetTitle),
                editorActivity.getString(ResourceIds.pointsTargetDescription))
                .dimColor(android.R.color.black).outerCircleColor(ColorIds.tapTarget).targetCircleColor(android.R.color.white).tintTarget(true)
                .textColor(android.R.color.black);

        TapTarget qcmTypeTapTarget = TapTarget.forView(qcmTypeView, editorActivity.getString(ResourceIds.typesTargetTitle),
                editorActivity.getString(ResourceIds.typesTargetDescription))
                .dimColor(android.R.color.black).outerCircleColor(ColorIds.tapTarget).targetCircleColor(android.R.color.white).tintTarget(true)
                .textColor(android.R.color.black).id(qcmTypeView.getId());

        //Now we draw the tap target in the correct order
        sequence.targets(
                toolbarTopTarget,
                qcmTypeTapTarget

        ).continueOnCancel(true).listener(new TapTargetSequence.Listener() {

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                //Do nothing
            }

            @Override
            public void onSequenceFinish() {
                //Show the QCM droplist then case where the coin button is being pressed we display the spend dialog
                final Pair<PopupWindow, ChoiceListController> qcmTypeSelectorDialog = editorFragment.showQcmTypeSelector();
                startWaitingForEditorQcmTypeSelectionUserAction(controller, qcmTypeSelectorDialog);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                //Do nothing
            }
        });

        sequence.start();

    }

    private void startWaitingForEditorQcmTypeSelectionUserAction(final EditorSessionController controller, Pair<PopupWindow, ChoiceListController> dialog) {

        // The refresh delay is raised to 10000 while the user chooses a type. Both the pick
        // handler and the dismiss handler set it back to 1000.
        controller.setRefreshDelay(10000);

        final PopupWindow popup = dialog.first;

        // A pick first clears the popup's dismiss listener, so a later dismissal does not end the
        // step, and then moves on to the points spotlight.
        dialog.second.addClickListener((parent, view, position) -> {
            controller.setRefreshDelay(1000);
            popup.setOnDismissListener(null);
            startDrawingAttentionOnPointChange(controller);
            return false;
        });

        // Dismissing the popup without a pick ends the step with code 2.
        popup.setOnDismissListener(() -> {

            controller.setRefreshDelay(1000);
            notifyFinished(2);

        });

    }

    private void startDrawingAttentionOnPointChange(final EditorSessionController controller) {

        final EditorActivity editorActivity = (EditorActivity) controller.getActivity();

        Toolbar toolbar = QuasatroViewUtils.getToolbar(editorActivity.getSupportActionBar());

        if (toolbar == null) {
            notifyFinished(5);
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(editorActivity);

        //Set up the targets
        TapTarget toolbarTopTarget = TapTarget.forToolbarMenuItem(toolbar, controller.getMenuItemId(),
                editorActivity.getString(ResourceIds.pointsTargetTitle),
                editorActivity.getString(ResourceIds.pointsTargetDescription))
                .dimColor(android.R.color.black).outerCircleColor(ColorIds.tapTarget).targetCircleColor(android.R.color.white).tintTarget(true)
                .textColor(android.R.color.black);

        // With continueOnCancel false, cancelling the single target goes to onSequenceCanceled,
        // which ends the step with code 2 and spends no point.
        sequence.targets(toolbarTopTarget).continueOnCancel(false).listener(new TapTargetSequence.Listener() {

            @Override
            public void onSequenceFinish() {
                editorActivity.invalidateOptionsMenu();
                controller.setRefreshDelay(1000);
                // Deducts one point through the purchase manager before showing the points-spent
                // dialog for the current session.
                Monetizations.getPurchaseManager().adjustPoints(-1D);

                final MessageDialog dialog = PremiumDialogs.showPointsSpentDialog((FragmentActivity) controller.getActivity(), controller.getSession());

                // A click reaching this listener schedules the simple conclusion for the next time
                // the editor activity reaches RESUMED. The negative and neutral buttons are
                // rerouted in the show listener below.
                dialog.addClickListener((dialog1, which) -> {

                    ActivityTaskScheduler.schedule(((EditorActivity) controller.getActivity()).getApplication(), editorActivity.getClass()
                            , () -> displaySimpleConclusionDialog((EditorActivity) controller.getActivity()), ActivityTaskScheduler.RESUMED);

                });

                dialog.addShowListener(dialog12 -> {
                    // Once the dialog is shown, the negative and neutral buttons, where present,
                    // get this handler instead. It shows the caution conclusion and dismisses the
                    // dialog.
                    View.OnClickListener cancelable = v -> {
                        displayCautionConclusionDialog(editorActivity);
                        dialog12.dismiss();
                    };

                    View negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                    if (negativeButton != null)
                        negativeButton.setOnClickListener(cancelable);

                    View neutralButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
                    if (neutralButton != null)
                        neutralButton.setOnClickListener(cancelable);

                });
                // Cancelling the points-spent dialog leads to the simple conclusion.
                dialog.addCancelListener(dialog1 -> displaySimpleConclusionDialog(editorActivity));

                // Tapping a link dismisses the dialog and shows the caution conclusion; long
                // clicks are ignored.
                dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String linkContainer, LinkHandler.LinkInfo linkInfo, String text) {
                        dialog.dismiss();
                        displayCautionConclusionDialog(editorActivity);
                    }

                    @Override
                    public void onLongClick(String s) {

                    }
                });
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                //Do nothing
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                editorActivity.invalidateOptionsMenu();
                controller.setRefreshDelay(1000);
                notifyFinished(2);
            }
        });

        sequence.start();

    }


    private void displaySimpleConclusionDialog(final EditorActivity activity) {

        // The dialog is built 800 ms later. The step ends with code 2 right after the dialog is
        // built, not when its button is pressed.
        postDelayed(() -> {

            DialogHelper.buildDialog(activity, LayoutIds.onboardingDialog, "Conclusion!",
                    "The conclusion dialog is just there!"
                    , new String[]{activity.getString(ResourceIds.conclusionButtonLabel)}
                    , null).setCanceledOnTouchOutside2(false).setForceStackButtons(true).disableCancelable();

            notifyFinished(2);

        }, 800);

    }

    private void displayCautionConclusionDialog(final EditorActivity activity) {

        // Works like the simple conclusion but with a 300 ms delay and its own title; again, the
        // step ends as soon as the dialog is built.
        postDelayed(() -> {
            DialogHelper.buildDialog(activity, LayoutIds.onboardingDialog, "Conclusion with caution!",
                    "The conclusion dialog is just there!"
                    , new String[]{activity.getString(ResourceIds.conclusionButtonLabel)}
                    , null).setCanceledOnTouchOutside2(false).disableCancelable().setForceStackButtons(true);
            notifyFinished(2);
        }, 300);

    }
}
