/*
 * Routes a message dialog's button clicks. The positive button forwards to whatever listener the
 * holder contains at click time, passing the stored dialog and code rather than the clicked ones.
 * Every other button, neutral included, runs the negative action.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.dialog.MessageDialog;
import app.util.ParcelableHolder;

class ConfirmClickListener implements MessageDialog.ButtonClickListener {
    final ParcelableHolder holder;
    final MessageDialog dialog;
    final int code;
    final Runnable negativeAction;

    ConfirmClickListener(ParcelableHolder holder, MessageDialog dialog, int code, Runnable negativeAction) {
        this.holder = holder;
        this.dialog = dialog;
        this.code = code;
        this.negativeAction = negativeAction;
    }

    @Override
    public void onClick(MessageDialog clickedDialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Object pos = holder.getValue();
            // An empty holder makes the positive click do nothing, and a non-null value must be a
            // ButtonClickListener or the cast throws.
            if (pos != null)
                ((MessageDialog.ButtonClickListener) pos).onClick(dialog, code);
        } else
            negativeAction.run();
    }
}
