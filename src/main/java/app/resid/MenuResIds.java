/*
 * Holds the menu resource id of the project viewer options.
 */
package app.resid;

public abstract class MenuResIds {
    public static final int project_viewer_options = com.solrozo.qcm.R.menu.project_viewer_options;
}
