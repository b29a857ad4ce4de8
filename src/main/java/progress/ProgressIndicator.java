/*
 * Adapts a ProgressDialogFragment to Dialog2; the no-argument constructor uses an indeterminate
 * one. showMessage stores the promise, applies the message and dismissibility, then shows the
 * dialog unless the activity is finishing or its fragment state is saved. The cancel listener
 * cancels the stored promise only after setCancelable(true) and while it is not done.
 */
package progress;

import androidx.fragment.app.FragmentActivity;

import app.dialog.ProgressDialogFragment;
import async.Dialog2;
import promise.Promise;

/**
 * A progress dialog shown while a promise runs. When cancelable, cancelling the dialog cancels the
 * promise; with auto-dismiss the dialog closes itself when the promise completes.
 */
public class ProgressIndicator implements Dialog2 {
    private final ProgressDialogFragment dialog;
    /**
     * Null until setCancelable is called; dismissibility is then left as the dialog has it.
     */
    private Boolean cancelable;
    private boolean autoDismiss;
    private Promise promise;

    public ProgressIndicator() {
        this(new ProgressDialogFragment().setIndeterminate(true));
    }

    public ProgressIndicator(ProgressDialogFragment dialog) {
        this.dialog = dialog;
        dialog.addOnCancelListener(di -> cancelPromise());
    }

    public ProgressIndicator setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public ProgressIndicator setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public ProgressDialogFragment getDialog() {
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
            dialog.setDismissible(cancelable);
        // Returns before showing in these cases: the promise is stored but no auto-dismiss
        // listener is added, so nothing closes a dialog that was never shown.
        if (activity.isFinishing() || activity.getSupportFragmentManager().isStateSaved())
            return;
        dialog.show(activity.getSupportFragmentManager(), "progress_indicator");
        // Added after show; a promise that has already completed calls the listener at once,
        // closing the dialog right after it opened.
        if (autoDismiss && promise != null)
            promise.onComplete(result -> dismiss());
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowingDialog();
    }

    @Override
    public void dismiss() {
        if (dialog.isAdded())
            dialog.dismissAllowingStateLoss();
    }
}
