package app.events2;

import android.text.Html;
import android.text.Spanned;

/**
 * Renders a text that carries HTML markup (bold, colours, line breaks) for display.
 */
public final class TextFormatter {
    private TextFormatter() {
    }

    public static Spanned format(String text) {
        return Html.fromHtml(text == null ? "" : text, Html.FROM_HTML_MODE_LEGACY);
    }
}
