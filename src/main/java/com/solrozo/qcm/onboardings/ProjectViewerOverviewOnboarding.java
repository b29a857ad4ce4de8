/*
 * Walks the user through a project preview screen with a dialog, then a guided sequence of
 * highlighted targets, then a closing dialog. onStarted locks the orientation, gets the analytics
 * tracker and, after 800 ms, shows an explanation dialog. Accepting it starts a TapTargetSequence
 * over the picture, build, overflow, play button and play mode controls, while declining finishes
 * the step as canceled. When the sequence ends, a closing dialog is shown and the step reports
 * completion. onFinished unlocks the orientation and logs the finish reason. Several target titles
 * switch to a short form once the tracker's display counts reach 2.
 */
package com.solrozo.qcm.onboardings;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;

import app.dialogs.MessageDialogs;

import app.resid.AttrIds;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.activities.AbstractPreviewActivity;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;
import com.quasatro.core.io.QPackage;

import app.util2.OrientationLocker;
import app.util2.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ProjectViewerOverviewOnboarding extends OnboardingStep {

    /**
     * Starting value of lastStep.
     */
    static final int STEP_INITIAL = 0;

    public static final String NAME = "overview";

    /**
     * Delays in milliseconds for postDelayed: 800 before the first dialog, and 200 between
     * accepting that dialog and starting the target sequence.
     */
    private static final long DURATION_LATENCY_DEFAULT = 800;
    private static final long DURATION_LATENCY_PLAY_MODE_PRESENTATION = 200;

    /**
     * Written only by notifyStepChanged.
     */
    int lastStep = STEP_INITIAL;

    /**
     * Assigned in onStarted. The create*TapTarget methods read display counts from it directly, so
     * they depend on onStarted having run first.
     */
    AnalyticsTracker analytics;

    @Override
    protected void onStarted(final FragmentActivity activity) {
        // The lock here and the unlock in onFinished bracket the whole step.
        OrientationLocker.lock(activity);
        analytics = AnalyticsTracker.getInstance(activity);

        // Each delayed runnable checks isFinishing first, because the activity may close while the
        // delay is pending.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing()) return;
                clearFocus(activity);
                displayPreviewExplanation(activity);
            }
        }, DURATION_LATENCY_DEFAULT);
    }

    /**
     * Clears focus from the currently focused view, if there is one, and returns true only in that
     * case. Callers use it just before showing new UI and ignore the result.
     */
    private boolean clearFocus(FragmentActivity activity) {
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            focused.clearFocus();
            return true;
        }
        return false;
    }

    /**
     * None of the lifecycle callbacks below do anything for this step.
     */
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
        // UnLock
        OrientationLocker.unlock(getActivity());

        // analytics is assigned only in onStarted, so it can still be null here.
        if (null != analytics) analytics.logOnboarding(this, reason);
        return super.onFinished(reason);
    }

    /**
     * Returns null when there is no toolbar. Title: a display count of 2 or more picks the short
     * title; otherwise an icon URI on the package summary picks the change message, and without
     * one the plain title. Example: count 1 with an icon gives pictureChangeMessage as both title
     * and description.
     */
    private TapTarget createMenuPictureTapTarget(final FragmentActivity activity, final QPackage qp) {
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        if (toolbar == null) return null;

        final int count = analytics.getOverviewDisplayCount();
        boolean hasIcon = null != qp && null != qp.getSummary() && !StringUtils.isEmpty(qp.getSummary().getIconUri());

        return TapTarget.forToolbarMenuItem(toolbar,
                StringIds.menuPicture,
                count >= 2 ? activity.getString(ResourceIds.pictureMenuTitleShort) : activity.getString(hasIcon ? ResourceIds.pictureChangeMessage : ResourceIds.pictureTitle),
                activity.getString(hasIcon ? ResourceIds.pictureChangeMessage : ResourceIds.pictureDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(StringIds.menuPicture);
    }

    /**
     * Used instead of the menu target when the picture menu item is hidden and the package has no
     * icon. The target id is the view's own id.
     */
    private TapTarget createPictureTapTarget(final FragmentActivity activity) {
        View picture = activity.findViewById(StringIds.picture);
        if (picture == null) return null;

        return TapTarget.forView(picture,
                activity.getString(ResourceIds.pictureTitle),
                activity.getString(ResourceIds.pictureDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(picture.getId());
    }

    /**
     * Works from the build display counter, which is separate from the overview counter. At 2 or
     * more displays the short build title is used.
     */
    private TapTarget createMenuBuildTapTarget(final FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        if (toolbar == null) return null;
        String msg = analytics.getBuildDisplayCount() >= 2 ? activity.getString(ResourceIds.buildMenuTitleShort) : activity.getString(ResourceIds.buildMenuTitle);
        return TapTarget.forToolbarMenuItem(toolbar, StringIds.menuBuild,
                msg,
                activity.getString(ResourceIds.buildMenuDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(StringIds.menuBuild);
    }

    /**
     * This is the only target here that is built without an id.
     */
    private TapTarget createMenuOverflowTapTarget(final FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);
        if (toolbar == null) return null;

        return TapTarget.forToolbarOverflow(toolbar,
                activity.getString(ResourceIds.overflowMenuTitle),
                activity.getString(ResourceIds.overflowMenuDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black);
    }

    /**
     * The highlight radius is a third of the view's width, for example 30 px for a view 90 px
     * wide.
     */
    private TapTarget createPlayModeTapTarget(final FragmentActivity activity) {
        View view = activity.findViewById(StringIds.playMode);
        if (view == null) return null;

        return TapTarget.forView(view,
                activity.getString(ResourceIds.playModeTitle),
                activity.getString(ResourceIds.playModeDescription))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .targetRadius(view.getWidth() / 3)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(view.getId());
    }

    /**
     * questionCount stays 0 when the package or its summary is null, and 0 selects the "empty"
     * description. At an overview display count of 2 or more, the title is the short title
     * followed by " !".
     */
    private TapTarget createPlayButtonTapTarget(final FragmentActivity activity, QPackage qp) {
        View play = activity.findViewById(StringIds.playButton);
        if (play == null) return null;

        int questionCount = 0;
        if (null != qp
                && null != qp.getSummary()) {
            questionCount = qp.getSummary().getConfig().getTotalQuestionCount();
        }
        int v = analytics.getOverviewDisplayCount();

        return TapTarget.forView(play,
                v >= 2 ? (activity.getString(ResourceIds.playButtonTitleShort) + " !") : activity.getString(ResourceIds.playButtonTitle),
                activity.getString(questionCount > 0 ? ResourceIds.playButtonDescription : ResourceIds.playButtonDescriptionEmpty))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tintColor)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(play.getId());
    }

    /**
     * The message is the ending text, a blank line, then a hint that depends on whether the
     * package has any questions. The dialog's callback fades in the overview view 500 ms after the
     * user answers.
     */
    private void displayOverviewEndingDialog(final FragmentActivity activity, final QPackage qp) {
        int questionCount = 0;
        if (null != qp
                && null != qp.getSummary()) {
            questionCount = qp.getSummary().getConfig().getTotalQuestionCount();
        }
        MessageDialog dialog = MessageDialogs.showWithCallback(activity, LayoutIds.dialogLayout,
                activity.getString(ResourceIds.overviewEndingTitle),
                activity.getString(ResourceIds.overviewEndingMessage) + "\n\n" + activity.getString(questionCount > 0 ? ResourceIds.overviewEndingHintPlay : ResourceIds.overviewEndingHintEmpty),
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer obj) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (activity.isFinishing()) return;
                                try {
                                    View reveal = activity.findViewById(StringIds.overviewView);
                                    if (null != reveal) {
                                        // Loads the fade-in animation and starts it at once. Any
                                        // exception is printed and swallowed rather than passed
                                        // on.
                                        reveal.setAnimation(AnimationUtils.loadAnimation(activity, AttrIds.fadeIn));
                                        reveal.getAnimation().startNow();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, 500);
                    }
                });

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // Completion is reported as soon as the dialog is shown, so the step does not wait for the
        // user's answer.
        notifyFinished(STATE_FINISH_COMPLETED);
    }

    /**
     * Offers an accept button (label followed by " !") and a decline button.
     */
    private void displayPreviewExplanation(final FragmentActivity activity) {
        MessageDialog dialog = MessageDialogs.create(activity, LayoutIds.dialogLayout,
                activity.getString(ResourceIds.overviewExplanationTitle),
                activity.getString(ResourceIds.overviewExplanationMessage),
                new String[]{
                        activity.getString(ResourceIds.actionAccept) + " !",
                        activity.getString(ResourceIds.actionDecline)
                },
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer obj) {
                        int result = obj.intValue();
                        // Only BUTTON_POSITIVE starts the guided sequence; any other result
                        // finishes the step as canceled.
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity.isFinishing()) return;
                                    // Lancement de la séquence téléguidée
                                    clearFocus(activity);
                                    startTapTargetSequence(activity);
                                }
                            }, DURATION_LATENCY_PLAY_MODE_PRESENTATION);

                        } else {
                            notifyFinished(STATE_FINISH_CANCELED);
                        }
                    }
                });

        // Because the dialog cannot be canceled, the step continues only through one of its
        // buttons.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
    }

    /**
     * Records the current step in lastStep.
     */
    private void notifyStepChanged(int step) {
        lastStep = step;
    }

    private void startTapTargetSequence(final FragmentActivity activity) {
        Toolbar toolbar = activity.findViewById(StringIds.toolbar);

        // qp stays null unless the activity is an AbstractPreviewActivity, and each target builder
        // handles a null package.
        QPackage qp = null;
        if (activity instanceof AbstractPreviewActivity)
            qp = ((AbstractPreviewActivity) activity).getPackage();
        MenuItem item = toolbar.getMenu().findItem(StringIds.menuPicture);
        boolean newPictureItem = item != null && item.isVisible();
        item = toolbar.getMenu().findItem(StringIds.menuBuild);
        boolean buildVisible = item != null && item.isVisible();

        TapTargetSequence sequence = new TapTargetSequence(activity);
        // With continueOnCancel, a target dismissed without a tap moves the sequence on to the
        // next target instead of stopping it.
        sequence.continueOnCancel(true);

        List<TapTarget> targets = new ArrayList<>();

        // The toolbar picture target is chosen when its menu item is visible or the package
        // already has an icon URI; otherwise the picture view is highlighted. Targets are shown in
        // the order they are added.
        if (newPictureItem || (null != qp && null != qp.getSummary() && !StringUtils.isEmpty(qp.getSummary().getIconUri())))
            targets.add(createMenuPictureTapTarget(activity, qp));
        else
            targets.add(createPictureTapTarget(activity));

        if (buildVisible)
            targets.add(createMenuBuildTapTarget(activity));

        targets.add(createMenuOverflowTapTarget(activity));
        targets.add(createPlayButtonTapTarget(activity, qp));
        targets.add(createPlayModeTapTarget(activity));

        // qp is reassigned above, so the anonymous listener needs this final copy to capture it.
        final QPackage qPackage = qp;
        sequence.targets(targets.toArray(new TapTarget[targets.size()])).listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceCanceled(TapTarget lastTarget) {

            }

            @Override
            public void onSequenceFinish() {

                // The closing dialog appears 500 ms after the last target, and is skipped if the
                // activity is finishing.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (activity.isFinishing()) return;
                        displayOverviewEndingDialog(activity, qPackage);
                    }
                }, 500);
            }

            @Override
            public void onSequenceStep(TapTarget lastTarget, boolean targetClicked) {

            }
        });

        sequence.start();
    }

    @Override
    public void onReset() {
    }
}
