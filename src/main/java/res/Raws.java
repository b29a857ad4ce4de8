/*
 * Exposes the raw resource ID of default_document from R.raw under a camelCase name.
 */
package res;

public abstract class Raws {
    public static final int defaultDocument = com.solrozo.qcm.R.raw.default_document;
}
