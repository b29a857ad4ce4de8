/*
 * Receives the package produced by the import started in PreviewerActivity.relocatePackage. With
 * openOnSuccess set it logs the new location and reloads the preview from that package's URI.
 * Otherwise it passes the package to confirmAndRemove, which offers to preview it.
 */
package com.solrozo.qcm.activities;

import com.quasatro.core.interfaces.Callback;

import android.util.Log;

import com.quasatro.core.io.QPackage;

class PostActionCallback implements Callback {
    final PreviewerActivity activity;
    final boolean openOnSuccess;

    PostActionCallback(PreviewerActivity activity, boolean openOnSuccess) {
        this.activity = activity;
        this.openOnSuccess = openOnSuccess;
    }

    public void handleResult(QPackage movedPackage) {
        if (openOnSuccess) {
            Log.d("PreviewerActivity", "moved_to=" + movedPackage);
            activity.onPayloadReceived(movedPackage.getUriString());
        } else
            activity.confirmAndRemove(movedPackage);
    }

    @Override
    public void onComplete(Object result) {
        handleResult((QPackage) result);
    }
}
