/*
 * Holds the app R's permissionPanel view id as a constant of this package.
 */
package app.base;

public abstract class BaseViewIds {
    public static final int permissionPanel = com.solrozo.qcm.R.id.permissionPanel;
}
