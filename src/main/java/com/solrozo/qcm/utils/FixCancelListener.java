/*
 * Forwards a dialog cancel to the owning runnable's result callback as code 6 with its status,
 * skipping a null callback.
 */
package com.solrozo.qcm.utils;

import android.content.DialogInterface;

class FixCancelListener implements DialogInterface.OnCancelListener {
    final FixDialogRunnable outer;

    FixCancelListener(FixDialogRunnable outer) {
        this.outer = outer;
    }

    @Override
    public void onCancel(DialogInterface arg0) {
        if(outer.callback!=null)
            outer.callback.onResult(6, outer.status);
    }
}
