/*
 * When the reorder hint is dismissed, calls showIn with the stored activity on the scoring dialog
 * that was dismissed before the hint.
 */
package app.editor;

import android.content.DialogInterface;

class DismissAfterReorderHint implements DialogInterface.OnDismissListener
{
    final PolicyMenuListener menuListener;
    DismissAfterReorderHint(PolicyMenuListener menuListener){
        this.menuListener=menuListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.menuListener.dialog.showIn(menuListener.activity);
    }
}
