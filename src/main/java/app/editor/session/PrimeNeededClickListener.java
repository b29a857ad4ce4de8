/*
 * Button listener for the premium-required scoring dialog that logs which button was pressed as an
 * absolute-value suffix on the event name, and returns false in every case.
 */
package app.editor.session;

import app.dialog.MessageDialog;
import app.premium.PremiumDialogs;

import com.solrozo.qcm.engines.QcmMaker;

class PrimeNeededClickListener implements PremiumDialogs.ClickListener {
    final ScoringPolicyEventListener eventListener;

    PrimeNeededClickListener(ScoringPolicyEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public boolean onClick(MessageDialog dialog, int which) {
        QcmMaker.getAnalytics().logEvent("scoring_custom_selected_need_prime_" + Math.abs(which));
        return false;
    }
}
