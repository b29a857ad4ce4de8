/*
 * Shows an image full-size in a zoomable view inside a dialog with no title. Construction builds
 * the view in code with a minimum size. show(uri) displays the dialog and, after a short delay,
 * asks the ImageLoader to put the image into that view. When loading ends, zoom and panning are
 * turned on only if it succeeded, and on success the view's minimum size is set from the screen
 * size and the bitmap's aspect ratio.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jsibbold.zoomage.ZoomageView;

import istat.android.base.utils.ImageLoader;

public class PictureDialog extends android.app.Dialog {

static final int DIM_MIN_VIEW_DIMENSION = 200;


ZoomageView imageView;
ImageLoader imageLoader;
static final int TIME_LATENCY = 200;

    public PictureDialog(@NonNull Context context) {
        super(context);
        initContent();
    }

    public PictureDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initContent();
    }

    protected PictureDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initContent();
    }

    private void initContent() {
        // Must come before setContentView, because the platform requires window features to be
        // requested before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        imageView = new ZoomageView(getContext());
        imageView.setPadding(4,2,4,2);
        // Size in pixels used until the bitmap arrives and onLoadSucceed resizes the view.
        imageView.setMinimumHeight(DIM_MIN_VIEW_DIMENSION);
        imageView.setMinimumWidth(DIM_MIN_VIEW_DIMENSION);
        setContentView(imageView);
    }

    public void show(String uri) {
        super.show();
        if (imageLoader == null) {
            imageLoader = new ImageLoader(getContext());
        }
        final WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        final Display display = manager.getDefaultDisplay();
        final Point size = new Point();
        // Screen size in pixels, read once for each show and used to scale the view to the bitmap.
        display.getSize(size);
        final String imageUri = uri;
        Handler handler = new Handler();
        // The load waits TIME_LATENCY ms on the calling thread's Looper, after the dialog is
        // already shown.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imageLoader.displayImage(imageUri, imageView, new ImageLoader.LoadCallback() {
                    @Override
                    public boolean onLoad(ImageLoader.PhotoToLoad photo) {
                        return false;
                    }

                    @Override
                    public void onLoadCompleted(ImageLoader.PhotoToLoad photo, boolean success) {
                        // The cast relies on displayImage having been given the ZoomageView field;
                        // this local variable shadows that field.
                        final ZoomageView imageView = (ZoomageView) photo.imageView;
                        // A failed load leaves the view unzoomable and fixed in place, so only an
                        // image that actually loaded can be zoomed or panned.
                        imageView.setZoomable(success);
                        imageView.setTranslatable(success);
                    }

                    @Override
                    public boolean onLoadError(ImageLoader.PhotoToLoad photo, Throwable throwable) {
                        return false;
                    }

                    @Override
                    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photo, Bitmap bitmap) {
                        // Bitmaps at least as wide as they are tall fill the screen width; the
                        // others fill the height. Example: a 1200x800 bitmap on a 1080-wide screen
                        // gives 1080x720 (1080*800/1200).
                        if (bitmap.getWidth() >= bitmap.getHeight()) {
                            imageView.setMinimumHeight(size.x * bitmap.getHeight() / bitmap.getWidth());
                            imageView.setMinimumWidth(size.x);
                        } else {
                            imageView.setMinimumHeight(size.y);
                            imageView.setMinimumWidth(size.y * bitmap.getWidth() / bitmap.getHeight());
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

    /**
     * With no loader given, show(uri) creates a default ImageLoader for this dialog.
     */
    public static final PictureDialog show(Context context, String uri){
        final PictureDialog dialog = new PictureDialog(context);
        dialog.show(uri);
        return dialog;
    }
    public static final PictureDialog show(Context context, ImageLoader imageLoader, String uri){
        final PictureDialog dialog = new PictureDialog(context);
        dialog.setImageLoader(imageLoader);
        dialog.show(uri);
        return dialog;
    }
}
