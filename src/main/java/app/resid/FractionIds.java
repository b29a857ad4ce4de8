/*
 * Keeps a single fixed integer id as a writable public static field.
 */
package app.resid;

public abstract class FractionIds {
    public static int fraction1 = 2132017174;
}
