/*
 * Gives short names to three string resource ids, so code can refer to them without the app's R
 * class.
 */
package checkup;

public abstract class CheckupStrings {
    public static final int reopenFailed = com.solrozo.qcm.R.string.reopenFailed;
    public static final int txt_op_failed = com.solrozo.qcm.R.string.txt_op_failed;
    public static final int unlimited = com.solrozo.qcm.R.string.unlimited;
}
