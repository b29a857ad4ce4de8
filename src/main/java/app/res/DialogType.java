/*
 * Holds drawable resource ids, not dialog kinds: image error and placeholder pictures, and input,
 * lock, message and retry icons, all from the generated R class.
 */
package app.res;

public abstract class DialogType {
    public static final int image_error = com.solrozo.qcm.R.drawable.image_error;
    public static final int image_placeholder = com.solrozo.qcm.R.drawable.image_placeholder;
    public static final int inputIcon = com.solrozo.qcm.R.drawable.input_icon;
    public static final int lockIcon = com.solrozo.qcm.R.drawable.lock_icon;
    public static final int messageIcon = com.solrozo.qcm.R.drawable.message_icon;
    public static final int retryIcon = com.solrozo.qcm.R.drawable.retry_icon;
}
