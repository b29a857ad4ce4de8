/*
 * Re-exports four generated view ids from the app's R class as constants of this class.
 */
package views;

public abstract class ViewIds {
    public static final int actionId = com.solrozo.qcm.R.id.actionId;
    public static final int containerId = com.solrozo.qcm.R.id.containerId;
    public static final int iconId = com.solrozo.qcm.R.id.iconId;
    public static final int titleId = com.solrozo.qcm.R.id.titleId;
}
