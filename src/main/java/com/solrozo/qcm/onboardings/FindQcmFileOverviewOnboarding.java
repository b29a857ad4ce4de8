/*
 * Shows a first-run tour of the list on the current page of a PageController activity. onPrepare
 * finds the page fragment and keeps it in page. onStarted then ends the step or shows the opening
 * dialog. Accepting that dialog starts startOverview one second later, which highlights five parts
 * of the item at adapter position 0 in turn. The tour closes through either the item details
 * dialog or the ending dialog, and onFinished logs the final status through the analytics instance
 * captured in onStarted.
 */
package com.solrozo.qcm.onboardings;

import app.callback.Callback2;
import common.PageController;

import app.dialog.MessageDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import app.dialogs.MessageDialogs;
import app.dialogs.QcmDialogs;

import app.zalmerel.ZalmeRelFragment;

import app.events2.LinkHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Tour of the first item of a ZalmeRelFragment page: an opening dialog, tap targets on the item's
 * parts, then an ending dialog that reports the item count.
 */
public class FindQcmFileOverviewOnboarding extends OnboardingStep {
    /**
     * Step name used to identify this onboarding.
     */
    public static final String NAME = "overview";
    final boolean DEBUG = false;
    /**
     * Captured in onStarted; it is null before then, so a finish reported earlier is not logged.
     */
    AnalyticsTracker analytics;

    /**
     * Set in onPrepare when the current page fragment is a ZalmeRelFragment.
     */
    ZalmeRelFragment page;
    /**
     * The preparing activity, kept only when it implements PageController.
     */
    PageController pageHolder;
    @Override
    protected void onStarted(final FragmentActivity activity) {
        this.analytics = AnalyticsTracker.getInstance(activity);
        // A page that reports ready ends the step as interrupted without any dialog.
        if (page.isReady()) {
            notifyFinished(STATE_FINISH_INTERRUPTED);
        } else {
            showPagePresentationDialog(activity);
        }
    }

    @Override
    protected boolean onPrepare(FragmentActivity activity, Object[] objects) {
        // A negative current page index refuses the step. A fragment of another type, or an
        // activity that is not a PageController, defers to the base class and leaves page unset.
        if (activity instanceof PageController) {
            pageHolder = (PageController) activity;
            int index = pageHolder.getCurrentPage();
            if (index < 0) {
                return false;
            }
            Fragment fragment = pageHolder.getFragment(index);
            if (fragment instanceof ZalmeRelFragment) {
                page = (ZalmeRelFragment) fragment;
                return true;
            }
        }
        return super.onPrepare(activity, objects);

    }

    private void showPagePresentationDialog(final FragmentActivity activity) {
        // Two buttons, accept then decline; the callback receives the clicked button constant.
        final MessageDialog dialog = MessageDialogs.create(activity, LayoutIds.presentationIcon,
                activity.getString(ResourceIds.presentationTitle),
                activity.getString(ResourceIds.presentationMessage),
                new String[]{activity.getString(ResourceIds.presentationAccept), activity.getString(ResourceIds.presentationDecline)},
                new Callback2<Integer>() {
                    /**
                     * @param state the clicked button, such as DialogInterface.BUTTON_POSITIVE
                     */
                    @Override
                    public void onComplete(Integer state) {
                        // Accepting schedules the tour 1000 ms later; any other button completes
                        // the step rather than cancelling it.
                        if (state == DialogInterface.BUTTON_POSITIVE) {
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startOverview(activity);
                                }
                            }, 1000);
                        } else {
                            notifyFinished(STATE_FINISH_COMPLETED);
                        }
                    }
                }
        );

        // Outside touches and Back are disabled here, so the cancel listener fires only when
        // something cancels the dialog directly, and it ends the step as canceled.
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        dialog.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                notifyFinished(STATE_FINISH_CANCELED);
            }
        });
    }

    private void startOverview(final FragmentActivity activity) {
        final RecyclerView recyclerView = page.getRecyclerView();
        final RecyclerView.ViewHolder vh = recyclerView.findViewHolderForAdapterPosition(0);
        // Without a holder for the first item or its location view, the tour is skipped and the
        // step ends with status 2.
        if (vh == null) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }
        // Only locationView is checked for null; the other four views are used as found.
        final View nameView = vh.itemView.findViewById(StringIds.itemName);
        final View thumbView = vh.itemView.findViewById(StringIds.itemThumbnail);
        final View descrView = vh.itemView.findViewById(StringIds.itemDescription);
        final View startView = vh.itemView.findViewById(StringIds.itemStart);
        final View moreView = vh.itemView.findViewById(StringIds.itemMore);
        final View locationView = vh.itemView.findViewById(StringIds.itemLocation);
        if (locationView == null) {
            notifyFinished(STATE_FINISH_COMPLETED);
            return;
        }
        final List<TapTarget> tapTargetList = new ArrayList<>();

        // The first target uses the thumbnail when it is present and visible, or the name
        // otherwise. Its radius is a third-and-a-bit of the row width; for example, a
        // 1080-pixel-wide row gives 1080 / 3.6 = 300.
        View thumbOrName = thumbView != null && thumbView.getVisibility() == View.VISIBLE ? thumbView : nameView;
        tapTargetList.add(TapTarget.forView(thumbOrName, activity.getString(ResourceIds.overviewItemTitle), activity.getString(ResourceIds.overviewItemText))
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetAccent)
                .targetCircleColor(android.R.color.white)
                .targetRadius((int) (vh.itemView.getWidth() / 3.6))
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(thumbOrName.getId()));
        // Targets are shown in list order: thumbnail or name, description, start, more, and
        // location last.
        tapTargetList.add(createTargetView(descrView, activity.getString(ResourceIds.overviewDescriptionTitle), activity.getString(ResourceIds.overviewDescriptionText)));
        tapTargetList.add(createTargetView(startView, activity.getString(ResourceIds.overviewStartTitle), activity.getString(ResourceIds.overviewStartText)));
        tapTargetList.add(createTargetView(moreView, activity.getString(ResourceIds.overviewMoreTitle), activity.getString(ResourceIds.overviewMoreText)));
        tapTargetList.add(createTargetView(locationView, activity.getString(ResourceIds.overviewLocationTitle), activity.getString(ResourceIds.overviewLocationText)));
        TapTargetSequence ofs = new TapTargetSequence(activity);
        // Cancelling one target moves on to the next instead of ending the tour.
        final TapTargetSequence tapTargetSequence = ofs
                .continueOnCancel(true)
                .targets(tapTargetList);

        tapTargetSequence.listener(new TapTargetSequence.Listener() {
            // Set when the location target's step fires, so that onSequenceFinish does not open a
            // second ending dialog; the details dialog's click then shows the ending dialog
            // instead.
            boolean endingDialogShown = false;

            @Override
            public void onSequenceStep(TapTarget tapTarget, boolean b) {
                // The match is by view id, so any target whose view has the same id as
                // locationView also triggers this. For example, two views that both lack an id
                // share View.NO_ID (-1).
                if (tapTarget.id() == locationView.getId()) {
                    endingDialogShown = true;
                    // Shows the details dialog for item 0; clicking it leads to the ending dialog.
                    QcmDialogs.createItemDetailsDialog(activity, page.getItem(0)).setClickListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPagePresentationEndingDialog(activity);
                        }
                    });
                }
            }

            @Override
            public void onSequenceFinish() {
                if (endingDialogShown) {
                    return;
                }
                // When location was not reached this way, the ending dialog follows 400 ms after
                // the sequence ends.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showPagePresentationEndingDialog(activity);
                    }
                }, 400);
            }

            @Override
            public void onSequenceCanceled(TapTarget tapTarget) {

            }
        });

        tapTargetSequence.start();
    }

    final void showPagePresentationEndingDialog(final FragmentActivity activity) {
        // The message is formatted with the page's item count as text; for example, 12 items fill
        // the placeholder with "12".
        final MessageDialog dialog = MessageDialogs.create(activity, LayoutIds.presentationEndIcon,
                activity.getString(ResourceIds.presentationEndTitle),
                activity.getString(ResourceIds.presentationEndMessage, "" + page.getItemCount()),
                new String[]{activity.getString(ResourceIds.presentationEndButton)},
                new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer state) {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }
                }
        );

        // A link tap opens an error dialog whose cancel completes the step, then cancels this
        // ending dialog.
        dialog.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String token, LinkHandler.LinkInfo linkInfo, String url) {
                QcmDialogs.createErrorDialog(activity).setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        notifyFinished(STATE_FINISH_COMPLETED);
                    }
                });
                dialog.cancel();
            }

            @Override
            public void onLongClick(String token) {

            }
        });
        // The dialog keeps the screen orientation, ignores outside touches and Back, and completes
        // the step on a button click as well as through its callback.
        dialog.setLockOrientation(true);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.setCancelable(false);
        dialog.setClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                notifyFinished(STATE_FINISH_COMPLETED);
            }
        });
    }

    /**
     * Uses the same styling as the first target but the default radius. The view's id becomes the
     * target id that onSequenceStep compares against locationView.
     */
    final TapTarget createTargetView(View rootview, String title, String description) {
        return TapTarget.forView(rootview, title, description)
                .dimColor(android.R.color.black)
                .outerCircleColor(ColorIds.tapTargetAccent)
                .targetCircleColor(android.R.color.white)
                .tintTarget(true)
                .textColor(android.R.color.black)
                .id(rootview.getId());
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

    @Override
    public void onReset() {

    }

    @Override
    protected boolean onFinished(int status) {
        // Nothing is logged when onStarted never ran or AnalyticsTracker.getInstance returned
        // null.
        if (analytics != null) {
            analytics.logOnboarding(this, status);
        }
        return super.onFinished(status);
    }

    //</editor-fold>
}
