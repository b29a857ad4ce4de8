/*
 * Holds one public, mutable static int id in themeId.
 */
package app.res;

public abstract class ThemeIds {

    public static int themeId = 2130969055;
}
