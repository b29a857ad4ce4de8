/*
 * Re-exports generated theme attribute ids from the app's R class: three colors and a checkbox
 * style attribute.
 */
package widgetres;

public abstract class Attrs {
    public static final int colorOnSurface = com.solrozo.qcm.R.attr.colorOnSurface;
    public static final int colorPrimary = com.solrozo.qcm.R.attr.colorPrimary;
    public static final int colorSurface = com.solrozo.qcm.R.attr.colorSurface;
    public static final int themedCheckBoxStyle = com.solrozo.qcm.R.attr.themedCheckBoxStyle;
}
