/*
 * Task callback used right after the standard edition's routing activity is launched. The received
 * result is cast to an Intent, which is not read, and answered with a short "please wait" toast in
 * the stored activity.
 */
package app.premium;

import tasks.Task;

import android.content.Intent;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;

class RoutingCallback implements Task.Callback
{

    final FragmentActivity activity;

    RoutingCallback(FragmentActivity activity) {

        this.activity = activity;
    }

    public void handleIntent(Intent result) {
        ToastHelper.makeToastFromResource(activity, ResourceIds.please_wait, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPromise(Object result) {
        handleIntent((Intent) result);
    }
}
