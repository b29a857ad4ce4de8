/*
 * Exposes the qcmFileCount plurals resource ID from the generated R class.
 */
package res;

public abstract class Plurals {
    public static final int qcmFileCount = com.solrozo.qcm.R.plurals.qcmFileCount;
}
