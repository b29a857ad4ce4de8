/*
 * Holds the style resource id named optionsSheet, from the generated R class.
 */
package app.res;

public abstract class StyleIds {
    public static final int optionsSheet = com.solrozo.qcm.R.style.optionsSheet;
}
