/*
 * Receives a successful save from FixChoiceListener and completes that listener's callback with
 * its certificate check; the save result itself is not read.
 */
package com.solrozo.qcm.utils;

import app.licence.SaveTask;
import promise.Promise;

class FixPromiseListener implements Promise.PromiseCallback {
    final FixChoiceListener outer;

    FixPromiseListener(FixChoiceListener outer) {
        this.outer = outer;
    }

    public void onSaved(SaveTask.SaveResult save) {
        if (outer.callback != null) {
            outer.callback.onComplete(outer.check);
        }

    }

    @Override
    public void onPromise(Object o) {
        onSaved((SaveTask.SaveResult) o);
    }
}
