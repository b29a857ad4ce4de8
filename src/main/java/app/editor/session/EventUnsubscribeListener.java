/*
 * Detaches a scoring event listener from the shared event bus when its dialog is cancelled, so a
 * later selection event is no longer delivered to it.
 */
package app.editor.session;

import android.content.DialogInterface;

import app.events2.EventBus;

class EventUnsubscribeListener implements DialogInterface.OnCancelListener {
    final ScoringPolicyShowListener showListener;
    final EventBus.EventListener listener;

    EventUnsubscribeListener(ScoringPolicyShowListener showListener, EventBus.EventListener listener) {
        this.showListener = showListener;
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        EventBus.getInstance().removeListener(listener);
    }
}
