/*
 * Dimension resource ids for the idle and recording timer text sizes and the permission message
 * text size.
 */
package app.res;

public abstract class DimenRes {
    public static final int idleTimerTextSize = com.solrozo.qcm.R.dimen.idleTimerTextSize;
    public static final int permissionMessageTextSize = com.solrozo.qcm.R.dimen.permissionMessageTextSize;
    public static final int recordingTimerTextSize = com.solrozo.qcm.R.dimen.recordingTimerTextSize;
}
