/*
 * Builds and shows a text-input dialog whose OK action hands the typed string to a
 * CompletionListener. The static show overloads fill in defaults (no icon, localized OK and Cancel
 * titles, no listener) and all funnel into the Object-icon show, which configures a fresh instance
 * and displays it, while create does the same setup without displaying. When the empty-input rule
 * is turned on before display, onShow attaches a TextWatcher that keeps the positive button
 * disabled while the field is empty. onEventButtonClicked delivers the field text only for the
 * positive button.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.CompletionListener;

import istat.android.base.tools.ToolKits;

public class InputDialog extends Dialog {
    public static InputDialog show(FragmentActivity activity, String title, String message, String inputText, String inputhint) {
        return show(activity, null, title, message, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputDialog show(FragmentActivity activity, String title, String message, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, null, title, message, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputDialog show(FragmentActivity activity, String icon, String title, String message, String inputText, String inputhint) {
        return show(activity, icon, title, message, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputDialog show(FragmentActivity activity, String icon, String title, String message, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, icon, title, message, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputDialog show(FragmentActivity activity, String title, String message, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        return show(activity, null, title, message, inputText, inputhint, buttonsTitle, listener);
    }

    /**
     * The int icon is boxed to an Integer here, and its toString is all digits, so the target show
     * takes the resource-id branch.
     */
    public static InputDialog show(FragmentActivity activity, int icon, String title, String message, String inputText, String inputhint) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, message, inputText, inputhint, buttons, null);
    }

    public static InputDialog show(FragmentActivity activity, int icon, String title, String message, String inputText, String inputhint, CompletionListener<String> listener) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, message, inputText, inputhint, buttons, listener);
    }

    /**
     * The icon may be null for the default, anything whose toString is an integer resource id, or
     * else an image url.
     */
    public static InputDialog show(FragmentActivity activity, Object icon, String title, String message, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        InputDialog dialog = new InputDialog();
        dialog.listener = listener;
        // isInteger is tested on icon.toString(), so a String of digits takes the id branch just
        // as a boxed Integer does; only a non-numeric value reaches parseString.
        if (icon == null)
            dialog.setIcon(R.drawable.ic_action_white_edit);
        else if (ToolKits.WordFormat.isInteger(icon.toString()))
            dialog.setIcon(ToolKits.Word.parseInt(icon));
        else
            dialog.setIcon(ToolKits.Word.parseString(icon));
        dialog.setInputEnable(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputhint);
        // Titles map by position: index 0 is positive, 1 is negative and 2 is neutral, and entries
        // past the third are ignored; {"Save"} sets only the positive title, and null or an empty
        // array sets none here.
        if (buttonsTitle != null) {
            if (buttonsTitle.length > 0)
                dialog.setPositiveButtonTitle(buttonsTitle[0]);
            if (buttonsTitle.length > 1)
                dialog.setNegativeButtonTitle(buttonsTitle[1]);
            if (buttonsTitle.length > 2)
                dialog.setNeutralButtonTitle(buttonsTitle[2]);
        }
        dialog.show(activity, "QDialog");
        return dialog;
    }

    /**
     * Same setup as the displaying show, but with no activity and no display call, so the caller
     * must show the returned dialog; unlike the show overloads, no default button titles are
     * supplied when buttonsTitle is null.
     */
    public static InputDialog create(Object icon, String title, String message, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        InputDialog dialog = new InputDialog();
        dialog.listener = listener;
        if (icon == null)
            dialog.setIcon(R.drawable.ic_action_white_edit);
        else if (ToolKits.WordFormat.isInteger(icon.toString()))
            dialog.setIcon(ToolKits.Word.parseInt(icon));
        else
            dialog.setIcon(ToolKits.Word.parseString(icon));
        dialog.setInputEnable(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputhint);
        if (buttonsTitle != null) {
            if (buttonsTitle.length > 0)
                dialog.setPositiveButtonTitle(buttonsTitle[0]);
            if (buttonsTitle.length > 1)
                dialog.setNegativeButtonTitle(buttonsTitle[1]);
            if (buttonsTitle.length > 2)
                dialog.setNeutralButtonTitle(buttonsTitle[2]);
        }
        return dialog;
    }


    CompletionListener<String> listener;
    /**
     * Read only in onShow, so it must be set before the dialog is displayed for the watcher to be
     * attached.
     */
    boolean requireNotEmptyInputEnable = false;
    TextWatcher textValidator = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Enabled state follows length alone: "" disables the positive button and any
            // character, even a single space, enables it; nothing happens when getButton returns
            // null.
            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (button != null)
                button.setEnabled(s.length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    public InputDialog() {

    }

    public InputDialog setRequireNotEmptyInputEnable(boolean requireNotEmptyInputEnable) {
        if (isShowing()) {
            getInputEditText();
        }
        // Takes effect only on the next onShow; this call attaches no watcher to a dialog that is
        // already displayed.
        this.requireNotEmptyInputEnable = requireNotEmptyInputEnable;
        return this;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        // Superclass handling runs first; only the positive button reaches the listener, with the
        // edit text's current content, so cancel and neutral clicks report nothing.
        if (listener != null && which == DialogInterface.BUTTON_POSITIVE)
            listener.onComplete(getInputEditText().getText().toString());
    }

    @Override
    protected void onShow(View v) {
        super.onShow(v);
        EditText editText = getInputEditText();
        if (editText != null && requireNotEmptyInputEnable) {
            editText.addTextChangedListener(textValidator);
            // Calling onTextChanged by hand syncs the button with the preset text: an empty
            // inputText starts with the positive button disabled, and a non-empty one starts with
            // it enabled.
            textValidator.onTextChanged(editText.getText(), 0, 0, 0);
        }
    }
}
