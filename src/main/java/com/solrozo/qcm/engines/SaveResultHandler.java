/*
 * Runs after the session's snapshot check resolves: it shows a snapshot-discarded toast and starts
 * the editor launch, and the `Boolean` result does not change what happens.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import app.resid.ResourceIds;

import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;

class SaveResultHandler implements Promise.PromiseCallback {
    final SaveOptionListener listener;

    SaveResultHandler(SaveOptionListener saveOptionListener) {
        this.listener = saveOptionListener;
    }

    public void onSaveComplete(Boolean result) {
        ToastHelper.makeToastFromResource(listener.promiseHandler.handler.process.maker.currentActivity, ResourceIds.snapshotDiscarded, Toast.LENGTH_SHORT).show();
        listener.promiseHandler.launch.start();
    }

    @Override
    public void onPromise(Object result) {
        // The object must be a `Boolean`, or the cast throws before the toast or the launch.
        onSaveComplete((Boolean) result);
    }
}
