package istat.android.base.utils;

/**
 * Stands in for istat.android.base's HtmlStringUtils: escapes text for HTML.
 */
public final class HtmlStringUtils {
    private HtmlStringUtils() {
    }

    public static String encode(String text) {
        if (text == null) return null;
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
