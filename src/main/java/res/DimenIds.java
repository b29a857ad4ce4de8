/*
 * Exposes a single dimension resource ID read from the generated R class.
 */
package res;

public abstract class DimenIds {
    public static final int MESSAGE_TEXT_SIZE = com.solrozo.qcm.R.dimen.MESSAGE_TEXT_SIZE;
}
