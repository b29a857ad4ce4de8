/*
 * Wraps an optional image-load listener and rescales the loaded image to fit its view once loading
 * completes. Start, bitmap and failure events go straight to the delegate and return false when
 * there is none. On completion, the view's current bitmap is replaced with a copy scaled to the
 * view's width, falling back to a fixed width, before the delegate is notified.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import app.events2.ImageLoader;
import app.util2.BitmapScaler;

public class ScaledImageListener implements ImageLoader.ImageLoadListener {
    ImageLoader.ImageLoadListener delegate;
    int fallbackWidth;

    /**
     * Uses a fallback width of 0 with no delegate, so an unmeasured view gets the scaler called
     * with width 0.
     */
    public ScaledImageListener(){
        this(0, null);
    }

    public ScaledImageListener(int fallbackWidth){
        this(fallbackWidth, null);
    }

    public ScaledImageListener(int fallbackWidth, ImageLoader.ImageLoadListener delegate){
        this.fallbackWidth = fallbackWidth;
        this.delegate = delegate;
    }

    @Override
    public boolean onLoadFailed(ImageLoader.ImageLoadTarget target, Throwable cause){
        return delegate != null?
                delegate.onLoadFailed(target, cause):
                false;
    }

    @Override
    public boolean onBitmapLoaded(ImageLoader.ImageLoadTarget target, Bitmap bitmap){
        return delegate != null?
                delegate.onBitmapLoaded(target, bitmap):
                false;
    }

    @Override
    public boolean onLoadStarted(ImageLoader.ImageLoadTarget target){
        return delegate != null?
                delegate.onLoadStarted(target):
                false;
    }

    @Override
    public void onLoadCompleted(ImageLoader.ImageLoadTarget target, boolean fromMemoryCache) {
        if(target.view != null){
            int width = target.view.getWidth();

            // A view that has not been laid out yet reports a width of 0 or less, so the
            // configured fallback width is used instead.
            if(width <= 0)
                width = fallbackWidth;

            try{
                // The cast fails if the drawable is not a BitmapDrawable; the exception is printed
                // and swallowed, so the delegate still gets notified.
                Bitmap bitmap = ((BitmapDrawable) target.view.getDrawable()).getBitmap();
                target.view.setImageBitmap(BitmapScaler.scale(bitmap, width));
            }
            catch (Exception e) { e.printStackTrace(); }
        }

        // Called after any rescaling, and also when the target has no view, so the delegate sees
        // every completion.
        if(delegate != null)
            delegate.onLoadCompleted(target, fromMemoryCache);
    }
}
