/*
 * Holds drawable ids as reassignable public static ints; the lettered literals rise strictly in
 * value from drawableA to drawableK.
 */
package app.resources;

public abstract class DrawableIds {
    public static int drawableA = 2131230927;

    public static int drawableB = 2131230996;

    public static int drawableC = 2131231205;

    public static int drawableD = 2131231206;

    public static int drawableE = 2131231223;

    public static int drawableF = 2131231224;

    public static int drawableG = 2131231233;

    public static int drawableH = 2131231236;

    public static int drawableI = 2131231374;

    public static int drawableJ = 2131231375;

    public static int drawableK = 2131231376;

    /**
     * These two copy R.drawable fields, turning the snake_case names into camelCase.
     */
    public static int arrowEnd = com.solrozo.qcm.R.drawable.arrow_end;
    public static int arrowStart = com.solrozo.qcm.R.drawable.arrow_start;
}
