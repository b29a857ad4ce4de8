/*
 * Shows a toast reporting how many credits a scoring policy consumed once the consumption dialog
 * completes, using the activity held by the scoring event listener's show listener.
 */
package app.editor.session;

import android.content.Context;

import app.callback.Callback2;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

class ConsumptionToastCallback implements Callback2 {
    final ScoringPolicyEventListener eventListener;
    final int points;

    ConsumptionToastCallback(ScoringPolicyEventListener eventListener, int points) {
        this.eventListener = eventListener;
        this.points = points;
    }

    /**
     * The completion value is ignored, so the toast always reports the points count given at
     * construction.
     */
    public void showConsumedToast(Integer val) {
        Context context = eventListener.showListener.activity;
        ToastHelper.makeToast(context, context.getString(ResourceIds.credits_consumed, points), 1).show();
    }

    @Override
    public void onComplete(Object given0) {
        showConsumedToast((Integer) given0);
    }
}
