/*
 * Builds a badge anchored to the top-end corner at x and y. When the text has three or more
 * characters, the default shape is replaced by a slightly smaller oval.
 */
package com.solrozo.qcm.utils;

import badges.BadgeShape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.Gravity;

public abstract class BadgeUtils {

    public static badges.BadgeController.Badge createBadge(Object text, float dip, int x, int y) {

        BadgeShape defaultShape = BadgeShape.of(dip, Gravity.TOP | Gravity.END);
        badges.BadgeController.Badge badge = new badges.BadgeController.Badge(defaultShape, x, y);

        // long texts get an oval shape instead of the default one
        if (text.toString().length() >= 3) {
            final BadgeShape ovalShape = new BadgeShape(dip - 0.08f, 1.0f, Gravity.TOP | Gravity.END) {
                private final RectF bounds = new RectF();

                @Override
                protected void drawShape(Canvas canvas, Rect bounds, Paint paint) {
                    // Grows the rectangle by 4 px on each side into a new Rect, leaving the
                    // caller's Rect unchanged. For example, (10,10,30,20) becomes (6,6,34,24),
                    // which is then copied into the reused RectF that drawOval takes.
                    bounds = new Rect(bounds.left - 4, bounds.top - 4, bounds.right + 4, bounds.bottom + 4);
                    this.bounds.set(bounds);
                    canvas.drawOval(this.bounds, paint);
                }
            };

            badge = new badges.BadgeController.Badge(ovalShape, x, y);
        }
        return badge;
    }
}
