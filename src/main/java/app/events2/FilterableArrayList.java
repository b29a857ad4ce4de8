/*
 * Keeps a list of all items in allItems, while the ArrayList itself holds only the items the
 * current filter accepts. Add, remove and clear calls are applied to both lists. applyFilter
 * rebuilds the visible list from allItems without changing allItems.
 */
package app.events2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.filter.ContentItem;
import functions.Predicate;

public class FilterableArrayList extends ArrayList implements ContentItem {
    /**
     * Holds every item regardless of the filter, and is the source each applyFilter call rebuilds
     * from.
     */
    public final List allItems;
    Predicate filter;

    public FilterableArrayList() {
        this(new ArrayList());
    }

    public FilterableArrayList(Collection col) {
        this(col, null);
    }

    /**
     * super(list) copies the list into the visible part, and allItems gets its own copy; a
     * non-null predicate then trims the visible part.
     */
    public FilterableArrayList(List list, Predicate predicate) {
        super(list);
        this.allItems = list != null ? new ArrayList(list) : new ArrayList();
        this.filter = predicate;
        if (predicate != null) {
            applyFilter(predicate);
        }
    }

    public FilterableArrayList(Collection col, Predicate predicate) {
        super(col);
        this.allItems = new ArrayList();
        if (!(col == null || col.isEmpty())) {
            this.allItems.addAll(col);
        }
        this.filter = predicate;
        if (predicate != null) {
            applyFilter(predicate);
        }
    }

    /**
     * A new item becomes visible even if the current filter would reject it, until applyFilter
     * runs again.
     */
    public boolean add(Object object) {
        this.allItems.add(object);
        return super.add(object);
    }

    /**
     * The same index is used on both lists, so positions only line up while the filter hides no
     * items.
     */
    public void add(int index, Object object) {
        this.allItems.add(index, object);
        super.add(index, object);
    }

    public boolean addAll(Collection collection) {
        this.allItems.addAll(collection);
        return super.addAll(collection);
    }

    public boolean addAll(int index, Collection collection) {
        this.allItems.addAll(index, collection);
        return super.addAll(index, collection);
    }

    @Override
    public void applyFilter(Predicate predicate) {
        this.filter = predicate;
        super.clear();
        if (predicate == null) {
            super.addAll(this.allItems);
            return;
        }
        for (Object o : this.allItems) {
            if (predicate.apply(o)) {
                super.add(o);
            }
        }
    }

    /**
     * Returns a copy, so changing the result does not affect either list.
     */
    public List getAllItems() {
        return new ArrayList(this.allItems);
    }

    public void clear() {
        this.allItems.clear();
        super.clear();
    }

    /**
     * Removes the first equal element from each list separately.
     */
    public boolean remove(Object object) {
        this.allItems.remove(object);
        return super.remove(object);
    }

    public Object remove(int index) {
        this.allItems.remove(index);
        return super.remove(index);
    }

    public boolean removeAll(Collection collection) {
        this.allItems.removeAll(collection);
        return super.removeAll(collection);
    }
}
