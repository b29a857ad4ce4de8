/*
 * Logs the custom scoring selection once the access manager's observation of the needed amount
 * resolves. When no confirmation dialog was created, it also toasts the consumed credit count.
 */
package app.editor.session;

import android.content.Context;

import tasks.Task;
import app.dialog.MessageDialog;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;

class CustomScoringPromiseCallback implements Task.PromiseCallback {
    final ScoringPolicyEventListener eventListener;
    final MessageDialog dialog;
    final int points;

    CustomScoringPromiseCallback(ScoringPolicyEventListener eventListener, MessageDialog dialog, int points) {
        this.eventListener = eventListener;
        this.dialog = dialog;
        this.points = points;
    }

    public void showCustomSelectionToast(Double deduced) {
        QcmMaker.getAnalytics().logAction("scoring_custom_selected");
        // A null dialog means the checkable consumption dialog came back null, so this toast is
        // the user's only feedback; Math.abs keeps the shown count positive.
        if (dialog == null) {
            Context context = eventListener.showListener.activity;
            ToastHelper.makeToast(context, context.getString(ResourceIds.credits_consumed, Math.abs(points)), 1).show();
        }
    }

    @Override
    public void onPromise(Object given0) {
        showCustomSelectionToast((Double) given0);
    }
}
