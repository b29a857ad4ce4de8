/*
 * Handles the positive button of a dialog by starting the home screen onboarding aimed at the info
 * drawer item, with PriceFormatter.showFallback for the stored entitlement as its continuation.
 * FallbackRunnable reads this object's activity and entitlement fields. Both are therefore set
 * once in the constructor and stay final.
 */
package app.premium;

import android.content.DialogInterface;

import app.dialog.MessageDialog;

import androidx.fragment.app.FragmentActivity;

import resources.Ids;
import resources.Strings;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.solrozo.qcm.monetizations.core.Entitlement;

class OnboardingClickListener implements MessageDialog.ButtonListener {
    final FragmentActivity activity;
    final Entitlement entitlement;

    OnboardingClickListener(FragmentActivity activity, Entitlement entitlement) {
        this.activity = activity;
        this.entitlement = entitlement;
    }

    @Override
    public void onClick(MessageDialog dialog, int result) {
        // Any other button does nothing. Both the runnable and the direct call end in the same
        // showFallback call with the same arguments.
        if (result == DialogInterface.BUTTON_POSITIVE) {
            // Start the onboarding; if it does not start, go on right away.
            if (!OnBoardingManager.getInstance().start(this.activity, "home", "drawer_menu_item_info", false,
                    Ids.drawer_menu_item_info, this.activity.getString(Strings.onboarding_title), this.activity.getString(Strings.onboarding_message), new FallbackRunnable(this)))
                PriceFormatter.showFallback(this.activity, this.entitlement);
        }
    }
}
