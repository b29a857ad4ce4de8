package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

/**
 * A message dialog whose message is HTML, with working links.
 */
public class HtmlMessageDialog extends MessageDialog {

    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String[] actions, Callback callback) {
        MessageDialog dialog = build(icon, title, message, actions, callback);
        dialog.setMessageHtml(true);
        dialog.showSafely(activity, "QDialog");
        return dialog;
    }
}
