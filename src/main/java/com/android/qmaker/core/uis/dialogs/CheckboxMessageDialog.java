/*
 * Shows a message dialog with an extra checkbox and reports, as one integer, which button was
 * pressed and whether the box was ticked. show configures a new instance and keeps the listener.
 * On a button click, onEventButtonClicked packs the checkbox bit and the button code together and
 * hands them to that listener.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.CompletionListener;

import istat.android.base.tools.ToolKits;

public class CheckboxMessageDialog extends Dialog {
    /**
     * Button codes are the absolute values of DialogInterface's BUTTON_POSITIVE, BUTTON_NEGATIVE
     * and BUTTON_NEUTRAL (-1, -2, -3), so they fit in the two low bits; RESULT_CHECKED uses its
     * own bit and never overlaps them.
     */
    public static final int RESULT_STATE_BUTTON_POSITIVE = 0x1;
    public static final int RESULT_STATE_BUTTON_NEGATIVE = 0x2;
    public static final int RESULT_STATE_BUTTON_NEUTRAL = 0x3;
    public static final int RESULT_CHECKED = 0x8;
    CompletionListener<Integer> listener;


    public static CheckboxMessageDialog show(
            FragmentActivity activity
            , Object icon
            , String title
            , String message
            , String messageVariable
            , String[] buttons
            , CompletionListener<Integer> listener
    ) {
        CheckboxMessageDialog dialog = new CheckboxMessageDialog();
        dialog.listener = listener;
        if (icon == null) dialog.setIcon(R.drawable.ic_action_white_info);
        else if (ToolKits.WordFormat.isInteger(icon.toString())) dialog.setIcon(ToolKits.Word.parseInt(icon));
        else dialog.setIcon(ToolKits.Word.parseString(icon));

        // No text field and no automatic keyboard; the checkbox label is the messageVariable text.
        dialog.setInputEnable(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.setCheckBoxEnable(true);
        dialog.setCheckBoxTextActionable(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setCheckBoxTextMessage(messageVariable);

        if (buttons != null) {
            if (buttons.length > 0) dialog.setPositiveButtonTitle(buttons[0]);
            if (buttons.length > 1) dialog.setNegativeButtonTitle(buttons[1]);
            if (buttons.length > 2) dialog.setNeutralButtonTitle(buttons[2]);
        }

        dialog.show(activity, "QDialog");
        return dialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {

        super.onEventButtonClicked(dialog, which);
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing() && listener != null) {
            // Example: box ticked and negative button (which = -2) gives 8 | 2 = 10; nothing is
            // reported once the activity is gone or finishing.
            int state = getInputCheckBox().isChecked() ? RESULT_CHECKED : 0;
            listener.onComplete(state | Math.abs(which));
        }
    }
}
