/*
 * Opens a crop dialog for the image entry chosen by the resource editor and returns a promise for
 * the result. The crop handler and SnackbarCallback settle that promise later. Instances come from
 * Builder, where setActivity returns the editor itself and so must be called last.
 * SnackbarCallback reads commitOnSave to decide whether to commit the host file. It also writes
 * saving for as long as the confirmation snackbar is visible.
 */
package app.qcm.ui;

import promise.Promise;

import app.dialog.CropDialog;

import app.events2.ImageLoader;

import app.util.DefaultPromise;
import app.util.ResultPromise;

import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

public class ImageEditor {
    FragmentActivity activity;
    ImageLoader imageLoader;
    QcmFile.ResEditor resEditor;
    /**
     * The default is to commit after each save. saving is true from the moment the snackbar is
     * shown until it is dismissed.
     */
    boolean commitOnSave = true, saving = false;

    ImageEditor() {

    }

    public FragmentActivity getActivity() {
        return activity;
    }

    public Promise saveImage(final ImageView imageView, final SaveCallback callback) {
        final DefaultPromise pm = new DefaultPromise();

        final QPackage.Section.Entry entry = resEditor.getImageResEntry();
        if (entry == null) {
            // No dialog opens, and the caller gets a promise that has already failed.
            return ResultPromise.newFailedPromise(new IllegalArgumentException("The submitted Section entry is Null"));
        }
        final String showableUri = entry.getAbsolutePath();
        // The entry's absolute path serves both as the image the dialog shows and as the cache key
        // that SnackbarCallback refreshes.
        CropDialog.show(getActivity(), imageLoader, showableUri, new CropResultHandler(this, callback, entry, pm, imageView, showableUri));
        // Still pending here. It is resolved, rejected or cancelled only after the dialog and
        // snackbar finish.
        return pm;
    }

    public static class Builder {
        ImageEditor imageEditor = new ImageEditor();

        /**
         * Ends the chain by returning the editor rather than the builder, so the other setters
         * must come first.
         */
        public ImageEditor setActivity(FragmentActivity activity) {
            imageEditor.activity = activity;
            return imageEditor;
        }

        public Builder setCommitOnSave(boolean commitOnSave) {
            imageEditor.commitOnSave = commitOnSave;
            return this;
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            imageEditor.imageLoader = imageLoader;
            return this;
        }

        public Builder setResEditor(QcmFile.ResEditor resEditor) {
            imageEditor.resEditor = resEditor;
            return this;
        }
    }

    /**
     * If onImageSaved returns true, the default saved or failed toast is suppressed. It is called
     * on both the success and failure paths.
     */
    public interface SaveCallback {
        boolean onImageSaved(QPackage.Section.Entry entry, Bitmap bitmap);

        boolean onImageRejected(QPackage.Section.Entry entry);

    }
}
