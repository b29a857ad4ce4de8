/*
 * Handles the row popup menu of ScoringPolicyDialog for a single policy, using the row position
 * and a canModify flag that the dialog computes. Edit and delete on a locked policy close the
 * dialog and show a warning instead. Edit and duplicate go through the dialog's openEditor. Delete
 * and reorder close the dialog and show a message dialog whose dismiss listener receives this
 * object.
 */
package app.editor;

import app.dialog.DialogHelper;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import resources.CommonStringRes;
import resources.StringIds;
import resources.ViewIds;

import com.quasatro.core.entities.RatingPolicyDefinition;

class PolicyMenuListener implements PopupMenu.OnMenuItemClickListener{

    /**
     * False when the provider reports the policy as not editable; only edit and delete are blocked
     * by it.
     */
    final boolean canModify;
    final FragmentActivity activity;
    final int position;
    /**
     * Kept as given; the edit and duplicate branches re-read the row from the adapter by position
     * instead.
     */
    final RatingPolicyDefinition policy;
    final ScoringPolicyDialog dialog;

    PolicyMenuListener(ScoringPolicyDialog dialog, boolean canModify, FragmentActivity activity, int position, RatingPolicyDefinition item) {
        this.dialog = dialog;
        this.canModify=canModify;
        this.activity=activity;
        this.position=position;
        this.policy=item;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // This check runs first, so a locked policy never reaches the editor or the delete
        // confirmation; duplicate and reorder still work.
        if(!canModify && (item.getItemId()==ViewIds.editItem || item.getItemId()==ViewIds.deleteItem)) {

            this.dialog.dismiss();
            DialogHelper.buildDialog(activity, CommonStringRes.dialogTitle, activity.getString(StringIds.lockedPolicyTitle)+"!", activity.getString(StringIds.lockedPolicyMessage), new String[]{activity.getString(StringIds.okLabel)}, null).setDismissListener(new DismissAfterDeleteWarning(this));
            return true;
        }

        if (item.getItemId() == ViewIds.editItem) {

            this.dialog.openEditor(this.dialog.adapter.getItem(position));

        } else if (item.getItemId() == ViewIds.duplicateItem) {

            RatingPolicyDefinition copy=this.dialog.adapter.getItem(position);
            // The copy keeps every setting but its title, and the editor is relabelled to save it
            // as a copy.
            copy=copy.buildUpon().setTitle(null).build();
            this.dialog.openEditor(copy)
                    .setPositiveText(this.dialog.getString(StringIds.saveCopyLabel))
                    .setInputHint(this.dialog.getString(StringIds.copyHint));


        } else if(item.getItemId()==ViewIds.deleteItem) {

            this.dialog.dismiss();
            // The delete button comes first and cancel second; DeleteConfirmListener receives the
            // button clicks.
            DialogHelper.buildDialog(activity, CommonStringRes.dialogTitle, "Delete scoring policies", "You are about to delete the selected scoring policy. By continuing this scoring policy will be permanently deleted.", new String[]{this.dialog.getString(StringIds.deleteLabel),this.dialog.getString(StringIds.cancelLabel)}, new DeleteConfirmListener(this)).setDismissListener(new DismissAfterDeleteConfirm(this));
        }
        else if (item.getItemId()==ViewIds.reorderItem){
            this.dialog.dismiss();
            DialogHelper.buildMessage(activity, CommonStringRes.dialogTitle, "Reorder scoring policies", "To reorder available scoring policies, just make a long click on the item you are willing to reorder, then drag up or down to proceed to the reordering").setDismissListener(new DismissAfterReorderHint(this));
        }

        // Every branch except the locked warning returns false.
        return false;
    }
}
