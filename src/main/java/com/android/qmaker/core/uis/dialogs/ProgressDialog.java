/*
 * Wraps the platform progress dialog in a DialogFragment so that a fragment manager owns it across
 * its lifecycle. The static show sets the message and adds the fragment under TAG, and
 * onCreateDialog then builds the platform dialog with that message. A cancel listener is stored on
 * the fragment, passed to the dialog when one exists and also called from onCancel. An optional
 * flag dismisses the fragment when it pauses.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

public class ProgressDialog extends DialogFragment {
    public static final String TAG = "ProgressDialog";
    String message;
    DialogInterface.OnCancelListener onCancelListener;
    public static ProgressDialog show(FragmentActivity activity, String message){
        final ProgressDialog dialog = new ProgressDialog();
        dialog.message = message;
        dialog.show(activity.getSupportFragmentManager(), TAG);
        return dialog;
    }

    /**
     * Only stores the text; it takes effect the next time onCreateDialog runs, not on a dialog
     * already shown.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @NonNull
    @Override
    public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
        // The platform show helper creates and shows the dialog with an empty title.
        android.app.Dialog progressDialog = android.app.ProgressDialog.show(getActivity(), "", message);
        if (onCancelListener != null && progressDialog != null) {
            progressDialog.setOnCancelListener(onCancelListener);
        }
        return progressDialog;
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
        }
    }

    /**
     * Returns false when there is no dialog at the moment, in which case nothing is cancelled.
     */
    public boolean cancel() {
        if (getDialog() != null) {
            getDialog().cancel();
            return true;
        }
        return false;
    }

    boolean dismissOnActivityPaused = false;

    public void setDismissOnActivityPaused(boolean dismissOnActivityPaused) {
        this.dismissOnActivityPaused = dismissOnActivityPaused;
    }

    public boolean isShowing(){
        return getDialog() != null && getDialog().isShowing();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismisses only when the flag has been turned on and a visible dialog exists.
        if (dismissOnActivityPaused && getDialog() != null && getDialog().isShowing()) {
            dismiss();
        }
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        //nothing to do
    }

    /**
     * Kept for dialogs created later and also applied at once to a dialog that already exists.
     */
    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
        if (getDialog() != null) {
            getDialog().setOnCancelListener(onCancelListener);
        }
    }
}
