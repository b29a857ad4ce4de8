package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

import com.solrozo.qcm.R;

/**
 * A message dialog that reports the user's choice to completeCallback: with the input shown, the
 * positive button reports the typed text and the other buttons report nothing; without input, each
 * button reports its code.
 */
public class ChoiceDialog extends MessageDialog {

    Callback completeCallback;

    /**
     * Built but not shown: the caller shows it with showSafely. A non-null hint shows the input.
     */
    public static ChoiceDialog create(Object icon, String title, String message, String note, String hint, String[] buttons, Callback callback) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.completeCallback = callback;
        if (icon == null)
            dialog.setIconResource(R.drawable.dialog_icon);
        else
            dialog.setIcon(icon);
        dialog.setTitle3(title);
        dialog.setMessage(message);
        dialog.setNoteText(note);
        dialog.setInputVisible(hint != null);
        dialog.setInputHint(hint);
        dialog.setButtonTexts(buttons);
        return dialog;
    }

    public static ChoiceDialog create(FragmentActivity activity, Object icon, String title, String message, String note, String hint, String[] buttons, Callback callback) {
        ChoiceDialog dialog = create(icon, title, message, note, hint, buttons, callback);
        dialog.showSafely(activity, "choice");
        return dialog;
    }

    /**
     * An input dialog with OK and Cancel buttons; the callback gets the text on OK.
     */
    public static ChoiceDialog create(FragmentActivity activity, String title, String message, String value, String hint, Callback callback) {
        return showWithCallback(activity, null, title, message, value, null, callback);
    }

    public static ChoiceDialog showInput(FragmentActivity activity, String title, String message, String value, String hint, Callback callback) {
        return showWithCallback(activity, null, title, message, value, null, hint, callback);
    }

    public static ChoiceDialog showWithCallback(FragmentActivity activity, Object icon, String title, String message, String value, String positive, Callback callback) {
        return showWithCallback(activity, icon, title, message, value, positive, "", callback);
    }

    static ChoiceDialog showWithCallback(FragmentActivity activity, Object icon, String title, String message, String value, String positive, String hint, Callback callback) {
        ChoiceDialog dialog = create(icon, title, message, null, hint != null ? hint : "",
                new String[]{positive != null ? positive : activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel)}, callback);
        dialog.setInputText(value);
        dialog.showSafely(activity, "choice");
        return dialog;
    }

    /**
     * No input; the callback gets the code of the pressed button.
     */
    public static ChoiceDialog showWithChoices(FragmentActivity activity, String title, String message, String[] buttons, Callback callback) {
        return create(activity, null, title, message, null, null, buttons, callback);
    }

    public static ChoiceDialog show(FragmentActivity activity, String title, String message, String[] buttons, Callback callback) {
        return showWithChoices(activity, title, message, buttons, callback);
    }

    public static ChoiceDialog buildPlainMessageChoices(FragmentActivity activity, String title, String message, String[] buttons, Callback callback) {
        return showWithChoices(activity, title, message, buttons, callback);
    }

    /**
     * Like showWithChoices, with the message read as HTML and the given icon (a drawable or a
     * layout shown in the header).
     */
    public static ChoiceDialog buildMessageChoices(FragmentActivity activity, int icon, String title, String message, String[] buttons, Callback callback) {
        ChoiceDialog dialog = create(icon, title, message, null, null, buttons, callback);
        dialog.setMessageHtml(true);
        dialog.showSafely(activity, "choice");
        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (completeCallback == null)
            return;
        if (!inputVisible)
            completeCallback.onComplete(which);
        else if (which == DialogInterface.BUTTON_POSITIVE)
            completeCallback.onComplete(getInputText());
    }
}
