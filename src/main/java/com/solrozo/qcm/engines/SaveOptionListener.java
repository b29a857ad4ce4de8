/*
 * Handles the snapshot dialog's buttons. Positive starts the editor launch, first pointing the
 * intent at `EditorActivity` when it targets `ProjectViewerActivity`. Negative shows a wait toast,
 * then starts the launch through `SaveResultHandler` once the session's snapshot check resolves.
 * Any other button does nothing.
 */
package com.solrozo.qcm.engines;

import android.app.Dialog;
import android.widget.Toast;

import app.dialog.MessageDialog;
import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;

class SaveOptionListener implements MessageDialog.ButtonClickListener {
    final SaveOptionsPromiseHandler promiseHandler;

    SaveOptionListener(SaveOptionsPromiseHandler saveOptionsPromiseHandler) {
        this.promiseHandler = saveOptionsPromiseHandler;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        if (which == Dialog.BUTTON_POSITIVE) {
            // The intent's target is matched by checking whether its component class name contains
            // the viewer's simple name.
            if (promiseHandler.launch.getIntent().getComponent().getClassName().
                    contains(ProjectViewerActivity.class.getSimpleName())) {
                promiseHandler.launch.getIntent().setClass(promiseHandler.handler.process.maker.currentActivity, EditorActivity.class);
            }
            promiseHandler.launch.start();
        } else if (which == Dialog.BUTTON_NEGATIVE) {
            ToastHelper.makeToastFromResource(promiseHandler.handler.process.maker.currentActivity, ResourceIds.pleaseWait, Toast.LENGTH_SHORT).show();
            // Starting the launch is deferred until the session's promise resolves, and
            // `SaveResultHandler` reads `launch` back through this listener.
            promiseHandler.session.hasSnapshot().then(new SaveResultHandler(this));
        }
    }
}
