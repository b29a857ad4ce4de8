/*
 * Onboarding step that opens the navigation drawer and points out two of its menu entries with a
 * tap-target sequence. onStarted opens the drawer after 800 ms. On the first drawer opening it
 * scrolls the menu list to its last row and waits for the list to settle. displayTapTarget then
 * maps menu item ids to the rows now attached and presents both targets. Clicking the second
 * target shows a toast and starts a support email, finishing the sequence reports completion, and
 * a missing row or a setup exception reports an interrupted finish, which onFinished logs to
 * analytics.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.StringIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.engine.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

public class MoreFeatureOnboarding extends OnboardingStep {
    /**
     * Passed to QcmMaker.launchOnboardingWithOptions when onPrepare has to relaunch this step in
     * another activity.
     */
    public static final String NAME = "more_feature";
    /**
     * Maps a menu item id to its row view; displayTapTarget replaces it, and the sequence listener
     * reads it again to recognise the second target.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();


    /**
     * Tags the target with the view's id, which getIdViewSparseArray has set to the menu item id,
     * so onSequenceStep can tell the targets apart by TapTarget.id().
     */
    private TapTarget createTarpTarget(View target, String title, String description) {
        return TapTarget.forView(target,
                title,
                description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId());
    }

    /**
     * Runs from the runnable posted in onStarted once the menu list is idle; it returns silently
     * if the activity is already finishing.
     */
    private void displayTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        final NavigationView navigationView = activity.findViewById(StringIds.navigationView);
        RecyclerView menuView = null;
        // A missing NavigationView or a first child that is not a RecyclerView throws here; the
        // exception is printed and menuView stays null.
        try {
            menuView = (RecyclerView) navigationView.getChildAt(0);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        idViewSparseArray = getIdViewSparseArray(menuView,
                new int[]{StringIds.firstHighlightedMenuItem, StringIds.secondHighlightedMenuItem});
        // A RecyclerView only holds the rows that are laid out, so either entry being off screen
        // leaves it absent and ends the step as interrupted without showing anything.
        if (idViewSparseArray.get(StringIds.firstHighlightedMenuItem) == null
                || idViewSparseArray.get(StringIds.secondHighlightedMenuItem) == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        final TapTargetSequence tapTargetsSequence = new TapTargetSequence(activity);
        tapTargetsSequence.targets(
                createTarpTarget(idViewSparseArray.get(StringIds.firstHighlightedMenuItem),
                        activity.getString(ResourceIds.firstHighlightedMenuItemTitle),
                        activity.getString(ResourceIds.firstHighlightedMenuItemDescription)),
                createTarpTarget(idViewSparseArray.get(StringIds.secondHighlightedMenuItem),
                        activity.getString(ResourceIds.secondHighlightedMenuItemTitle),
                        activity.getString(ResourceIds.secondHighlightedMenuItemDescription))
        )
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                        if (targetClicked) {
                            // Both sides are the menu item id: createTarpTarget copied the view
                            // id, and the view id was set from the item id.
                            if (lastTarget.id() == idViewSparseArray.get(StringIds.secondHighlightedMenuItem).getId()) {
                                ToastHelper.makeToastFromResource(activity, ResourceIds.secondHighlightedMenuItemClicked, Toast.LENGTH_LONG).show();
                                FeedbackManager.getInstance().sendSupportEmail(activity);
                            }
                        }
                    }

                    @Override
                    public void onSequenceFinish() {
                        MoreFeatureOnboarding.this.notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {

                    }
                });
        tapTargetsSequence.start();

    }

    /**
     * Scans only the currently attached children. For identifiers {A, B} where only the row for A
     * is on screen, the result holds A alone, and the caller treats the missing B as an
     * interruption.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] identifiers) {

        SparseArray<View> res = new SparseArray<>();
        // Boxed into a list so that contains() can test each row's item id.
        List<Integer> ids = new ArrayList<>();
        for (int i : identifiers) {
            ids.add(i);
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View child = recyclerView.getChildAt(i);
            if (child instanceof NavigationMenuItemView) {
                NavigationMenuItemView menuItem = (NavigationMenuItemView) child;
                // getItemData() is the MenuItem bound to the row, so its id matches the ids
                // declared in the menu resource.
                int itemId = menuItem.getItemData().getItemId();

                // Menu item views have no id by default; use the menu item id so they can be targeted.
                if (menuItem.getId() == android.view.View.NO_ID) {
                    menuItem.setId(itemId);
                }

                if (ids.contains(itemId)) {
                    res.put(itemId, menuItem);
                }
            }
        }

        return res;
    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Logs the finish reason when the activity is still reachable, then defers to the base class
     * for the returned value.
     */
    @Override
    protected boolean onFinished(int reason) {

        FragmentActivity activity = getActivity();
        if (activity != null) {
            AnalyticsTracker analytics = AnalyticsTracker.getInstance(activity);
            if (analytics != null) {
                analytics.logOnboarding(this, reason);
            }
        }

        return super.onFinished(reason);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        // Only an AppCompatActivity continues to the normal preparation.
        if (activity instanceof AppCompatActivity) {
            return super.onPrepare(activity, args);
        }
        // Any other activity relaunches this onboarding by NAME and is finished, and returning
        // false stops preparation here.
        QcmMaker.launchOnboardingWithOptions(activity, NAME, null, 0);
        activity.finish();
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * Opening the drawer after 800 ms lets the listener registered first catch the opening.
     */
    @Override
    protected void onStarted(FragmentActivity activity) {

        final DrawerLayout drawer = activity.findViewById(StringIds.drawerLayout);

        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Shared by the scroll listener and the runnable. It is assigned after the listener is
            // built, so the listener checks it for null before reposting.
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerClosed(View v) {

            }

            @Override
            public void onDrawerOpened(View v) {
                // Removed on the first opening so later drawer openings do not restart the
                // presentation.
                drawer.removeDrawerListener(this);
                try {
                    final NavigationView navigationView = activity.findViewById(StringIds.navigationView);
                    RecyclerView menuView = null;
                    try {
                        menuView = (RecyclerView) navigationView.getChildAt(0);
                    } catch (Exception ignored) {
                        ignored.printStackTrace();
                    }

                    final RecyclerView finalMenuView = menuView;
                    // Postpone the presentation each time the menu stops scrolling.
                    RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // Each return to idle restarts the 500 ms countdown. A fling that
                            // stops at 0 ms and then again at 300 ms shows the targets 500 ms
                            // after the second stop.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (displayTapTargetRunnable != null) {
                                    removeCallbacks(displayTapTargetRunnable);
                                    postDelayed(displayTapTargetRunnable, 500);
                                }
                            }
                        }
                    };
                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (finalMenuView != null) {
                                // While the list is still moving nothing happens, and the next
                                // idle event from the scroll listener posts the runnable again.
                                if (finalMenuView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                    // The runnable and the listener are both dropped before
                                    // presenting, so later scrolling cannot show the sequence a
                                    // second time.
                                    removeCallbacks(this);
                                    (finalMenuView).removeOnScrollListener(scrollListener);
                                    displayTapTarget(activity);
                                }
                            }
                        }
                    };

                    if (menuView != null) {
                        menuView.addOnScrollListener(scrollListener);
                        // The position passed is the last adapter position, so the bottom rows are
                        // laid out.
                        menuView.scrollToPosition(menuView.getAdapter().getItemCount() - 1);
                    }
                    // This first attempt runs even if scrollToPosition never reports an idle
                    // scroll state.
                    postDelayed(displayTapTargetRunnable, 500);

                } catch (Exception e) {
                    // Any failure while wiring the listener, including a null adapter, ends the
                    // step as interrupted.
                    e.printStackTrace();
                    notifyFinished(STATE_FINISH_INTERRUPTED);
                }

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.openDrawer(Gravity.START);
            }
        }, 800);

    }
}
