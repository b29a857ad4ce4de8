package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

import com.solrozo.qcm.R;

/**
 * A message dialog with up to three buttons; the callback gets the code of the pressed button
 * (DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL).
 */
public class AlertDialogs extends MessageDialog {

    Callback callback;

    /**
     * Buttons map by position: positive, negative, neutral. A null icon gives the default dialog
     * icon; a number (or its text) is a drawable id, any other text is shown as a text icon.
     */
    public static AlertDialogs create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback callback) {
        AlertDialogs dialog = new AlertDialogs();
        dialog.callback = callback;
        if (icon == null)
            dialog.setIconResource(R.drawable.dialog_icon);
        else
            dialog.setIcon(icon);
        dialog.setInputVisible(false);
        dialog.setTitle3(title);
        dialog.setMessage(message);
        dialog.setButtonTexts(buttons);
        dialog.showSafely(activity, "alert");
        return dialog;
    }

    public static AlertDialogs show(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback callback) {
        return create(activity, icon, title, message, buttons, callback);
    }

    public static AlertDialogs showAlert(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback callback) {
        return create(activity, icon, title, message, buttons, callback);
    }

    public static AlertDialogs showConfirm(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback callback) {
        return create(activity, icon, title, message, buttons, callback);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (callback != null)
            callback.onComplete(which);
    }
}
