/*
 * When the delete confirmation is dismissed after any button, calls showIn with the stored
 * activity on the scoring dialog that was dismissed before the confirmation opened.
 */
package app.editor;

import android.content.DialogInterface;

class DismissAfterDeleteConfirm implements  DialogInterface.OnDismissListener
{
    final PolicyMenuListener menuListener;
    DismissAfterDeleteConfirm(PolicyMenuListener menuListener){
        this.menuListener=menuListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.menuListener.dialog.showIn(menuListener.activity);
    }
}
