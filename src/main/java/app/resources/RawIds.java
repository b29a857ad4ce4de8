/*
 * Two lettered literal ids held as public static, reassignable ints, with no entries read from R.
 */
package app.resources;

public abstract class RawIds {
    public static int rawA = 2131623939;

    public static int rawB = 2131623980;


}
