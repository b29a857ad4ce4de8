/*
 * Draws a badge from a Factory's shape and two colours. setStyle copies the colours into the badge
 * and text paints, and every text and number setter ends in setText. draw sizes the text from the
 * shape's scale and the host bounds, asks the shape where the badge goes for that text width, then
 * draws the shape and the centred text.
 */
package badges;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A badge drawn over its host's bounds: a coloured shape with a short text or number. Nothing is
 * drawn while the text is empty.
 */
public class TextBadge extends Drawable {

    /**
     * Shape, background colour and text colour of a badge.
     */
    public static class Factory {
        final BadgeShape shape;
        final int badgeColor;
        final int textColor;

        public Factory(BadgeShape shape, int badgeColor, int textColor) {
            // A null shape falls back to a half-scale badge in the top end corner.
            this.shape = shape == null ? BadgeShape.of(0.5f, android.view.Gravity.TOP | android.view.Gravity.END) : shape;
            this.badgeColor = badgeColor;
            this.textColor = textColor;
        }

        public badge.MenuBadge build() {
            return new badge.MenuBadge(this);
        }
    }

    Factory style;
    /**
     * Starts empty, so nothing is drawn until a text or number is set.
     */
    String text = "";
    final Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TextBadge(Factory style) {
        // The style must not be null, since setStyle reads its colours at once.
        setStyle(style);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
    }

    public void setStyle(Factory style) {
        this.style = style;
        badgePaint.setColor(style.badgeColor);
        textPaint.setColor(style.textColor);
        invalidateSelf();
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        invalidateSelf();
    }

    public String getText() {
        return text;
    }

    public void setNumber(int number) {
        setText(String.valueOf(number));
    }

    public void setCount(int count) {
        setNumber(count);
    }

    public void setBadgeNumber(int number) {
        setNumber(number);
    }

    public void setBadgeText(String text) {
        setText(text);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect host = getBounds();
        if (text.isEmpty() || host.isEmpty())
            return;
        // This is the badge height before rounding; the text is 0.6 of it. For example, a 100x60
        // host with scale 0.5 gives a height of 30 and a text size of 18.
        float height = style.shape.scale * Math.min(host.width(), host.height());
        textPaint.setTextSize(height * 0.6f);
        Rect bounds = style.shape.place(host, textPaint.measureText(text), getLayoutDirection());
        style.shape.drawShape(canvas, bounds, badgePaint);
        // The ascent is negative, so this moves the baseline down by half the glyph height. For
        // example, an ascent of -14 and a descent of 4 put the baseline 5 below the centre.
        float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, bounds.exactCenterX(), baseline, textPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        badgePaint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // Only the badge paint takes the filter, so the text keeps its colour.
        badgePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent, because the badge covers only part of its bounds and may be drawn partly
        // transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
