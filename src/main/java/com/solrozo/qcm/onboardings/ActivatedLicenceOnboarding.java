/*
 * Walks the user from a licence-activated dialog to one item in the navigation drawer's menu and
 * spotlights it with a single tap target. If the step is prepared on anything other than
 * HomeActivity2, it finishes that activity and re-enters itself through the onboarding manager
 * once the launch activity has started. On the home screen, onStarted shows the dialog after 800
 * ms, and dismissing it opens the drawer. When the drawer opens, the menu list is scrolled and
 * allowed to settle, then displayTapTarget looks up the item's row among the attached list
 * children. The step finishes with state 2 after the target, or with state 3 if the row or list
 * setup fails; onFinished reports either state to analytics.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.MessageDialog;
import app.events2.ActivityTaskScheduler;
import app.premium.PriceFormatter;
import app.resid.ColorIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.List;

public class ActivatedLicenceOnboarding extends OnboardingStep {

    public static final String NAME = "activated_licence";
    /**
     * Menu rows found by item id during the latest displayTapTarget call; the field is replaced on
     * every call, so it never holds rows from an earlier scan.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();

    /**
     * Builds the styled spotlight for one view and tags it with the view's own id, so a sequence
     * listener could tell targets apart by id.
     */
    private TapTarget createTarpTarget(View target, String title, String description) {
        return TapTarget.forView(target, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.primary)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId());
    }


    /**
     * Returns without finishing the step when the activity is already finishing. The menu list is
     * taken to be the NavigationView's first child.
     */
    private void displayTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;


        NavigationView navigationView = (NavigationView) activity.findViewById(StringIds.navigationView);
        RecyclerView recyclerView = null;
        try {
            recyclerView = (RecyclerView) navigationView.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{StringIds.menuItemId});
        // A missing row means the item is not among the attached children, so no target is shown
        // and the step ends at once with state 3.
        if (idViewSparseArray.get(StringIds.menuItemId) == null) {
            notifyFinished(3);
            return;
        }

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        TapTarget[] targets = new TapTarget[1];

        targets[0] = createTarpTarget(idViewSparseArray.get(StringIds.menuItemId), activity.getString(ResourceIds.licenceMenuTargetTitle), activity.getString(ResourceIds.licenceMenuTargetDescription));
        // With continueOnCancel(true), dismissing the target advances the sequence like a tap, so
        // this single-target sequence ends through onSequenceFinish in both cases, and the empty
        // onSequenceCanceled is not reached.
        tapTargetSequence.targets(targets[0]).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyFinished(2);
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

    /**
     * Checks only the RecyclerView's currently attached child views, not the whole adapter. Each
     * NavigationMenuItemView whose menu item id appears in the requested array is stored under
     * that id, and a later match with the same id overwrites an earlier one. For example,
     * requesting {menuItemId} while that row is scrolled off screen returns an empty array, so
     * get(menuItemId) yields null.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] description_label) {
        SparseArray<View> itemViews = new SparseArray<>();
        List<Integer> labels = new ArrayList<>();
        for (int label : description_label)
            labels.add(label);

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View view = recyclerView.getChildAt(i);
            if (view instanceof NavigationMenuItemView) {
                NavigationMenuItemView navigationMenuItemView = (NavigationMenuItemView) view;
                int label = navigationMenuItemView.getItemData().getItemId();
                if (labels.contains(label)) {
                    itemViews.put(label, navigationMenuItemView);
                }
            }
        }
        return itemViews;
    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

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
     * Logs the finishing state only while an activity is still attached and a tracker instance
     * exists, then passes on the base class's result.
     */
    @Override
    protected boolean onFinished(int state) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(activity);
            if (analyticsTracker != null) {
                analyticsTracker.logOnboarding(this, state);
            }
        }

        return super.onFinished(state);
    }

    /**
     * Prepares normally only on HomeActivity2. On any other activity it schedules a restart of
     * this same step and returns false, so the step does not start here.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extra) {
        if (activity instanceof HomeActivity2)
            return super.onPrepare(activity, extra);

        final OnBoardingManager manager = getManager();
        Class<? extends Activity> activityClass = QcmMaker.getLaunchClass();
        // The callback runs 1000 ms after an activity of the launch class reaches STARTED, and
        // restarts this step by its group and name on that new activity.
        ActivityTaskScheduler.scheduleCallbackDelayed(activity.getApplication(), activityClass,
                (launchedActivity, i) -> manager.start((FragmentActivity) launchedActivity, getGroup(), getName()),
                ActivityTaskScheduler.STARTED, 1000);

        // Finishing the current activity lets the launch activity take its place, which is what
        // triggers the scheduled restart.
        activity.finish();

        return false;
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(StringIds.drawerLayout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            Runnable displayTapTargetRunnable;


            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Removes the listener on its first open, so reopening the drawer later does not
                // run the menu scan again.
                drawer.removeDrawerListener(this);

                try {
                    final NavigationView navigationView = (NavigationView) activity.findViewById(StringIds.navigationView);
                    RecyclerView recyclerView = null;
                    try {
                        recyclerView = (RecyclerView) navigationView.getChildAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Each time scrolling settles to idle, any pending display is cancelled and
                    // reposted 500 ms later, so the target appears only after the list has stayed
                    // still for that delay.
                    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable != null) {
                                ActivatedLicenceOnboarding.this.removeCallbacks(displayTapTargetRunnable);
                                ActivatedLicenceOnboarding.this.postDelayed(displayTapTargetRunnable, 500);
                            }
                        }


                    };
                    final RecyclerView recyclerView_f = recyclerView;
                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Acts only when the list exists and is idle; otherwise it waits for
                            // the scroll listener to post it again.
                            if (recyclerView_f != null && recyclerView_f.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                ActivatedLicenceOnboarding.this.removeCallbacks(this);
                                recyclerView_f.removeOnScrollListener(onScrollListener);
                                displayTapTarget(activity);
                            }
                        }
                    };

                    // Scrolling to index itemCount - 1 attaches the rows near the end of the menu
                    // as child views, and those are the only rows getIdViewSparseArray can see.
                    if (recyclerView != null) {
                        recyclerView.addOnScrollListener(onScrollListener);
                        // scroll towards the end of the menu
                        recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
                    }
                    // This first post covers the case where the scroll causes no state change, for
                    // example when the list is already at its end.
                    ActivatedLicenceOnboarding.this.postDelayed(displayTapTargetRunnable, 500);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Any failure while setting up the scan ends the step with state 3 rather than
                    // leaving it open.
                    notifyFinished(3);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Waits 800 ms before building the dialog from PriceFormatter.create. Its dismiss listener
        // is what leads on to the drawer and the tap target.
        postDelayed(() -> {
            final MessageDialog messageDialog = PriceFormatter.create(activity)
                    .setTitle3(activity.getString(ResourceIds.activatedLicenceDialogTitle));

            messageDialog.addShowListener(dialog -> {
                messageDialog.setButtonTexts(activity.getString(ResourceIds.dialogButtonText));
                messageDialog.drainClickListeners();
            });
            messageDialog.addDismissListener(dialog -> openMenuDrawer(drawer));
        }, 800);
    }

    /**
     * Opens the drawer 800 ms after the dialog is dismissed. The drawer listener was registered in
     * onStarted before this, so it catches the open.
     */
    private void openMenuDrawer(DrawerLayout drawer) {
        postDelayed(() -> drawer.openDrawer(Gravity.START), 800);
    }
}
