/*
 * Exposes two string resource ids of the app's R class as int constants.
 */
package app.coreres;

public abstract class CoreStringIds {
    public static final int testNotStarted = com.solrozo.qcm.R.string.testNotStarted;
    public static final int test_not_started = com.solrozo.qcm.R.string.test_not_started;
}
