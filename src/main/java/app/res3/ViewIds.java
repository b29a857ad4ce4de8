/*
 * Exposes a single public static int, layoutId, that any code can reassign.
 */
package app.res3;

public abstract class ViewIds {
    public static int layoutId=2131297367;
}
