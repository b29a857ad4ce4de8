/*
 * Holds two drawable resource IDs, both read from R.drawable.
 */
package res;

public abstract class DialogType {
    public static final int default_icon = com.solrozo.qcm.R.drawable.default_icon;
    public static final int deleteIcon = com.solrozo.qcm.R.drawable.delete_icon;
}
