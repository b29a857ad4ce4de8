package app.resources.ids;

/**
 * Holds one string resource id in a static field that is not final.
 */
public abstract class AppResourceIds {
    // string resource id
    public static int resId = 2131951910;
}
