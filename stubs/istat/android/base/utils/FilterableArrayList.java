package istat.android.base.utils;

import istat.android.base.interfaces.Filter;
import istat.android.base.interfaces.Filterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stands in for istat.android.base's FilterableArrayList: a list showing the items of its full
 * content that the current filter keeps.
 */
public class FilterableArrayList<T> extends ArrayList<T> implements Filterable<T> {
    private final List<T> fullContent = new ArrayList<>();
    private Filter<T> filter;

    public FilterableArrayList() {
    }

    public FilterableArrayList(Collection<? extends T> content) {
        this(content, null);
    }

    public FilterableArrayList(Collection<? extends T> content, Filter<T> filter) {
        if (content != null) fullContent.addAll(content);
        apply(filter);
    }

    @Override
    public void apply(Filter<T> filter) {
        this.filter = filter;
        super.clear();
        for (T item : fullContent) {
            if (filter == null || filter.apply(item)) super.add(item);
        }
    }

    public Filter<T> getFilter() {
        return filter;
    }

    public List<T> getFullContent() {
        return new ArrayList<>(fullContent);
    }

    @Override
    public boolean add(T t) {
        fullContent.add(t);
        return (filter == null || filter.apply(t)) && super.add(t);
    }

    @Override
    public void add(int index, T t) {
        fullContent.add(t);
        if (filter == null || filter.apply(t)) super.add(Math.min(index, size()), t);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        boolean changed = false;
        for (T t : c) changed |= add(t);
        return changed;
    }

    @Override
    public T remove(int index) {
        T t = super.remove(index);
        fullContent.remove(t);
        return t;
    }

    @Override
    public boolean remove(Object o) {
        fullContent.remove(o);
        return super.remove(o);
    }

    @Override
    public void clear() {
        fullContent.clear();
        super.clear();
    }
}
