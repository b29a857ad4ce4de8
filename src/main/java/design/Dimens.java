/*
 * Exposes the app's icon-size dimension resource id as a constant.
 */
package design;

public abstract class Dimens {
    public static final int iconSize = com.solrozo.qcm.R.dimen.iconSize;
}
