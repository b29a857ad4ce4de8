/*
 * Lets the user pick an IconItem by typing its title into an autocomplete field or choosing it
 * from a popup menu, then shows that item's description and icon and reports the choice.
 * onDialogReady loads the items from itemProvider once, fills a lowercase title map, the dropdown
 * adapter and the popup menu, and only then registers the dialog as text watcher. Each edit goes
 * through afterTextChanged, which either calls selectItem for an exact title match or resets the
 * message, icon and text colour. The positive button hands a matched item to completeListener, or
 * hands the typed text to the subclass's onTitleEntered when nothing matches.
 */
package app.dialogs;

import app.R;

import app.callback.Callback2;
import app.callbacks.ItemProvider;

import app.dialog.MessageDialog;

import app.events2.ImageLoader;

import app.util.ScaledImageListener;

import app.util2.StringUtils;
import app.util2.StringUtils2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import androidx.appcompat.widget.PopupMenu;

import com.quasatro.core.interfaces.Describable;
import com.quasatro.core.interfaces.IconItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

abstract class AutoCompleteItemDialog extends MessageDialog implements TextWatcher, AdapterView.OnItemSelectedListener, ImageLoader.ImageLoadListener {

    View iconView;
    Callback2 completeListener;
    int textColor;
    /**
     * Items returned by itemProvider; their list positions double as popup menu item ids, so the
     * order must not change after onDialogReady.
     */
    List items;
    /**
     * Keys are lowercased titles, so two titles that differ only in case share one key and the
     * later item in the list wins.
     */
    HashMap itemsByTitle;
    AutoCompleteTextView autoCompleteView;
    TextView descriptionView;
    /**
     * Captured by the first setMessage call and restored whenever the typed text stops matching an
     * item.
     */
    String defaultTitle;
    ItemProvider itemProvider;
    IconItem selectedItem;
    Object defaultIcon;
    /**
     * toString hash of the first non-null item passed to setSelectedItem; 0 means no baseline has
     * been captured.
     */
    protected int selectedHash;
    final int maxDescriptionLength = 160;

    AutoCompleteItemDialog() {
        items = new ArrayList<>();
        itemsByTitle = new LinkedHashMap<>();
        textColor = 0;
        selectedHash = 0;
    }

    /**
     * Punctuation is added before truncating, so in short mode the 160-character cap applies to
     * the punctuated text; the result goes through the overridden setMessage.
     */
    private void showDescription(String text, boolean shortMode) {
        text = StringUtils2.ensureEndsWithPunctuation(text, "");
        if (shortMode) text = StringUtils2.truncate(text, maxDescriptionLength);
        setMessage(text);
    }

    /**
     * Chooses how to load by the value's form: a Drawable is set directly, an all-digit string
     * above 0 is loaded as a resource id, and any other non-empty string is loaded as a URL;
     * nothing happens without a dialog_icon view or with a null value.
     */
    private void loadIcon(Object obj) {
        View view = getDialogView();
        ImageView imageView = view.findViewById(app.base.R.id.dialog_icon);
        if (imageView == null || obj == null) return;

        if (obj instanceof Drawable)
            imageView.setImageDrawable((Drawable) obj);
        else if (TextUtils.isDigitsOnly(obj.toString()) && StringUtils2.toInt(obj) > 0)
            getImageLoader().loadResource(StringUtils2.toInt(obj), imageView, this);
        else if (!TextUtils.isEmpty(String.valueOf(obj)) && getImageLoader() != null) {
            // Converts the icon dimension from pixels to density-independent units and subtracts
            // 8, e.g. 96 px at density 2.0 gives 48 - 8 = 40.
            int size = (int) (getResources().getDimensionPixelSize(app.base.R.dimen.dialog_icon_size) / getResources().getDisplayMetrics().density) - 8;
            getImageLoader().loadUrl(String.valueOf(obj), imageView, new ScaledImageListener(size, this));
        }
    }

    /**
     * A description over 160 characters is shown truncated with the show-more toggle visible; a
     * shorter one is shown in full with the toggle gone; a blank one brings back defaultTitle.
     */
    private void selectItem(IconItem item) {
        this.selectedItem = item;

        if (!TextUtils.isEmpty(StringUtils.trimToString(item.getDescription()))) {
            boolean shortMode = item.getDescription().length() > maxDescriptionLength;
            showDescription(item.getDescription() + "", shortMode);
            descriptionView.setVisibility(shortMode ? View.VISIBLE : View.GONE);

        } else {
            setMessage(defaultTitle);
            descriptionView.setVisibility(View.GONE);
        }
        autoCompleteView.dismissDropDown();
        getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.text_select6);
        // Falls back to defaultIcon when the item has no icon URI, so a previous item's icon never
        // lingers.
        if (!TextUtils.isEmpty(item.getIconUri())) {
            setIconText(item.getIconUri());
        } else {
            setIcon(defaultIcon);
        }
        onItemChanged(item);
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable error) {
        return false;
    }


    public IconItem getSelectedItem() {
        return this.selectedItem;
    }

    /**
     * The keyboard opens with the dialog only when input focus is requested; in both modes the
     * window resizes for it, and touches outside never dismiss the dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        if (isFocusInput())
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        else
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public boolean onLoadSucceeded(ImageLoader.ImageLoadTarget target, Bitmap b) {
        return false;
    }




    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    protected void onItemConfirmed(IconItem item) {


    }

    /**
     * The positive button is hidden and the negative button reads close while the item's toString
     * hash equals selectedHash, so re-choosing the preselected item offers nothing to confirm.
     */
    protected void onItemChanged(IconItem item) {
        autoCompleteView.dismissDropDown();
        if (item != null) {
            boolean selected = item.toString().hashCode() != selectedHash;
            if (getButton(DialogInterface.BUTTON_POSITIVE) != null)
                getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(selected ? View.VISIBLE : View.GONE);
            setNegativeText(getString(selected ? R.string.text_cancel : R.string.text_close22));
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Receives the trimmed text, in its typed case, when the positive button is pressed with no
     * matching item.
     */
    protected abstract void onTitleEntered(String item);

    /**
     * Hook for blank input; by default only relabels the negative button.
     */
    protected void showEmptyState() {
        setNegativeText(getString(R.string.text_ok6));
    }

    protected void onTextEdited(Editable s) {
        setNegativeText(getString(R.string.text_cancel));
    }


    /**
     * Runs on every edit, including text set programmatically by the popup menu, and keeps
     * selectedItem in step with the field.
     */
    @Override
    public void afterTextChanged(Editable editable) {

        boolean empty = editable == null || TextUtils.isEmpty(String.valueOf(editable).trim());

        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(empty ? View.GONE : View.VISIBLE);
        if (!empty) {
            // Narrows the dropdown by the positive button's width plus 10 pixels.
            autoCompleteView.setDropDownWidth(autoCompleteView.getWidth() - getButton(DialogInterface.BUTTON_POSITIVE).getWidth() - 10);
            String value = String.valueOf(editable).trim().toLowerCase();
            // Lookup is on the lowercased and trimmed text, so trailing spaces do not prevent a
            // match.
            if (itemsByTitle.containsKey(value)) {

                IconItem item = (IconItem) itemsByTitle.get(value);
                // Restores the colour captured in onDialogReady, undoing the unmatched colour set
                // below.
                autoCompleteView.setTextColor(textColor);
                selectItem(item);

            } else {
                // Clearing selectedItem makes the positive button route the typed text to
                // onTitleEntered instead of completeListener.
                selectedItem = null;
                loadIcon(defaultIcon);
                getMessageView().setText(defaultTitle);
                autoCompleteView.setTextColor(getResources().getColor(R.color.text_unmatched));
                // INVISIBLE rather than GONE keeps the toggle's space, so the layout does not jump
                // while typing.
                descriptionView.setVisibility(View.INVISIBLE);
                getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.text_confirm);
                onTextEdited(editable);
            }

        } else {
            selectedItem = null;
            showEmptyState();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    /**
     * The icon background is marked selected only when permission was granted and the target text
     * is not all digits.
     */
    public void onTargetSelected(ImageLoader.ImageLoadTarget imageLoadTarget, boolean grantedPermission) {
        imageLoadTarget.view.setBackgroundResource(grantedPermission && !TextUtils.isDigitsOnly(imageLoadTarget.text) ? R.drawable.bg_icon_selected : R.drawable.bg_icon_default);
    }

    /**
     * Only the first non-null item sets selectedHash, so later calls change the selection but not
     * the baseline; calling this before onDialogReady makes the field start with the item's title.
     */
    public void setSelectedItem(IconItem doc) {
        this.selectedItem = doc;
        if (doc != null && this.selectedHash == 0)
            this.selectedHash = doc.toString().hashCode();
    }

    /**
     * Does not call the superclass; when an item is matched but completeListener is null, neither
     * onItemConfirmed nor the listener runs.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, final int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            if (selectedItem == null) {
                onTitleEntered(autoCompleteView.getText().toString().trim());
            } else if (completeListener != null) {
                onItemConfirmed(selectedItem);
                completeListener.onComplete(selectedItem);
            }
        }
    }

    public void setItemProvider(ItemProvider itemProvider) {
        this.itemProvider = itemProvider;
    }

    @Override
    public MessageDialog setMessage(String text) {
        if (defaultTitle == null) defaultTitle = text;
        return super.setMessage(text);
    }

    /**
     * May run more than once; the setup block is guarded by autoCompleteView being null, while
     * focus is requested on every call.
     */
    @Override
    protected void onDialogReady(View dialog) {
        super.onDialogReady(dialog);

        // defaultIcon prefers the icon text, then a non-zero icon resource, else stays null.
        if (defaultIcon == null)
            defaultIcon = iconText != null ? iconText : (iconResource != 0 ? (Object) iconResource : null);

        if (autoCompleteView == null) {
            // The positive button stays hidden until afterTextChanged sees non-blank text.
            getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
            ViewGroup autoCompleteLayout = dialog.findViewById(R.id.layout_autocomplete);
            autoCompleteView = (AutoCompleteTextView) (dialog.findViewById(R.id.input_title));
            descriptionView = autoCompleteLayout.findViewById(R.id.description_toggle);
            textColor = autoCompleteView.getCurrentTextColor();
            iconView = dialog.findViewById(R.id.dropdown_icon);

            // itemProvider must be set before the dialog is ready; it is queried only once per
            // dialog instance.
            items = itemProvider.findAll();

            PopupMenu popup = new PopupMenu(getActivity(), iconView);

            if (items == null || items.isEmpty()) {
                iconView.setVisibility(View.INVISIBLE);
            } else {
                String[] titles = new String[items != null ? items.size() : 0];
                int pos = 0;
                for (Object entry : items) {
                    IconItem item = (IconItem) entry;
                    titles[pos] = item.getTitle();
                    // Menu item id and order are the list position, which the click handler uses
                    // to index items.
                    popup.getMenu().add(0, pos, pos, titles[pos]);
                    itemsByTitle.put(String.valueOf(titles[pos]).toLowerCase(), item);
                    pos++;
                }

                ArrayAdapter adapter = new ArrayAdapter(getActivity(), android.R.layout.simple_dropdown_item_1line, titles);
                // A threshold of 1 shows suggestions after the first typed character.
                autoCompleteView.setThreshold(1);
                autoCompleteView.setAdapter(adapter);
                autoCompleteView.setHint(inputHint);
                // Text is set before this dialog becomes the text watcher, so the prefill does not
                // trigger afterTextChanged; the selection is applied by selectItem further down
                // instead.
                autoCompleteView.setText(selectedItem != null ? selectedItem.getTitle() : "");
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {

                        int index = item.getItemId();
                        IconItem doc = (IconItem) items.get(index);
                        // Setting the title goes through afterTextChanged, which finds it in
                        // itemsByTitle and selects the item.
                        autoCompleteView.setText(doc.getTitle());
                        return false;
                    }
                });
                iconView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.show();
                    }
                });

                if (iconView != null)
                    iconView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.dropdown_icon_appear));
            }

            autoCompleteView.addTextChangedListener(this);
            autoCompleteView.setOnItemSelectedListener(this);

            // Toggles between the shortened and the full description
            View.OnClickListener onDescriptionListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Describable it = selectedItem;
                    if (it != null && !StringUtils.isBlank(it.getDescription())) {
                        // A message longer than 163 characters is taken to be the full
                        // description, so it is truncated and the label becomes show more;
                        // otherwise the full text is shown with show less. A 300-character
                        // description shown in full gives 297 > 160, so it is truncated.
                        boolean shortMode = getMessageView().getText().length() - 3 > maxDescriptionLength;
                        showDescription("" + selectedItem.getDescription(), shortMode);
                        descriptionView.setText(shortMode ? R.string.text_showmore : R.string.text_showless);
                    }

                }
            };
            descriptionView.setOnClickListener(onDescriptionListener);
            getMessageView().setOnClickListener(onDescriptionListener);

            if (selectedItem != null) {
                selectItem(selectedItem);
                // Overrides the toggle visibility set by selectItem, this time measuring the
                // trimmed description.
                descriptionView.setVisibility(StringUtils.trimmedLength(selectedItem.getDescription()) > maxDescriptionLength ? View.VISIBLE : View.GONE);
            }
        }

        if (isFocusInput())
            autoCompleteView.requestFocus();
    }

    @Override
    protected void onDialogShown(View dialog) {
        super.onDialogShown(dialog);
    }



    /**
     * Resets the icon background before each load; onTargetSelected may later change it.
     */
    @Override
    public boolean onStart(ImageLoader.ImageLoadTarget target) {
        target.view.setBackgroundResource(R.drawable.bg_icon_default);
        return false;
    }

}
