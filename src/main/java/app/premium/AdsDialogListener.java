/*
 * A one-shot connectivity listener for the return from the connectivity settings screen. On the
 * first change it reports, it marks the shared holder TRUE and shows an "internet connected" toast
 * if the change reports a connection. It then unregisters itself.
 */
package app.premium;

import app.util.ParcelableHolder;

import android.app.Activity;
import android.widget.Toast;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

import app.events2.ConnectivityReceiver;

class AdsDialogListener implements ConnectivityReceiver.NetworkListener
{
    final ParcelableHolder holder;
    final Activity activity;

    AdsDialogListener(ParcelableHolder holder, Activity activity) {
        this.holder = holder;
        this.activity = activity;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // The holder is set on every change, connected or not. The delayed onConnectivityTimeout
        // check in PremiumDialogs reads this flag, so once this listener has run, that check never
        // shows a second toast.
        holder.setValue(Boolean.TRUE);
        if (isConnected) {
            ToastHelper.makeToastFromResource(activity, ResourceIds.internet_connected, Toast.LENGTH_SHORT).show();
        }
        ConnectivityReceiver.removeListener(this);
    }
}
