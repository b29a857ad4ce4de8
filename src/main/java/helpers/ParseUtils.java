/*
 * Converts Number instances, or text parsed as a decimal after trimming, to double or int, falling
 * back to the default for null or unparseable input.
 */
package helpers;

/**
 * Lenient number parsing: a value that does not read as a number gives the default.
 */
public final class ParseUtils {
    private ParseUtils() {
    }

    public static double toDouble(Object value) {
        return toDouble(value, 0);
    }

    public static double toDouble(Object value, double defaultValue) {
        if (value instanceof Number)
            return ((Number) value).doubleValue();
        try {
            return value != null ? Double.parseDouble(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int toInt(Object value, int defaultValue) {
        if (value instanceof Number)
            return ((Number) value).intValue();
        try {
            // Text is parsed through Double and then cast, so "3.9" gives 3 and text beyond the
            // int range is clamped to Integer.MAX_VALUE or MIN_VALUE.
            return value != null ? (int) Double.parseDouble(value.toString().trim()) : defaultValue;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int parseInt(String value) {
        return toInt(value, 0);
    }
}
