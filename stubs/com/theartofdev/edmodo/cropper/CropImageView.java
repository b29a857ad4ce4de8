package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Stands in for the edmodo image cropper's CropImageView: shows a bitmap with a crop window (the whole
 * image at first) whose nearest edge follows the finger; getCroppedImageAsync cuts that window out
 * on a worker thread and hands the result to the listener on the main thread.
 */
public class CropImageView extends ImageView {

    public interface OnCropImageCompleteListener {
        void onCropImageComplete(CropImageView view, CropResult result);
    }

    public static class CropResult {
        private final Bitmap bitmap;
        private final Exception error;
        private final Rect cropRect;

        CropResult(Bitmap bitmap, Exception error, Rect cropRect) {
            this.bitmap = bitmap;
            this.error = error;
            this.cropRect = cropRect;
        }

        public boolean isSuccessful() {
            return error == null;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public Exception getError() {
            return error;
        }

        public Rect getCropRect() {
            return cropRect;
        }
    }

    private Bitmap bitmap;
    private final Rect cropRect = new Rect();
    private OnCropImageCompleteListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());

    public CropImageView(Context context) {
        super(context);
        init();
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3f);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        bitmap = bm;
        if (bm != null) cropRect.set(0, 0, bm.getWidth(), bm.getHeight());
        else cropRect.setEmpty();
        invalidate();
    }

    public void setOnCropImageCompleteListener(OnCropImageCompleteListener listener) {
        this.listener = listener;
    }

    public Rect getCropRect() {
        return new Rect(cropRect);
    }

    public void setCropRect(Rect rect) {
        if (bitmap == null || rect == null) return;
        cropRect.set(Math.max(0, rect.left), Math.max(0, rect.top), Math.min(bitmap.getWidth(), rect.right), Math.min(bitmap.getHeight(), rect.bottom));
        invalidate();
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null || cropRect.isEmpty()) return null;
        return Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
    }

    public void getCroppedImageAsync() {
        final Bitmap source = bitmap;
        final Rect rect = new Rect(cropRect);
        new Thread(() -> {
            Bitmap out = null;
            Exception error = null;
            try {
                if (source == null || rect.isEmpty()) throw new IllegalStateException("No image to crop");
                out = Bitmap.createBitmap(source, rect.left, rect.top, rect.width(), rect.height());
            } catch (Exception e) {
                error = e;
            }
            final CropResult result = new CropResult(out, error, rect);
            handler.post(() -> {
                if (listener != null) listener.onCropImageComplete(CropImageView.this, result);
            });
        }).start();
    }

    private Matrix imageToView() {
        Matrix m = new Matrix(getImageMatrix());
        m.postTranslate(getPaddingLeft(), getPaddingTop());
        return m;
    }

    /**
     * Only the crop edge nearest the finger moves in this stub, and only while the window stays
     * more than one pixel wide; the image cropper library itself also lets the user drag corners
     * and move the whole window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return super.onTouchEvent(event);
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) return action == MotionEvent.ACTION_UP;
        Matrix inverse = new Matrix();
        if (!imageToView().invert(inverse)) return false;
        float[] p = {event.getX(), event.getY()};
        inverse.mapPoints(p);
        int x = (int) Math.max(0, Math.min(bitmap.getWidth(), p[0]));
        int y = (int) Math.max(0, Math.min(bitmap.getHeight(), p[1]));
        int dl = Math.abs(x - cropRect.left), dr = Math.abs(x - cropRect.right), dt = Math.abs(y - cropRect.top), db = Math.abs(y - cropRect.bottom);
        int min = Math.min(Math.min(dl, dr), Math.min(dt, db));
        if (min == dl && x < cropRect.right - 1) cropRect.left = x;
        else if (min == dr && x > cropRect.left + 1) cropRect.right = x;
        else if (min == dt && y < cropRect.bottom - 1) cropRect.top = y;
        else if (min == db && y > cropRect.top + 1) cropRect.bottom = y;
        invalidate();
        return true;
    }

    /**
     * This stub draws only a white outline of the crop window, while the library also shades the
     * area outside the window and draws corner marks and guidelines.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || cropRect.isEmpty()) return;
        RectF r = new RectF(cropRect);
        imageToView().mapRect(r);
        canvas.drawRect(r, paint);
    }
}
