/*
 * Exposes the playerMinWidth dimension resource ID from R.dimen.
 */
package resources;

public abstract class DimenRes {
    public static final int playerMinWidth = com.solrozo.qcm.R.dimen.playerMinWidth;
}
