/*
 * Handles the outcome of the crop dialog opened by ImageEditor.saveImage. A finished crop is shown
 * in the image view at once, but the save waits on a long snackbar with a cancel action.
 * SnackbarCallback then writes or discards the crop when the snackbar goes away. A cancelled
 * dialog shows a toast, reports the entry as rejected and cancels the promise. The package-private
 * fields are shared state that SnackbarCallback and DismissListener read straight from this
 * object.
 */
package app.qcm.ui;

import app.dialog.CropDialog;

import app.util.DefaultPromise;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import res.StringIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;

class CropResultHandler implements CropDialog.CropCallback {
    final ImageEditor imageEditor;
    final ImageEditor.SaveCallback callback;
    final QPackage.Section.Entry entry;
    final DefaultPromise promise;
    final ImageView view;
    final String absolutePath;

    CropResultHandler(ImageEditor imageEditor, ImageEditor.SaveCallback callback, QPackage.Section.Entry entry, DefaultPromise promise, ImageView view, String absolutePath) {
        this.imageEditor = imageEditor;
        this.callback = callback;
        this.entry = entry;
        this.promise = promise;
        this.view = view;
        this.absolutePath = absolutePath;
    }

    /**
     * Returns true while the snackbar is visible, so the view consumes the touch. Each finger
     * release shows a hint that the crop is still pending.
     */
    private boolean onTouch(Snackbar snackbar, View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP)
            ToastHelper.makeToastFromResource(imageEditor.getActivity(), StringIds.cropPendingHint, Toast.LENGTH_SHORT).show();

        return snackbar.isShown();

    }

    /**
     * SnackbarCallback also calls this when the snackbar is dismissed by an event that does not
     * save. The callback is optional, so it is checked for null.
     */
    public void onCancelled() {
        ToastHelper.makeToastFromResource(imageEditor.getActivity(), StringIds.imageEditCancelled, Toast.LENGTH_SHORT).show();
        if (callback != null) {
            callback.onImageRejected(entry);
        }
        promise.cancel();

    }

    @Override
    public void onCropped(CropImageView cropImageView, CropImageView.CropResult cropResult) {
        // Shows the cropped bitmap before anything is written, so the user sees the result while
        // the save is pending.
        view.setImageBitmap(cropResult.getBitmap());
        Snackbar snackbar = Snackbar.make(view, StringIds.imageCropped, Snackbar.LENGTH_LONG);
        // Blocks interaction with the view while the snackbar is up. SnackbarCallback removes this
        // listener on every dismissal.
        view.setOnTouchListener((v, event) -> onTouch(snackbar, v, event));

        // The save or discard happens only in this callback's onDismissed, not here.
        snackbar.addCallback(new SnackbarCallback(CropResultHandler.this, cropResult));

        snackbar
                .setAction(StringIds.cancelAction, new DismissListener(CropResultHandler.this));

        snackbar.show();

    }
}
