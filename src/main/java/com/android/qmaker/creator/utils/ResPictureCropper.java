/*
 * Lets the user crop the picture resource of a QcmFile.ResEditor in a PictureCropDialog and writes
 * the result back into that resource entry as PNG. Builder sets the image loader, editor and
 * activity on a single instance. startCropper previews the crop on an ImageView and writes it only
 * once an undo snackbar ends by timeout or manual dismiss; pendingCropping is true while that
 * snackbar shows. startCropperOnly writes as soon as the crop finishes. In both paths, a
 * CropCallback that returns true from onCropCompleted makes the crop be discarded and reported as
 * canceled.
 */
package com.android.qmaker.creator.utils;

import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.uis.dialogs.PictureCropDialog;
import com.android.qmaker.creator.R;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.theartofdev.edmodo.cropper.CropImageView;

import istat.android.base.utils.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ResPictureCropper {
    /**
     * Package-private, so code outside the package obtains instances through Builder.
     */
    ResPictureCropper() {
    }

    private FragmentActivity activity;

    public FragmentActivity getContext() {
        return activity;
    }

    QcmFile.ResEditor resEditor;
    ImageLoader imageLoader;

    /**
     * Set true when the undo snackbar appears and false when it is dismissed, marking a previewed
     * crop that is not yet written.
     */
    boolean pendingCropping = false;


    public boolean hasPendingCropping() {
        return pendingCropping;

    }

    public void startCropper(ImageView imageView) {
        startCropper(imageView, null);
    }

    /**
     * resEditor must be set before this call; when it has no image entry, the method returns
     * without showing anything.
     */
    public void startCropper(ImageView imageView, final CropCallback callback) {
        final QPackage.Section.Entry entry = resEditor.getImageResEntry();
        if (entry == null) return;
        final String resPath = entry.getAbsolutePath();
        PictureCropDialog.show(activity, imageLoader, resPath, new PictureCropDialog.CropStateListener() {
            @Override
            public void onCancel() {
                Toast.makeText(getContext(), R.string.message_canceled, Toast.LENGTH_SHORT).show();
                if (callback != null) callback.onCanceled(entry);
            }

            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Shows the cropped bitmap at once as a preview while the resource entry still
                // holds the original.
                imageView.setImageBitmap(result.getBitmap());
                Snackbar bar = Snackbar.make(imageView, R.string.message_cropping_succeed, Snackbar.LENGTH_LONG);

                // block touches on the picture while the crop can still be undone
                imageView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            Toast.makeText(getContext(), R.string.message_pls_wait_pending_cropping, Toast.LENGTH_SHORT).show();
                        }
                        // Returning bar.isShown() consumes touches while the snackbar is visible
                        // and lets them through once it is gone; the toast fires once per tap, on
                        // ACTION_UP.
                        return bar.isShown();
                    }
                });

                bar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Clearing the listener first frees the picture for touches in either
                        // branch. Because && binds tighter than ||, the callback is consulted only
                        // after a timeout or manual dismiss, and a true return then also discards
                        // the crop.
                        imageView.setOnTouchListener(null);
                        // only a timeout or manual dismiss applies the crop; undo or swipe restores the original
                        if (event != DISMISS_EVENT_TIMEOUT && event != DISMISS_EVENT_MANUAL
                                || callback != null && callback.onCropCompleted(entry, result.getBitmap())) {
                            // Recycles the cropped bitmap, reloads the original from resPath into
                            // the view, and runs onCancel for the canceled toast and the
                            // callback's onCanceled.
                            result.getBitmap().recycle();
                            imageLoader.displayImage(resPath, imageView);
                            onCancel();
                        } else {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            try {
                                // PNG is lossless, so the quality value 100 has no effect; the
                                // encoded bytes become the entry's new content.
                                result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                                entry.write(new ByteArrayInputStream(baos.toByteArray()));
                                // Puts the cropped bitmap in the loader's memory cache under
                                // resPath.
                                Bitmap bitmapOld = (Bitmap) imageLoader.getMemoryCache().put(resPath, result.getBitmap());


                                // The success toast is skipped when the activity is missing or
                                // finishing.
                                if (activity != null && !activity.isFinishing()) {
                                    System.out.println("image:" + bitmapOld);
                                    Toast.makeText(getContext(), R.string.message_cropped_picture_applied, Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        // Reset on every dismissal, whether the crop was applied or discarded.
                        pendingCropping = false;
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                        pendingCropping = true;
                    }
                });
                // The click body is empty because pressing a Snackbar action already dismisses it
                // with DISMISS_EVENT_ACTION, which takes the restore branch; setting the action is
                // what shows the undo button.
                bar.setAction(R.string.action_undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                bar.show();

            }
        });
    }

    /**
     * Uses the same dialog without a preview or undo window: the crop is written as soon as it
     * completes, unless the callback returns true.
     */
    public void startCropperOnly(final CropCallback callback) {
        final QPackage.Section.Entry entry = resEditor.getImageResEntry();
        if (entry == null) return;
        final String resPath = entry.getAbsolutePath();
        PictureCropDialog.show(activity, imageLoader, resPath, new PictureCropDialog.CropStateListener() {
            @Override
            public void onCancel() {
                Toast.makeText(getContext(), R.string.message_canceled, Toast.LENGTH_SHORT).show();
                if (callback != null) callback.onCanceled(entry);
            }

            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                // Here the callback is asked after every completed crop, not only after a timeout
                // or manual dismiss.
                if (callback != null && callback.onCropCompleted(entry, result.getBitmap())) {
                    result.getBitmap().recycle();
                    onCancel();
                } else {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    try {
                        result.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, baos);
                        entry.write(new ByteArrayInputStream(baos.toByteArray()));
                        Bitmap bitmapOld = (Bitmap) imageLoader.getMemoryCache().put(resPath, result.getBitmap());


                        if (activity != null && !activity.isFinishing()) {
                            System.out.println("image:" + bitmapOld);
                            Toast.makeText(getContext(), R.string.message_cropped_picture_applied, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
                pendingCropping = false;
            }
        });
    }


    /**
     * A true result from onCropCompleted discards the crop; neither cropper method reads the
     * result of onCanceled.
     */
    public interface CropCallback {
        public boolean onCropCompleted(QPackage.Section.Entry entry, Bitmap croppedImage);

        public boolean onCanceled(QPackage.Section.Entry entry);
    }

    public static class Builder {
        ResPictureCropper manager;

        public Builder() {
            manager = new ResPictureCropper();
        }

        public Builder setImageLoader(ImageLoader imageLoader) {
            manager.imageLoader = imageLoader;
            return this;
        }

        public Builder setResEditor(QcmFile.ResEditor editor) {
            manager.resEditor = editor;
            return this;
        }


        /**
         * Sets the activity on the Builder's single instance and returns it, so repeated calls
         * hand back the same cropper.
         */
        public ResPictureCropper create(FragmentActivity activity) {
            manager.activity = activity;
            return manager;
        }
    }
}
