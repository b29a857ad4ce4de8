/*
 * Saves or discards a cropped image depending on how the snackbar offering it closes. While the
 * snackbar is shown, the editor is flagged as saving. A swipe, timeout or manual dismiss writes
 * the crop as PNG into the handler's entry, refreshes the image caches and resolves the handler's
 * promise. Any other dismiss event recycles the bitmap, shows the stored image again and cancels
 * the promise.
 */
package app.qcm.ui;

import android.graphics.Bitmap;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.canhub.cropper.CropImageView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import res.StringIds;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

class SnackbarCallback extends BaseTransientBottomBar.BaseCallback<Snackbar> {
    final CropResultHandler handler;
    final CropImageView.CropResult cropResult;

    SnackbarCallback(CropResultHandler handler, CropImageView.CropResult cropResult) {
        this.handler = handler;
        this.cropResult = cropResult;
    }

    @Override
    public void onDismissed(Snackbar transientBottomBar, int event) {
        handleDismiss(transientBottomBar, event);
    }

    @Override
    public void onShown(Snackbar transientBottomBar) {
        handleShown(transientBottomBar);
    }

    public void handleDismiss(Snackbar transientBottomBar, int event) {
        // The view's touch listener is cleared on every dismiss, before either saving or
        // discarding.
        handler.view.setOnTouchListener(null);
        // Only these three passive closes save. The snackbar's action button closes with
        // DISMISS_EVENT_ACTION and so takes the discard branch.
        if (event == DISMISS_EVENT_SWIPE || event == DISMISS_EVENT_TIMEOUT || event == DISMISS_EVENT_MANUAL) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                cropResult.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                handler.entry.writeStream(new ByteArrayInputStream(baos.toByteArray()));
                if (handler.imageEditor.commitOnSave) {
                    handler.imageEditor.resEditor.getHost().commitChanges();
                }
                // The path's old cache entry is dropped and the new bitmap is put into the memory
                // cache, so later loads of that path get the crop.
                handler.imageEditor.imageLoader.invalidate(handler.absolutePath);
                handler.imageEditor.imageLoader.getMemoryCache().put(handler.absolutePath, cropResult.getBitmap());
                Bitmap reloaded = cropResult.getBitmap();
                // A callback that returns true takes over the user feedback. With no callback, or
                // one that returns false, a toast confirms the save, but only if the activity
                // still exists and is not finishing.
                if (handler.callback == null || !handler.callback.onImageSaved(handler.entry, cropResult.getBitmap())) {
                    if (handler.imageEditor.getActivity() != null && !handler.imageEditor.getActivity().isFinishing()) {
                        System.out.println("image:" + reloaded);
                        ToastHelper.makeToastFromResource(handler.imageEditor.getActivity(), StringIds.imageSaved, Toast.LENGTH_SHORT).show();
                    }
                }
                handler.promise.resolve(reloaded);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure, onImageSaved is still called, and the same rule decides whether a
                // toast is shown. The promise is then rejected with the exception.
                if (handler.callback == null || !handler.callback.onImageSaved(handler.entry, cropResult.getBitmap())) {
                    ToastHelper.makeToastFromResource(handler.imageEditor.getActivity(), StringIds.imageSaveFailed, Toast.LENGTH_SHORT).show();
                }
                handler.promise.reject(e);
            }

        } else {
            // The cropped bitmap is recycled, and the image stored at the path is displayed in the
            // view again.
            cropResult.getBitmap().recycle();
            handler.imageEditor.imageLoader.displayImage(handler.absolutePath, handler.view);
            handler.onCancelled();

            handler.promise.cancel();
        }

        // The saving flag is reset on both branches, undoing what handleShown set.
        handler.imageEditor.saving = false;

    }

    public void handleShown(Snackbar transientBottomBar) {
        handler.imageEditor.saving = true;
    }
}
