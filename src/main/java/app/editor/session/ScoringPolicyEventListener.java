/*
 * One-shot bus listener, created each time the scoring selector shows, that reacts to a policy
 * selection. For a policy held by the selector's repository it lets the selection through when
 * both features are unlocked. Otherwise, depending on the controller flags, it charges the credits
 * counted by countPolicyTiers, shows the ads panel when the balance is short, or shows the premium
 * editor dialog. The controller, dialog and activity it uses come from the show listener it was
 * built with.
 */
package app.editor.session;

import android.content.DialogInterface;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.Arguments;
import app.events2.EventBus;
import app.premium.PremiumDialogs;
import repository.RepositoryListener;
import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.quasatro.core.entities.RatingPolicyDefinition;

class ScoringPolicyEventListener implements EventBus.EventListener {
    final ScoringPolicyShowListener showListener;
    final RepositoryListener listener;

    ScoringPolicyEventListener(ScoringPolicyShowListener showListener, RepositoryListener listener) {
        this.showListener = showListener;
        this.listener = listener;
    }

    /**
     * Logs a fixed suffix of 4 when the dialog shows, separately from PrimeNeededClickListener,
     * which logs the button that was pressed.
     */
    private static void logPrimeNeeded(DialogInterface dialogInterface) {
        QcmMaker.getAnalytics().logEvent("scoring_custom_selected_need_prime_4");
    }

    @Override
    public boolean onEvent(String type, Arguments arguments) {
        // Unsubscribes before anything else, so each selector show handles at most one selection;
        // the next show registers a new listener.
        EventBus.getInstance().removeListener(this);
        RatingPolicyDefinition policy = arguments.getVariable(0);
        //noinspection ConstantConditions
        if (listener != null && listener.contains(policy)) {
            if (showListener.controller.areFeaturesUnlocked("qcm_change", "scoring_policy_editor")) {
                QcmMaker.getAnalytics().logAction("scoring_custom_selected");
            } else if (showListener.controller.premiumPolicyEnabled) {
                final int pointsNeeded = ProjectMenuController.countPolicyTiers(policy);
                // A tier count of zero means nothing to charge, and the selection falls through to
                // return false.
                if (pointsNeeded > 0) {
                    AccessManager manager = AccessManager.getInstance();
                    if (showListener.controller.canAfford(pointsNeeded)) {
                        // The checkable dialog offers a don't-show-again box under the given key
                        // and may come back null, which both the next check and
                        // CustomScoringPromiseCallback allow for.
                        MessageDialog dialog2 = DialogHelper.showCheckableDialog(false, "scoring_policy_selection_premium_consumption", showListener.activity, LayoutIds.credits_icon,
                                showListener.activity.getString(ResourceIds.consume_credits_title, pointsNeeded) + "!", showListener.activity.getString(ResourceIds.policy_cost_message, pointsNeeded),
                                showListener.activity.getString(ResourceIds.dont_show_again), new String[]{showListener.activity.getString(ResourceIds.button_ok)},
                                new ConsumptionToastCallback(this, pointsNeeded));
                        if (dialog2 != null)
                            dialog2.setCancelOnTouchOutside(false).setCancelable(false);
                        // Observes the needed amount on the access manager; when it resolves, the
                        // callback logs the selection and, if no dialog was created, toasts the
                        // cost.
                        manager.observeValue(pointsNeeded).then(new CustomScoringPromiseCallback(this, dialog2, pointsNeeded));
                        return false;
                    } else {
                        // The current amount is truncated to int and passed to the ads panel
                        // together with the needed points.
                        int amount = (int) manager.getAmount();
                        MessageDialog dialog = PremiumDialogs.showAdsPanel(showListener.activity, "premium_scoring_policy_selection", null, pointsNeeded, amount);
                        // Cancelling the panel reopens the scoring policy selector.
                        dialog.setCancelListener(new ScoringCancelListener(this));
                    }
                    return true;
                }
            } else if (showListener.controller.primeDialogEnabled) {
                MessageDialog dialog = PremiumDialogs.showEditorDialog(showListener.activity, new PrimeNeededClickListener(this), showListener.activity.getString(ResourceIds.scoring_requires_premium), true);
                dialog.addShowListener(dialog1 -> logPrimeNeeded(dialog1));
                return true;
            }
        }
        return false;
    }
}
