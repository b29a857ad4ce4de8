package app.dialog;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

/**
 * What every app dialog offers its callers, whatever its layout: button, cancel, dismiss and show
 * listeners, and whether back presses and outside taps close it.
 */
public abstract class BaseDialog extends DialogFragment {

    public abstract BaseDialog addClickListener(MessageDialog.ButtonClickListener listener);

    public abstract BaseDialog addCancelListener(DialogInterface.OnCancelListener listener);

    public abstract BaseDialog addDismissListener(DialogInterface.OnDismissListener listener);

    public abstract BaseDialog addShowListener(DialogInterface.OnShowListener listener);

    public abstract BaseDialog setCanceledOnTouchOutside2(boolean cancel);

    public abstract BaseDialog setCancelListener(DialogInterface.OnCancelListener listener);

    public abstract BaseDialog setDismissListener(DialogInterface.OnDismissListener listener);

    public abstract BaseDialog setDismissible(boolean dismissible);

    public BaseDialog cancelable(boolean cancelable) {
        setCancelable(cancelable);
        return this;
    }
}
