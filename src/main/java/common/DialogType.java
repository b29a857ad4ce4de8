/*
 * Re-exports one drawable resource id of the app's R class.
 */
package common;

public abstract class DialogType {
    public static final int timer_icon = com.solrozo.qcm.R.drawable.timer_icon;
}
