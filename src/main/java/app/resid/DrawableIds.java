package app.resid;

/**
 * Abstract holder read only through its non-final static fields.
 */
public abstract class DrawableIds {
    /**
     * Values ascend in field order with uneven gaps, e.g. drawable2 - drawable1 = 76 but drawable3
     * - drawable2 = 1. Look each one up by name, never by offset.
     */
    public static int drawable1 = 2131165271;
    public static int drawable2 = 2131165347;
    public static int drawable3 = 2131165348;
    public static int drawable4 = 2131165350;
    public static int drawable5 = 2131165351;
    public static int drawable6 = 2131165376;
    /**
     * A jump of 667 above drawable6: the last twenty fields sit in a separate, much higher range
     * than the first six.
     */
    public static int drawable7 = 2131166043;
    public static int drawable8 = 2131166048;
    public static int drawable9 = 2131166049;
    public static int drawable10 = 2131166050;
    public static int drawable11 = 2131166056;
    public static int drawable12 = 2131166058;
    public static int drawable13 = 2131166059;
    public static int drawable14 = 2131166061;
    public static int drawable15 = 2131166068;
    public static int drawable16 = 2131166069;
    public static int drawable17 = 2131166070;
    public static int drawable18 = 2131166073;
    public static int drawable19 = 2131166074;
    public static int drawable20 = 2131166075;
    public static int drawable21 = 2131166077;
    public static int drawable22 = 2131166078;
    public static int drawable23 = 2131166080;
    public static int drawable24 = 2131166082;
    public static int drawable25 = 2131166089;
    public static int drawable26 = 2131166090;
}
