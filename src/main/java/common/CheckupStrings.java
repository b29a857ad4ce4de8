/*
 * Re-exports two string resource ids of the app's R class.
 */
package common;

public abstract class CheckupStrings {
    public static final int negative_button = com.solrozo.qcm.R.string.negative_button;
    public static final int positive_button = com.solrozo.qcm.R.string.positive_button;
}
