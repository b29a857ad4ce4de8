/*
 * Collects a web link through an input dialog, pre-filling an empty field from the clipboard when
 * the clipboard holds an http, https or ftp link. It mirrors the URL input dialog in the document,
 * except that its pattern has no file scheme, so a copied file link is not pasted. Static show
 * overloads add a default icon and localized OK and Cancel titles before reaching the Object-icon
 * show, which configures and displays a new instance. Only the positive button delivers the
 * entered text to the listener.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.CompletionListener;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

public class InputWebLinkDialog extends Dialog {
    public static InputWebLinkDialog show(FragmentActivity activity, String title, String inputText, String inputhint) {
        return show(activity, null, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, String title, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, null, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, String icon, String title, String inputText, String inputhint) {
        return show(activity, icon, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, String icon, String title, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, icon, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, String title, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        return show(activity, null, title, inputText, inputhint, buttonsTitle, listener);
    }

    /**
     * Boxing the int makes icon.toString() all digits, so the resource-id branch is taken.
     */
    public static InputWebLinkDialog show(FragmentActivity activity, int icon, String title, String inputText, String inputhint) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, inputText, inputhint, buttons, null);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, int icon, String title, String inputText, String inputhint, CompletionListener<String> listener) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, inputText, inputhint, buttons, listener);
    }

    public static InputWebLinkDialog show(FragmentActivity activity, Object icon, String title, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        InputWebLinkDialog dialog = new InputWebLinkDialog();
        dialog.listener = listener;
        if (icon == null)
            dialog.setIcon(R.drawable.ic_action_white_edit);
        else if (ToolKits.WordFormat.isInteger(icon.toString()))
            dialog.setIcon(ToolKits.Word.parseInt(icon));
        else
            dialog.setIcon(ToolKits.Word.parseString(icon));
        dialog.setInputEnable(true);
        dialog.setTitle(title);
        dialog.setInputText(inputText);
        dialog.setInputHint(inputhint);
        // Positions 0, 1 and 2 set the positive, negative and neutral titles; a two-entry array
        // leaves the neutral title untouched, and null skips all three.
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

    CompletionListener<String> listener;


    public InputWebLinkDialog() {

    }

    @Override
    protected void onRefresh(View v) {
        // Clipboard prefill runs only while the field is empty, so a preset inputText always wins.
        if (!TextUtils.isEmpty(getInputText()))
            return;
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager.hasPrimaryClip()) {
            // Only the first clip item is read; a non-text item yields null, which + "" turns into
            // the text null, and that fails the pattern.
            String text = clipboardManager.getPrimaryClip().getItemAt(0).getText() + "";
            // Full-string match: the scheme must be http, https or ftp, at least one allowed
            // character must follow ://, and the last one may not be ? ! : , . or ;. A link ending
            // in a comma or containing a space is not pasted.
            if (!TextUtils.isEmpty(text) && text.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                setInputText(text);
                getInputEditText().setSelectAllOnFocus(true);
                // The 50 ms post defers selectAll until after this refresh returns, backing up
                // setSelectAllOnFocus so the pasted link is highlighted for replacement.
                v.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getInputEditText().selectAll();
                    }
                }, 50);
            }
        }
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        // Cancel and neutral clicks are not reported; the positive button hands over
        // getInputText() after the superclass has handled the click.
        if (listener != null && which == DialogInterface.BUTTON_POSITIVE)
            listener.onComplete(getInputText());
    }

}
