/*
 * Lets the user pick an item from a repository, either by typing its title with autocomplete or by
 * choosing it from a popup menu, and shows the chosen item's description and icon. The first
 * onRefresh builds the widgets, loads the items and fills a lower-cased title map. After that,
 * afterTextChanged drives selection: an exact case-insensitive, trimmed match goes through
 * notifyItemSelected and the onItemSelected hook, and any other text resets the dialog and
 * relabels the positive button as a create action. setItemRepository must be called before the
 * first refresh. A positive click reports the matched item to the listener, or passes the typed
 * text to onRequestForCreateItem.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.Repository;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.RoundImageLoadCallback;
import com.solrozo.qcm.R;
import com.quasatro.core.interfaces.IconItem;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

abstract class IconItemChooserDialog<T extends IconItem> extends Dialog implements TextWatcher, AdapterView.OnItemSelectedListener, ImageLoader.LoadCallback {
    /**
     * Descriptions longer than this many characters are shortened, and the detail toggle lets the
     * user expand them.
     */
    final int MAX_DESCRIPTION_LENGTH = 160;
    /**
     * Holds the first message ever set, and is restored whenever the typed text matches no item.
     */
    String promptMessage;
    /**
     * Fallback icon, taken from the dialog's icon on the first refresh and reapplied when an item
     * has no icon URI or the text matches nothing.
     */
    Object initialIcon;
    AutoCompleteTextView editTextInput;
    TextView detailToggleView;
    Repository<T> itemRepository;
    CompletionListener<T> listener;
    List<T> itemList = new ArrayList<>();
    /**
     * Keyed by lower-cased title, so titles that differ only in case collide, and put keeps only
     * the later item.
     */
    HashMap<String, T> idItemMap = new LinkedHashMap<>();
    View dropDown;
    /**
     * Original input text colour, restored when the text matches an item again.
     */
    int textColor = 0;
    /**
     * The matched item, or null while the typed text matches no title.
     */
    T mItem;

    IconItemChooserDialog() {
    }

    @Override
    public Dialog setMessage(String message) {
        // Only the first call is recorded, so later messages such as item descriptions never
        // replace the prompt.
        if (promptMessage == null) {
            promptMessage = message;
        }
        return super.setMessage(message);
    }

    public void setItemRepository(Repository<T> itemRepository) {
        this.itemRepository = itemRepository;
    }

    @Override
    protected void onRefresh(View dialogDecorView) {
        super.onRefresh(dialogDecorView);
        if (initialIcon == null) initialIcon = icon;
        // Widgets are set up only once; later refreshes only handle focus.
        if (editTextInput == null) {
            // Stays hidden until afterTextChanged sees non-blank text.
            getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            ViewGroup layout_content = dialogDecorView.findViewById(R.id.layout_content);
            editTextInput = dialogDecorView.findViewById(R.id.editTextInput);
            detailToggleView = layout_content.findViewById(R.id.detail_toggler);
            textColor = editTextInput.getCurrentTextColor();
            dropDown = dialogDecorView.findViewById(R.id.viewDropDown);
            // A null or empty result hides the drop-down button in the else branch below.
            itemList = itemRepository.findAll();


            final PopupMenu popupMenu = new PopupMenu(getActivity(), dropDown);
            if (itemList != null && !itemList.isEmpty()) {
                final String[] items = itemList != null ? new String[itemList.size()] : new String[0];
                int i = 0;
                for (T it : itemList) {
                    items[i] = it.getTitle();
                    // The menu item id is the item's index in itemList, which the click listener
                    // uses to look it up; for example, the third item gets id 2.
                    popupMenu.getMenu().add(0, i, i, items[i]);
                    idItemMap.put(String.valueOf(items[i]).toLowerCase(), it);
                    i++;
                }
                ArrayAdapter arrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_dropdown_item_1line, items);
                // Suggestions appear after a single typed character.
                editTextInput.setThreshold(1);
                editTextInput.setAdapter(arrayAdapter);
                editTextInput.setHint(inputHint);
                // This runs before the watcher is registered, so it does not trigger selection;
                // the explicit notifyItemSelected call further down does that instead.
                editTextInput.setText(mItem != null ? mItem.getTitle() : "");
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int index = item.getItemId();
                        IconItem iconItem = itemList.get(index);
                        // By the time the menu is shown the watcher is registered, so setting the
                        // text runs afterTextChanged, which performs the match and the selection.
                        editTextInput.setText(iconItem.getTitle());
                        return false;
                    }
                });
                dropDown.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popupMenu.show();
                    }
                });
                if (dropDown != null) {
                    dropDown.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.blink_look_at_me));
                }
            } else {
                dropDown.setVisibility(View.INVISIBLE);
            }
            editTextInput.addTextChangedListener(this);
            editTextInput.setOnItemSelectedListener(this);

            View.OnClickListener detailClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItem != null && !TextUtils.isTrimEmpty(mItem.getDescription())) {
                        // A message longer than 163 characters counts as the full description, so
                        // the click shortens it; otherwise the full text is shown. For example,
                        // with a 200-character description fully shown, 197 > 160, so it is
                        // shortened and the label reads "read more".
                        boolean bShort = getMessageTextView().getText().length() - 3 > MAX_DESCRIPTION_LENGTH;
                        setMessage(String.valueOf(mItem.getDescription()), bShort);
                        detailToggleView.setText(bShort ? R.string.txt_read_more : R.string.txt_reduce);
                    }

                }
            };
            detailToggleView.setOnClickListener(detailClickListener);
            getMessageTextView().setOnClickListener(detailClickListener);
            if (mItem != null) {
                notifyItemSelected(mItem);
                // Overrides the visibility set in notifyItemSelected, basing it on the trimmed
                // length rather than the raw length.
                detailToggleView.setVisibility(TextUtils.trimLength(mItem.getDescription()) > MAX_DESCRIPTION_LENGTH ? View.VISIBLE : View.GONE);
            }
        }
        // Runs on every refresh, not only the first one.
        if (isInputAutoRequestFocus())
            editTextInput.requestFocus();


    }

    /**
     * A non-blank description becomes the message, shortened when it exceeds 160 characters;
     * otherwise the prompt comes back. The positive button reads OK, and the icon is the item's
     * URI or the initial icon.
     */
    private void notifyItemSelected(T item) {
        mItem = item;
        if (!android.text.TextUtils.isEmpty(TextUtils.trim(mItem.getDescription()))) {
            boolean bShort = mItem.getDescription().length() > MAX_DESCRIPTION_LENGTH;
            setMessage(mItem.getDescription() + "", bShort);
            detailToggleView.setVisibility(bShort ? View.VISIBLE : View.GONE);
        } else {
            setMessage(promptMessage);
            detailToggleView.setVisibility(View.GONE);
        }
        editTextInput.dismissDropDown();
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.action_ok);
        if (!android.text.TextUtils.isEmpty(item.getIconUri()))
            setIcon(item.getIconUri());
        else
            setIcon(initialIcon);
        onItemSelected(mItem);
    }

    protected void onItemSelected(T iconItem) {
        editTextInput.dismissDropDown();
        if (iconItem != null) {
            // An item whose toString hash equals the signature of the content given to setContent
            // counts as unchanged, so the positive button is hidden and the negative button reads
            // "validate". When no content was set the signature is 0, so almost any item counts as
            // updated.
            boolean isUpdated = iconItem.toString().hashCode() != contentSignature;
            if (getDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null)
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(isUpdated ? View.VISIBLE : View.GONE);
            setNegativeButtonTitle(getString(isUpdated ? R.string.action_cancel : R.string.action_validate));
        }
    }

    public void setMessage(String message, boolean bShort) {
        // Converts the message to sentence form before it is optionally cut to
        // MAX_DESCRIPTION_LENGTH.
        message = ToolKits.Word.toSentence(message, "");
        setMessage(bShort ? ToolKits.Word.shortWord(message, MAX_DESCRIPTION_LENGTH) : message);
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // A null mItem means the text matched no title, so the trimmed text is treated as a
            // request to create a new item.
            if (mItem == null) {
                onRequestForCreateItem(editTextInput.getText().toString().trim());
            } else {
                // Without a listener, neither the hook nor the completion is called.
                if (listener != null) {
                    onChooseResult(mItem);
                    listener.onComplete(mItem);
                }
            }

        }
    }

    /**
     * Hook run just before the listener receives the chosen item.
     */
    protected void onChooseResult(T mItem) {

    }


    protected abstract void onRequestForCreateItem(String text);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Text that is empty or only whitespace hides the positive button and clears the
        // selection.
        boolean invisible = s == null || android.text.TextUtils.isEmpty(String.valueOf(s).trim());
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(invisible ? View.GONE : View.VISIBLE);
        if (!invisible) {
            // Keeps the suggestion list clear of the positive button; for example, a 600-pixel
            // input with a 150-pixel button gives a width of 440.
            editTextInput.setDropDownWidth(editTextInput.getWidth()-getDialog().getButton(DialogInterface.BUTTON_POSITIVE).getWidth()-10);
            // Lower-cased and trimmed, so leading or trailing spaces do not prevent a match.
            String key = String.valueOf(s).trim().toLowerCase();
            if (idItemMap.containsKey(key)) {
                IconItem iconItem = idItemMap.get(key);
                this.editTextInput.setTextColor(textColor);
                notifyItemSelected((T) iconItem);
            } else {
                // Unmatched text clears the selection and restores the fallback icon, the prompt,
                // a highlight colour and the create label.
                mItem = null;
                applyIcon(initialIcon);
                getMessageTextView().setText(promptMessage);
                this.editTextInput.setTextColor(getResources().getColor(R.color.dark_blue));

                // INVISIBLE keeps the toggle's layout space, unlike GONE.
                detailToggleView.setVisibility(View.INVISIBLE);
                getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.action_create);
                onTextNotMatch(s);
            }
        } else {
            mItem = null;
            onTextEmpty();
        }

    }

    /**
     * Hook for text that matches no title; by default it labels the negative button "cancel".
     */
    protected void onTextNotMatch(Editable s) {
        setNegativeButtonTitle(getString(R.string.action_cancel));
    }

    /**
     * Hook for blank text; by default it labels the negative button "close".
     */
    protected void onTextEmpty() {
        setNegativeButtonTitle(getString(R.string.action_close));
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * A Drawable is set directly, and a digits-only value above zero is passed to the image loader
     * as a number. Any other non-empty value is loaded as a URI through a round-image callback. A
     * null icon or a missing image view leaves the view unchanged.
     */
    private void applyIcon(Object exerciseIcon) {
        ImageView imageView = getDialogDecorView().findViewById(R.id.imageViewIcon);
        if (imageView != null && exerciseIcon != null) {
            if (exerciseIcon instanceof Drawable) {
                imageView.setImageDrawable((Drawable) exerciseIcon);
            } else if (android.text.TextUtils.isDigitsOnly(exerciseIcon.toString()) && ToolKits.Word.parseInt(exerciseIcon) > 0) {
                getImageLoader().displayImage(ToolKits.Word.parseInt(exerciseIcon), imageView, this);

            } else if (!android.text.TextUtils.isEmpty(String.valueOf(exerciseIcon))) {
                if (getImageLoader() != null) {
                    // Converts the icon size from pixels to density-independent units; for
                    // example, 96 px at density 2 gives 48, and 40 is passed after subtracting 8.
                    float size = (getResources().getDimensionPixelSize(R.dimen.dialog_icon_size) / getResources().getDisplayMetrics().density);
                    getImageLoader().displayImage(String.valueOf(exerciseIcon), imageView,
                            new RoundImageLoadCallback((int) size - 8, this));
                }


            }
        }
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photo, Throwable error) {
        return false;
    }

    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photo, Bitmap loaded) {
        return false;
    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photo) {
        // Gives the image the plain round background while it loads.
        photo.imageView.setBackgroundResource(R.drawable.shape_round_smooth_green);
        return false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photo, boolean success) {

        // The padded background is used only when a non-numeric URL loaded successfully.
        photo.imageView.setBackgroundResource(success && !android.text.TextUtils.isDigitsOnly(photo.url) ? R.drawable.shape_round_smooth_green_padding4 : R.drawable.shape_round_smooth_green);
    }

    /**
     * toString hash of the first non-null content passed to setContent, or 0 if none was set;
     * onItemSelected compares against it.
     */
    protected int contentSignature = 0;

    public void setContent(T iconItem) {
        this.mItem = iconItem;
        if (iconItem != null && contentSignature == 0) {
            this.contentSignature = iconItem.toString().hashCode();
        }
    }

    public T getContent() {
        return mItem;
    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        android.app.Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The soft keyboard is forced visible when the input auto-requests focus and hidden
        // otherwise, and the window resizes in both cases.
        if (isInputAutoRequestFocus())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Touching outside does not dismiss the dialog, so a partly typed choice is not lost.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    protected void onShow(View dialogDecorView) {
        super.onShow(dialogDecorView);
    }
}
