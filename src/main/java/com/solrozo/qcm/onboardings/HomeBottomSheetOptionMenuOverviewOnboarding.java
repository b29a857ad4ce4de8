/*
 * Runs a guided tour built from TapTargetView sequences. It moves the user from the home screen's
 * menu control, through an open workspace menu sheet and the drawer's settings label, into
 * SettingActivity's storage access page. Stages hand off to each other through sequence listeners,
 * dialog buttons, drawer callbacks and delayed posts, not through return values. currentStep is
 * the one piece of state they share: each stage overwrites it, and every finish reports it with
 * the result to the analytics log. Cancelling the drawer stage, or resuming the starting screen
 * after settings opens, also starts a separate "email_us" onboarding.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.resid.ColorIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.resid.Strings;

import app.util.ParcelableHolder;
import app.util.PermissionUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialogs.WorkspaceMenuBottomSheetDialog;

import app.events2.ActivityTaskScheduler;
import app.events2.LinkHandler;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.activities.WebViewActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.page.settings.StorageAccessSettingPage;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import java.util.ArrayList;
import java.util.List;

public class HomeBottomSheetOptionMenuOverviewOnboarding extends OnboardingStep {

    /**
     * Stage codes stored in currentStep and appended to the analytics event on finish. The values
     * skip 2, so they are labels, not a count of stages passed.
     */
    public static final int STEP_INITIAL = 0;
    public static final int STEP_DISCOVER_SETTINGS = 1;
    public static final int STEP_SETTINGS_PRESENTATION = 3;
    public static final int STEP_SETTINGS_PRIVACY_BOFF = 4;
    public static final int STEP_SETTINGS_PRIVACY_UNINTERESTED = 5;
    public static final int STEP_SETTINGS_PRIVACY_INTERESTED = 6;
    public static final int STEP_SETTINGS_PRIVACY_OPTED_OUT = 7;

    /**
     * Last stage reached. By Java's field default it starts at 0 (STEP_INITIAL), so a finish
     * before any stage assigns it reports step 0.
     */
    int currentStep;

    public static String NAME = "saf_overview";

    public HomeBottomSheetOptionMenuOverviewOnboarding() {

    }

    /**
     * Does nothing, so currentStep keeps the stage it last held; only the stage methods below
     * reassign it.
     */
    @Override
    public void onReset() {

    }

    /**
     * Highlights the visible items of an open workspace menu sheet. Once that sequence finishes
     * and the sheet has closed, it moves on to the drawer settings stage. It is package-visible
     * and is not called from within this class.
     */
    final void startPresentingMenuOptions(final FragmentActivity activity, final WorkspaceMenuBottomSheetDialog dialog) {
        // With no sheet, or no underlying Dialog to draw on, there is nothing to highlight, so the
        // tour jumps straight to the drawer settings stage.
        if (dialog == null || dialog.getDialog() == null) {
            this.startPresentingNewAppSettingPage(activity);
            return;
        }

        final View blankDuplicateLabel = dialog.getRootView().findViewById(StringIds.blank_duplicate_label);
        final View duplicateOfMenuItem = dialog.getRootView().findViewById(StringIds.duplicate_menu_item);
        final View linkRightLabel = dialog.getRootView().findViewById(StringIds.link_right_label);
        final View mergeIntoOneFile = dialog.getRootView().findViewById(StringIds.merge_into_one_file);
        final View linkBelowMenuItem = dialog.getRootView().findViewById(StringIds.link_below_menu_item);

        // The blank label's width and id are reused by several targets below. When it is not
        // found, the method returns without starting this stage or any later one.
        if (blankDuplicateLabel == null) {
            return;
        }

        // Targets are added in display order, each only when its view is on screen, so the
        // sequence holds between zero and four targets.
        List<TapTarget> targets = new ArrayList<>();

        // The "open with" item is offered only while data storage is enabled and the item is
        // shown.
        if (QcmMaker.getDataStorage().isEnabled() && linkRightLabel.isShown()) {
            // The radius and id come from the blank label, not from this view. For example, a
            // blank label 300 wide gives a radius of 100 here.
            TapTarget linkRightLabelTarget = TapTarget.forView(linkRightLabel, activity.getString(Strings.title_onboarding_open_with), activity.getString(Strings.mesg_onboarding_open_with))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(blankDuplicateLabel.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(blankDuplicateLabel.getId());


            targets.add(linkRightLabelTarget);
        }

        // Hidden duplicate items are skipped. Like the target above, this one borrows the blank
        // label's width and id.
        if (duplicateOfMenuItem.isShown()) {//not hidden

            TapTarget duplicateItem = TapTarget.forView(duplicateOfMenuItem, activity.getString(Strings.title_onboarding_duplicate_item), activity.getString(Strings.mesg_onboarding_duplicate_item))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(blankDuplicateLabel.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(blankDuplicateLabel.getId());

            targets.add(duplicateItem);

        }

        // When the blank label is hidden, the item below it is presented instead of the merge item
        View lastMenuItem = mergeIntoOneFile;
        if (blankDuplicateLabel.isShown()) {

            TapTarget newDuplicateItemTarget = TapTarget.forView(blankDuplicateLabel, activity.getString(Strings.title_onboarding_new_duplicate_item), activity.getString(Strings.mesg_onboarding_new_duplicate_item))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(blankDuplicateLabel.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(blankDuplicateLabel.getId());

            targets.add(newDuplicateItemTarget);
        } else {
            lastMenuItem = linkBelowMenuItem;
        }

        // This target takes its radius and id from its own view. lastMenuItem can be null when the
        // item below the link was not found in the sheet.
        if (lastMenuItem != null && lastMenuItem.isShown()) {

            TapTarget linkBelowMenuItemTarget = TapTarget.forView(lastMenuItem, activity.getString(Strings.title_onboarding_open_with_below), activity.getString(Strings.mesg_onboarding_open_with_below))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(lastMenuItem.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(lastMenuItem.getId());

            targets.add(linkBelowMenuItemTarget);
        }
        // If nothing was visible, no sequence will close the sheet, so it is dismissed here before
        // the tour continues with the drawer stage.
        if (targets.isEmpty()) {
            dialog.dismiss();
            this.startPresentingNewAppSettingPage(activity);
            return;
        }
        // Built on the sheet's Dialog, so the overlay is drawn in the sheet's window.
        // continueOnCancel keeps the sequence moving when a target is dismissed, and
        // considerOuterCircleCanceled counts outer-circle taps as such a dismissal, so
        // onSequenceFinish is reached either way.
        TapTargetSequence sequence = new TapTargetSequence(dialog.getDialog());
        sequence
                .targets(targets)
                .continueOnCancel(true)
                .considerOuterCircleCanceled(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget tapTarget) {

            }

            @Override
            public void onSequenceFinish() {
                // The dismiss listener is attached before dismiss() is called, so the drawer stage
                // starts only after the sheet has gone. Calling dismiss first could let the
                // dismissal pass unseen.
                dialog.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        startPresentingNewAppSettingPage(activity);
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {

            }
        });
        sequence.start();
    }

    /**
     * Sets the drawer stage in currentStep before anything else, so any finish from this point
     * reports STEP_DISCOVER_SETTINGS.
     */
    final void startPresentingNewAppSettingPage(FragmentActivity activity) {
        currentStep = STEP_DISCOVER_SETTINGS;

        // Only HomeActivity2 supplies the drawer and navigation view this stage needs. On any
        // other activity the tour is reported completed.
        if (!(activity instanceof HomeActivity2)) {
            this.notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }
        HomeActivity2 homeActivity2 = (HomeActivity2) activity;
        final DrawerLayout layout = homeActivity2.getDrawerLayout();

        // Opens the drawer and then runs the settings scenario, handing it the drawer and the
        // navigation view.
        QuasatroViewUtils.openDrawerAndRun(layout, null, true, () -> beginDiscoverSettingScreenScenario(activity, layout, homeActivity2.getNavigationView()));
    }

    /**
     * Pairs the result with currentStep for the base class's two-argument notifyFinished, so
     * callers here pass only the result.
     */
    private final void notifyFinished(int result) {
        this.notifyFinished(result, currentStep);
    }

    /**
     * Logs an event named from the result and the stage. For example, a finish while currentStep
     * is STEP_SETTINGS_PRESENTATION gives "overview_tour_" + result + "_3". It then defers to the
     * base class for the return value.
     */
    @Override
    protected boolean onFinished(int result) {
        QcmMaker.getAnalytics().logEvent("overview_tour_" + result + "_" + currentStep);
        return super.onFinished(result);
    }

    /**
     * The tour starts only when the context activity is HomeActivity2.
     */
    @Override
    protected boolean onPrepare(FragmentActivity contextActivity, Object[] params) {
        return contextActivity instanceof HomeActivity2;
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        this.beginShowingHomeOptionMenuTrigger(activity);
    }

    /**
     * Highlights the control that opens the menu. On HomeActivity this is the home menu button.
     * Otherwise it is the toolbar's action_menu item, and optionFlags is set. The flags go, with
     * this step and the activity, to HomeMenuTourListener, the only listener on this sequence.
     */
    private void beginShowingHomeOptionMenuTrigger(FragmentActivity activity) {

        TapTarget target;
        // Stays 0 on the HomeActivity branch, so the listener receives no flags there.
        int optionFlags = 0;

        if (activity instanceof HomeActivity) {
            target = TapTarget.forView(activity.findViewById(StringIds.home_menu_button), activity.getString(Strings.title_open_menu), activity.getString(Strings.mesg_open_menu))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(StringIds.home_menu_button);

        } else {
            Toolbar toolbar = activity.findViewById(StringIds.toolbar);
            // If the toolbar or its action_menu item is missing or not VISIBLE, there is nothing
            // to point at. The menu stages are skipped and the tour jumps to the drawer stage.
            if (toolbar == null || toolbar.findViewById(StringIds.action_menu) == null || toolbar.findViewById(StringIds.action_menu).getVisibility() != View.VISIBLE) {
                this.startPresentingNewAppSettingPage(activity);
                return;
            }

            // Bitwise OR packs two option flags into one int.
            optionFlags = app.dialogs.WorkspaceMenuBottomSheetDialog.FLAG_OPTION_THREE | app.dialogs.WorkspaceMenuBottomSheetDialog.FLAG_OPTION_TWO;

            // The target id is home_menu_button on both branches, so the listener sees the same id
            // whichever control was highlighted.
            target = TapTarget.forToolbarMenuItem(toolbar, StringIds.action_menu, activity.getString(Strings.title_open_menu), activity.getString(Strings.mesg_split_option_menu))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(StringIds.home_menu_button);
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);

        sequence.targets(target).listener(new HomeMenuTourListener(this, activity, optionFlags));
        sequence.start();
    }

    /**
     * Scrolls the drawer's menu list to the top and waits until it stops scrolling before
     * highlighting the header's settings label. The label's bounds are read only once, when the
     * target is built.
     */
    private void beginDiscoverSettingScreenScenario(final FragmentActivity activity, final DrawerLayout menuDrawerLayout, final NavigationView view) {

        try {

            // A mutable holder lets the scroll listener, which is created before the runnable,
            // reach that runnable later.
            final ParcelableHolder displaySettingsTapTargetRunnableValue = new ParcelableHolder();
            RecyclerView menuRecyclerView;

            try {
                // The navigation view's first child is taken as its menu list. If the cast fails,
                // the list stays null and no scroll listener is attached.
                menuRecyclerView = (RecyclerView) view.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                menuRecyclerView = null;
            }

            final RecyclerView recyclerView = menuRecyclerView;

            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView1, int newState) {


                    // Each time scrolling settles, the pending run is removed and posted again 500
                    // ms later. The target therefore appears only after half a second without
                    // scrolling.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {

                        if (!displaySettingsTapTargetRunnableValue.isEmpty()) {

                            Runnable runnable = (Runnable) displaySettingsTapTargetRunnableValue.getValueOfType(Runnable.class);
                            removeCallbacks(runnable);
                            postDelayed(runnable, 500L);
                        }
                    }
                }
            };
            final Runnable displaySettingsTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    // Proceeds only when the list exists and is idle. Otherwise this run does
                    // nothing and relies on the scroll listener to post it again.
                    if (recyclerView != null && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {

                        // Removing its own pending copies and the scroll listener first ensures
                        // the settings target is shown only once.
                        removeCallbacks(this);

                        recyclerView.removeOnScrollListener(onScrollListener);
                        beginDiscoverSettingTapTarget(activity, menuDrawerLayout, view);

                    }
                }
            };
            displaySettingsTapTargetRunnableValue.setValue(displaySettingsTapTargetRunnable);

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(onScrollListener);
                // Jumping to position 0 brings the header holding the settings label into view.
                recyclerView.scrollToPosition(0);
            }

            // Posted once regardless of scrolling, so with no scroll activity the runnable still
            // runs after 500 ms.
            postDelayed(displaySettingsTapTargetRunnable, 500L);

        } catch (Exception e) {
            // Any failure while setting this up ends the tour as interrupted, reported at
            // STEP_DISCOVER_SETTINGS.
            e.printStackTrace();
            this.notifyFinished(STATE_FINISH_INTERRUPTED);
        }
    }

    /**
     * Highlights the drawer header's settings label. Tapping it starts the settings screen stage;
     * cancelling ends the tour and starts the email-us onboarding.
     */
    private void beginDiscoverSettingTapTarget(final FragmentActivity activity, DrawerLayout menuDrawerLayout, NavigationView menuNavigationView) {

        // The delayed posts above can outlive the activity, so nothing is shown once it is
        // finishing.
        if (activity.isFinishing())
            return;

        // Chained lookup from header 0, through header_settings_area, to header_settings_label.
        View settingsTextView = menuNavigationView.getHeaderView(0).findViewById(StringIds.header_settings_area).findViewById(StringIds.header_settings_label);

        TapTargetSequence sequence;

        {
            sequence = new TapTargetSequence(activity);
            Rect settingsBounds = new Rect();
            // The target uses the label's on-screen rectangle as captured now. It will not follow
            // the label if the drawer moves later, which is why the caller waits for scrolling to
            // stop.
            settingsTextView.getGlobalVisibleRect(settingsBounds);
            final TapTarget off_multiple_button = TapTarget.forBounds(
                    settingsBounds,
                    activity.getString(Strings.title_onboarding_settings),
                    activity.getString(Strings.mesg_onboarding_settings))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black).id(settingsTextView.getId());

            {
                sequence
                        .targets(off_multiple_button)
                        .listener(new TapTargetSequence.Listener() {
                            @Override
                            public void onSequenceCanceled(TapTarget tapTarget) {
                                // Reports STATE_FINISH_CANCELED at STEP_DISCOVER_SETTINGS, then
                                // starts the email-us onboarding 800 ms later.
                                notifyFinished(STATE_FINISH_CANCELED);

                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        invokeEmailUsOnboarding(activity);
                                    }
                                }, 800L);
                            }

                            @Override
                            public void onSequenceFinish() {


                            }

                            @Override
                            public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {
                                // Closes the drawer one second after the tap, leaving it open
                                // while SettingActivity is launched.
                                if (menuDrawerLayout != null) {

                                    menuDrawerLayout.postDelayed(() -> {
                                        menuDrawerLayout.close();
                                    }, 1000L);

                                }
                                beginInternalSettingsScreenIntroduction(activity);
                            }
                        });

            }


            sequence.start();
        }

    }


    /**
     * Opens SettingActivity at the permissions route and registers two delayed callbacks. One
     * waits for SettingActivity to resume; the other waits for an activity of the starting class
     * to resume.
     */
    private void beginInternalSettingsScreenIntroduction(FragmentActivity activity) {

        SettingActivity.startRoute(activity, "/workspace/permissions/");


        // Runs 800 ms after SettingActivity is resumed. onRun's activity parameter shadows the
        // outer one and is the resumed screen, which is why it can be cast to SettingActivity for
        // the next stage.
        ActivityTaskScheduler.scheduleCallbackDelayed(activity.getApplication(), SettingActivity.class, new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(Activity activity, int pendingNumberOfScreens) {

                MessageDialog dialog = DialogHelper.buildDialog(
                        (FragmentActivity) activity, LayoutIds.onboarding_dialog,
                        activity.getString(Strings.title_onboarding_discover_privacy_settings),
                        activity.getString(Strings.mesg_onboarding_discover_privacy_settings2),
                        new String[]{
                                activity.getString(Strings.title_got_it0)
                        }, new MessageDialog.ButtonListener() {
                            @Override
                            public void onClick(MessageDialog clickDialog, int which) {
                                // The dialog has a single button, and pressing it leads to the
                                // storage page targets.
                                beginSettingsOverviewTapTarget((SettingActivity) activity);
                            }
                        });


                // Any link in the message opens a fixed web page in WebViewActivity, then shows a
                // toast hint about long clicks.
                dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                    @Override
                    public void onLinkClicked(String button_name, LinkHandler.LinkInfo linkClickHandler, String anchor) {
                        WebViewActivity.open(activity, "https://developer.android.com/training/data-storage?auto_signin=false#permissions");
                        ToastHelper.makeToastFromResource(activity, Strings.mesg_long_click_use_internal_browser, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onLongClick(String button_name) {

                    }
                });
                // Touches outside do not close the dialog, so its button is the way forward.
                dialog.setCanceledOnTouchOutside2(false);
                dialog.showIn((FragmentActivity) activity);


            }
        }, ActivityTaskScheduler.RESUMED, 800L);

        // Registered on the class of the activity that launched settings. It runs 800 ms after
        // such an activity resumes, for example on return from settings, and starts the email-us
        // onboarding.
        ActivityTaskScheduler.scheduleCallbackDelayed(activity.getApplication(), activity.getClass(), new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(Activity activity, int pendingNumberOfScreens) {
                FragmentActivity fragmentActivity = (FragmentActivity) activity;

                invokeEmailUsOnboarding(fragmentActivity);
            }
        }, ActivityTaskScheduler.RESUMED, 800L);
    }


    /**
     * Walks the storage access settings page. The working directory comes first. If the
     * add-directory button is shown, it follows, then a privacy dialog and the access button.
     * Otherwise the access button is highlighted straight away as the opted-out case.
     */
    private void beginSettingsOverviewTapTarget(final SettingActivity activity) {
        Fragment topFragment = activity.findTopFragment();
        // The route may land on a different page. In that case nothing is highlighted and the tour
        // is reported completed.
        if (!(topFragment instanceof StorageAccessSettingPage)) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }

        // Sets the settings stage. The opted-out branch overwrites it at once, and the dialog
        // branch overwrites it when a known button value arrives.
        currentStep = STEP_SETTINGS_PRESENTATION;


        StorageAccessSettingPage settingsFragment = (StorageAccessSettingPage) topFragment;
        final View storageDirText = settingsFragment.getWorkingDirText();
        final View addDirectoryButton = settingsFragment.getAddDirButton();
        final TextView actionSwitchRawStoragePermissionView = settingsFragment.getRequestAccessButton();

        TapTargetSequence sequence = new TapTargetSequence(activity);


        List<TapTarget> targets = new ArrayList<>();


        // Always the first target. Its radius comes from a dimension resource through dimenToDp,
        // not from the view's width.
        TapTarget friendTap = TapTarget.forView(storageDirText, activity.getString(Strings.title_onboarding_selected_dir), activity.getString(Strings.mesg_onboarding_selected_dir))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.onboarding_accent)
                .targetRadius(QuasatroViewUtils.dimenToDp(activity, DrawableIds.onboarding_target_radius))
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(storageDirText.getId());

        targets.add(friendTap);

        TapTargetSequence.Listener sequenceListener;

        // A missing or hidden add-directory button selects the opted-out path below.
        if (addDirectoryButton != null && addDirectoryButton.isShown()) {
            TapTarget target = TapTarget.forView(addDirectoryButton, activity.getString(Strings.title_onboarding_add_new_dir), activity.getString(Strings.mesg_onboarding_add_new_dir))
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(QuasatroViewUtils.dimenToDp(activity, DrawableIds.onboarding_target_radius))
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black)
                    .id(addDirectoryButton.getId());

            targets.add(target);

            sequenceListener = new TapTargetSequence.Listener() {

                @Override
                public void onSequenceCanceled(TapTarget tapTarget) {

                }

                // Runs after both targets, including when either was dismissed, because
                // continueOnCancel is set on this sequence further down.
                @Override
                public void onSequenceFinish() {
                    MessageDialog dialog = DialogHelper.buildDialog(
                            (FragmentActivity) activity, LayoutIds.onboarding_dialog,
                            activity.getString(Strings.title_onboarding_discover_features),
                            activity.getString(Strings.mesg_onboarding_privacy_00),
                            new String[]{
                                    activity.getString(Strings.title_go_back),
                                    activity.getString(Strings.title_no),
                                    activity.getString(Strings.title_yes)
                            }, new MessageDialog.ButtonListener() {
                                @Override
                                public void onClick(MessageDialog clickDialog, int which) {
                                    // The which value selects the recorded stage; any other value
                                    // leaves currentStep at STEP_SETTINGS_PRESENTATION. Every
                                    // choice then goes on to the access button target.
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_INTERESTED;
                                            ToastHelper.makeToast(activity, "😎 Cool...", Toast.LENGTH_SHORT).show();

                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            currentStep = STEP_SETTINGS_PRIVACY_UNINTERESTED;
                                            ToastHelper.makeToast(activity, "😅 Oops...", Toast.LENGTH_SHORT).show();
                                            break;
                                        case DialogInterface.BUTTON_NEUTRAL:
                                            currentStep = STEP_SETTINGS_PRIVACY_BOFF;
                                            break;
                                    }


                                    String mesg = activity.getString(Strings.mesg_onboarding_privacy_02);
                                    Integer resIcon = null;
                                    // On non-legacy (scoped) storage the message gains an extra
                                    // line and the target gets the scoped storage icon. Legacy
                                    // storage keeps the plain message and sets no icon.
                                    if (!PermissionUtils.isLegacyStorage(activity)) {
                                        mesg += "\n" + activity.getString(Strings.mesg_onboarding_privacy_auto_saf);
                                        resIcon = DrawableIds.ic_scoped_storage;

                                    }
                                    // The radius is a third of the access button's width; for
                                    // example, a button 180 wide gives 60.
                                    TapTarget target = TapTarget.forView(actionSwitchRawStoragePermissionView, activity.getString(Strings.title_onboarding_privacy_access), mesg)
                                            .dimColor(android.R.color.black)
                                            .outerCircleColor(ColorIds.onboarding_accent)
                                            .targetRadius(actionSwitchRawStoragePermissionView.getWidth() / 3)
                                            .targetCircleColor(android.R.color.white)
                                            .tintTarget(true)
                                            .textColor(android.R.color.black)
                                            .id(actionSwitchRawStoragePermissionView.getId());

                                    if (resIcon != null)
                                        target.icon(ContextCompat.getDrawable(activity, resIcon));

                                    // A separate one-target sequence. With continueOnCancel,
                                    // dismissing it also reaches onSequenceFinish, which completes
                                    // the tour and shows the closing toast.
                                    new TapTargetSequence(activity)
                                            .targets(target).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
                                        @Override
                                        public void onSequenceCanceled(TapTarget tapTarget) {

                                        }

                                        @Override
                                        public void onSequenceFinish() {
                                            notifyFinished(STATE_FINISH_COMPLETED);
                                            ToastHelper.makeToast(activity, "😎 " + activity.getString(Strings.mesg_end_onboarding), Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {

                                        }
                                    }).start();
                                }
                            });


                    // The hint toast appears for every link, but only the anchors scoped_storage
                    // and full_access open a page. Any other anchor gets just the toast.
                    dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                                               @Override
                                               public void onLinkClicked(String button_name, LinkHandler.LinkInfo linkClickHandler, String anchor) {
                                                   ToastHelper.makeToastFromResource(activity, Strings.mesg_long_click_use_internal_browser, Toast.LENGTH_LONG).show();

                                                   switch (anchor) {
                                                       case "scoped_storage":
                                                           WebViewActivity.open(activity, "https://source.android.com/docs/core/storage/scoped?auto_signin=false");
                                                           break;
                                                       case "full_access":
                                                           WebViewActivity.open(activity, "https://developer.android.com/about/versions/11/privacy/storage?auto_signin=false");
                                                           break;
                                                   }

                                               }

                                               @Override
                                               public void onLongClick(String button_name) {

                                               }
                                           }

                    );


                    dialog.addShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // Applied once the dialog is shown: each line gets 1 extra pixel and
                            // is scaled by 1.1.
                            dialog.getMessageView().setLineSpacing(1f, 1.1f);
                        }
                    });


                    // Keeps the screen on while the dialog is open and ignores outside touches, so
                    // the user must press a button to continue.
                    dialog.setKeepScreenOn3(true).setCanceledOnTouchOutside2(false).showIn((FragmentActivity) activity);

                }

                @Override
                public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {

                }
            };

        } else {
            // Set before the target is shown, so any finish from here reports
            // STEP_SETTINGS_PRIVACY_OPTED_OUT.
            currentStep = STEP_SETTINGS_PRIVACY_OPTED_OUT;
            String description = activity.getString(Strings.mesg_onboarding_privacy_0);
            TapTarget target = TapTarget.forView(actionSwitchRawStoragePermissionView, activity.getString(Strings.title_onboarding_privacy_opted_out), description)
                    .dimColor(android.R.color.black)
                    .outerCircleColor(ColorIds.onboarding_accent)
                    .targetRadius(actionSwitchRawStoragePermissionView.getWidth() / 3)
                    .targetCircleColor(android.R.color.white)
                    .tintTarget(true)
                    .textColor(android.R.color.black)
                    .id(actionSwitchRawStoragePermissionView.getId());
            targets.add(target);


            sequenceListener = new TapTargetSequence.Listener() {

                @Override
                public void onSequenceCanceled(TapTarget tapTarget) {

                }

                @Override
                public void onSequenceFinish() {
                    notifyFinished(STATE_FINISH_COMPLETED);
                    ToastHelper.makeToast(activity, "😎 " + activity.getString(Strings.mesg_end_onboarding), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onSequenceStep(TapTarget tapTarget, boolean targetClicked) {

                }
            };
        }

        sequence.targets(targets);

        // Dismissing a target, or tapping its outer circle, moves on to the next one. Whichever
        // listener was chosen above therefore receives onSequenceFinish.
        sequence.continueOnCancel(true)
                .considerOuterCircleCanceled(true);

        sequence.listener(sequenceListener);

        sequence.start();
    }

    /**
     * Starts the onboarding identified by "home" and "email_us", with the flag true and the single
     * argument 200. Whatever its result, UpdateInfoOnboarding.showEmailUsRemembererDialog is
     * called 800 ms after it finishes.
     */
    private void invokeEmailUsOnboarding(final FragmentActivity activity) {
        OnBoardingManager.getInstance().startOnBoarding(activity, "home", "email_us", true, new Object[]{
                200

        }, new OnboardingListener() {
            @Override
            public void onOnboardingFinished(OnboardingStep onboardingStep, int result, PayLoad payLoad) {
                QcmMaker.postOnMainThreadDelayed(() -> UpdateInfoOnboarding.showEmailUsRemembererDialog(activity), 800L);
            }

            @Override
            public void onPrepare(OnboardingStep onboardingStep) {

            }

            @Override
            public void onPrepared(OnboardingStep onboardingStep) {

            }

            @Override
            public void onOnboardingStarted(OnboardingStep onboardingStep) {

            }
        });

    }
}
