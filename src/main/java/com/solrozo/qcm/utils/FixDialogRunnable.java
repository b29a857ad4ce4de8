/*
 * Shows the version-info dialog for a package with a non-zero certificate status, run later after
 * QcmCertificateUtils.scheduleFixDialog posts it. Button results go to FixResultListener, and for
 * status 2 a cancel goes to FixCancelListener. Both read this runnable's status and callback
 * fields.
 */
package com.solrozo.qcm.utils;

import android.content.DialogInterface;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.VersionInfoDialog;

import com.quasatro.core.io.QPackage;

class FixDialogRunnable implements Runnable {
    final FragmentActivity activity;
    final int status;
    final QPackage qp;
    final QcmCertificateUtils.ResultCallback callback;

    FixDialogRunnable(FragmentActivity activity, int status, QPackage qp, QcmCertificateUtils.ResultCallback callback) {
        this.activity = activity;
        this.status = status;
        this.qp = qp;
        this.callback = callback;
    }

    @Override
    public void run() {
        // A null or finishing activity skips everything, the analytics log included, so no
        // callback fires in that case.
        if(activity!=null&&!activity.isFinishing()){
            AnalyticsTracker.getInstance(activity).logInterpreterObsolete(status);
            final VersionInfoDialog d = VersionInfoDialog.newInstance(activity, qp, status,new FixResultListener(this) );
            // Status 2 hides the checkbox and, once the dialog shows, the positive button, leaving
            // cancel as a way out.
            if(status== 2) {
                d.setCheckboxVisible(false);
                d.setShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d1) {
                        d.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    }
                });
                d.setCancelListener(new FixCancelListener(this));

            }

        }
    }
}
