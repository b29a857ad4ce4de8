/*
 * Holds view ID values from R.id, for use with findViewById and similar view lookups.
 */
package resid;

public abstract class ViewIds {
    public static final int compat_link_text = com.solrozo.qcm.R.id.compat_link_text;
    public static final int compat_switch = com.solrozo.qcm.R.id.compat_switch;
    public static final int compat_switch_status = com.solrozo.qcm.R.id.compat_switch_status;
    /**
     * dotsContainerId, nextButtonId, previousButtonId and viewPagerId come from R.id; they
     * identify views and are not resources to inflate.
     */
    public static final int dotsContainerId = com.solrozo.qcm.R.id.dotsContainerId;
    public static final int nextButtonId = com.solrozo.qcm.R.id.nextButtonId;
    public static final int previousButtonId = com.solrozo.qcm.R.id.previousButtonId;
    public static final int time_mode_switch = com.solrozo.qcm.R.id.time_mode_switch;
    public static final int viewPagerId = com.solrozo.qcm.R.id.viewPagerId;
}
