package progress;

import androidx.fragment.app.FragmentActivity;

import app.dialog.MessageDialog;
import async.Dialog2;
import promise.Promise;

/**
 * A message dialog shown while a promise runs. When cancelable, cancelling the dialog cancels the
 * promise.
 */
public class ConfirmationOptions implements Dialog2 {
    private final MessageDialog dialog;
    private Boolean cancelable;
    private Promise promise;

    public ConfirmationOptions(MessageDialog dialog) {
        this.dialog = dialog;
        dialog.addCancelListener(di -> cancelPromise());
    }

    public ConfirmationOptions setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public MessageDialog getDialog() {
        return dialog;
    }

    public Promise getPromise() {
        return promise;
    }

    private void cancelPromise() {
        if (Boolean.TRUE.equals(cancelable) && promise != null && !promise.isDone())
            promise.cancel();
    }

    @Override
    public void showMessage(FragmentActivity activity, String message, Promise promise) {
        this.promise = promise;
        if (message != null)
            dialog.setMessage(message);
        if (cancelable != null)
            dialog.setCancelable(cancelable);
        dialog.showSafely(activity, "progress_confirmation");
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void dismiss() {
        if (dialog.isAdded())
            dialog.dismissAllowingStateLoss();
    }
}
