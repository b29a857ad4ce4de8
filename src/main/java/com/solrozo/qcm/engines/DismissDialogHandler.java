/*
 * A promise callback that dismisses a progress dialog when its promise reports back; the content
 * of the result plays no part in the dismissal.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import app.dialog.ProgressDialogFragment;

class DismissDialogHandler implements Promise.PromiseCallback {
    final EditorPackageHandler handler;
    final ProgressDialogFragment dialog;

    DismissDialogHandler(EditorPackageHandler editorPackageHandler, ProgressDialogFragment progressDialogDisplay) {
        this.handler = editorPackageHandler;
        this.dialog = progressDialogDisplay;
    }

    public void dismissOnResult(Promise.PromiseResult result) {
        dialog.dismiss();
    }

    @Override
    public void onPromise(Object result) {
        // The object must be a `Promise.PromiseResult`; otherwise the cast throws before the
        // dialog is dismissed.
        dismissOnResult((Promise.PromiseResult) result);
    }
}
