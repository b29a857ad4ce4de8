package app.filter;

import functions.Predicate;

/**
 * Content that shows only the items a filter keeps. setFilter and applyFilter name the same
 * step; an implementation overrides either.
 */
public interface ContentItem {
    default void setFilter(Predicate filter) {
        applyFilter(filter);
    }

    default void applyFilter(Predicate filter) {
        setFilter(filter);
    }
}
