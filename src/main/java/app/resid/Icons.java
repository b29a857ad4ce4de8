/*
 * Drawable ids for an empty list picture, an error picture and a permission picture.
 */
package app.resid;

public abstract class Icons {
    public static final int empty_list = com.solrozo.qcm.R.drawable.empty_list;
    public static final int error = com.solrozo.qcm.R.drawable.error;
    public static final int permission = com.solrozo.qcm.R.drawable.permission;
}
