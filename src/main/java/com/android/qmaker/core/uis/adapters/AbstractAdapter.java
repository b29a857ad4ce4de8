/*
 * Keeps the items behind a RecyclerView adapter and pairs each list change with the matching
 * RecyclerView notification, so subclasses only create and bind view holders. Each mutator has an
 * overload taking a boolean; passing false changes the list silently, and the caller must then
 * notify the adapter itself. Item count, lookups and indexes all read the same items list.
 */
package com.android.qmaker.core.uis.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AbstractAdapter<T, Y extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<Y> {
    List<T> items;

    public AbstractAdapter(List<T> items) {
        this(items, true);
    }

    /**
     * A null or empty list is replaced by a new ArrayList even when asReference is true, so an
     * empty list passed in is never shared; a non-empty one is shared when asReference is true and
     * copied otherwise.
     */
    public AbstractAdapter(List<T> items, boolean asReference) {
        if (items == null || items.isEmpty())
            this.items = new ArrayList<T>();
        else if (asReference)
            this.items = items;
        else
            this.items = new ArrayList<T>(items);
    }

    public AbstractAdapter() {
        this(new ArrayList<T>());
    }

    public List<T> getItems() {
        return items;
    }

    /**
     * Keeps the given list itself, not a copy, so changes the caller makes to it later show up
     * here.
     */
    public void setItems(List<T> items, boolean notify) {
        this.items = items;
        if (notify)
            notifyDataSetChanged();
    }

    public void setItems(List<T> items) {
        setItems(items, true);
    }

    /**
     * Arrays.asList gives a fixed-size list backed by the argument array, so adding to or removing
     * from it afterwards throws, while setItem still works.
     */
    public void setItems(T... items) {
        setItems(Arrays.asList(items), true);
    }

    public void setItems(boolean notify, T... items) {
        setItems(Arrays.asList(items), notify);
    }

    public void setItem(int location, T item) {
        setItem(location, item, true);
    }

    public void setItem(int location, T item, boolean notifySetChange) {
        items.set(location, item);
        if (notifySetChange)
            notifyItemChanged(location);
    }

    public void addItem(T item) {
        addItem(item, true);
    }

    public void addItem(T item, boolean notifyInsertion) {
        items.add(item);
        if (notifyInsertion)
            notifyItemInserted(items.size() - 1);
    }

    public void addItem(int position, T item) {
        addItem(position, item, true);
    }

    public void addItem(int position, T item, boolean notifyInsertion) {
        items.add(position, item);
        if (notifyInsertion)
            notifyItemInserted(position);
    }

    public void remove(T item) {
        remove(item, true);
    }

    public void remove(T item, boolean notifyChange) {
        // The index is read before removal, since the item is gone afterwards; only the first
        // equal item is removed, and an absent item gives -1 and no notification.
        int position = items.indexOf(item);
        items.remove(item);
        if (position >= 0 && notifyChange)
            notifyItemRemoved(position);
    }

    public T remove(int i) {
        return remove(i, true);
    }

    public T remove(int i, boolean notifyChange) {
        // A null element at i is still removed but sends no notification.
        T item = items.remove(i);
        if (item != null && notifyChange)
            notifyItemRemoved(i);
        return item;
    }


    public T getItem(int position) {
        return items.get(position);
    }

    /**
     * An out-of-range position is caught, printed, and turned into null instead of an exception.
     */
    public <Y extends T> Y getItem(int position, Class<Y> itemClass) {
        try {
            return (Y) items.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int clean() {
        return clean(true);
    }

    public int clean(boolean notifyChange) {
        // Counted before clearing so the caller learns how many items were dropped; three items
        // give 3 and leave the list empty.
        int count = getItemCount();
        items.clear();
        if (notifyChange)
            notifyDataSetChanged();
        return count;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public int indexOf(T item) {
        return getItems().indexOf(item);
    }

    public interface ItemEventListener<T> {
        public void onItemEventClicked(View view, T item, int position);
    }
}
