package badges;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

/**
 * Size and place of a badge over its host: a height of scale times the host's smaller side, a
 * width of aspectRatio times that height (at least the text), in the corner given by gravity. A
 * subclass may draw another shape.
 */
public class BadgeShape {
    final float scale;
    final float aspectRatio;
    final int gravity;

    public BadgeShape(float scale, float aspectRatio, int gravity) {
        this.scale = scale;
        this.aspectRatio = aspectRatio;
        this.gravity = gravity;
    }

    public static BadgeShape of(float scale, int gravity) {
        return new BadgeShape(scale, 1f, gravity);
    }

    public float getScale() {
        return scale;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Where the badge goes inside the host bounds, for a text of the given width.
     */
    Rect place(Rect host, float textWidth, int layoutDirection) {
        int height = Math.max(1, Math.round(scale * Math.min(host.width(), host.height())));
        int width = Math.max(Math.round(height * aspectRatio), Math.round(textWidth + height * 0.4f));
        Rect out = new Rect();
        Gravity.apply(gravity, width, height, host, out, layoutDirection);
        return out;
    }

    /**
     * Draws the background: a circle when the badge is square, a pill otherwise.
     */
    protected void drawShape(Canvas canvas, Rect bounds, Paint paint) {
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);
    }
}
