/*
 * Points the user at the rate, share and feedback entries in the home screen's navigation drawer.
 * onPrepare continues only inside HomeActivity2. onStarted registers a one-time drawer listener
 * and opens the drawer after 800 ms. Once the drawer is open, the menu list is scrolled to its
 * end. When scrolling is idle, the matching menu item views are collected and shown as a
 * TapTargetSequence. Finishing the sequence completes the step, while finding no items or hitting
 * an exception interrupts it. onFinished logs the reason.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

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

public class RateUsLaterOnboarding extends OnboardingStep {

    public static final String NAME = "rate_us_later";

    /**
     * Maps menu item ids to their views. It is replaced on each displayTapTarget call.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] args) {
        if (activity instanceof HomeActivity2)
            return super.onPrepare(activity, args);
        // In any other activity, the onboarding is handed to QcmMaker.launchOnboarding under NAME,
        // the current activity is closed, and false is returned so this instance does not start.
        QcmMaker.launchOnboarding(activity, NAME);
        activity.finish();
        return false;
    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        DrawerLayout drawerLayout = activity.findViewById(StringIds.drawer);

        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            // Created in onDrawerOpened and shared by the scroll listener and the delayed posts
            // that start the tour.
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener removes itself, so only the first opening runs the tour.
                drawerLayout.removeDrawerListener(this);
                // On Scroll sur le ListView
                try {
                    RecyclerView recyclerView = null;
                    NavigationView navigationView = activity.findViewById(StringIds.navigation);
                    try {
                        // If the first child cannot be cast, the error is printed and listView
                        // ends up null, in which case the runnable never shows targets.
                        recyclerView = (RecyclerView) navigationView.getChildAt(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    final RecyclerView listView = recyclerView;
                    RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                            // Each return to idle removes any pending run and posts it again 500
                            // ms later, so repeated scroll stops push the start back.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                if (null != displayTapTargetRunnable) {
                                    removeCallbacks(displayTapTargetRunnable);
                                    postDelayed(displayTapTargetRunnable, 500);
                                }

                            }
                        }
                    };
                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (listView != null) {
                                // Shows targets only while the list is idle. Otherwise it returns
                                // without reposting and waits for the next idle event to post it
                                // again. Once it proceeds, it drops duplicate posts and detaches
                                // the scroll listener.
                                if (listView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                    removeCallbacks(this);
                                    listView.removeOnScrollListener(onScrollListener);
                                    displayTapTarget(activity);
                                }
                            }
                        }
                    };
                    if (listView != null) {
                        listView.addOnScrollListener(onScrollListener);
                        // The argument is the last adapter position, so the bottom items are
                        // brought into view.
                        listView.scrollToPosition(listView.getAdapter().getItemCount() - 1);
                    }
                    // Posted even when the list is null or never scrolls, so the tour does not
                    // depend on a scroll state change.
                    postDelayed(displayTapTargetRunnable, 500);
                } catch (Exception e) {

                    e.printStackTrace();
                    // Any failure while setting this up ends the step as interrupted.
                    notifyFinished(STATE_FINISH_INTERRUPTED);
                }

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The listener is already registered, so this delayed open leads to onDrawerOpened.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.openDrawer(Gravity.START);
            }
        }, 800);

    }

    /**
     * Builds a view target with the shared styling, using the view's id as the target id.
     */
    private TapTarget createTarpTarget(View view, String title, String description) {
        return TapTarget
                .forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    private void displayTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) return;
        // On récupè  re les views
        NavigationView navigationView = activity.findViewById(StringIds.navigation);
        RecyclerView recyclerView = null;
        try {
            recyclerView = (RecyclerView) navigationView.getChildAt(0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only items currently attached as list children can be found, which is why the list was
        // scrolled to the bottom first.
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{
                StringIds.rateItem,
                StringIds.shareItem,
                StringIds.feedbackItem
        });


        TapTargetSequence sequence = new TapTargetSequence(activity);

        List<TapTarget> targets = new ArrayList<>();
        View mRateUs = idViewSparseArray.get(StringIds.rateItem);
        // The rate item must also be VISIBLE; share and feedback only need to be present.
        if (mRateUs != null && mRateUs.getVisibility() == View.VISIBLE) {
            targets.add(createTarpTarget(mRateUs, activity.getString(ResourceIds.rateUsTitle), activity.getString(ResourceIds.rateUsDescription)));
        }


        View mShare = idViewSparseArray.get(StringIds.shareItem);
        if (mShare != null) {
            targets.add(createTarpTarget(mShare, activity.getString(ResourceIds.shareTitle), activity.getString(ResourceIds.shareDescription)));
        }
        View mFeedback = idViewSparseArray.get(StringIds.feedbackItem);
        if (mFeedback != null) {
            targets.add(createTarpTarget(mFeedback, activity.getString(ResourceIds.feedbackTitle), activity.getString(ResourceIds.feedbackDescription)));
        }
        // With no item found, the step ends as interrupted instead of starting an empty sequence.
        if (targets.isEmpty()) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        // Dismissed targets move the sequence on. Only finishing the sequence completes the step,
        // and cancellation has no handler.
        sequence.targets(targets).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }

            @Override
            public void onSequenceFinish() {
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }
        });

        sequence.start();
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected boolean onFinished(int reason) {
        FragmentActivity activity = getActivity();
        // Without an activity, no tracker can be obtained, so logging is skipped.
        if (null == activity)
            return super.onFinished(reason);
        AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(activity);
        if (null != analyticsTracker)
            analyticsTracker.logOnboarding(this, reason);
        return super.onFinished(reason);
    }

    /**
     * Scans only the direct children of view, which must not be null. Each NavigationMenuItemView
     * whose item id is in ids is stored under that id. Example: if only the share and feedback
     * rows are attached, the result holds 2 entries.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView view, int[] ids) {
        SparseArray<View> views = new SparseArray();
        List<Integer> idList = new ArrayList<>();
        for (int id : ids)
            idList.add(id);

        for (int i = 0; i < view.getChildCount(); i++) {

            View kid = view.getChildAt(i);
            if (kid instanceof NavigationMenuItemView) {
                NavigationMenuItemView menuItemView = (NavigationMenuItemView) kid;
                int id = menuItemView.getItemData().getItemId();
                if (idList.contains(id)) {
                    views.put(id, menuItemView);
                }
            }
        }
        return views;
    }
}
