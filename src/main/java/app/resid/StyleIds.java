/*
 * Holds two fixed integer ids as writable public static fields.
 */
package app.resid;

public abstract class StyleIds {
    public static int style1 = 2130903042;
    public static int style2 = 2130903046;
}
