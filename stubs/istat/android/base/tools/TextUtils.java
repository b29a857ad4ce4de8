package istat.android.base.tools;

import java.util.Collection;
import java.util.Map;

/**
 * Stands in for istat.android.base's TextUtils: null-safe text checks and clean-ups.
 */
public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /** Empty for null, an empty text, collection, map or array, or an object whose text is empty. */
    public static boolean isEmpty(Object o) {
        if (o == null) return true;
        if (o instanceof CharSequence) return ((CharSequence) o).length() == 0;
        if (o instanceof Collection) return ((Collection<?>) o).isEmpty();
        if (o instanceof Map) return ((Map<?, ?>) o).isEmpty();
        if (o instanceof Object[]) return ((Object[]) o).length == 0;
        return o.toString().length() == 0;
    }

    public static boolean isTrimEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static String trim(CharSequence text) {
        return text == null ? null : text.toString().trim();
    }

    public static int trimLength(CharSequence text) {
        return text == null ? 0 : text.toString().trim().length();
    }

    /** The text on a single line: line breaks and runs of blanks become one space. */
    public static String linearized(CharSequence text) {
        if (text == null) return null;
        return text.toString().replaceAll("[\\r\\n]+", " ").replaceAll("\\s{2,}", " ").trim();
    }

    public static boolean isDigitsOnly(CharSequence text) {
        return android.text.TextUtils.isDigitsOnly(text);
    }

    public static String htmlEncode(String text) {
        return android.text.TextUtils.htmlEncode(text);
    }
}
