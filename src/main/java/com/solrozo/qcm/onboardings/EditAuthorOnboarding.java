/*
 * Guides the user to the author profile in the navigation drawer header by placing one tap target
 * over the avatar. If the step is prepared on anything other than HomeActivity2, it asks QcmMaker
 * to launch the "edit_author_profile" onboarding and finishes the current activity. On the home
 * screen, onStarted opens the drawer after 800 ms. Once the drawer is open, it scrolls the menu
 * list to the top, waits for it to stay idle, and then shows the target. Tapping the target clicks
 * the profile layout and completes the step, cancelling it ends the step as canceled, and
 * onFinished logs the state.
 */
package com.solrozo.qcm.onboardings;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;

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
import com.google.android.material.navigation.NavigationView;

public class EditAuthorOnboarding extends OnboardingStep {

    /**
     * Builds the target from the avatar's on-screen rectangle, measured once with
     * getGlobalVisibleRect, rather than from the view itself. The avatar is looked up inside the
     * profile layout of the first header view. If the drawer moves after the measurement, the
     * spotlight stays at the old coordinates.
     */
    private void displayAuthorEditTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing())
            return;

        NavigationView navigationView = activity.findViewById(StringIds.navigationView);
        View header = navigationView.getHeaderView(0);
        final View layoutProfile = header.findViewById(StringIds.profileLayout);
        View target = layoutProfile.findViewById(StringIds.profileAvatar);

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        TapTarget[] targets = new TapTarget[1];

        Rect rect = new Rect();
        target.getGlobalVisibleRect(rect);

        targets[0] = TapTarget.forBounds(rect, activity.getString(ResourceIds.editAuthorTargetTitle), activity.getString(ResourceIds.editAuthorTargetDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.primary)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(target.getId());
        // No continueOnCancel is set here, so dismissing the target reaches onSequenceCanceled and
        // the step ends as canceled.
        tapTargetSequence.targets(targets).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // Runs when the target is tapped. Clicking the profile layout fires that layout's
                // own click handler, and then, since this is the only target, the sequence
                // finishes and the step completes.
                layoutProfile.performClick();
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
                notifyFinished(STATE_FINISH_CANCELED);

            }
        });
        tapTargetSequence.start();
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
     * Logs the finishing state only while an activity is attached and a tracker instance exists,
     * then passes on the base class's result.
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
     * Prepares normally only on HomeActivity2. Elsewhere it hands off to another launch of this
     * onboarding and returns false, so the step does not start on the current activity.
     */
    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extra) {
        if (activity instanceof HomeActivity2)
            return super.onPrepare(activity, extra);

        QcmMaker.launchOnboarding(activity, "edit_author_profile");
        activity.finish();
        return false;
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        final DrawerLayout drawer = activity.findViewById(StringIds.drawerLayout);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Detaches after the first open, so later drawer openings do not show the target
                // again.
                drawer.removeDrawerListener(this);
                final NavigationView navigationView = activity.findViewById(StringIds.navigationView);
                RecyclerView recyclerView = null;
                try {
                    recyclerView = (RecyclerView) navigationView.getChildAt(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Every time scrolling stops, the pending display is cancelled and rescheduled 500
                // ms later, so the avatar is measured only after the list has stayed still for
                // that delay.
                RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable != null) {
                            EditAuthorOnboarding.this.removeCallbacks(displayTapTargetRunnable);
                            EditAuthorOnboarding.this.postDelayed(displayTapTargetRunnable, 500);
                        }
                    }


                };
                final RecyclerView recyclerView_f = recyclerView;
                displayTapTargetRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing while the list is missing or still moving; the scroll
                        // listener posts it again once the list is idle.
                        if (recyclerView_f != null && recyclerView_f.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            EditAuthorOnboarding.this.removeCallbacks(this);
                            recyclerView_f.removeOnScrollListener(onScrollListener);
                            displayAuthorEditTapTarget(activity);
                        }
                    }
                };

                if (recyclerView != null) {
                    recyclerView.addOnScrollListener(onScrollListener);
                    // Scrolls back to the top of the list, where the header with the avatar is, so
                    // that its visible bounds can be measured.
                    recyclerView.scrollToPosition(0);
                }
                // This first post handles the case where the list is already at the top and no
                // scroll state change ever arrives.
                EditAuthorOnboarding.this.postDelayed(displayTapTargetRunnable, 500);
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The listener above is registered before this delayed open, so the drawer's first opening
        // is always caught.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.openDrawer(Gravity.START);

            }
        }, 800);
    }
}
