package app.dialogs;

import com.quasatro.core.interfaces.Callback;

/**
 * An information message; its factory methods are those of MessageDialog.
 */
public class InfoMessageDialog extends MessageDialog {

    public static InfoMessageDialog build(Object icon, String title, String message, String[] actions, Callback callback) {
        return fill(new InfoMessageDialog(), icon, title, message, actions, callback);
    }
}
