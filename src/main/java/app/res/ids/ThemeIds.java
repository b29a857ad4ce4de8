/*
 * Static theme attribute id held as a raw integer constant.
 */
package app.res.ids;

public abstract class ThemeIds {
    public static int themeId = 2130969662;
}
