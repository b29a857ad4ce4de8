/*
 * Runs a guided onboarding step on the home screen after a localisation update. onPrepare accepts
 * only a HomeActivity2 host and reads two suggestion flags. onStarted opens a dialog, and each of
 * its outcomes leads into beginDrawerMovementScenario, either directly or after a markdown page.
 * That scenario opens the navigation drawer and scrolls its menu to the end to highlight the email
 * and rate items with tap targets. It then scrolls back to the header, highlights the
 * change-language control and reports completion. Both scroll stages wait for the menu's
 * RecyclerView to settle: a delayed runnable acts only when the list is idle, and a scroll
 * listener re-posts it each time a scroll stops.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import java.util.ArrayList;
import java.util.List;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;

public class LocalisationUpdateOnboarding extends OnboardingStep {
    /**
     * Onboarding name, which onPrepare passes to QcmMaker.launchOnboarding when the step lands on
     * a host other than HomeActivity2.
     */
    public static final String NAME = "localization_update";

    /**
     * Set by onPrepare from arguments 0 and 1. When both are false, beginDrawerMovementScenario
     * ends the step at once; otherwise each flag gates its own menu tap target in
     * displayTapTarget.
     */
    boolean suggestToEmailAboutUpdate = true, suggestToRateUpdate = true;
    /**
     * Menu item views keyed by menu item id. Each displayTapTarget call replaces it with only the
     * rate and email items that were found.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();
    /**
     * Kept as a field so the scroll listener in scrollToHeader reads it when a scroll settles, not
     * when the listener is built.
     */
    Runnable displayLanguageTapTargetRunnable;


    /**
     * Registers a one-shot drawer listener before the drawer is opened, so the listener sees the
     * opening that this method triggers.
     */
    private void beginDrawerMovementScenario(final FragmentActivity activity) {

        if (!suggestToEmailAboutUpdate && !suggestToRateUpdate) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }

        final DrawerLayout drawer = activity.findViewById(StringIds.drawer_layout);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Held on the listener so the scroll listener, which is built before the runnable, can
            // reach the runnable once it is assigned.
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            public void onDrawerOpened(View drawerView) {

                // Unregistered first, so the scenario runs only for this first opening and not
                // each time the user reopens the drawer.
                drawer.removeDrawerListener(this);

                try {
                    final NavigationView navigationView;
                    navigationView = activity.findViewById(StringIds.navigation_view);
                    RecyclerView recyclerView;

                    try {
                        // The menu list is taken as the NavigationView's first child. If that
                        // child is not a RecyclerView, the cast throws and recyclerView stays
                        // null.
                        recyclerView = (RecyclerView) navigationView.getChildAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                        recyclerView = null;
                    }

                    // Restart the delay each time the scroll settles, so the tap target shows on a still menu
                    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (displayTapTargetRunnable != null) {
                                    removeCallbacks(displayTapTargetRunnable);
                                    postDelayed(displayTapTargetRunnable, 500);
                                }
                            }
                        }
                    };

                    // Final copy so the anonymous runnable can capture the list.
                    final RecyclerView recyclerView2 = recyclerView;
                    // Acts only once the list is idle. It cancels any pending copies of itself,
                    // detaches the scroll listener so that listener cannot re-post it, and shows
                    // the menu tap targets. While the list is still moving it does nothing and
                    // relies on the listener to re-post it.
                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (recyclerView2 != null) {
                                if (recyclerView2.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                    removeCallbacks(this);
                                    recyclerView2.removeOnScrollListener(onScrollListener);
                                    displayTapTarget(activity);
                                }
                            }
                        }
                    };

                    if (recyclerView != null) {
                        recyclerView.addOnScrollListener(onScrollListener);
                        // Scrolls to the last menu entry before the targets are built, because
                        // getIdViewSparseArray scans only the items currently laid out as children
                        // of the list.
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    }

                    // Posted unconditionally. If the list is idle after 500 ms the targets appear
                    // then; otherwise the next settle in onScrollStateChanged re-posts it with a
                    // fresh delay.
                    postDelayed(displayTapTargetRunnable, 500);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while setting up the scroll, such as a missing navigation view,
                    // ends the step as interrupted.
                    notifyFinished(STATE_FINISH_INTERRUPTED);
                }

            }

            public void onDrawerClosed(View drawerView) {


            }

            public void onDrawerStateChanged(int newState) {


            }
        });


        // Opens the drawer from the start edge after 800 ms; the listener registered above handles
        // that opening.
        postDelayed(new Runnable() {
            @Override
            public void run() {

                drawer.openDrawer(Gravity.START);
            }
        }, 800);


    }

    /**
     * The view's own id is passed to id(), so the view needs an id. getIdViewSparseArray assigns
     * one to menu items that lack it.
     */
    private TapTarget createTarpTarget(View view, String title, String subtitle) {
        return TapTarget.forView(view, title, subtitle)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tap_target)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * Last stage: a single tap target on the change-language control in the drawer header, whose
     * outcome ends the step as completed.
     */
    private void displayChangeLanguageTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;

        NavigationView navigationView = activity.findViewById(StringIds.navigation_view);
        final View changeLanguageView = navigationView.getHeaderView(0).findViewById(StringIds.header_content).findViewById(StringIds.change_language);
        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        // The target is placed on the view's on-screen rectangle through forBounds. scrollToHeader
        // scrolls to position 0 first, so the header is on screen when its bounds are read.
        Rect bounds = new Rect();
        changeLanguageView.getGlobalVisibleRect(bounds);

        TapTarget languageTarget = TapTarget.forBounds(bounds, activity.getString(ResourceIds.title_change_language), activity.getString(ResourceIds.message_change_language))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tap_target)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(changeLanguageView.getId());

        tapTargetSequence.targets(languageTarget)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        // A tap on the target forwards the click to the real control; any other
                        // outcome closes the drawer instead.
                        if (targetClicked) {
                            changeLanguageView.performClick();
                        } else {
                            DrawerLayout drawer = activity.findViewById(StringIds.drawer_layout);
                            if (drawer != null)
                                drawer.closeDrawers();
                        }
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        tapTargetSequence.start();
    }

    /**
     * Does nothing when no activity is attached or the activity is finishing, so the drawer
     * scenario never starts in that case.
     */
    private void displayDiscoverTextLocalizationDialog() {
        final FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            final MessageDialog dialog = DialogHelper.buildDialog(activity, LayoutIds.dialog_text_localization,
                    activity.getString(ResourceIds.title_text_localization),
                    activity.getString(ResourceIds.message_text_localization),
                    new String[]{activity.getString(ResourceIds.action_positive), activity.getString(ResourceIds.action_negative)},
                    new MessageDialog.ButtonListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            // Positive answer: the drawer scenario is handed to
                            // ActivityTaskScheduler for the RESUMED state of this activity's class
                            // instead of running now. A toast is shown, and 500 ms later
                            // MarkdownActivity opens the update notes named by the current
                            // locale's language code, e.g. readme-translated-fr.md for French. The
                            // negative button starts the drawer scenario directly.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityTaskScheduler.schedule(QcmMaker.getInstance(), activity.getClass(), new Runnable() {
                                    @Override
                                    public void run() {
                                        beginDrawerMovementScenario(activity);
                                    }
                                }, ActivityTaskScheduler.RESUMED);

                                ToastHelper.makeToastFromResource(activity, ResourceIds.message_opening_update_info, Toast.LENGTH_LONG).show();
                                QcmMaker.postOnMainThreadDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        MarkdownActivity.startWithTitle(activity, null, "https://docs.example/documentations/update-info/readme-translated-" + QcmMaker.getInstance().getCurrentLocale().getLanguage() + ".md");
                                    }
                                }, 500);
                            } else
                                beginDrawerMovementScenario(activity);
                        }
                    });

            dialog.setLockOrientation(true);
            dialog.setCanceledOnTouchOutside2(false);
            // Cancelling the dialog is treated like the negative button and still moves on to the
            // drawer scenario.
            dialog.setCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    beginDrawerMovementScenario(activity);
                }
            });
        }
    }

    /**
     * Builds the menu tap targets from the items laid out after the scroll to the end. When there
     * is nothing to show, it goes straight to the header stage.
     */
    private void displayTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;

        NavigationView navigationView = activity.findViewById(StringIds.navigation_view);
        RecyclerView recyclerView;

        try {
            recyclerView = (RecyclerView) navigationView.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
            recyclerView = null;
        }

        // Requests only the rate and email items; the returned array replaces the field.
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{StringIds.menu_rate, StringIds.menu_email});

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        List<TapTarget> callbacks = new ArrayList<>();

        // Email is added before rate, so it is shown first. Email only has to be found, while rate
        // must also be VISIBLE, so a hidden rate item is skipped.
        if (suggestToEmailAboutUpdate && idViewSparseArray.get(StringIds.menu_email) != null)
            callbacks.add(createTarpTarget(idViewSparseArray.get(StringIds.menu_email), activity.getString(ResourceIds.title_email_about_update), activity.getString(ResourceIds.message_email_about_update)));
        if (suggestToRateUpdate) {
            View rate = idViewSparseArray.get(StringIds.menu_rate);

            if (rate != null && rate.getVisibility() == View.VISIBLE)
                callbacks.add(createTarpTarget(rate, activity.getString(ResourceIds.title_rate_update), activity.getString(ResourceIds.message_rate_update)));
        }

        // Example: both flags are true but neither item is laid out, so the list is empty, the
        // sequence is skipped and the language target follows.
        if (callbacks.isEmpty()) {
            scrollToHeader(activity);
            return;
        }

        // Dismissing one target still moves on to the next, and the header stage begins when the
        // sequence ends.
        tapTargetSequence.targets(callbacks)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceFinish() {
                        DrawerLayout drawer = activity.findViewById(StringIds.drawer_layout);
                        scrollToHeader(activity);
                    }

                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {
                    }
                });
        tapTargetSequence.start();

    }

    // Gives each menu item view its item id, and collects the ones whose id is requested
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int... ids) {
        SparseArray<View> out = new SparseArray<>();
        List<Integer> toFind = new ArrayList<>();

        for (int id : ids)
            toFind.add(id);

        // Only children currently attached to the list are scanned, so menu items scrolled out of
        // view are missed. A view whose id is -1 (View.NO_ID) gets its menu item id, which
        // createTarpTarget then uses as the target id.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof NavigationMenuItemView) {
                NavigationMenuItemView menuItem = (NavigationMenuItemView) child;
                int id = menuItem.getItemData().getItemId();
                if (menuItem.getId() == -1)
                    menuItem.setId(id);

                // Example: ids {menu_rate, menu_email} yield at most those two keys; a later view
                // with the same id replaces an earlier one.
                if (toFind.contains(id))
                    out.put(id, menuItem);
            }
        }
        return out;
    }

    /**
     * Second scroll stage, mirroring onDrawerOpened: it scrolls the menu back to position 0, where
     * the header sits, and shows the change-language target once the list is idle.
     */
    private void scrollToHeader(final FragmentActivity activity) {
        try {
            final NavigationView navigationView;
            navigationView = activity.findViewById(StringIds.navigation_view);
            RecyclerView recyclerView;

            try {
                recyclerView = (RecyclerView) navigationView.getChildAt(0);
            } catch (Exception e) {
                e.printStackTrace();
                recyclerView = null;
            }

            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Each settle cancels the pending run and restarts the 500 ms wait, so the
                        // target appears only after the list has been still for that long.
                        if (displayLanguageTapTargetRunnable != null) {
                            removeCallbacks(displayLanguageTapTargetRunnable);
                            postDelayed(displayLanguageTapTargetRunnable, 500);
                        }
                    }
                }
            };

            final RecyclerView recyclerView2 = recyclerView;
            displayLanguageTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    if (recyclerView2 != null) {
                        // Only an idle list triggers the target. The pending runs and the listener
                        // are removed first, so later user scrolls cannot show it again.
                        if (recyclerView2.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            removeCallbacks(this);
                            recyclerView2.removeOnScrollListener(onScrollListener);
                            displayChangeLanguageTapTarget(activity);
                        }
                    }
                }
            };

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(onScrollListener);
                recyclerView.scrollToPosition(0);
            }

            postDelayed(displayLanguageTapTargetRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure here ends the step as interrupted.
            notifyFinished(STATE_FINISH_INTERRUPTED);
        }
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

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
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // Only HomeActivity2 hosts this step. Each flag is read with Boolean.TRUE passed as its
        // default.
        if (activity instanceof HomeActivity2) {
            Arguments data = new PayLoad(args);
            suggestToEmailAboutUpdate = data.getVariable(0, Boolean.TRUE);
            suggestToRateUpdate = data.getVariable(1, Boolean.TRUE);
            return super.onPrepare(activity, args);
        } else {
            // On any other host, the step is launched again by NAME through QcmMaker, this
            // activity is finished, and false tells the caller not to prepare the step here.
            QcmMaker.launchOnboarding(activity, NAME);
            activity.finish();
            return false;
        }
    }

    @Override
    protected void onStarted(FragmentActivity activity) {
        // The whole flow begins with the dialog; each of its buttons and its cancel path lead on
        // to beginDrawerMovementScenario.
        displayDiscoverTextLocalizationDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected boolean onFinished(int cause) {
        // The finish cause is logged only while an activity is still attached and a tracker is
        // available, before the base class handles the finish.
        FragmentActivity fragmentActivity = getActivity();
        if (fragmentActivity != null) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(fragmentActivity);
            if (analyticsTracker != null)
                analyticsTracker.logOnboarding(this, cause);
        }
        return super.onFinished(cause);
    }
}
