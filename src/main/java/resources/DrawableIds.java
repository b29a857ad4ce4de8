/*
 * Exposes the toast_background drawable ID from R.drawable under a camelCase name.
 */
package resources;

public abstract class DrawableIds {
    public static final int toastBackground = com.solrozo.qcm.R.drawable.toast_background;
}
