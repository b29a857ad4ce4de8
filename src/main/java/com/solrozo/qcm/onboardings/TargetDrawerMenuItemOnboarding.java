/*
 * Highlights one menu item of the home screen's navigation drawer with a single tap target that
 * shows a title and a description. onPrepare accepts only a HomeActivity2 and fills
 * targetDefinition, either from a ready TargetDefinition or from positional arguments. onStarted
 * opens the drawer and then runs beginMenuItemTargetingScenario, which scrolls the menu list and,
 * once it is idle, calls displayWriteToUsTapTarget. That method finds the item's view and starts
 * the tap target sequence, whose listener closes the drawer and runs the action on finish, or runs
 * the cancellation callback on cancel. Each path ends in notifyFinished, and onFinished logs the
 * status and may chain another onboarding.
 */
package com.solrozo.qcm.onboardings;

import app.util.ParcelableHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.UriHelper;
import com.getkeepsafe.taptargetview.TapTarget;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.engine.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

public class TargetDrawerMenuItemOnboarding extends OnboardingStep {
    public static final String NAME = "drawer_menu_item_info";
    /**
     * Filled only with menu item views found among the list's current children, keyed by menu item
     * id; it is replaced on each call to displayWriteToUsTapTarget.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();
    /**
     * Set only in onPrepare and read without a null check by the display code and its listener, so
     * onPrepare must have set it before onStarted runs.
     */
    private TargetDefinition targetDefinition;

    // Scrolls the drawer menu and shows the tap target once scrolling has stopped.
    private void beginMenuItemTargetingScenario(final FragmentActivity activity) {

        try {
            // The scroll listener is built before the runnable it reposts, so it reaches that
            // runnable through this holder, which is filled further down.
            final ParcelableHolder displayTapTargetRunnableValue = new ParcelableHolder();
            final NavigationView navigationView = activity.findViewById(StringIds.navigationView);
            RecyclerView recyclerView;
            try {
                // A null navigationView, or a first child that is not a RecyclerView, throws here;
                // the catch turns either case into a null list.
                recyclerView = (RecyclerView) navigationView.getChildAt(0);

            } catch (Exception e) {
                e.printStackTrace();
                recyclerView = null;
            }
            final RecyclerView fRecycler = recyclerView;
            RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                    // Each time scrolling stops, any pending display is removed and posted again
                    // 500 ms later, so at most one copy waits and the target appears only after
                    // the list has settled.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displayTapTargetRunnableValue.isEmpty()) {
                        final Runnable displayTapTarget = (Runnable) displayTapTargetRunnableValue.getValue();
                        TargetDrawerMenuItemOnboarding.this.removeCallbacks(displayTapTarget);
                        TargetDrawerMenuItemOnboarding.this.postDelayed(displayTapTarget, 500);
                    }
                }
            };
            final RecyclerView.OnScrollListener onScrollListener = scrollListener;
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    // The target is shown only while the list is idle; if it is still scrolling,
                    // nothing happens here and the idle callback above reposts this runnable.
                    if (fRecycler != null && fRecycler.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        // Removing the pending callback and the scroll listener first keeps later
                        // scroll stops from showing the target a second time.
                        TargetDrawerMenuItemOnboarding.this.removeCallbacks(this);
                        fRecycler.removeOnScrollListener(onScrollListener);
                        displayWriteToUsTapTarget(activity);

                    }
                }
            };
            displayTapTargetRunnableValue.setValue(r);

            if (recyclerView != null) {
                recyclerView.addOnScrollListener(scrollListener);
                // Scrolls to the last item, for example position 7 for 8 items; a missing adapter
                // throws and ends the step as interrupted below.
                recyclerView.scrollToPosition(recyclerView.getAdapter().getItemCount() - 1);
            }
            // This post runs even if no scroll happens; when the list is already at the bottom it
            // stays idle, and this first run shows the target.
            this.postDelayed(r, 500);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while setting up ends the step as interrupted.
            notifyFinished(STATE_FINISH_INTERRUPTED);
        }
    }

    /**
     * The tap target id is the view id, which getIdViewSparseArray sets to the menu item id when
     * the view had none.
     */
    private TapTarget createTarpTarget(View targetView, String title, String description) {
        return TapTarget.forView(targetView, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(targetView.getId());
    }


    private void displayWriteToUsTapTarget(final FragmentActivity activity) {
        // A finishing activity returns at once without calling notifyFinished.
        if (activity.isFinishing()) return;
        NavigationView navigationView = activity.findViewById(StringIds.navigationView);

        RecyclerView recyclerView;
        try {
            recyclerView = (RecyclerView) navigationView.getChildAt(0);

        } catch (Exception e) {
            e.printStackTrace();
            recyclerView = null;
        }
        // Only items currently laid out as children of the list are found, so an item outside the
        // visible area is missing and the step ends as interrupted.
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{targetDefinition.menuItemId});
        if (idViewSparseArray.get(targetDefinition.menuItemId) == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        com.getkeepsafe.taptargetview.TapTargetSequence sequence =
                new com.getkeepsafe.taptargetview.TapTargetSequence(activity);

        // continueOnCancel(false) means a cancel stops the sequence and goes to onSequenceCanceled
        // instead of onSequenceFinish.
        sequence.targets(
                createTarpTarget(idViewSparseArray.get(targetDefinition.menuItemId), targetDefinition.title, targetDefinition.description)
        ).continueOnCancel(false).listener(new com.getkeepsafe.taptargetview.TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {

                // The drawer is closed before the action runs, so the action starts with the
                // drawer out of the way.
                DrawerLayout drawerLayout = activity.findViewById(StringIds.drawerLayout);
                if (drawerLayout != null) {
                    drawerLayout.closeDrawers();
                }
                if (targetDefinition.actionRunnable != null)
                    targetDefinition.actionRunnable.run();
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceStep(TapTarget tapTargetView, boolean b) {

            }

            @Override
            public void onSequenceCanceled(TapTarget tapTargetView) {
                {
                    if (targetDefinition.cancellationRunnable != null)
                        targetDefinition.cancellationRunnable.run();
                }
                notifyFinished(STATE_FINISH_CANCELED);

            }
        });
        sequence.start();
    }

    /**
     * Walks the list's current children and keeps only NavigationMenuItemView rows whose menu item
     * id is in ids; other rows are skipped, and an id given twice adds nothing extra.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] ids) {
        SparseArray<View> sparseArray = new SparseArray<>();
        List<Integer> idList = new ArrayList<>();
        for (int id : ids)
            idList.add(id);

        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            View v = recyclerView.getChildAt(i);
            if (v instanceof NavigationMenuItemView) {
                NavigationMenuItemView menuItemView = (NavigationMenuItemView) v;
                int iId = menuItemView.getItemData().getItemId();
                // A view with no id gets its menu item id, which later becomes the tap target id.
                if (menuItemView.getId() == View.NO_ID)
                    menuItemView.setId(iId);
                if (idList.contains(iId)) {
                    sparseArray.put(iId, menuItemView);
                }
            }
        }

        return sparseArray;
    }

    /**
     * If drawer.isOpen() is true the runnable runs at once and no listener is added. Otherwise it runs
     * from onDrawerOpened, after the listener is passed to drawer.R.
     */
    private void openMenuDrawerAndRun(final Runnable runnable) {
        // The drawer must exist in the activity, since isOpen is called on it without a null
        // check.
        DrawerLayout drawer = getActivity().findViewById(StringIds.drawerLayout);
        if (drawer.isOpen()) {
            if (runnable != null) runnable.run();
            return;
        }
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener removes itself first, so later openings of the drawer do not run
                // the runnable again.
                drawer.removeDrawerListener(this);
                if (runnable != null) runnable.run();
            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        // The listener is registered before this delayed open, so the opening 800 ms later reaches
        // onDrawerOpened and runs the runnable.
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                drawer.openDrawer(Gravity.START);
            }
        }, 800);
    }

    /**
     * None of the activity lifecycle hooks below act for this step.
     */
    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected boolean onFinished(int status) {

        // With no activity, neither logging nor chaining happens, and only the parent's onFinished
        // runs.
        Activity activity = getActivity();
        if (activity != null) {
            AnalyticsTracker analyticsTracker = AnalyticsTracker.getInstance(activity);
            if (analyticsTracker != null) {
                analyticsTracker.logOnboarding(this, status);
            }

            // The localization onboarding is chained only when the system locale is supported and the
            // "update_translation_info" flag is true (default false). It starts 1000 ms later on
            // the same activity.
            if (QcmMaker.getInstance2().isSystemLocaleSupported() && FeedbackManager.getInstance().isEligibleFor("update_translation_info", false)) {
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The follow-up onboarding named "localization_update" is started in the
                        // "home" context on this step's activity.
                        OnBoardingManager.getInstance().start((FragmentActivity) activity, "home", "localization_update");
                    }
                }, 1000);
            }
        }


        return super.onFinished(status);
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] vars) {
        // Any activity other than HomeActivity2 is rejected.
        if (activity instanceof HomeActivity2) {
            final FragmentActivity fActivity = activity;
            // Either vars[0] is a ready TargetDefinition, or at least three positional values are
            // needed; fewer return false.
            if (vars != null && vars.length > 0 && vars[0] instanceof TargetDefinition) {
                targetDefinition = (TargetDefinition) vars[0];

            } else if (vars.length <= 2) return false;
            else {
                // Positional form: vars[0] is the menu item id or a resource name, vars[1] the
                // title, vars[2] the description, and optional vars[3] and vars[4] are the action
                // and cancellation callbacks.
                Object menuItemIdKey = vars[0];
                final int menuItemId;

                // An Integer is used as the id directly; anything else is turned into a string and
                // resolved with UriHelper.getResourceId.
                if (menuItemIdKey instanceof Integer)
                    menuItemId = (int) menuItemIdKey;
                else menuItemId = UriHelper.getResourceId(fActivity, String.valueOf(menuItemIdKey));
                // String.valueOf turns a null value into the text "null", which is not empty and
                // so passes the check further down.
                final String title = String.valueOf(vars[1]);
                final String description = String.valueOf(vars[2]);
                Object callbackTarget;
                final Runnable actionCallback;
                // A Runnable action is used as is, a String becomes a runnable that opens it with
                // the URI router when run, and any other type gives no action.
                if (vars.length > 3) {
                    callbackTarget = vars[3];
                    if (callbackTarget instanceof Runnable) {
                        actionCallback = (Runnable) callbackTarget;
                    } else if (callbackTarget instanceof String) {
                        actionCallback = new Runnable() {
                            @Override
                            public void run() {
                                QcmMaker.getUriRouter().open(fActivity, String.valueOf(vars[3]));
                            }
                        };
                    } else {
                        actionCallback = null;
                    }
                } else
                    actionCallback = null;

                final Runnable cancellationCallback;
                // Same rule as the action, applied to vars[4] for the cancellation callback.
                if (vars.length > 4) {
                    callbackTarget = vars[4];
                    if (callbackTarget instanceof Runnable) {
                        cancellationCallback = (Runnable) callbackTarget;
                    } else if (callbackTarget instanceof String) {
                        cancellationCallback = new Runnable() {
                            @Override
                            public void run() {
                                QcmMaker.getUriRouter().open(fActivity, String.valueOf(vars[4]));
                            }
                        };
                    } else {
                        cancellationCallback = null;
                    }
                } else
                    cancellationCallback = null;

                // A non-positive id, for example a resource name that resolves to 0, or an empty
                // title or description rejects the step.
                if (menuItemId <= 0 || TextUtils.isEmpty(title) || TextUtils.isEmpty(description))
                    return false;

                targetDefinition = new TargetDefinition(menuItemId, title, description, actionCallback, cancellationCallback);
            }
            return super.onPrepare(activity, vars);
        }

        return false;
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {

        // The targeting scenario waits until the drawer is open.
        openMenuDrawerAndRun(new Runnable() {
            @Override
            public void run() {
                beginMenuItemTargetingScenario(activity);
            }
        });
    }

    /**
     * Holds the menu item id, the texts and the optional callbacks shown by this step; its fields
     * are final and package-private.
     */
    public static class TargetDefinition {

        final int menuItemId;
        final Runnable actionRunnable;
        final Runnable cancellationRunnable;
        final String title;
        final String description;

        /**
         * Title and description come before the two runnables here, unlike the field order above.
         */
        public TargetDefinition(int menuItemId, String title, String description, Runnable actionRunnable, Runnable cancellationRunnable) {
            this.menuItemId = menuItemId;
            this.title = title;
            this.description = description;
            this.actionRunnable = actionRunnable;
            this.cancellationRunnable = cancellationRunnable;
        }
    }
}
