package app.dialog;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

import com.solrozo.qcm.R;

/**
 * Asks for one value (a URL, a name...). On the positive button the callback gets the typed text;
 * the negative button only closes. The confirm variant (create) has no input and reports the code
 * of the pressed button instead.
 */
public class ConfirmDialog extends ChoiceDialog {

    static ConfirmDialog build(Object icon, String title, String message, String value, String hint, String[] buttons, Callback callback) {
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.completeCallback = callback;
        if (icon == null)
            dialog.setIconResource(R.drawable.dialog_icon);
        else
            dialog.setIcon(icon);
        dialog.setTitle3(title);
        dialog.setMessage(message);
        dialog.setButtonTexts(buttons);
        return dialog;
    }

    static ConfirmDialog showForInput(FragmentActivity activity, Object icon, String title, String value, String hint, String positive, Callback callback) {
        ConfirmDialog dialog = build(icon, title, null, value, hint,
                new String[]{positive != null ? positive : activity.getString(android.R.string.ok), activity.getString(android.R.string.cancel)}, callback);
        dialog.setInputVisible(true);
        dialog.setInputText(value);
        dialog.setInputHint(hint);
        dialog.showSafely(activity, "confirm_input");
        return dialog;
    }

    /**
     * The fifth argument is the text of the positive button.
     */
    public static ConfirmDialog show(FragmentActivity activity, Object icon, String title, String value, String positive, Callback callback) {
        return showForInput(activity, icon, title, value, null, positive, callback);
    }

    public static ConfirmDialog showInput(FragmentActivity activity, Object icon, String title, String value, String hint, Callback callback) {
        return showForInput(activity, icon, title, value, hint, null, callback);
    }

    public static ConfirmDialog showInputDialog(FragmentActivity activity, Object icon, String title, String value, String hint, Callback callback) {
        return showForInput(activity, icon, title, value, hint, null, callback);
    }

    public static ConfirmDialog showTextInput(FragmentActivity activity, Object icon, String title, String value, String hint, Callback callback) {
        return showForInput(activity, icon, title, value, hint, null, callback);
    }

    public static ConfirmDialog showPrompt(FragmentActivity activity, Object icon, String title, String value, String hint, Callback callback) {
        return showForInput(activity, icon, title, value, hint, null, callback);
    }

    public static ConfirmDialog prompt(FragmentActivity activity, Object icon, String title, String value, String hint, Callback callback) {
        return showForInput(activity, icon, title, value, hint, null, callback);
    }

    public static ConfirmDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback callback) {
        ConfirmDialog dialog = build(icon, title, message, null, null, buttons, callback);
        dialog.setInputVisible(false);
        dialog.showSafely(activity, "confirm");
        return dialog;
    }
}
