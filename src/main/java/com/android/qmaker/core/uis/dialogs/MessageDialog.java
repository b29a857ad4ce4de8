/*
 * Shows a message with up to three titled buttons and no input field, and reports which button was
 * pressed. The single show sets a default info icon when none is given, displays the dialog, and
 * then applies the title, message and button titles.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.CompletionListener;

import istat.android.base.tools.ToolKits;

public class MessageDialog extends Dialog {
    public static MessageDialog show(FragmentActivity activity, Object icon, String title, String message, String[] buttonsTitle, CompletionListener<Integer> listener) {
        MessageDialog dialog = new MessageDialog();
        dialog.listener = listener;
        // Same icon rule as the input dialogs, but with the info drawable as the default.
        if (icon == null)
            dialog.setIcon(R.drawable.ic_action_white_info);
        else if (ToolKits.WordFormat.isInteger(icon.toString()))
            dialog.setIcon(ToolKits.Word.parseInt(icon));
        else
            dialog.setIcon(ToolKits.Word.parseString(icon));
        dialog.setInputEnable(false);
        dialog.show(activity, "QDialog");
        dialog.setTitle(title);
        dialog.setMessage(message);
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

    CompletionListener<Integer> listener;

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);
        // Every button is reported, not only the positive one: which carries the DialogInterface
        // constant, such as BUTTON_POSITIVE (-1) or BUTTON_NEGATIVE (-2).
        if (listener != null)
            listener.onComplete(which);
    }
}
