/*
 * Re-exports two string resource ids of the app's R class.
 */
package commons;

public abstract class CheckupStrings {
    public static final int duration = com.solrozo.qcm.R.string.duration;
    public static final int unlimited = com.solrozo.qcm.R.string.unlimited;
}
