/*
 * Routes a dialog button result to a purchase screen: positive opens the billing product activity,
 * negative opens the activation code activity, and any other value does nothing.
 */
package app.premium;

import android.content.DialogInterface;

import app.callback.Callback2;

import androidx.fragment.app.FragmentActivity;

import com.solrozo.qcm.monetizations.app.uis.activities.ActivationCodeActivity;
import com.solrozo.qcm.monetizations.app.uis.activities.BillingProductActivity;

class ActivationOrBillingListener implements Callback2<Integer> {
    final FragmentActivity activity;

    ActivationOrBillingListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Integer result) {
        // The Integer is unboxed for each comparison, so a null result throws.
        if (result == DialogInterface.BUTTON_POSITIVE)
            BillingProductActivity.start(this.activity);
        else if (result == DialogInterface.BUTTON_NEGATIVE)
            ActivationCodeActivity.start(this.activity);

    }
}
