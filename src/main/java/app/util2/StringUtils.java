/*
 * Small string checks and text rewrites. Most helpers treat null as empty, but replaceNewlines and
 * format throw on null.
 */
package app.util2;

public abstract class StringUtils {
    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmptyObject(Object str) {
        return str == null || str.toString().length() == 0;
    }

    public static boolean isBlank(String str) {
        // Trimming drops leading and trailing characters up to the space character, so " \t"
        // counts as blank, and so does null.
        return isEmpty(trimToString(str));
    }

    public static String replaceNewlines(String input) {
        // Only line feeds are replaced: "a\r\nb" becomes "a\r b".
        return input.replaceAll("\n", " ");
    }


    public static String trimToString(CharSequence str) {
        return str == null ? null : str.toString().trim();
    }


    public static int trimmedLength(String titleDefault) {
        return titleDefault == null ? 0 : titleDefault.trim().length();
    }

    /**
     * The text on one line, for display in a message.
     */
    public static String format(String input) {
        return replaceNewlines(input);
    }

    public static int stringToInt(String input) {
        return StringUtils2.stringToInt(input);
    }

    /**
     * Swaps the punctuation that ends the text (".", "!", "?", ":", ";", ",") for the given suffix.
     */
    public static String replaceTrailingPunctuation(String text, String suffix) {
        if (text == null)
            return null;
        // Trailing whitespace is stripped too: "Done!! " with suffix "." becomes "Done.", and text
        // with no such tail just gets the suffix appended.
        return text.replaceAll("[.!?:;,\\s]+$", "") + suffix;
    }
}
