/*
 * Shows an image in a crop view inside a dialog and reports the crop outcome to one listener.
 * Construction inflates the layout and wires the Cancel and Crop buttons. show(uri) then displays
 * the dialog, waits a short delay, loads the bitmap through an ImageLoader and sizes the layout to
 * the screen while keeping the bitmap's aspect ratio. The cropStateListener is shared by both
 * buttons and the crop-completion callback, and it is dropped after the first crop result. The
 * static show overloads build, configure and display a dialog in one call.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.qmaker.core.R;
import com.theartofdev.edmodo.cropper.CropImageView;

import istat.android.base.utils.ImageLoader;

public class PictureCropDialog extends android.app.Dialog {

/**
 * Minimum width and height, in pixels, given to the layout until a bitmap has loaded.
 */
static final int DIM_MIN_VIEW_DIMENSION = 200;
/**
 * Delay in milliseconds between showing the dialog and starting the image load.
 */
static final int TIME_LATENCY = 200;

CropImageView cropImageView;
  View layout = findViewById(R.id.layout);
ImageLoader imageLoader;
/**
 * Receives either onCropImageComplete or onCancel; when it is null, both outcomes are ignored.
 */
CropStateListener cropStateListener;

    public PictureCropDialog(@NonNull Context context) {
        super(context);
        initContent();
    }

    public PictureCropDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initContent();
    }

    protected PictureCropDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initContent();
    }

    private void initContent() {
        setContentView(R.layout.layout_dialog_image_crop);
        cropImageView = findViewById(R.id.cropImageView);
        layout = findViewById(R.id.layout);
        // The crop result arrives here after buttonCrop starts an asynchronous crop, and it is
        // passed on only if a listener is still set.
        cropImageView.setOnCropImageCompleteListener(new CropImageView.OnCropImageCompleteListener() {
            @Override
            public void onCropImageComplete(CropImageView view, CropImageView.CropResult result) {
                if (cropStateListener != null) {
                    cropStateListener.onCropImageComplete(view, result);
                    // Clearing the listener means it gets at most one result for each time it is
                    // set.
                    cropStateListener = null;
                }
            }
        });
        TextView buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setText(getContext().getString(R.string.action_cancel).toUpperCase());
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before notifying, so onCancel runs with the dialog already closing.
                dismiss();
                if (cropStateListener != null) {
                    cropStateListener.onCancel();
                }
            }
        });
        TextView buttonCrop = findViewById(R.id.buttonCrop);
        buttonCrop.setText(getContext().getString(R.string.action_crop).toUpperCase());
        buttonCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts the crop without waiting; the result comes back through the completion
                // listener registered in initContent, not from this call.
                cropImageView.getCroppedImageAsync();
                dismiss();
            }
        });
        layout.setMinimumHeight(DIM_MIN_VIEW_DIMENSION);
        layout.setMinimumWidth(DIM_MIN_VIEW_DIMENSION);

    }

    public void setCropStateListener(CropStateListener cropStateListener) {
        this.cropStateListener = cropStateListener;
    }

    /**
     * Calls super.show() first so the dialog is visible while the image is fetched.
     */
    public void show(String uri) {
        super.show();
        // A loader given through setImageLoader is reused; otherwise a default one is created on
        // the first show and kept.
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getContext());
        }
        final WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        final Point size = new Point();
        // Screen size in pixels, taken now and used later, when the bitmap arrives, to work out
        // the layout's minimum size.
        display.getSize(size);
        final String imageUri = uri;
        // Handler() attaches to the calling thread's Looper, so the load starts on that thread
        // after TIME_LATENCY ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageLoader.load(imageUri, new ImageLoader.LoadCallback() {
                    @Override
                    public boolean onLoad(ImageLoader.PhotoToLoad photo) {
                        return false;
                    }

                    @Override
                    public void onLoadCompleted(ImageLoader.PhotoToLoad photo, boolean success) {

                    }

                    @Override
                    public boolean onLoadError(ImageLoader.PhotoToLoad photo, Throwable throwable) {
                        return false;
                    }

                    @Override
                    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photo, Bitmap bitmap) {
                        cropImageView.setImageBitmap(bitmap);
                       // Landscape or square bitmaps take the full screen width and a proportional
                       // height; portrait ones take the full screen height. Example: a 2000x1000
                       // bitmap on a 1080-wide screen gives a minimum of 1080x540, and a 1000x2000
                       // bitmap on a 1920-high screen gives 960x1920.
                       if (bitmap.getWidth() >= bitmap.getHeight()) {
                           layout.setMinimumHeight(size.x * bitmap.getHeight() / bitmap.getWidth());
                           layout.setMinimumWidth(size.x);
                       } else {
                           layout.setMinimumHeight(size.y);
                           layout.setMinimumWidth(size.y * bitmap.getWidth() / bitmap.getHeight());
                       }
                        return false;
                    }
                });
            }
        }, TIME_LATENCY);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public static final PictureCropDialog show(Context context, String uri){
        return show(context, uri, null);
    }
    public static final PictureCropDialog show(Context context, String uri, CropStateListener cropStateListener){
        return show(context, null, uri, cropStateListener);
    }
    public static final PictureCropDialog show(Context context, ImageLoader imageLoader, String uri){
        return show(context, imageLoader, uri, null);
    }
    /**
     * A null imageLoader leaves show(uri) to create a default one, and a null listener means no
     * outcome is reported.
     */
    public static final PictureCropDialog show(Context context, ImageLoader imageLoader, String uri, CropStateListener cropStateListener){
        final PictureCropDialog dialog = new PictureCropDialog(context);
        dialog.setImageLoader(imageLoader);
        dialog.setCropStateListener(cropStateListener);
        dialog.show(uri);
        return dialog;
    }

    /**
     * Adds a cancel notification to the library's crop-completion callback, so one object can
     * receive both outcomes.
     */
    public interface CropStateListener extends CropImageView.OnCropImageCompleteListener{
        void onCancel();
    }
}
