package app.events2;

import android.text.Html;

/**
 * Turns HTML text into the plain text it displays.
 */
public final class HtmlFormatter {
    private HtmlFormatter() {
    }

    public static String format(String html) {
        if (html == null)
            return null;
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString().trim();
    }
}
