/*
 * Edits the title and description of an EditableIconItem through working copies and writes them
 * back only when the positive button is pressed. setEditableItem records the starting values, and
 * onDialogReady attaches watchers that trim each field into editedTitle or editedDescription. The
 * title watcher asks itemCallbackProvider for an item with the same title and hides the positive
 * button when that item has a different id. onFieldChanged compares both copies with the recorded
 * values to label the negative button ok or cancel. On confirm the item is updated and passed to
 * onItemSaved, the provider's save and completeListener in that order.
 */
package app.dialogs;

import app.R;

import app.callback.Callback2;
import app.callbacks.ItemCallbackProvider;

import app.dialog.MessageDialog;

import app.util2.StringUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

abstract class EditableItemDialog extends MessageDialog {


    EditableIconItem editableItem;
    Callback2 completeListener;

    String editedTitle;
    String editedDescription;
    String hintText;
    int maxTitleLength;
    int maxDescriptionLength;
    String duplicateError;
    String originalDescription;
    String originalTitle;
    ItemCallbackProvider itemCallbackProvider;

    EditableItemDialog() {
        // Both limits start at 50; only setMaxTitleLength changes one of them here.
        maxDescriptionLength = maxTitleLength = 50;
        duplicateError = "Error Collision";
        // Starting with empty strings keeps the equals calls in onFieldChanged from failing on
        // null originals.
        originalDescription = originalTitle = "";
    }

    public EditableIconItem getEditableItem() {
        return editableItem;
    }

    /**
     * Returns null until the dialog view exists.
     */
    public EditText getTitleField() {
        if (getDialogView() == null) return null;
        return getDialogView().findViewById(R.id.input_title);
    }


    /**
     * Leaves the base class's soft-input mode untouched when input focus is requested.
     */
    @Override
    public Dialog onCreateDialog(Bundle b) {
        Dialog dialog = super.onCreateDialog(b);
        if (!isFocusInput())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        return dialog;
    }

    public void setDuplicateError(String error) {
        this.duplicateError = error;
    }

    /**
     * The description is trimmed before it is stored; originals are overwritten only by non-null
     * values, and a null item leaves the previous working copies. Call before onDialogReady so the
     * description field is prefilled.
     */
    public void setEditableItem(EditableIconItem editableItem) {
        this.editableItem = editableItem;
        if (editableItem != null) {
            editedTitle = editableItem.getTitle();
            editedDescription = StringUtils.trimToString(editableItem.getDescription());
            if (editedDescription != null) originalDescription = editedDescription;
            if (editedTitle != null) originalTitle = editedTitle;
        }

    }

    public void setItemCallbackProvider(ItemCallbackProvider itemCallbackProvider) {
        this.itemCallbackProvider = itemCallbackProvider;
    }

    /**
     * The negative button reads ok only when both trimmed working copies equal their originals;
     * e.g. original title Notes and typed Notes followed by a space compare equal after trimming.
     */
    protected void onFieldChanged(String fieldName, Object value) {
        boolean notChanged = originalDescription.equals(editedDescription) && originalTitle.equals(this.editedTitle);
        setNegativeText(getString(notChanged ? R.string.text_ok6 : R.string.text_cancel));
    }

    /**
     * Sets the title field's text, not its hint; hintText is applied as the hint later in
     * onDialogShown and as the description hint in onDialogReady.
     */
    public void setTitleText(String titlePrompt) {
        hintText = titlePrompt;
        if (getTitleField() != null)
            getTitleField().setText(titlePrompt);
    }

    protected abstract void onItemSaved(EditableIconItem item);

    public void setMaxTitleLength(int maxChars) {
        this.maxTitleLength = maxChars;
    }

    /**
     * Does nothing without completeListener; an empty description is stored as a single space, and
     * onItemSaved and the listener receive editableItem even when it is null.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        if (completeListener != null && which == DialogInterface.BUTTON_POSITIVE) {
            if (editableItem != null) {
                editableItem.setTitle(editedTitle);
                editableItem.setDescription(TextUtils.isEmpty(editedDescription) ? " " : editedDescription);
            }

            onItemSaved(editableItem);
            if (itemCallbackProvider != null)
                itemCallbackProvider.save(editableItem);
            completeListener.onComplete(editableItem);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDialogReady(View dialog) {

        final EditText editDescription = dialog.findViewById(R.id.input_description);
        final EditText editTitleBox = dialog.findViewById(R.id.input_title);


        editDescription.setHint(hintText);
        // The description field is filled only for an existing item; the title field is not filled
        // here.
        if (editableItem != null)
            editDescription.setText(editedDescription);


        editDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                // An empty field yields an empty string; any other text is trimmed before
                // comparison.
                editedDescription = text != null && TextUtils.isEmpty(text) ? "" : String.valueOf(text).trim();
                onFieldChanged("description", editedDescription);
            }
        });

        editTitleBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable text) {
                editedTitle = String.valueOf(text).trim();

                if (text != null && !TextUtils.isEmpty(editedTitle)) {

                    // itemCallbackProvider must be set before the user edits the title.
                    EditableIconItem found = (EditableIconItem) itemCallbackProvider.findByTitle(editedTitle, true);

                    // With no editable item, a non-blank title skips the duplicate check and
                    // leaves the positive button unchanged.
                    if (editableItem != null) {
                        if (found != null) {
                            // Another item already uses this title
                            if (!((IDHolder) editableItem).getId().equals(((IDHolder) found).getId())) {

                                editTitleBox.setError(duplicateError);
                                setPositiveVisible(false);
                            } else {
                                editTitleBox.setError(null);
                                setPositiveVisible(true);
                            }

                            // Finding the item's own title clears the error and shows the button.
                            onFieldChanged("title", editedTitle);
                            return;
                        }

                        // No item uses this title, so it is free to take.
                        setPositiveVisible(true);
                    }
                } else {
                    // A blank title hides the positive button.
                    setPositiveVisible(false);
                }

                onFieldChanged("title", editedTitle);

            }
        });


    }

    /**
     * The title field's hint is set only once the dialog is shown.
     */
    @Override
    protected void onDialogShown(View dialog) {
        super.onDialogShown(dialog);
        getTitleField().setHint(hintText);
    }
}
