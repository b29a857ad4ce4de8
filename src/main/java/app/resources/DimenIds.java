/*
 * Holds one literal id and questionTextSize read from R.dimen.
 */
package app.resources;

public abstract class DimenIds {
    public static int dimenA = 2131165361;

    public static int questionTextSize = com.solrozo.qcm.R.dimen.questionTextSize;
}
