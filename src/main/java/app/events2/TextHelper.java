/*
 * Turns HTML markup into styled text, treating null as an empty string.
 */
package app.events2;

import android.text.Html;
import android.text.Spanned;

public final class TextHelper {
    private TextHelper() {
    }

    public static Spanned toSpanned(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }
}
