/*
 * Handles the buttons of the delete confirmation built by PolicyMenuListener. On the positive
 * button it deletes the chosen policy from the dialog's source by its key. Only when the source
 * reports success does it remove that row from the list, notify the adapter and show a toast.
 */
package app.editor;

import app.dialogs.MessageDialog;

import android.content.DialogInterface;
import android.widget.Toast;

import providers.KeyedProvider;

import resources.StringIds;

import com.android.quasatro.core.uis.views.ToastHelper;

class DeleteConfirmListener implements MessageDialog.ButtonClickListener
{
    final PolicyMenuListener menuListener;
    DeleteConfirmListener(PolicyMenuListener menuListener){
        this.menuListener=menuListener;
    }
    @Override
    public void onClick(app.dialog.MessageDialog dialog, int which) {
        // Other buttons do nothing here. DismissAfterDeleteConfirm still runs when the
        // confirmation is dismissed.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Proceed to delete
            final KeyedProvider itemProvider = (KeyedProvider) menuListener.dialog.getPolicySource();
            // The source must be a KeyedProvider whose key is a String, or the casts throw.
            if (menuListener.dialog.getPolicySource().delete((String) itemProvider.getKey(menuListener.policy))) {
                menuListener.dialog.adapter.removeItemAt(menuListener.position);
                menuListener.dialog.adapter.notifyItemRemoved(menuListener.position);
                ToastHelper.makeToastFromResource(menuListener.activity, StringIds.policyDeleted, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
