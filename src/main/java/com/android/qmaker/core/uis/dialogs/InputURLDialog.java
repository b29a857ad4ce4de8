/*
 * Shows an input dialog for a URL and, when the field starts empty, pre-fills it from the
 * clipboard if the clipboard text is a link. The static show overloads supply a default icon and
 * localized OK and Cancel titles, then funnel into the Object-icon show, which sets up and
 * displays a fresh instance. onRefresh does the clipboard check and selects the pasted text.
 * onEventButtonClicked passes the input text to the listener only on the positive button.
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

public class InputURLDialog extends Dialog {
    public static InputURLDialog show(FragmentActivity activity, String title, String inputText, String inputhint) {
        return show(activity, null, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputURLDialog show(FragmentActivity activity, String title, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, null, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputURLDialog show(FragmentActivity activity, String icon, String title, String inputText, String inputhint) {
        return show(activity, icon, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static InputURLDialog show(FragmentActivity activity, String icon, String title, String inputText, String inputhint, CompletionListener<String> completionListener) {
        return show(activity, icon, title, inputText, inputhint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }

    public static InputURLDialog show(FragmentActivity activity, String title, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        return show(activity, null, title, inputText, inputhint, buttonsTitle, listener);
    }

    public static InputURLDialog show(FragmentActivity activity, int icon, String title, String inputText, String inputhint) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, inputText, inputhint, buttons, null);
    }

    public static InputURLDialog show(FragmentActivity activity, int icon, String title, String inputText, String inputhint, CompletionListener<String> listener) {
        String[] buttons = {activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)};
        return show(activity, icon, title, inputText, inputhint, buttons, listener);
    }

    /**
     * Same icon rule and positional button titles as the other input dialogs; no message is set
     * here.
     */
    public static InputURLDialog show(FragmentActivity activity, Object icon, String title, String inputText, String inputhint, String[] buttonsTitle, CompletionListener<String> listener) {
        InputURLDialog dialog = new InputURLDialog();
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


    public InputURLDialog() {

    }

    @Override
    protected void onRefresh(View v) {
        // A preset or already typed value is never overwritten by clipboard content.
        if (!TextUtils.isEmpty(getInputText()))
            return;
        ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clipboardManager.hasPrimaryClip()) {
            // getText() is null for a clip item with no text, and the + "" turns that into the
            // four letters null, which then fails the pattern below.
            String text = clipboardManager.getPrimaryClip().getItemAt(0).getText() + "";
            // matches() needs the whole string to fit: a scheme of http, https, ftp or file, then
            // ://, then at least one allowed character, with a last character that is not ? ! : ,
            // . or ;. A link copied with a trailing period or containing any space is therefore
            // rejected.
            if (!TextUtils.isEmpty(text) && text.matches("^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                setInputText(text);
                // Select-all is both requested for focus and run once after a 50 ms post, so the
                // pasted link shows highlighted and typing replaces it.
                getInputEditText().setSelectAllOnFocus(true);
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
        // Only the positive button reaches the listener, which gets getInputText(); cancel and
        // neutral clicks report nothing.
        if (listener != null && which == DialogInterface.BUTTON_POSITIVE)
            listener.onComplete(getInputText());
    }

}
