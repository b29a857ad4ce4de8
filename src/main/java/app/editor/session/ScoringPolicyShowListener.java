/*
 * Attached to the scoring selector while the controller is restricted. On each show it reads the
 * selector's policy source as a repository and subscribes a fresh ScoringPolicyEventListener for
 * the next selection, unsubscribing it if the selector is cancelled. When the policy editor is
 * locked it then, 200 ms later, relabels the title and badges repository policies. Its three
 * fields are shared with the event listener and its callbacks, which reach the controller flags,
 * the dialog and the activity through it.
 */
package app.editor.session;

import android.content.DialogInterface;
import android.text.Html;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import editor.adapters.RatingPolicyAdapter;
import badge.Badge;
import badge.BadgeAttacher;
import app.editor.ScoringPolicyDialog;
import app.events2.EventBus;
import repository.RepositoryListener;
import app.resid.ColorIds;
import app.resid.ResourceIds;
import resid.StringIds;
import strings.CoreStrings;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.utils.BadgeUtils;
import com.quasatro.core.entities.RatingPolicyDefinition;

class ScoringPolicyShowListener implements DialogInterface.OnShowListener {
    final ProjectMenuController controller;
    final ScoringPolicyDialog policyDialog;
    final FragmentActivity activity;

    ScoringPolicyShowListener(ProjectMenuController controller, ScoringPolicyDialog policyDialog, FragmentActivity activity) {
        this.controller = controller;
        this.policyDialog = policyDialog;
        this.activity = activity;
    }

    /**
     * Badges a bound row only for policies in the repository and only when either controller flag
     * is on. In credit mode a lightning badge marks only policies with a nonzero tier count;
     * otherwise every such policy gets an "X" badge.
     */
    private void applyPolicyBadge(RepositoryListener scorable, boolean premium, FragmentActivity activity, RatingPolicyAdapter.RatingViewHolder holder, RatingPolicyDefinition policy, int position) {
        if (scorable != null && scorable.contains(policy)) {
            if (controller.premiumPolicyEnabled || controller.primeDialogEnabled) {
                if (premium) {
                    if (ProjectMenuController.countPolicyTiers(policy) > 0) {
                        Badge.BadgeStyle style = BadgeUtils.createBadge("⚡",
                                0.45f, activity.getResources().getColor(ColorIds.badge_background),
                                activity.getResources().getColor(ColorIds.badge_text)
                        );
                        Badge badge = (Badge) BadgeAttacher.attach(holder.icon, style);
                        badge.setText("⚡");
                    }
                } else {
                    Badge.BadgeStyle style = BadgeUtils.createBadge("X",
                            0.45f, activity.getResources().getColor(ColorIds.badge_background),
                            activity.getResources().getColor(ColorIds.badge_text)
                    );
                    Badge badge = (Badge) BadgeAttacher.attach(holder.icon, style);
                    badge.setText("X");
                }
            }
        }
    }

    /**
     * Shrinks the title to 14sp and appends the credits or premium label. Then, if the change
     * feature is locked and an adapter exists, it installs the badge binder and refreshes the
     * adapter so existing rows are bound again.
     */
    private void updateDialogTitle(final ScoringPolicyDialog policyDialog, FragmentActivity activity, RepositoryListener scorable) {
        final boolean premium = Monetizer.isCreditModeEnabled();
        TextView title = policyDialog.getDialogView().findViewById(StringIds.dialog_title);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
        title.setText(Html.fromHtml(activity.getString(CoreStrings.scoring_policy_title) + " (" + activity.getString(premium ? ResourceIds.label_credits : ResourceIds.label_premium) + ")"));
        // Holds whether the change feature is unlocked; the badge binder is installed only when it
        // is false.
        final boolean qcmChangeLocked = controller.isFeatureUnlocked("qcm_change");
        RatingPolicyAdapter adapter = policyDialog.getAdapter();
        if (adapter != null && !qcmChangeLocked) {
            adapter.setOnBindListener((holder, policy, position) -> applyPolicyBadge(scorable, premium, activity, holder, policy, position));
            adapter.refresh();
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        RepositoryListener scorable = null;
        // A source that is not a repository makes the cast throw; the trace is printed and
        // scorable stays null, so the event listener then matches no policy.
        try {
            scorable = (RepositoryListener) policyDialog.getPolicySource();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ScoringPolicyEventListener eventListener = new ScoringPolicyEventListener(this, scorable);
        EventBus.getInstance().subscribe(eventListener, "scoring_policy_selected");
        policyDialog.addCancelListener(new EventUnsubscribeListener(this, eventListener));
        if (!controller.isFeatureUnlocked("scoring_policy_editor")) {
            RepositoryListener finalScorable = scorable;
            // Runs 200 ms later through the controller. The final copy is needed because scorable
            // is reassigned in the try block and so cannot be captured by the lambda.
            controller.postDelayed(() -> updateDialogTitle(policyDialog, activity, finalScorable), 200L);
        }
    }
}
