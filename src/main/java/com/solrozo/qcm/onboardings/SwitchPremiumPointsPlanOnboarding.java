/*
 * Guides the user to two navigation drawer menu items with tap targets. onPrepare goes ahead only
 * on HomeActivity2; on any other activity it schedules a restart of this step on the launch
 * activity and declines. Once started, an intro dialog's only button opens the drawer, and the
 * menu list is scrolled to its end. The premium plan target follows, then a scroll back to the top
 * and the switch plan target. Finishing that target ends the step with 2 and closes the drawer. A
 * setup exception or a menu item view that can't be found ends it with 3. Before each target, a
 * runnable posted 500 ms later proceeds only when the list reports idle scrolling, and a scroll
 * listener re-posts it whenever scrolling settles.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.DialogHelper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;

import app.editor.session.EditorSessionController;
import app.events2.ActivityTaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class SwitchPremiumPointsPlanOnboarding extends OnboardingStep {
    public static final String NAME = "switch_premium_points_plan_onboarding";

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityResumed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    @Override
    protected void onActivityPaused(Activity activity) {

    }

    @Override
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] extras) {
        // Only HomeActivity2 lets the base class prepare the step.
        if(activity instanceof HomeActivity2)
            return super.onPrepare(activity, extras);

        // Not on the expected screen: start again once the launch activity is started
        final OnBoardingManager manager = getManager();
        // The manager, launch class and listener are read now into final locals, so the lambda
        // uses these values when it runs later.
        final Class clazz = QcmMaker.getLaunchClass();
        final OnboardingListener listener = this.callback;

        // Any task already scheduled under this step's name is cancelled before a new one is
        // scheduled under the same tag.
        ActivityTaskScheduler.cancelByTag(getName());
        // When an activity of the launch class reaches STARTED, the task waits 1000 ms and then
        // starts this step again with the same group, name and listener.
        ActivityTaskScheduler.scheduleCallbackTagged(activity.getApplication(), clazz,
                (calledActivity, code) -> manager.start((FragmentActivity) calledActivity, getGroup(), getName(), listener),
                ActivityTaskScheduler.STARTED, 1000L, getName());
        // Returning false declines preparation on the current activity.
        return false;
    }

    @Override
    public void onReset() {

    }

    /**
     * Holds the result of the latest menu item lookup; each presenting method replaces it.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();

    @Override
    protected void onStarted(final FragmentActivity activity) {
        setKeepScreenOrientationEnable(true);
        showPresentationIntroductionDialog(activity);
        Monetizer.scheduleAdsAutoDisable(EditorSessionController.EVENT_NAMES, 420000L);
    }

    /**
     * The target's id is the view's own id, and the icon comes from the view's context.
     */
    private TapTarget createTarpTarget(View view, String title, String description){
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.outerCircleColor)
                .targetCircleColor(android.R.color.white)
                .icon(ContextCompat.getDrawable(view.getContext(), DrawableIds.tapIcon))
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * Kept as a field so the scroll listener in beginPresentingSwitchPlanMenuItem can re-post it.
     */
    Runnable displaySwitchPlanTapTargetRunnable;

    private void beginPresentingPremiumPlanMenuItem(final FragmentActivity activity){
        final DrawerLayout drawer = activity.findViewById(StringIds.drawerLayoutId);
        drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
            Runnable displayTapTargetRunnable;

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {}

            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener removes itself on the first open, so later drawer openings do not
                // restart the presentation.
                drawer.removeDrawerListener(this);

                try{
                    NavigationView navView = activity.findViewById(StringIds.navigationViewId);
                    RecyclerView recyclerView = null;
                    try {
                        // The NavigationView's first child is cast to RecyclerView. If that fails,
                        // rv stays null and the posted runnable's check never passes.
                        recyclerView = (RecyclerView) (navView).getChildAt(0);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    final RecyclerView rv = recyclerView;
                    // The tap target is shown only once the menu list has stopped scrolling
                    final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            // When scrolling settles, any pending post is replaced by a fresh one
                            // 500 ms later.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE && displayTapTargetRunnable != null) {
                                removeCallbacks(displayTapTargetRunnable);
                                postDelayed(displayTapTargetRunnable, 500);
                            }
                        }
                    };

                    displayTapTargetRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Only proceeds once the list is idle; otherwise it waits to be
                            // re-posted by the scroll listener.
                            if (rv != null && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                                removeCallbacks(this);
                                rv.removeOnScrollListener(onScrollListener);
                                startPresentingPremiumPlanMenuItem(activity);
                            }
                        }
                    };

                    if (rv != null) {
                        rv.addOnScrollListener(onScrollListener);
                        // Jumps to the last adapter position; the lookup later only sees item
                        // views that are laid out at that moment.
                        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
                    }


                    postDelayed(displayTapTargetRunnable, 500);
                }catch (Exception e){
                    e.printStackTrace();
                    // Any exception while setting up ends the step with result 3.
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

        // The listener is registered before the drawer opens, so onDrawerOpened is not missed.
        openMenuDrawer(drawer);
    }

    /**
     * Same idle-wait pattern as the premium presentation, but it scrolls to position 0 and keeps
     * the runnable in a field.
     */
    private void beginPresentingSwitchPlanMenuItem(final FragmentActivity activity){
        try{
            NavigationView navView = activity.findViewById(StringIds.navigationViewId);
            RecyclerView recyclerView = null;
            try {
                recyclerView = (RecyclerView) (navView).getChildAt(0);
            }catch (Exception e){
                e.printStackTrace();
            }

            final RecyclerView rv = recyclerView;
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && displaySwitchPlanTapTargetRunnable != null) {
                        removeCallbacks(displaySwitchPlanTapTargetRunnable);
                        postDelayed(displaySwitchPlanTapTargetRunnable, 500);
                    }
                }
            };

            displaySwitchPlanTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    if (rv != null && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        rv.removeOnScrollListener(onScrollListener);
                        startPresentingSwitchPlanMenuItem(activity);
                    }
                }
            };

            if (rv != null) {
                rv.addOnScrollListener(onScrollListener);
                rv.scrollToPosition(0);
            }


            postDelayed(displaySwitchPlanTapTargetRunnable, 500);
        }catch (Exception e){
            e.printStackTrace();
            notifyFinished(3);
        }

    }

    private void startPresentingPremiumPlanMenuItem(final FragmentActivity activity){
        // If the activity is finishing, nothing is shown and the step is not notified.
        if(activity.isFinishing())
            return;

        NavigationView navView = activity.findViewById(StringIds.navigationViewId);
        RecyclerView recyclerView = null;
        try {
            recyclerView = (RecyclerView) (navView).getChildAt(0);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Looks only among the list's current children, so an item scrolled out of view is not
        // found.
        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{
            StringIds.premiumPlanMenuItemId
        });
        // A missing view ends the step with 3 instead of showing a target.
        if (idViewSparseArray.get(StringIds.premiumPlanMenuItemId) == null) {
            notifyFinished(3);
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget first = createTarpTarget(idViewSparseArray.get(StringIds.premiumPlanMenuItemId), activity.getString(ResourceIds.premiumPlanTargetTitle),
                activity.getString(ResourceIds.premiumPlanTargetDescription));

        // With continueOnCancel(true), dismissing the target advances the one-target sequence just
        // as tapping does, so onSequenceFinish runs either way and the empty onSequenceCanceled is
        // not reached.
        sequence.targets(first).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {}

            @Override
            public void onSequenceFinish() {
                beginPresentingSwitchPlanMenuItem(activity);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        });

        sequence.start();
    }

    private void showPresentationIntroductionDialog(final FragmentActivity activity){
        // The message joins four strings with a blank line after the first. The single button
        // starts the drawer presentation, and the dialog can't be dismissed by touching outside
        // it.
        DialogHelper.buildDialog(activity, LayoutIds.dialogLayout, activity.getString(ResourceIds.introDialogTitle),
                activity.getString(ResourceIds.introDialogMessage) +"\n\n"+activity.getString(ResourceIds.introDialogDetails)+"\n"+activity.getString(ResourceIds.introDialogNote),
                new String[]{activity.getString(ResourceIds.introDialogButton)}, (dialog, button) -> beginPresentingPremiumPlanMenuItem(activity))
                .setMessageTextSize(activity.getResources().getDimension(DrawableIds.messageTextSize))
                .setCanceledOnTouchOutside2(false)
                .disableCancelable()
        ;
    }

    private void startPresentingSwitchPlanMenuItem(final FragmentActivity activity){
        if(activity.isFinishing())
            return;

        NavigationView navView = activity.findViewById(StringIds.navigationViewId);
        RecyclerView recyclerView = null;
        try {
            recyclerView = (RecyclerView) (navView).getChildAt(0);
        }catch (Exception e){
            e.printStackTrace();
        }

        idViewSparseArray = getIdViewSparseArray(recyclerView, new int[]{
                StringIds.switchPlanMenuItemId
        });
        if (idViewSparseArray.get(StringIds.switchPlanMenuItemId) == null) {
            notifyFinished(3);
            return;
        }

        TapTargetSequence sequence = new TapTargetSequence(activity);
        TapTarget first = createTarpTarget(idViewSparseArray.get(StringIds.switchPlanMenuItemId), activity.getString(ResourceIds.switchPlanTargetTitle),
                activity.getString(ResourceIds.switchPlanTargetDescription));

        sequence.targets(first).continueOnCancel(true).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {}

            @Override
            public void onSequenceFinish() {
                // The step is finished with 2 before the drawer is closed.
                notifyFinished(2);
                final DrawerLayout drawer = activity.findViewById(StringIds.drawerLayoutId);
                drawer.close();
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {
            }
        });

        sequence.start();
    }


    @Override
    protected boolean onFinished(int result) {
        return super.onFinished(result);
    }

    // Maps the requested menu item ids to their currently laid out item views
    private SparseArray<View> getIdViewSparseArray(RecyclerView parent, int[] keepIds) {
        SparseArray<View> sparseArray = new SparseArray<>();
        List<Integer> keep = new ArrayList<>();
        // Copied into a List so contains() can test each child's item id.
        for (int i : keepIds) {
            keep.add(i);
        }

        // Only NavigationMenuItemView children are checked; other children are skipped. A later
        // child with the same id overwrites an earlier one, and when no child matches the map is
        // empty, so get() returns null.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            View child = parent.getChildAt(i);

            if (child instanceof NavigationMenuItemView) {
                NavigationMenuItemView actionViewItemView = (NavigationMenuItemView) child;
                int id = actionViewItemView.getItemData().getItemId();
                if(keep.contains(id)){
                    sparseArray.put(id, actionViewItemView);
                }
            }
        }

        return sparseArray;
    }

    private void openMenuDrawer(final DrawerLayout drawer){
        // Opens the drawer from the start edge after 800 ms.
        postDelayed(() -> drawer.openDrawer(Gravity.START), 800);
    }
}
