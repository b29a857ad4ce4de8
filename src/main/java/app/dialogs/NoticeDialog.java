package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

/**
 * A notice: a message dialog whose factory methods are those of MessageDialog, plus open.
 */
public class NoticeDialog extends MessageDialog {

    public static MessageDialog open(FragmentActivity activity, Object icon, String title, String message, String[] actions, Callback callback) {
        return create(activity, icon, title, message, actions, callback);
    }
}
