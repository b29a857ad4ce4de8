/*
 * Handles a button press on the compatibility dialog by saving the package through the engine
 * registry. The positive button selects legacy save mode and every other button plain mode. On
 * success FixPromiseListener hands the stored certificate check to the callback; on failure a long
 * toast reports that the save failed.
 */
package com.solrozo.qcm.utils;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.dialog.MessageDialog;
import app.licence.SaveTask;
import app.resid.ResourceIds;
import promise.Promise;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QPackage;

class FixChoiceListener implements MessageDialog.ButtonClickListener {
    final QPackage qp;
    final Callback2 callback;
    final QcmCertificateUtils.CertificateCheck check;
    final FragmentActivity activity;

    FixChoiceListener(QPackage qp, Callback2 callback, QcmCertificateUtils.CertificateCheck check, FragmentActivity activity) {
        this.qp = qp;
        this.callback = callback;
        this.check = check;
        this.activity = activity;
    }
    @Override
    public void onClick(MessageDialog arg0, int arg1) {
        // Any button other than BUTTON_POSITIVE, the negative button included, falls through to
        // plain mode.
        int scenario = arg1 == DialogInterface.BUTTON_POSITIVE ? SaveTask.MODE_LEGACY : SaveTask.MODE_PLAIN;
        QcmMaker.getEngineRegistry().save(scenario, qp).then(new FixPromiseListener(this)).catchError(new Promise.PromiseCallback() {
            public void onError(Throwable e) {
                ToastHelper.makeToastFromResource(activity, ResourceIds.compat_save_failed, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

            @Override
            public void onPromise(Object o) {
                // Errors arrive as a plain Object and are cast to Throwable before the toast is
                // shown.
                onError((Throwable) o);
            }
        });
    }
}
