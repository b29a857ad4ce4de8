/*
 * Turns the version-info dialog's result mask into a stored per-package flag and a callback
 * result.
 */
package com.solrozo.qcm.utils;

import app.callback.Callback2;

class FixResultListener implements Callback2<Integer> {
    final FixDialogRunnable outer;

    FixResultListener(FixDialogRunnable outer) {
        this.outer = outer;
    }
    public void handleResult(Integer arg0) {
        // Mask 7 gives action 1 and mode 6, so the key stores 1, which stops later fix dialogs,
        // and the callback gets -1.
        final int action = arg0 & 1, mode = arg0 & 6;
        AnalyticsTracker.getInstance(outer.activity).logScreenObject(outer.activity);
        QcmCertificateUtils.getInterpreter().putInt(QcmCertificateUtils.buildCertificateKey(outer.qp), mode == 6 ? 1 : 0);
        if (outer.callback != null)
            outer.callback.onResult(action == 1 ? -1 : -2, outer.status);
    }

    @Override
    public void onComplete(Integer mask) {
        handleResult(mask);

    }
}
