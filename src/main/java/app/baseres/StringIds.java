/*
 * Holds the app R's action_undo string id for this package.
 */
package app.baseres;

public abstract class StringIds {
    public static final int action_undo = com.solrozo.qcm.R.string.action_undo;
}
