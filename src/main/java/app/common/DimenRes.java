/*
 * Holds the app R's text_size_message dimension id.
 */
package app.common;

public abstract class DimenRes {
    public static final int text_size_message = com.solrozo.qcm.R.dimen.text_size_message;
}
