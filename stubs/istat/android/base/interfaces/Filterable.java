package istat.android.base.interfaces;

/**
 * Stands in for istat.android.base's Filterable: something a Filter can be applied to.
 */
public interface Filterable<T> {
    void apply(Filter<T> filter);
}
