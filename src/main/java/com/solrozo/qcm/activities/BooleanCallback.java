/*
 * Receives a Boolean promise result and, only when it is true, reloads the project viewer activity
 * and then refreshes its views; a false result does nothing.
 */
package com.solrozo.qcm.activities;

import promise.Promise;

class BooleanCallback implements Promise.PromiseCallback<Boolean> {

    final ProjectViewerActivity activity;

    BooleanCallback(ProjectViewerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPromise(Boolean result) {
        handleResult(result);
    }

    public void handleResult(Boolean result) {
        if (result) {
            activity.reload();
            activity.refreshViews();
        }
    }
}
