package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

/**
 * A plain message dialog with the given buttons; the callback gets the pressed button.
 */
public class SimpleDialog extends MessageDialog {

    public static MessageDialog show(FragmentActivity activity, Object icon, String title, String message, String[] actions, Callback callback) {
        return create(activity, icon, title, message, actions, callback);
    }
}
