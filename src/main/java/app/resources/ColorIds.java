/*
 * Holds color ids as reassignable public static ints: the lettered entries are literals, and the
 * named ones copy R.color fields of the same name.
 */
package app.resources;

public abstract class ColorIds {
    public static int colorA = 2131099713;

    public static int colorB = 2131099779;

    public static int colorC = 2131100465;

    public static int colorD = 2131100466;

    public static int checkedColor = com.solrozo.qcm.R.color.checkedColor;
    public static int errorText = com.solrozo.qcm.R.color.errorText;
    public static int imageBackground = com.solrozo.qcm.R.color.imageBackground;
    public static int warningText = com.solrozo.qcm.R.color.warningText;
}
