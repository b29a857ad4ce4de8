/*
 * Decorates an ImageLoader.LoadCallback so that a loaded image is passed through
 * Bitmaps.getCroppedBitmap before display. When loading completes, the view's current bitmap is
 * replaced with the cropped one, using the view width or, for a view not yet laid out,
 * defaultRadius. Every callback then forwards to the wrapped callback if one is set; with none
 * set, the boolean callbacks return false.
 */
package com.android.qmaker.core.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import istat.android.base.tools.Bitmaps;
import istat.android.base.utils.ImageLoader;

public class RoundImageLoadCallback implements ImageLoader.LoadCallback {
    ImageLoader.LoadCallback loadCallback;
    /**
     * Used only when the view reports a width of 0 or less.
     */
    int defaultRadius = 0;

    public RoundImageLoadCallback(int defaultRadius, ImageLoader.LoadCallback loadCallback) {
        this.defaultRadius = defaultRadius;
        this.loadCallback = loadCallback;
    }

    public RoundImageLoadCallback() {
        this(0, null);
    }

    public RoundImageLoadCallback(int defaultRadius) {
        this(defaultRadius, null);
    }

    public void setLoadCallback(ImageLoader.LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public boolean onLoad(ImageLoader.PhotoToLoad photo) {
        return this.loadCallback != null ? loadCallback.onLoad(photo) : false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.PhotoToLoad photo, boolean memoryLoaded) {

        if (photo.imageView != null) {
            // A view 120 pixels wide gives 120; an unmeasured view with defaultRadius 48 gives 48.
            int param = photo.imageView.getWidth() <= 0 ? defaultRadius : photo.imageView.getWidth();

            try {
                // A drawable that is not a BitmapDrawable, or is null, throws here; the catch logs
                // it and leaves the view as loaded.
                Bitmap b = ((BitmapDrawable) photo.imageView.getDrawable()).getBitmap();
                photo.imageView.setImageBitmap(Bitmaps.getCroppedBitmap(b,
                        param));
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // The wrapped callback runs after the crop, so it sees the view already updated.
        if (this.loadCallback != null)
            loadCallback.onLoadCompleted(photo, memoryLoaded);
    }

    @Override
    public boolean onLoadSucceed(ImageLoader.PhotoToLoad photo, Bitmap bitmap) {
        return this.loadCallback != null ? loadCallback.onLoadSucceed(photo, bitmap) : false;
    }

    @Override
    public boolean onLoadError(ImageLoader.PhotoToLoad photo, Throwable error) {
        return this.loadCallback != null ? loadCallback.onLoadError(photo, error) : false;
    }
}
