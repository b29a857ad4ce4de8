/*
 * Used on a promise's error path: whatever the `Throwable` is, it starts the editor launch anyway,
 * so a failed step still opens the editor.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import com.android.quasatro.core.app.editor.EditorBuilder;

class ErrorDismissHandler implements Promise.PromiseCallback {
    final EditorPackageHandler handler;
    final EditorBuilder.EditorLaunch launch;

    ErrorDismissHandler(EditorPackageHandler editorPackageHandler, EditorBuilder.EditorLaunch editorLaunch) {
        this.handler = editorPackageHandler;
        this.launch = editorLaunch;
    }

    public void startLaunchOnError(Throwable e) {
        launch.start();
    }

    @Override
    public void onPromise(Object error) {
        // The object must be a `Throwable`, or the cast throws and the launch never starts.
        startLaunchOnError((Throwable) error);
    }
}
