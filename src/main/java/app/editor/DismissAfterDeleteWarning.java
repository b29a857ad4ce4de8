/*
 * When the locked-policy warning is dismissed, calls showIn with the stored activity on the
 * scoring dialog that was dismissed before the warning.
 */
package app.editor;

import android.content.DialogInterface;

class DismissAfterDeleteWarning implements DialogInterface.OnDismissListener
{
    final PolicyMenuListener menuListener;

    DismissAfterDeleteWarning(PolicyMenuListener menuListener) {
        this.menuListener=menuListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.menuListener.dialog.showIn(this.menuListener.activity);
    }
}
