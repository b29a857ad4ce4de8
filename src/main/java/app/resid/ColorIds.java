package app.resid;

/**
 * Abstract holder read only through its non-final static fields.
 */
public abstract class ColorIds {
    /**
     * Values ascend in field order but with uneven gaps, e.g. color2 - color1 = 21 and color6 -
     * color5 = 664. No index formula gives a value.
     */
    public static int color1 = 2131099692;
    public static int color2 = 2131099713;
    public static int color3 = 2131099729;
    public static int color4 = 2131099787;
    public static int color5 = 2131099788;
    public static int color6 = 2131100452;
    public static int color7 = 2131100453;
    public static int color8 = 2131100464;
    public static int color9 = 2131100465;
    public static int color10 = 2131100466;
    public static int color11 = 2131100473;
    public static int color12 = 2131100483;
}
