package app.editor.session;

import android.content.DialogInterface;

/**
 * Shows the original dialog again in the same activity whenever the about dialog is dismissed, by
 * its button or otherwise.
 */
class ActivityRegistry$LinkClickListener$ReopenOnDismiss implements android.content.DialogInterface.OnDismissListener {
    final ActivityRegistry$LinkClickListener linkListener;

    ActivityRegistry$LinkClickListener$ReopenOnDismiss(ActivityRegistry$LinkClickListener linkListener) {
        this.linkListener = linkListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        linkListener.dialog.showIn(linkListener.activity);
    }
}
