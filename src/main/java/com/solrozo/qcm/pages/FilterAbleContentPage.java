/*
 * Content page over a list that holds one item filter; getFilter falls back to a filter that
 * accepts every item.
 */
package com.solrozo.qcm.pages;

import istat.android.base.interfaces.Filter;
import istat.android.base.interfaces.Filterable;

import java.util.List;

public abstract class FilterAbleContentPage<T> extends ContentPage<List<T>> implements Filterable<T> {

    Filter<T> filter;

    @Override
    public void apply(Filter<T> filter) {
        this.filter = filter;
    }

    public Filter<T> getFilter() {
        if (filter == null) {
            // The accept-all filter is created once and cached. Calling apply(null) clears the
            // filter, so the next getFilter call builds a new one.
            return filter = new istat.android.base.interfaces.Filter<T>() {
                @Override
                public boolean apply(T item) {
                    return true;
                }
            };
        }
        return filter;
    }

    @Override
    public void setOnContentChangeListener(OnContentChangeListener<List<T>> onContentChangeListener) {
        super.setOnContentChangeListener(onContentChangeListener);
    }
}
