package app.resid;

/**
 * Abstract holder read only through its static fields, which are non-final and can be reassigned
 * at runtime.
 */
public abstract class DimenIds {
    /**
     * The values shown run without gaps, dimenN = 2131034114 + N for N from 1 to 11. Each is still
     * a separate field, so changing one shifts none of the others.
     */
    public static int dimen1 = 2131034115;
    public static int dimen2 = 2131034116;
    public static int dimen3 = 2131034117;
    public static int dimen4 = 2131034118;
    public static int dimen5 = 2131034119;
    public static int dimen6 = 2131034120;
    public static int dimen7 = 2131034121;
    public static int dimen8 = 2131034122;
    public static int dimen9 = 2131034123;
    public static int dimen10 = 2131034124;
    public static int dimen11 = 2131034125;
}
