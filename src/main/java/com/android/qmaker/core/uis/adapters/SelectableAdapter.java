/*
 * Adds position-based selection on top of AbstractAdapter, storing selected indices as keys in a
 * SparseBooleanArray. Most mutators update that array and then call notifyItemChanged for each
 * position whose state may have changed, so those rows rebind and can read isSelected. Only true
 * entries are stored, since deselection deletes the key, so the array's size equals the selection
 * count.
 */
package com.android.qmaker.core.uis.adapters;

import android.util.SparseBooleanArray;

import androidx.annotation.CallSuper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectableAdapter<T, VH extends RecyclerView.ViewHolder> extends AbstractAdapter<T, VH> {
    private SparseBooleanArray selectedItems;

    public SelectableAdapter() {
        super(null);
        selectedItems = new SparseBooleanArray();
    }

    public SelectableAdapter(List<T> dataset) {
        super(dataset);
        selectedItems = new SparseBooleanArray();
    }

    /**
     * The caller supplies the item count; positions already selected are neither stored again nor
     * rebound.
     */
    public void selectAllItems(int itemCount) {

        for (int i = 0; i < itemCount; i++) {
            if (!selectedItems.get(i, false)) {
                selectedItems.put(i, true);
                notifyItemChanged(i);
            }
        }
    }

    public void selectOne(int position) {
        // The old indices are read before clearing so those rows can be rebound to show that they
        // are no longer selected.
        List<Integer> checkeds = getSelectedItemIndexs();
        selectedItems.clear();
        selectedItems.put(position, true);
        notifyItemChanged(position);
        for (Integer checked : checkeds)
            notifyItemChanged(checked);
    }

    public boolean isSelected(int position) {
        // A position with no entry reads as false.
        return selectedItems.get(position);
    }

    public void toggleSelection(int pos) {
        if (selectedItems.get(pos, false)) {
            selectedItems.delete(pos);
        } else {
            selectedItems.put(pos, true);
        }
        notifyItemChanged(pos);
    }

    public void clearSelection() {
        List<Integer> checkeds = getSelectedItemIndexs();
        selectedItems.clear();
        for (Integer checked : checkeds)
            notifyItemChanged(checked);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    public List<T> getSelectedItems() {
        List<T> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            // keyAt walks keys in ascending order, so items come back in list order, not in the
            // order they were selected.
            items.add(getItem(selectedItems.keyAt(i)));
        }
        return items;
    }

    public List<Integer> getSelectedItemIndexs() {
        List<Integer> items = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            items.add(selectedItems.keyAt(i));
        }
        return items;
    }

    /**
     * Subclasses that override clear must call this; it drops the selection without rebinding any
     * row.
     */
    @CallSuper
    public void clear() {
        selectedItems.clear();
    }

    public void setSelected(int index, boolean selected) {
        if (!selected)
            selectedItems.delete(index);
        else selectedItems.put(index, true);
        notifyItemChanged(index);
    }
}
