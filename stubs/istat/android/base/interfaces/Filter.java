package istat.android.base.interfaces;

/**
 * Stands in for istat.android.base's Filter: tells whether an item is kept.
 */
public interface Filter<T> {
    boolean apply(T item);
}
