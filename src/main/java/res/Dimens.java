/*
 * Collects dimension resource IDs from R.dimen for use without importing R.
 */
package res;

public abstract class Dimens {
    public static final int dialogTextSize = com.solrozo.qcm.R.dimen.dialogTextSize;
    public static final int dialog_min_width = com.solrozo.qcm.R.dimen.dialog_min_width;
    public static final int menu_icon_size = com.solrozo.qcm.R.dimen.menu_icon_size;
    /**
     * message_text_size is a separate resource from DimenIds.MESSAGE_TEXT_SIZE, which reads
     * R.dimen.MESSAGE_TEXT_SIZE.
     */
    public static final int message_text_size = com.solrozo.qcm.R.dimen.message_text_size;
}
