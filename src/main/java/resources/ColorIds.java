/*
 * Collects five color resource IDs from R.color.
 */
package resources;

public abstract class ColorIds {
    public static final int colorFailure = com.solrozo.qcm.R.color.colorFailure;
    public static final int colorSelection = com.solrozo.qcm.R.color.colorSelection;
    public static final int colorSuccess = com.solrozo.qcm.R.color.colorSuccess;
    public static final int colorText = com.solrozo.qcm.R.color.colorText;
    /**
     * warning is a different entry from res.ColorIds.WARNING, which reads R.color.WARNING.
     */
    public static final int warning = com.solrozo.qcm.R.color.warning;
}
