/*
 * Walks the user to the drawer menu's "write us" entry on the home activity. When the step starts,
 * it opens the drawer if needed. It scrolls the drawer's menu list to its end and waits until the
 * list stops scrolling. It then points at the entry with a single tap target and closes the drawer
 * when that target is done. The scroll listener, the show runnable and a holder share the pending
 * runnable. The holder lets whichever one fires first cancel the other's queued copy. When the
 * step ends, it logs the result and may chain the "localization_update" onboarding.
 */
package com.solrozo.qcm.onboardings;

import app.util.ParcelableHolder;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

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

import app.engine.FeedbackManager;

import java.util.ArrayList;
import java.util.List;

public class EmailUsOnboarding extends OnboardingStep {
    /**
     * Step name passed to QcmMaker.launchOnboarding when this step is prepared on the wrong
     * activity.
     */
    public static final String NAME="update_info";

    /**
     * Delay in milliseconds before the first attempt to show the tap target once the drawer is
     * open. It is 500 unless onPrepare gets a Number as its first param; for example, params
     * {1200} gives 1200 and a Double 1.9 gives 1 through intValue.
     */
    int startingDelay=500;


    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] params) {
        // Only HomeActivity2 hosts the drawer this step needs. On any other activity, the step
        // relaunches itself by NAME, finishes that activity and returns false so this instance
        // does not run there.
        if(activity instanceof HomeActivity2){
            if(params.length>0 && (params[0] instanceof Number)){
                startingDelay=((Number) params[0]).intValue();
            }
            return super.onPrepare(activity, params);
        }
        QcmMaker.launchOnboarding(activity, NAME);
        activity.finish();
        return false;
    }

    /**
     * Maps menu item ids to the drawer rows currently showing them; displayWriteToUsTapTarget
     * replaces it on each run.
     */
    SparseArray<View> idViewSparseArray=new SparseArray<>();

    @Override
    protected void onStarted(final FragmentActivity activity) {
        // Row lookup waits until the drawer is open, so the menu list has been laid out before its
        // children are searched.
        openMenuDrawerAndRun(new Runnable() {
            @Override
            public void run() {
                beginWriteUsScenario(activity);
            }
        });
    }

    private void beginWriteUsScenario(final FragmentActivity activity){
        try {

            // holds the runnable that shows the tap target once the menu list stops scrolling
            final ParcelableHolder<Runnable> tapTargetHolder
                    =new ParcelableHolder<>();


            // The menu list is taken as the NavigationView's first child. If the cast or lookup
            // throws, recyclerView stays null, no scroll happens, and the runnable below returns
            // without showing anything.
            NavigationView nv = activity.findViewById(StringIds.navigationView);
            RecyclerView recyclerView=null;
            try {
                recyclerView = (RecyclerView) nv.getChildAt(0);
            }catch (Exception e){
                e.printStackTrace();
            }

            // Each time scrolling settles, the listener queues the show runnable 500 ms later and
            // first removes any queued copy, so only one attempt is pending.
            final RecyclerView.OnScrollListener onScrollListener=new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if(newState==RecyclerView.SCROLL_STATE_IDLE
                            && !tapTargetHolder.isEmpty()) {
                        Runnable runnable=tapTargetHolder.getValue();
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);
                    }
                }
            };
            final RecyclerView finalRecyclerView1 = recyclerView;
            // The runnable acts only on an idle list; while the list still scrolls it does nothing
            // and relies on the listener's next idle event to re-post it. Once it acts, it
            // detaches the listener and its queued copies so the target is shown once.
            Runnable runnable=new Runnable() {
                @Override
                public void run() {
                    if(finalRecyclerView1!=null && finalRecyclerView1.getScrollState()==RecyclerView.SCROLL_STATE_IDLE){
                        removeCallbacks(this);
                        final RecyclerView finalRecyclerView= finalRecyclerView1;
                        finalRecyclerView.removeOnScrollListener(onScrollListener);
                        displayWriteToUsTapTarget(activity);
                    }
                }
            };
            // The listener is built before the runnable exists, so it reaches the runnable through
            // this holder.
            tapTargetHolder.setValue(runnable);
            if(recyclerView!=null) {
                RecyclerView finalRecyclerView = recyclerView;
                finalRecyclerView.addOnScrollListener(onScrollListener);
                // The list scrolls to its last position so that bottom rows become attached
                // children that getIdViewSparseArray can find. A null adapter throws here and ends
                // the step as interrupted.
                finalRecyclerView.scrollToPosition(finalRecyclerView.getAdapter().getItemCount()-1);
            }
            // The runnable is posted even without a scroll, because a list already at rest never
            // reports a new idle state to the listener.
            postDelayed(runnable, startingDelay);
        }catch (Exception e){
            e.printStackTrace();
            notifyFinished(STATE_FINISH_INTERRUPTED);
        }
    }

    private TapTarget createTarpTarget(View view, String title, String description){
        return TapTarget.forView(view, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetAccent)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());

    }


    private void displayWriteToUsTapTarget(final FragmentActivity activity){
        // If the activity is finishing, the method returns without reporting any finish state.
        if(activity.isFinishing()){
            return;
        }
        NavigationView nv = activity.findViewById(StringIds.navigationView);
        RecyclerView recyclerView=null;
        try {
            recyclerView = (RecyclerView) nv.getChildAt(0);
        }catch (Exception e){
            e.printStackTrace();
        }
        {
            // Only rows attached as children of the list at this moment are searched, so an entry
            // scrolled out of view is not found.
            idViewSparseArray=getIdViewSparseArray(recyclerView, new int[]{
                    StringIds.menuSiblingItem,
                    StringIds.menuWriteUs
            });
        }
        // When the entry is not found, the step completes without showing anything and the drawer
        // stays open.
        if (idViewSparseArray.get(StringIds.menuWriteUs) == null) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }
        View writeView = idViewSparseArray.get(StringIds.menuWriteUs);
        TapTargetSequence tapTargetSequence=new TapTargetSequence(activity);
        TapTargetSequence sequence= tapTargetSequence.targets(createTarpTarget(writeView
                ,activity.getString(ResourceIds.writeUsTitle),
                activity.getString(ResourceIds.writeUsDescription)));
        // With one target, cancelling it still completes the sequence, so onSequenceFinish closes
        // the drawer and reports completion in both cases.
        sequence.continueOnCancel(true);
        sequence.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean isLast) {

            }
            @Override
            public void onSequenceFinish() {
                DrawerLayout drawer = activity.findViewById(StringIds.homeDrawer);
                if(drawer!=null){
                    drawer.closeDrawers();
                }
                notifyFinished(STATE_FINISH_COMPLETED);
            }
            @Override
            public void onSequenceCanceled(TapTarget tapTarget) {
            }
        });
        tapTargetSequence.start();
    }

    /**
     * Keeps the NavigationMenuItemView children whose menu item id is in ids, keyed by that id;
     * header or separator rows of other types are skipped. A row without a view id receives its
     * menu item id as its view id, so the target's id matches the menu item. If two rows share an
     * id, the later one wins.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView recyclerView, int[] ids) {
        SparseArray<View> idViewSparseArray;
        idViewSparseArray=new SparseArray<>();
        List<Integer> idlist=new ArrayList<>();
        for (int id : ids) {
            idlist.add(id);
        }
        int childCount = recyclerView.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = recyclerView.getChildAt(i);
            if(child instanceof NavigationMenuItemView){
                NavigationMenuItemView item = (NavigationMenuItemView) child;
                final int itemId = item.getItemData().getItemId();
                if(item.getId()==View.NO_ID) {
                    item.setId(itemId);
                }
                if (idlist.contains(itemId)) {
                    idViewSparseArray.put(itemId, item);
                }
            }
        }
        return idViewSparseArray;
    }

    @Override
    public void onReset() {

    }

    private void openMenuDrawerAndRun(final Runnable runnable) {
        // If the drawer is already open, the runnable runs at once on the caller's thread.
        final DrawerLayout drawer= getActivity().findViewById(StringIds.homeDrawer);
        if(drawer.isOpen()){
            if(runnable!=null) runnable.run();
        }
        else {
            // The listener removes itself on the first open, so the runnable runs once even if the
            // drawer is later reopened.
            drawer.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    drawer.removeDrawerListener(this);
                    if(runnable!=null) runnable.run();
                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });

            // The listener is registered before the delayed open, so the open event cannot be
            // missed.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawer.openDrawer(Gravity.START);
                }
            }, 800);
        }
    }

    @Override
    protected boolean onFinished(int status) {
        // With no activity, neither the analytics log nor the follow-up onboarding happens.
        final Activity activity=getActivity();
        if(activity!=null){
            AnalyticsTracker tracker=AnalyticsTracker.getInstance(activity);
            if (tracker!=null){
                tracker.logOnboarding(this, status);
            }
            QcmMaker app = QcmMaker.getInstance2();
            // The "localization_update" step on "home" is scheduled 1000 ms later, only when the
            // system locale is supported and the user is eligible for "update_translation_info".
            if(app.isSystemLocaleSupported()){
                if(FeedbackManager.getInstance().isEligibleFor("update_translation_info", false)){
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OnBoardingManager.getInstance().start((FragmentActivity)activity, "home", "localization_update");
                        }
                    }, 1000);
                }
            }
        }
        return super.onFinished(status);
    }

    //<editor-fold desc="Activity lifecycle implementation">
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
    protected void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    protected void onActivityDestroyed(Activity activity) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    //</editor-fold>
}
