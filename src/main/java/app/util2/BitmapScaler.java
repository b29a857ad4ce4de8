package app.util2;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Resizes bitmaps keeping their proportions, and reads their main color.
 */
public abstract class BitmapScaler {

    /**
     * The bitmap at the given width, its height in proportion. A null bitmap, or a width of 0 or
     * less, returns the bitmap as it is.
     */
    public static Bitmap scale(Bitmap bitmap, int width) {
        if (bitmap == null || width <= 0 || bitmap.getWidth() <= 0)
            return bitmap;
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        return scale(bitmap, width);
    }

    /**
     * The color that covers most of the bitmap, read on a 24 x 24 reduction whose pixels are
     * grouped by coarse color; transparent pixels don't count. A null or fully transparent
     * bitmap gives the default color.
     */
    public static int dominantColor(Bitmap bitmap, int defaultColor) {
        if (bitmap == null)
            return defaultColor;
        Bitmap small = Bitmap.createScaledBitmap(bitmap, 24, 24, true);
        java.util.Map<Integer, int[]> groups = new java.util.HashMap<>();
        int[] best = null;
        for (int x = 0; x < small.getWidth(); x++) {
            for (int y = 0; y < small.getHeight(); y++) {
                int pixel = small.getPixel(x, y);
                if (Color.alpha(pixel) < 128)
                    continue;
                int key = (Color.red(pixel) >> 5) << 6 | (Color.green(pixel) >> 5) << 3 | (Color.blue(pixel) >> 5);
                int[] group = groups.get(key);
                if (group == null)
                    groups.put(key, group = new int[4]);
                group[0]++;
                group[1] += Color.red(pixel);
                group[2] += Color.green(pixel);
                group[3] += Color.blue(pixel);
                if (best == null || group[0] > best[0])
                    best = group;
            }
        }
        if (best == null)
            return defaultColor;
        return Color.rgb(best[1] / best[0], best[2] / best[0], best[3] / best[0]);
    }
}
