/*
 * Re-exports five view resource ids of the app's R class under the same names.
 */
package common;

public abstract class CommonViewIds {
    public static final int hour_spinner = com.solrozo.qcm.R.id.hour_spinner;
    public static final int minute_spinner = com.solrozo.qcm.R.id.minute_spinner;
    public static final int second_spinner = com.solrozo.qcm.R.id.second_spinner;
    public static final int time_spinners_container = com.solrozo.qcm.R.id.time_spinners_container;
    public static final int time_spinners_root = com.solrozo.qcm.R.id.time_spinners_root;
}
