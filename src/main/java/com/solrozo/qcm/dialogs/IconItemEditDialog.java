/*
 * Edits the title and description of an existing item. setContent copies the item's text into
 * working fields and remembers the original values. The watchers set up in onRefresh keep those
 * fields current, check the title against the repository for clashes with other items, and show or
 * hide the positive button. onItemPropertyChanged relabels the negative button "close" when both
 * values equal the originals and "cancel" otherwise. A positive click writes the fields back to
 * the item, runs onSubmitEdition, persists the item when a repository is set and notifies the
 * listener.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.ItemRepository;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.quasatro.core.interfaces.EditableIconItem;
import com.quasatro.core.interfaces.IDHolder;

import istat.android.base.tools.TextUtils;

abstract class IconItemEditDialog<T extends EditableIconItem & IDHolder & com.quasatro.core.interfaces.Itemizable> extends Dialog {
    CompletionListener<T> listener;
    T mItem;
    String title;
    String description;
    ItemRepository<T> itemRepository;
    /**
     * Both limits default to 50 characters.
     */
    int maxDescriptionLength = DEFAULT_MAX_DESCRIPTION_LENGTH;
    int maxTitleLength = DEFAULT_MAX_DESCRIPTION_LENGTH;
    final static int DEFAULT_MAX_DESCRIPTION_LENGTH = 50;
    final static String VAR_NAME_CHAR_COUNT = "%charCount";
    /**
     * Shown as the title field's error when another item already uses the typed title.
     */
    String collisionCautionMessage = "Error Collision";
    /**
     * Empty until setContent finds a non-null value; onItemPropertyChanged compares the current
     * text against these.
     */
    String originalDescription = "";
    String originalTitle = "";
    String inputDescriptionHint;

    public void setInputDescriptionHint(String inputDescriptionHint) {
        this.inputDescriptionHint = inputDescriptionHint;
        // The view exists only once the dialog has been created, and onShow and onRefresh apply
        // the hint again.
        if (getDescriptionEditText() != null)
            getDescriptionEditText().setHint(inputDescriptionHint);
    }

    public void setMaxDescriptionLength(int maxDescriptionLength) {
        this.maxDescriptionLength = maxDescriptionLength;
    }

    public void setMaxTitleLength(int maxTitleLength) {
        this.maxTitleLength = maxTitleLength;
    }

    public void setCollisionCautionMessage(String collisionCautionMessage) {
        this.collisionCautionMessage = collisionCautionMessage;
    }


    public void setDataRepository(ItemRepository<T> userRepository) {
        this.itemRepository = userRepository;
    }

    public void setContent(T decorable) {
        this.mItem = decorable;
        if (mItem != null) {
            this.title = mItem.getTitle();
            // The description is stored trimmed, while the title is kept exactly as the item
            // returns it.
            this.description = TextUtils.trim(mItem.getDescription());
            if (description != null)
                originalDescription = description;
            if (title != null)
                originalTitle = title;
        }
    }

    public T getContent() {
        return mItem;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        if (listener != null && which == DialogInterface.BUTTON_POSITIVE) {
            if (mItem != null) {
                mItem.setTitle(title);
                // A blank description is stored as a single space rather than as an empty string.
                mItem.setDescription(description != null && !android.text.TextUtils.isEmpty(description) ? description : " ");
            }
            // Runs even when mItem is null, so the hook, persist and the listener then receive
            // null.
            onSubmitEdition(mItem);
            if (itemRepository != null) {
                itemRepository.persist(mItem);
            }
            listener.onComplete(mItem);
        }
    }

    protected void onSubmitEdition(T mItem) {

    }


    public EditText getDescriptionEditText() {
        // Returns null until the dialog's view has been created.
        if (getDialogDecorView() == null) return null;
        return getDialogDecorView().findViewById(R.id.editTextInputDescription);
    }

    @Override
    protected void onShow(View dialogDecorView) {
        super.onShow(dialogDecorView);
        getDescriptionEditText().setHint(inputDescriptionHint);
    }

    @Override
    protected void onRefresh(View dialogDecorView) {
        final EditText editTextDescription = dialogDecorView.findViewById(R.id.editTextInputDescription);
        final EditText editTitle = dialogDecorView.findViewById(R.id.editTextInput);
        editTextDescription.setHint(inputDescriptionHint);

        if (mItem != null) {
            // Only the description field is filled here; the title field is not set by this
            // method.
            editTextDescription.setText(description);
        }

        editTextDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text becomes "", and anything else is trimmed.
                description = s != null && android.text.TextUtils.isEmpty(s) ? "" : String.valueOf(s).trim();
                onItemPropertyChanged("description", description);
            }
        });

        editTitle.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                title = String.valueOf(s).trim();
                if (s != null && !android.text.TextUtils.isEmpty(title)) {

                    // Needs setDataRepository to have been called, because any non-blank title
                    // queries the repository.
                    EditableIconItem item = itemRepository.findByTitle(title, true);
                    // With no item being edited, no collision check applies and the button is left
                    // as it is.
                    if (mItem != null) {
                        if (item != null) {
                            // A title is a collision only when it belongs to an item with a
                            // different id. Typing the item's own title clears the error and shows the button.
                            if (!mItem.getId().equals(((IDHolder) item).getId())) {
                                editTitle.setError(collisionCautionMessage);
                                setPositiveButtonVisible(false);
                            } else {
                                editTitle.setError(null);
                                setPositiveButtonVisible(true);
                            }
                            onItemPropertyChanged("title", title);
                            return;
                        } else setPositiveButtonVisible(true);
                    }

                } else {
                    // A blank title hides the positive button, so an empty title cannot be
                    // submitted.
                    setPositiveButtonVisible(false);
                }
                onItemPropertyChanged("title", title);
            }
        });
    }

    protected void onItemPropertyChanged(String pName, Object value) {
        // Values are compared after trimming; for example, an original "Math" and a typed "Math "
        // give "Math", so the button reads "close".
        setNegativeButtonTitle(getString(originalDescription.equals(description) && originalTitle.equals(title) ? R.string.action_close : R.string.action_cancel));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyboard is hidden only when the input does not request focus automatically;
        // otherwise the window's default input mode is kept.
        if (!isInputAutoRequestFocus())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }
}
