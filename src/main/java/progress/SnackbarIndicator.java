/*
 * Adapts a Snackbar to Dialog2: showMessage stores the promise, replaces the text only when a
 * message is given, and shows the bar. isShowing also counts a bar still queued behind another.
 */
package progress;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;

import async.Dialog2;
import promise.Promise;

/**
 * A snackbar shown while a promise runs; the promise stays readable for the snackbar's actions.
 */
public class SnackbarIndicator implements Dialog2 {
    private final Snackbar snackbar;
    private Promise promise;

    public SnackbarIndicator(Snackbar snackbar) {
        this.snackbar = snackbar;
    }

    public Promise getPromise() {
        return promise;
    }

    @Override
    public void showMessage(FragmentActivity activity, String message, Promise promise) {
        this.promise = promise;
        if (message != null)
            snackbar.setText(message);
        // No listener links the promise to the bar, so completing or cancelling it leaves the bar
        // up until dismiss.
        snackbar.show();
    }

    @Override
    public boolean isShowing() {
        return snackbar.isShownOrQueued();
    }

    @Override
    public void dismiss() {
        snackbar.dismiss();
    }
}
