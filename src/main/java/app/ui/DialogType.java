/*
 * Drawable ids for error, info and loading pictures, from the generated R class.
 */
package app.ui;

public abstract class DialogType {
    public static final int ERROR = com.solrozo.qcm.R.drawable.error;
    public static final int INFO = com.solrozo.qcm.R.drawable.info;
    public static final int LOADING = com.solrozo.qcm.R.drawable.loading;
}
