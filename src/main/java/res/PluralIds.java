/*
 * Exposes one plurals resource ID from R.plurals for quantity-dependent text.
 */
package res;

public abstract class PluralIds {
    public static final int imported_count = com.solrozo.qcm.R.plurals.imported_count;
}
