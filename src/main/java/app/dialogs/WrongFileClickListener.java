/*
 * Handles the wrong-file dialog. Pick again calls the stored positive listener against the
 * original permission dialog, and any other button proceeds with the grant action anyway.
 */
package app.dialogs;

import android.content.DialogInterface;

import app.dialog.MessageDialog;

import com.solrozo.qcm.engines.QcmMaker;

class WrongFileClickListener implements MessageDialog.ButtonClickListener {
    final FileAccessCheckCallback handler;
    final Runnable grantAction;

    WrongFileClickListener(FileAccessCheckCallback handler, Runnable grantAction) {
        this.handler = handler;
        this.grantAction = grantAction;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        // Forwards the original permission dialog and its button value, not this dialog's.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Object pos = handler.owner.positiveHolder.getValue();
            if (pos != null) {
                ((MessageDialog.ButtonClickListener) pos).onClick(handler.dialog, handler.which);
            }
        } else
            grantAction.run();
        // Every click is logged with the absolute button value as a suffix. Positive (-1) logs
        // edit_wrong_file_picked_1 and negative (-2) logs edit_wrong_file_picked_2, which stay
        // apart from the cancel event's _4.
        QcmMaker.getAnalytics().logFileAction(handler.owner.file, "edit_wrong_file_picked_".concat(String.valueOf(Math.abs(which))), handler.owner.host.getClass().getSimpleName());
    }
}
