/*
 * Receives the result code of a move-to-workspace request and logs one of two SAF events. On
 * success it also toasts the package's resolved path and passes the package to the optional
 * callback.
 */
package app.dialogs;

import android.app.Activity;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;

class MoveToWorkspaceCallback implements Callback2 {
    final FragmentActivity host;
    final QPackage pkg;
    final Callback2 callback;

    MoveToWorkspaceCallback(FragmentActivity host, QPackage pkg, Callback2 callback) {
        this.host = host;
        this.pkg = pkg;
        this.callback = callback;
    }

    public void handleResult(Integer result) {
        // Only RESULT_OK (-1) counts as success. Any other code, including cancel (0), takes the
        // failure branch.
        if (result == Activity.RESULT_OK) {
            QcmMaker.getAnalytics().logSafEvent("move_to_workspace_e_1");
            ToastHelper.makeToast(host, host.getString(ResourceIds.movedToWorkspaceMessage, UriHelper.getPackageResolvedPath(host, pkg)), Toast.LENGTH_LONG).show();
            if (callback != null) {
                callback.onComplete(pkg);
            }
        } else {
            QcmMaker.getAnalytics().logSafEvent("move_to_workspace_e_2");
        }
    }

    @Override
    public void onComplete(Object result) {
        handleResult((Integer) result);
    }
}
