/*
 * Re-exports one dimension resource id of the app's R class.
 */
package common;

public abstract class Dimens {
    public static final int image_padding = com.solrozo.qcm.R.dimen.image_padding;
}
