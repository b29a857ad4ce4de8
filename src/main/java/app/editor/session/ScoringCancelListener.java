/*
 * Cancel listener for the ads panel shown when credits are short: cancelling the panel reopens the
 * scoring policy selector in the activity held by the show listener.
 */
package app.editor.session;

import android.content.DialogInterface;

class ScoringCancelListener implements DialogInterface.OnCancelListener {
    final ScoringPolicyEventListener eventListener;

    ScoringCancelListener(ScoringPolicyEventListener eventListener) {
        this.eventListener = eventListener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        eventListener.showListener.policyDialog.showIn(eventListener.showListener.activity);
    }
}
