/*
 * Re-exports one generated string resource id as a plain int constant of this class.
 */
package strings;

public abstract class StringIds {
    public static final int LOADING_MESSAGE = com.solrozo.qcm.R.string.LOADING_MESSAGE;
}
