/*
 * An onboarding step that opens the navigation drawer and points at one menu entry with a
 * TapTargetView prompt. onPrepare moves the step into HomeActivity2 and reads an optional int
 * variation. onStarted then picks a scenario: the settings scenario scrolls the drawer list to the
 * top and points at the settings item, and the write-us scenario scrolls to the bottom and points
 * at the about-us item. Each scenario posts a runnable and adds a scroll listener, so the target
 * is shown only after the list stops scrolling; the item view is found by menu item id in
 * getIdViewSparseArray. Outcomes go through notifyFinished, and onFinished logs analytics and may
 * chain the localization onboarding.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.util.ParcelableHolder;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.HomeActivity2;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.google.android.material.internal.NavigationMenuItemView;
import com.google.android.material.navigation.NavigationView;
import com.quasatro.core.utils.PayLoad;

import app.engine.FeedbackManager;
import app.engine.VersionUpgrader;

import java.util.ArrayList;
import java.util.List;

import app.events2.Arguments;
import app.events2.LinkHandler;

public class UpdateInfoOnboarding extends OnboardingStep {
    /**
     * Passed to QcmMaker.launchOnboarding in onPrepare when the step has to be relaunched from
     * another activity.
     */
    public static final String NAME = "update_info";

    /**
     * Values for updateVariation. Only UPDATE_VARIATION_EMAIL_US changes the scenario chosen in
     * onStarted, and UPDATE_VARIATION_DISCOVER_LATER only changes the title of the settings
     * prompt.
     */
    public static final int UPDATE_VARIATION_DISCOVER_NOW = -1;
    public static final int UPDATE_VARIATION_EMAIL_US = 0;
    public static final int UPDATE_VARIATION_DISCOVER_LATER = -2;


    /**
     * Stays DISCOVER_NOW unless onPrepare receives at least one argument.
     */
    private int updateVariation = UPDATE_VARIATION_DISCOVER_NOW;


    /**
     * Reassigned by displayWriteToUsTapTarget with the about-us and contact-us lookups. The local
     * of the same name inside getIdViewSparseArray shadows it.
     */
    SparseArray<View> idViewSparseArray = new SparseArray<>();


    /**
     * Runs inside the opened drawer. Any exception during setup ends the step as interrupted;
     * after that the outcome depends on the prompt built in beginDiscoverSettingTapTarget.
     */
    private void beginDiscoverSettingScreenScenario(final FragmentActivity activity) {
        try {

            // The holder lets the scroll listener, built first, reach the runnable that is created
            // afterwards and stored in the holder.
            final ParcelableHolder displayTapTargetRunnableValue = new ParcelableHolder();
            NavigationView drawer = activity.findViewById(ResourceIds.menu_drawer);
            RecyclerView list = null;

            try {
                // Assumes the drawer's first child is its menu RecyclerView. A failed cast or a
                // missing drawer leaves list null, and then the runnable's guard never lets it
                // proceed.
                list = (RecyclerView) drawer.getChildAt(0);

            } catch (Exception e) {
                e.printStackTrace();
            }

            final RecyclerView finalList = list;
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


                    // Reacts only to transitions into idle. Removing the pending callback before
                    // reposting keeps a single copy queued, so the check runs 500 ms after the
                    // last time the list came to rest.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displayTapTargetRunnableValue.isEmpty()) {
                        Runnable runnable = (Runnable) displayTapTargetRunnableValue.getValueOfType(Runnable.class);
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);

                    }
                }
            };

            // Shows the tap target once the menu list has stopped scrolling.
            Runnable displayTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    // While the list is still moving this does nothing. The scroll listener
                    // reposts it when the list goes idle. Once it proceeds, it removes its own
                    // callbacks and hands onScrollListener to removeOnScrollListener before showing the target.
                    if (finalList != null && finalList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        finalList.removeOnScrollListener(onScrollListener);
                        beginDiscoverSettingTapTarget(activity);
                    }
                }
            };

            displayTapTargetRunnableValue.setValue(displayTapTargetRunnable);
            if (finalList != null) {
                finalList.addOnScrollListener(onScrollListener);


                // Brings adapter position 0 into view so the upper menu items are attached
                // children that getIdViewSparseArray can find.
                finalList.scrollToPosition(0);

            }
            // This direct post is the first check. It covers the case where the list never reports
            // a change of scroll state.
            postDelayed(displayTapTargetRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFinished(STATE_FINISH_INTERRUPTED);
        }

    }

    /**
     * Does nothing if the activity is finishing, and in that case the step is not finished here.
     */
    private void beginDiscoverSettingTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }

        // With DISCOVER_LATER the title is the discover-later string followed by "?". Every other
        // variation uses the discover-settings title.
        String message = updateVariation == UPDATE_VARIATION_DISCOVER_LATER ? activity.getString(StringIds.discover_later_title) + "?" : activity.getString(StringIds.discover_settings_title);


        NavigationView drawer = activity.findViewById(ResourceIds.menu_drawer);
        // Only attached children are searched, so a settings item scrolled out of view yields null
        // and the step ends as interrupted.
        View beginView = getIdViewSparseArray((RecyclerView) drawer.getChildAt(0), new int[]{ResourceIds.menu_setting}).get(ResourceIds.menu_setting);
        if (beginView == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }

        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);
        Rect target = new Rect();

        // The bounds are taken once from the item's on-screen rectangle and passed to forBounds,
        // so the target does not follow the view if it moves later.
        beginView.getGlobalVisibleRect(target);
        TapTarget tapTarget = TapTarget.forBounds(
                target,
                message,
                activity.getString(StringIds.discover_settings_description)
        ).dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.white)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(beginView.getId())
           ;


        tapTargetSequence.targets(tapTarget).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {
                // Opens SettingActivity for the single target whether or not the target itself was
                // clicked.
                SettingActivity.start(activity);
            }

            @Override
            public void onSequenceFinish() {
                notifyFinished(STATE_FINISH_COMPLETED);
            }

            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

                // Cancelling does two things. After 800 ms it starts the "email_us" onboarding on
                // "home", and when that finishes for any reason it shows the email reminder dialog
                // 800 ms later. The step itself is finished as canceled right away, before either
                // delayed action runs.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnBoardingManager.getInstance().startOnBoarding(activity, "home", "email_us", true, null, new OnboardingListener() {
                            @Override
                            public void onOnboardingStarted(OnboardingStep step) {

                            }

                            @Override
                            public void onOnboardingFinished(OnboardingStep step, int reason, PayLoad payLoad) {
                                FragmentActivity maActivity=activity;
                                QcmMaker.postOnMainThreadDelayed(()->{
                                    showEmailUsRemembererDialog(maActivity);

                                },800);

                            }

                            @Override
                            public void onPrepare(OnboardingStep step) {

                            }

                            @Override
                            public void onPrepared(OnboardingStep step) {

                            }
                        });
                    }
                }, 800);
                notifyFinished(STATE_FINISH_CANCELED);

            }


        });
        tapTargetSequence.start();
    }


    /**
     * The lifecycle hooks below are intentionally empty; this step reacts only to drawer, scroll
     * and tap-target callbacks.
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
    protected void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    protected void onActivityStarted(Activity activity) {

    }

    @Override
    protected void onActivityStopped(Activity activity) {

    }

    /**
     * Runs for every finish reason. It logs the step when a tracker exists, and if the system
     * locale is supported and the "update_translation_info" eligibility check passes, it starts
     * the "localization_update" onboarding on "home" one second later. That call casts the stored
     * activity to FragmentActivity.
     */
    @Override
    protected boolean onFinished(int reason) {
        final Activity activity = getActivity();
        if (activity != null) {
            final AnalyticsTracker tracker = AnalyticsTracker.getInstance(activity);
            if (tracker != null) {
                tracker.logOnboarding(this, reason);
            }
            if (QcmMaker.getInstance2().isSystemLocaleSupported() && FeedbackManager.getInstance().isEligibleFor("update_translation_info", false)) {

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OnBoardingManager.getInstance().start((FragmentActivity) activity, "home", "localization_update");
                    }
                }, 1000);
            }

        }
        return super.onFinished(reason);
    }

    @Override
    protected boolean onPrepare(final FragmentActivity activity, Object[] vars) {
        // When prepared outside HomeActivity2, it relaunches this onboarding by NAME, closes the
        // current activity and refuses preparation by returning false.
        if (!(activity instanceof HomeActivity2)) {
            QcmMaker.launchOnboarding(activity, NAME);
            activity.finish();
            return false;
        }
        Arguments arguments = new Arguments(vars);
        // Only the first argument is read, as an int variation. With no arguments the default is
        // kept.
        if (arguments.length() > 0) {
            this.updateVariation = arguments.getIntVariable(0);
        }
        return super.onPrepare(activity, vars);
    }

    @Override
    public void onReset() {

    }

    @Override
    protected void onStarted(final FragmentActivity activity) {
        VersionUpgrader upgrader = VersionUpgrader.getInstance();

        // Example: with the default variation and a previous code version of 54, the settings
        // scenario runs. A previous version of 55 or higher, or the EMAIL_US variation, selects
        // the write-us scenario instead.
        if (updateVariation != UPDATE_VARIATION_EMAIL_US && upgrader.getPreviousCodeVersion() < 55) {
            openMenuDrawerAndRun(new Runnable() {
                @Override
                public void run() {
                    beginDiscoverSettingScreenScenario(activity);
                }
            });

        } else {

            openMenuDrawerAndRun(new Runnable() {
                @Override
                public void run() {

                    beginWriteUsScenario(activity);
                }
            });


        }

    }

    /**
     * Styled like the settings prompt, but it uses forView so the target tracks the view. The
     * target id is the view id that getIdViewSparseArray may have assigned.
     */
    private TapTarget createTarpTarget(View targetView, String title, String description) {

        return TapTarget.forView(
                targetView,
                title,
                description
        ).dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.white)
                .targetCircleColor(android.R.color.white).tintTarget(true)
                .textColor(android.R.color.black)
                .id(targetView.getId());
    }

    /**
     * Same wait-for-idle mechanism as beginDiscoverSettingScreenScenario, but it scrolls to the
     * bottom and ends by calling displayWriteToUsTapTarget. getAdapter() is dereferenced inside
     * the outer try, so a failure there ends the step as interrupted.
     */
    private void beginWriteUsScenario(final FragmentActivity activity) {

        try {

            final ParcelableHolder displayTapTargetRunnableValue = new ParcelableHolder();
            NavigationView drawer = activity.findViewById(ResourceIds.menu_drawer);
            RecyclerView list = null;

            try {
                list = (RecyclerView) drawer.getChildAt(0);

            } catch (Exception e) {
                e.printStackTrace();
            }

            final RecyclerView finalList = list;
            final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {


                    if (newState == RecyclerView.SCROLL_STATE_IDLE && !displayTapTargetRunnableValue.isEmpty()) {
                        Runnable runnable = (Runnable) displayTapTargetRunnableValue.getValue();
                        removeCallbacks(runnable);
                        postDelayed(runnable, 500);

                    }
                }
            };

            // Shows the tap target once the menu list has stopped scrolling.
            Runnable displayTapTargetRunnable = new Runnable() {
                @Override
                public void run() {
                    if (finalList != null && finalList.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        removeCallbacks(this);
                        finalList.removeOnScrollListener(onScrollListener);
                        displayWriteToUsTapTarget(activity);
                    }
                }
            };

            displayTapTargetRunnableValue.setValue(displayTapTargetRunnable);
            if (finalList != null) {
                finalList.addOnScrollListener(onScrollListener);


                // The argument is the last adapter position, so the bottom items are laid out.
                finalList.scrollToPosition(finalList.getAdapter().getItemCount() - 1);

            }
            postDelayed(displayTapTargetRunnable, 500);
        } catch (Exception e) {
            e.printStackTrace();
            notifyFinished(STATE_FINISH_INTERRUPTED);
        }

    }


    /**
     * Returns without finishing the step if the activity is already finishing.
     */
    private void displayWriteToUsTapTarget(final FragmentActivity activity) {
        if (activity.isFinishing()) {
            return;
        }
        NavigationView drawer = activity.findViewById(ResourceIds.menu_drawer);
        RecyclerView list;

        try {
            list = (RecyclerView) drawer.getChildAt(0);

        } catch (Exception e) {
            list = null;
            e.printStackTrace();

        }

        // Both the contact-us and about-us items are looked up, but only about-us is required. If
        // it is not attached, the step ends as interrupted.
        idViewSparseArray = getIdViewSparseArray(list, new int[]{
                ResourceIds.menu_contact_us,
                ResourceIds.menu_about_us
        });
        if (idViewSparseArray.get(ResourceIds.menu_about_us) == null) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
            return;
        }
        TapTargetSequence tapTargetSequence = new TapTargetSequence(activity);

        TapTarget aboutUsTapTarget = createTarpTarget(idViewSparseArray.get(ResourceIds.menu_about_us), activity.getString(StringIds.write_to_us_title), activity.getString(StringIds.write_to_us_description));

        // In the TapTargetView library, continueOnCancel(true) makes a cancel move the sequence
        // forward (reporting the step as not clicked) instead of calling onSequenceCanceled. With
        // this single target, the sequence then goes on to its finish callback.
        tapTargetSequence.targets(aboutUsTapTarget)
                .continueOnCancel(true)
                .listener(new TapTargetSequence.Listener() {
                    @Override
                    public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {


                    }

                    // Finishing closes the drawer through closeDrawers() when the layout exists, then ends
                    // the step with reason 2. A cancel does not end the step.
                    @Override
                    public void onSequenceFinish() {
                        DrawerLayout drawerLayout = activity.findViewById(ResourceIds.drawer_layout);
                        if (drawerLayout != null) {
                            drawerLayout.closeDrawers();
                        }
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }

                    @Override
                    public void onSequenceCanceled(TapTarget lastTarget) {


                    }


                });
        tapTargetSequence.start();

    }


    /**
     * Maps each requested menu item id to its currently attached NavigationMenuItemView. Items
     * scrolled out of the RecyclerView are absent, requested ids with no match are simply missing,
     * and non-item children such as headers are skipped. list must be non-null.
     */
    private SparseArray<View> getIdViewSparseArray(RecyclerView list, int[] ids) {


        SparseArray<View> idViewSparseArray = new SparseArray<>();

        List<Integer> indexList = new ArrayList<>();
        for (int id : ids) {
            indexList.add(id);
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            if (v instanceof NavigationMenuItemView) {
                NavigationMenuItemView itemView = (NavigationMenuItemView) v;
                int id = itemView.getItemData().getItemId();
                // Gives an id-less item view its menu item id as view id, so later getId() calls,
                // such as the tap target id, return that menu id. Existing view ids are left
                // unchanged.
                if (itemView.getId() == View.NO_ID) {
                    itemView.setId(id);
                }
                if (indexList.contains(id)) {
                    idViewSparseArray.put(id, itemView);
                }
            }

        }
        return idViewSparseArray;
    }

    /**
     * Builds a one-button reminder dialog whose button shows a long toast and whose link sends a
     * feedback email. It is returned without being shown here, and the caller in
     * beginDiscoverSettingTapTarget ignores the return value.
     */
    public static MessageDialog showEmailUsRemembererDialog(FragmentActivity activity) {
        MessageDialog dialog;
        dialog = DialogHelper.buildDialog(activity, LayoutIds.ui_button_bar_foot,
                activity.getString(StringIds.email_us_reminder_title),
                activity.getString(StringIds.email_us_reminder_message),
                new String[]{activity.getString(StringIds.email_us_reminder_button)},
                (dialog1, which) -> {
                    Toast.makeText(activity, StringIds.email_us_reminder_toast, Toast.LENGTH_LONG).show();

                });

        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                // Keeps the positive button disabled during a 5 second countdown.
                ValueAnimator animator = ValueAnimator.ofInt(0, 5).setDuration(6000);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        positiveButton.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        positiveButton.setText(activity.getString(StringIds.email_us_reminder_button));
                        positiveButton.setEnabled(true);
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        positiveButton.setText(activity.getString(StringIds.email_us_reminder_button));
                        positiveButton.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        positiveButton.setText(activity.getString(StringIds.email_us_reminder_button) + " (" + (5 - ((int) animation.getAnimatedValue())) + ")");


                    }
                });


                animator.start();
            }
        });
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String link, LinkHandler.LinkInfo linkInfo, String id) {

                // The literal version string is passed as the format argument of the
                // feedback_message resource.
                FeedbackManager.sendFeedbackEmail(activity,activity.getString(StringIds.feedback_message, "3.7.4"));

            }

            @Override
            public void onLongClick(String link) {

            }
        });

        // Only when the system locale is supported can the dialog not be dismissed by back press
        // or an outside touch. Otherwise the builder's default cancel behavior applies.
        if (QcmMaker.getInstance2().isSystemLocaleSupported()) {
            dialog.disableCancelable().setCanceledOnTouchOutside2(false);
        }
        return dialog;
    }

    /**
     * Runs the runnable immediately when isOpen() is true. Otherwise it runs from onDrawerOpened, and
     * the listener is passed to R before that.
     */
    private void openMenuDrawerAndRun(Runnable runnable) {
        // getActivity() and its drawer_layout must both exist, or this throws before any listener
        // is added.
        DrawerLayout drawerLayout = getActivity().findViewById(ResourceIds.drawer_layout);
        if (drawerLayout.isOpen()) {
            if (runnable != null)
                runnable.run();
            return;
        }
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The listener removes itself on the first open, so the runnable runs at most once
                // through this path.
                drawerLayout.removeDrawerListener(this);
                if (runnable != null)
                    runnable.run();

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // The drawer is opened 800 ms after the listener is registered, so the listener is already
        // in place before the open animation completes.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                drawerLayout.openDrawer(Gravity.START);
            }
        }, 800);
    }

}
