/*
 * Plural string ids for an item count and a selected count.
 */
package app.resid;

public abstract class PluralIds {
    public static final int item_count = com.solrozo.qcm.R.plurals.item_count;
    public static final int selected_count = com.solrozo.qcm.R.plurals.selected_count;
}
