/*
 * Receives an editor snapshot from a promise and shows a dialog offering restore, discard and
 * cancel labels, with clicks routed to `SaveOptionListener`. The `handler`, `launch` and `session`
 * fields are not used by this class alone. The listener and `SaveResultHandler` read them back
 * through this object to reach the maker's current activity, start the launch, or query the
 * session.
 */
package com.solrozo.qcm.engines;

import promise.Promise;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.app.editor.EditorSnapshotManager;

class SaveOptionsPromiseHandler implements Promise.PromiseCallback {
    final EditorPackageHandler handler;
    final EditorBuilder.EditorLaunch launch;
    final EditorBuilder.EditorSession session;

    SaveOptionsPromiseHandler(EditorPackageHandler editorPackageHandler, EditorBuilder.EditorLaunch editorLaunch, EditorBuilder.EditorSession editorSession) {
        this.handler = editorPackageHandler;
        this.launch = editorLaunch;
        this.session = editorSession;
    }

    public void showSaveOptions(EditorSnapshotManager.EditorSnapshot snapshot) {


        // This cast requires the maker's current activity to be a `FragmentActivity`. The three
        // labels are passed in this order and all share one listener.
        DialogHelper.buildDialog((FragmentActivity) handler.process.maker.currentActivity, LayoutIds.snapshotDialog,
                handler.process.maker.getString(ResourceIds.snapshotDialogTitle),
                handler.process.maker.getString(ResourceIds.snapshotDialogMessage),
                new String[]{
                        handler.process.maker.getString(ResourceIds.snapshotRestoreLabel),
                        handler.process.maker.getString(ResourceIds.snapshotDiscardLabel),
                        handler.process.maker.getString(ResourceIds.cancelLabel)
                },

                new SaveOptionListener(this));
    }

    @Override
    public void onPromise(Object snapshot) {
        // The object must be an `EditorSnapshot`, or the cast throws before any dialog is built.
        showSaveOptions((EditorSnapshotManager.EditorSnapshot) snapshot);
    }
}
