/*
 * Holds the app R's secondaryButtonLabel string id under this package.
 */
package app.base;

public abstract class CheckupStrings {
    public static final int secondaryButtonLabel = com.solrozo.qcm.R.string.secondaryButtonLabel;
}
