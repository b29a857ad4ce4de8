package app.util2;

/**
 * Utility class for numeric operations.
 * 
 */
public abstract class NumericUtils {

    /**
     * Checks if is integer.
     * 
     * @param input
     *            the input
     * @return true, if is integer
     */
    public final static boolean isInteger(final String input) {
        try {
            // Null, decimals such as "1.0", and values outside int range all return false.
            Integer.valueOf(input);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Checks if is numeric.
     * @param value
     *            the input
     * @return true, if is double
     */
    public final static boolean isNumeric(final Object value) {
        return value == null ? false : isDouble(value.toString());
    }

    /**
     * Checks if is double.
     * @param input
     *            the input
     * @return true, if is double
     */
    public final static boolean isDouble(final String input) {
        try {
            // Null returns false. Surrounding whitespace, "NaN", "1e5" and suffixes such as "2f"
            // are accepted.
            Double.valueOf(input);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * 0 for null or a value that does not read as a number; decimals are truncated.
     */
    public final static long toLong(final Object value) {
        if (value instanceof Number)
            return ((Number) value).longValue();
        if (!isNumeric(value))
            return 0;
        return (long) Double.parseDouble(value.toString());
    }
}
