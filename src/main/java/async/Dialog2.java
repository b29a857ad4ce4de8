package async;

import androidx.fragment.app.FragmentActivity;

/**
 * Something shown while a promise runs (a progress dialog, a snackbar), with a message.
 */
public interface Dialog2 {
    void showMessage(FragmentActivity activity, String message, promise.Promise promise);

    default void show(FragmentActivity activity, String message, promise.Promise promise) {
        showMessage(activity, message, promise);
    }

    boolean isShowing();

    void dismiss();
}
