/*
 * Re-exports string resource identifiers from the app's generated R class as int constants, so
 * other code can reference them through this package.
 */
package resid;

/**
 * Declared abstract so it cannot be instantiated directly; it only holds constants.
 */
public abstract class ResourceIds {
    public static final int actionCancel = com.solrozo.qcm.R.string.actionCancel;
    public static final int actionConfirm = com.solrozo.qcm.R.string.actionConfirm;
    public static final int alreadyExists = com.solrozo.qcm.R.string.alreadyExists;
    public static final int fileNameHint = com.solrozo.qcm.R.string.fileNameHint;
    public static final int fileNameTitle = com.solrozo.qcm.R.string.fileNameTitle;
    public static final int openFailed = com.solrozo.qcm.R.string.openFailed;
    public static final int opening = com.solrozo.qcm.R.string.opening;
}
