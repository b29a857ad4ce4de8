/*
 * A cancel listener for the indeterminate progress dialog used when a trial is requested from the
 * premium-required dialog. Cancelling does nothing except show the short "operation canceled"
 * toast in the stored activity.
 */
package app.premium;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

class CancelToastListener implements DialogInterface.OnCancelListener {
    final FragmentActivity activity;

    CancelToastListener(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.operation_canceled, Toast.LENGTH_SHORT).show();
    }
}
