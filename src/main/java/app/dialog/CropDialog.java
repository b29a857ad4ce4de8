package app.dialog;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.canhub.cropper.CropImageView;
import com.solrozo.qcm.R;

import app.events2.ImageLoader;

import java.io.File;

/**
 * Shows a picture, loaded by the dialog's image loader, in a cropper. The crop button hands the
 * cropped bitmap to the callback; cancelling tells the callback too.
 */
public class CropDialog extends MessageDialog {

    /**
     * Each step has several names; an implementation overrides the one it uses. The dialog calls
     * every name of the step, and the others do nothing.
     */
    public interface CropCallback {
        default void onCropComplete(CropImageView view, CropImageView.CropResult result) {
        }

        default void onCropResult(CropImageView view, CropImageView.CropResult result) {
        }

        default void onCropped(CropImageView view, CropImageView.CropResult result) {
        }

        default void onCancelled() {
        }
    }

    String imageUri;
    CropImageView cropImageView;
    CropCallback callback;
    boolean delivered = false;

    /**
     * The uri is a content or file uri, or a plain file path.
     */
    public static CropDialog show(FragmentActivity activity, ImageLoader imageLoader, String imageUri, CropCallback callback) {
        CropDialog dialog = new CropDialog();
        dialog.imageUri = imageUri;
        dialog.callback = callback;
        dialog.setImageLoader(imageLoader);
        dialog.setTitle3(activity.getString(R.string.action_crop));
        dialog.setButtonTexts(activity.getString(R.string.action_crop), activity.getString(android.R.string.cancel));
        dialog.showSafely(activity, "crop_dialog");
        return dialog;
    }

    public CropImageView getCropImageView() {
        return cropImageView;
    }

    static Uri toUri(String value) {
        Uri uri = Uri.parse(value);
        return uri.getScheme() == null ? Uri.fromFile(new File(value)) : uri;
    }

    /**
     * The cropper goes at the end of the dialog layout.
     */
    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        cropImageView = new CropImageView(dialogView.getContext());
        int height = (int) (320 * dialogView.getResources().getDisplayMetrics().density);
        ((ViewGroup) dialogView).addView(cropImageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        if (imageUri != null)
            getImageLoader().fetch(imageUri, new ImageLoader.ImageLoadListener() {
                @Override
                public boolean onResourceReady(ImageLoader.ImageLoadTarget target, Bitmap bitmap) {
                    if (cropImageView != null)
                        cropImageView.setImageBitmap(bitmap);
                    return true;
                }
            });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        cropImageView = null;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        CropImageView view = getCropImageView();
        if (which != DialogInterface.BUTTON_POSITIVE || view == null || callback == null)
            return;
        Bitmap cropped = view.getCroppedImage();
        CropImageView.CropResult result = new CropImageView.CropResult(null, imageUri != null ? toUri(imageUri) : null, cropped, null,
                null, view.getCropPoints(), view.getCropRect(), view.getWholeImageRect(), view.getRotatedDegrees(), 1);
        delivered = true;
        callback.onCropComplete(view, result);
        callback.onCropResult(view, result);
        callback.onCropped(view, result);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!delivered && callback != null) {
            delivered = true;
            callback.onCancelled();
        }
    }
}
