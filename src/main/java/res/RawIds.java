/*
 * Exposes the qxt_doc raw resource ID from the generated R class.
 */
package res;

public abstract class RawIds {
    public static final int qxt_doc = com.solrozo.qcm.R.raw.qxt_doc;
}
