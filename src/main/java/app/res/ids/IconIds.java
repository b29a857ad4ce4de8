/*
 * Static drawable resource ids held as integer constants; they are assigned directly rather than
 * through R.
 */
package app.res.ids;

public abstract class IconIds {
    public static int firstIconId = 2131165363;
    public static int secondIconId = 2131165364;
    public static int thirdIconId = 2131165365;
    public static int fourthIconId = 2131165379;
    public static int fifthIconId = 2131165380;
    public static int sixthIconId = 2131165381;
}
