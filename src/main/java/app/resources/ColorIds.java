package app.resources;

/**
 * Not final, so every use reads these values at run time.
 */
public abstract class ColorIds {
    public static int colorA = 2131099713;

    public static int colorB = 2131099779;

    public static int colorC = 2131100465;

    public static int colorD = 2131100466;


}
