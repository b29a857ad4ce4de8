/*
 * Holds a list page's filter predicate, which subclasses can act on by overriding setFilter.
 * getFilter lazily installs a predicate that accepts everything when none is set, so it never
 * returns null.
 */
package app.zalmerel;

import app.contracts.SubjectCountsProvider;
import app.filter.ContentItem;
import functions.Predicate;

import java.util.List;

public abstract class FilterableFragment<T> extends NotifyingFragment<List<T>> implements ContentItem, SubjectCountsProvider {

    Predicate filter;

    @Override
    public void setFilter(Predicate predicate) {
        filter = predicate;
    }

    @Override
    public void setPrimaryListener(Listener primaryListener) {
        super.setPrimaryListener(primaryListener);
    }

    public Predicate getFilter() {
        if (filter == null)
            filter = new Predicate() {
                @Override
                public boolean apply(Object input) {
                    return true;
                }
            };
        return filter;
    }

    /**
     * Passes the current predicate back through setFilter so that an overriding setFilter runs its
     * side effects again. The result is always true.
     */
    public boolean reapplyFilter() {
        setFilter(getFilter());
        return true;
    }


}
