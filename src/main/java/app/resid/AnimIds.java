package app.resid;

/**
 * Abstract holder read only through its non-final static fields.
 */
public abstract class AnimIds {
    /**
     * Four values in a row: animN = 2131361798 + N for N from 1 to 4.
     */
    public static int anim1 = 2131361799;
    public static int anim2 = 2131361800;
    public static int anim3 = 2131361801;
    public static int anim4 = 2131361802;
}
