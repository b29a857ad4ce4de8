package app.util2;

import java.util.Locale;

/**
 * Class that provide a utility functionality on Strings.
 * 
 */
public abstract class StringUtils2 {

    /**
     * Convert double to string.
     * 
     * @param x
     *            the x
     * @return the string
     */
    public final static String doubleToString(final double x) {
        int new_x = 0;
        // A whole value prints without ".0": 3.0 gives "3" and 2.5 gives "2.5". Values outside int
        // range fail the cast test, so 1e10 gives "1.0E10".
        if ((int) x == x) {
            new_x = (int) x;
        } else {
            new_x = 0;
        }
        if (new_x == x) {
            return "" + new_x;
        } else {
            return "" + x;
        }
    }

    /**
     * Format number.
     * 
     * @param number
     *            the number
     * @return the string
     */
    public final static String formatNumber(final double number) {
        // A whole value between 1 and 9 is zero-padded: 5.0 gives "05", 12.0 gives "12", 2.5 gives
        // "2.5".
        return (int) number == number ? formatTwoDigits((int) number) : "" + number;
    }

    /**
     * Special function for convert first character in string to lower case.
     * 
     * @param word
     *            - the string
     * @return - the string with first character in lower case
     */
    public final static String decapitalize(final String word) {
        try {
            // A null word throws internally, is caught, and is returned as null.
            return word.length() > 0 ? word.substring(0, 1).toLowerCase(Locale.getDefault()) + word.substring(1) : word;
        } catch (final Exception e) {
            e.printStackTrace();
            return word;
        }
    }

    /**
     * Special function for convert first character in string to upper case.
     * 
     * @param word
     *            - the string
     * @return - the string with first character in upper case
     */
    public final static String capitalize(final String word) {
        try {
            return word.length() > 0 ? word.substring(0, 1).toUpperCase(Locale.getDefault()) + word.substring(1) : word;
        } catch (final Exception e) {
            e.printStackTrace();
            return word;
        }
    }

    /**
     * Convert any object in boolean representation, "true" ignoring case gives true.
     * 
     * @param obj
     *            the value
     * @return the boolean
     */
    public final static Boolean toBoolean(final Object obj) {
        // Only "true" in any case gives true. Null and every other text give false.
        return Boolean.valueOf(toStringOrEmpty(obj));
    }

    /**
     * Convert any object in double representation.
     * 
     * @param value
     *            the value
     * @return the double
     */
    public final static double toDouble(final Object value) {
        return toDoubleOrDefault(value, 0);
    }

    /**
     * Convert any object in double representation. Method catch a {@link Exception} thrown by the {@link Double#parseDouble(String)}.
     * 
     * @param value
     *            - any object
     * @param orDefaultObj
     *            the default
     * @return the double
     */

    public final static double toDoubleOrDefault(final Object value, final double orDefaultObj) {
        double result;
        final double orDefault = orDefaultObj;
        final String val = toStringOrEmpty(value);
        if (val == null || val.equals("")) {
            result = orDefault;
        } else if (val.trim().length() == 0) {
            result = orDefault;
        } else {
            try {
                // The text is trimmed first, so " 4.5 " gives 4.5. Forms such as "1e3" and "NaN"
                // are also accepted.
                final double number = Double.parseDouble(val.trim());
                result = number;
            } catch (final Exception e) {
                result = orDefault;
            }
        }
        return result;
    }

    /**
     * Convert any object in integer representation. Method catch a {@link Exception} thrown by the {@link Double#parseDouble(String)}.
     * 
     * @param obj
     *            - any object
     * @return the int
     */
    public final static int toInt(final Object obj) {
        return toIntOrDefault(obj, 0);
    }

    /**
     * Convert any object in integer representation. Method catch a {@link Exception} thrown by the {@link Double#parseDouble(String)}.
     * 
     * @param obj
     *            - any object
     * @param orDefaultObj
     *            the default
     * @return the int
     */
    public final static int toIntOrDefault(final Object obj, final int orDefaultObj) {

        return stringToIntOrDefault(toStringOrEmpty(obj), orDefaultObj);
    }

    /**
     * Convert any string in integer representation. Method catch a {@link Exception} thrown by the {@link Double#parseDouble(String)}.
     * 
     * @param string
     *            - any string
     * @return the int
     */
    public final static int stringToInt(final String string) {
        return stringToIntOrDefault(string, 0);
    }

    /**
     * Convert any string in integer representation. Method catch a {@link Exception} thrown by the {@link Double#parseDouble(String)}.
     * 
     * @param val
     *            - any string
     * @param orDefaultObj
     *            the default
     * @return the int
     */
    public final static int stringToIntOrDefault(final String val, final int orDefaultObj) {
        // The cast truncates toward zero: "3.9" gives 3 and "-3.9" gives -3. Out-of-range values
        // clamp to the int bounds, and NaN gives 0.
        return (int) toDoubleOrDefault(val, orDefaultObj);
    }

    /**
     * Convert any string in long representation.
     * 
     * @param longString
     *            - string that contains long representation.
     * @return the long that correspond to the string representation.
     */
    public final static long stringToLong(final String longString) {
        long result;
        if (longString == null || longString.equals("")) {
            result = 0;
        } else if (longString.trim().length() == 0) {
            result = 0;
        } else {

            try {
                final double number = Double.parseDouble(longString.trim());
                // Parsing goes through double, so values above 2^53 lose precision:
                // "9007199254740993" gives 9007199254740992.
                result = (long) number;
            } catch (final Exception e) {
                result = 0;
            }
        }
        return result;
    }

    /**
     * Convert any object in long representation.
     * 
     * @param longStringObj
     *            - object whose string contains long representation.
     * @return the long that correspond to the string representation.
     */
    public final static long toLong(final Object longStringObj) {
        String longString = toStringOrEmpty(longStringObj);
        return stringToLong(longString);
    }

    /**
     * 
     * @param argument
     * @return the string of the argument, or an empty string for null
     */
    public final static String toStringOrEmpty(final Object argument) {
        return argument == null ? "" : argument.toString();
    }

    /**
     * Method for replace a punctuation character at the end of the string.
     * 
     * @param target
     *            Target string. For example "Hello Word."
     * @param replacement
     *            Replacement string. For example "!"
     * @return The String with replaced character. For example "Hello Word!";
     */
    public final static String replaceTrailingPunctuation(final String target, final String replacement) {
        if (StringUtils.isEmpty(target)) {
            return target;
        }
        // Only one trailing ASCII punctuation character is replaced: "Hi?!" with "." gives "Hi?.".
        // replacement is a regex replacement string, so "$" and "\" are special in it.
        return target.replaceFirst("(\\p{Punct})$", replacement);
    }

    /**
     * Truncate the string to the maximum size of the trimm size and add "..." at the end of the string.
     * 
     * @param text
     *            the desired text.
     * @param trimmsize
     *            the thrimm size.
     * @return the truncated string or the origin string if the string doesnt exceeds a limit.
     */
    public final static String truncate(final CharSequence text, final int trimmsize) {
        return truncateWithSuffix(text, trimmsize, "...");
    }

    /**
     * Truncate the string to the maximum size of the trimm size and add the suffix at the end of the string. Method use the {@link String#substring(int, int)} for get a truncated sequence.
     * 
     * @param text
     *            the desired text.
     * @param trimmsize
     *            the thrimm size.
     * @param suffix
     *            the suffix, or null for none.
     * @return the truncated string or the origin string if the string doesn't exceeds a limit.
     */
    public final static String truncateWithSuffix(final CharSequence text, final int trimmsize, final String suffix) {
        String truncated;
        final String utf8 = text.toString();
        // The kept length excludes the suffix: "abcdef" with 3 gives "abc...". A negative
        // trimmsize throws.
        if (utf8.length() > trimmsize) {
            truncated = utf8.substring(0, trimmsize) + (suffix == null ? "" : suffix);
        } else {
            truncated = utf8;
        }
        return truncated;
    }

    /**
     * Format two digits.
     * 
     * @param digit
     *            the digit
     * @return the string
     */
    public final static String formatTwoDigits(final int digit) {
        // 7 gives "07". Zero and negative numbers are not padded.
        return (digit <= 9 && digit > 0 ? "0" : "") + digit;
    }

    /**
     * Check ending punctuation.
     * 
     * @param sentence
     *            the sentence
     * @param endPunctuation
     *            the punctuation added when the sentence does not end with one
     * @return the string
     */

    public final static String ensureEndsWithPunctuation(final String sentence, final String endPunctuation) {
        if (StringUtils.isEmpty(sentence)) {
            return sentence;
        }
        // The result is trimmed and capitalized even when it already ends in punctuation.
        final String senToCheck = capitalize(StringUtils.trimToString(sentence));
        // Newlines are replaced because "." does not match them, which would otherwise make a
        // multi-line sentence fail the match.
        if (senToCheck.replaceAll("\n", " ").matches("((.*)(\\p{Punct}))$")) {
            return senToCheck;
        }
        return senToCheck + endPunctuation;
    }

    public final static String capitalizeWords(final String text) {
        if (text == null)
            return null;
        StringBuilder builder = new StringBuilder();
        for (String word : text.split(" ", -1)) {
            if (builder.length() > 0)
                builder.append(' ');
            builder.append(word.isEmpty() ? word : capitalize(word));
        }
        return builder.toString();
    }

    public final static boolean isNumeric(final Object value) {
        return NumericUtils.isNumeric(value);
    }

    public final static String orDefault(final String value, final String defaultValue) {
        return value != null ? value : defaultValue;
    }

    /**
     * 0 for a null or unreadable text.
     */
    public final static double toDouble3(final String value) {
        try {
            return value == null ? 0 : Double.parseDouble(value.trim());
        } catch (final NumberFormatException e) {
            return 0;
        }
    }
}
