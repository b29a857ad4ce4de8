/*
 * Thin wrappers over HtmlCompat and TextUtils for HTML parsing and escaping.
 */
package app.util;

import androidx.core.text.HtmlCompat;

public abstract class HtmlUtils  {
	public static String htmlToText(String html) 
	{ 
		// Flag 0 is legacy mode, so this parses like fromHtml before dropping spans.
		return HtmlCompat.fromHtml(html, 0).toString();
	}

	public static String escape(String text)
	{
		return android.text.TextUtils.htmlEncode(text);
	}

	public static android.text.Spanned fromHtml(String html)
	{
		return HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY);
	}
}
