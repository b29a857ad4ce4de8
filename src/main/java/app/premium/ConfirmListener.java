/*
 * Forwards a confirmed dialog choice to PriceFormatter.runIfConfirmed with the stored activity,
 * callback and predicate. Only the positive button does so; other results are ignored.
 */
package app.premium;

import android.content.DialogInterface;

import app.callback.Callback2;

import androidx.fragment.app.FragmentActivity;

import functions.Predicate;

class ConfirmListener implements Callback2<Integer> {
    final FragmentActivity activity;
    final Callback2 callback;
    final Predicate predicate;

    ConfirmListener(FragmentActivity activity, Callback2 callback, Predicate predicate) {
        this.activity = activity;
        this.callback = callback;
        this.predicate = predicate;
    }

    @Override
    public void onComplete(Integer result) {
        // The callback and predicate are passed on unchanged; this class never calls them itself.
        if (result == DialogInterface.BUTTON_POSITIVE)
            PriceFormatter.runIfConfirmed(this.activity, this.callback, this.predicate);
    }
}
