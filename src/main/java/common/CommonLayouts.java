/*
 * Re-exports one layout resource id of the app's R class.
 */
package common;

public abstract class CommonLayouts {
    public static final int time_spinners = com.solrozo.qcm.R.layout.time_spinners;
}
