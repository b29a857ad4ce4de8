/*
 * Adds a position-keyed selection set, held in a SparseBooleanArray apart from the items, to a
 * list adapter. Setters write that set and notify the affected rows, while getters walk its keys
 * in ascending order and map them to items through getItem.
 */
package app.adapter;

import android.util.SparseBooleanArray;

import java.util.ArrayList;
import java.util.List;

public abstract class SelectionAdapter extends BaseListAdapter {

    /**
     * Only true entries are ever stored, since deselection deletes the key, so size() equals the
     * number of selected positions.
     */
    private final SparseBooleanArray selectedKeys;

    public SelectionAdapter() {
        this(null);
    }
    public SelectionAdapter(List<Object> items) {
        super(items);
        this.selectedKeys = new SparseBooleanArray();
    }

    public void clearSelection() { clearSelectionAndNotify(true); }

    public void clearSelectionAndNotify(boolean notify) {
        this.selectedKeys.clear();
        if(notify) notifyDataSetChanged();
    }

    /**
     * Returns the i-th selected item in ascending position order, or null when fewer than i + 1
     * items are selected.
     */
    public Object getSelectedItem(int i) {
        List<Object> sel = getSelectedItems();
        return sel != null && sel.size() > i ? sel.get(i) : null;
    }

    public int getSelectedCount() { return this.selectedKeys.size(); }

    public List<Integer> getSelectedPositions() {
        List<Integer> indices = new ArrayList<>(this.selectedKeys.size());
        for(int i = 0; i < this.selectedKeys.size(); ++i) {
            indices.add(this.selectedKeys.keyAt(i));
        }
        return indices;
    }

    public List getSelectedItems() {
        List<Object> items = new ArrayList<>(this.selectedKeys.size());
        for(int i = 0; i < this.selectedKeys.size(); ++i) {
            items.add(getItem(this.selectedKeys.keyAt(i)));
        }
        return items;
    }

    public boolean hasSelection() { return this.selectedKeys.size() > 0; }

    public boolean isSelected(int position) { return this.selectedKeys.get(position); }

    /**
     * Marks each position and then rebinds every row; repeating a position has no further effect.
     */
    public void setSelected(Integer ...positions) {
        for(Integer i : positions) {
            this.selectedKeys.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Notifies only the rows that were not yet selected.
     */
    public void selectAll() {
        for(int i = 0; i < getItemCount(); ++i) {
            if(! this.selectedKeys.get(i, false)) {
                this.selectedKeys.put(i, true);
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Old positions are saved before clearing so their rows can be redrawn as deselected; a
     * position that stays selected is notified twice.
     */
    public void selectOnly(int position) {
        List<Integer> sel = getSelectedPositions();

        this.selectedKeys.clear();
        this.selectedKeys.put(position, true);

        notifyItemChanged(position);
        for(Integer i : sel) notifyItemChanged(i);
    }

    /**
     * Clears first, then setSelected rebinds every row.
     */
    public void selectOnly(Integer ...positions) {
        this.selectedKeys.clear();
        setSelected(positions);
    }

    public void setSelected(int index, boolean selected) { updateSelection(index, selected, true); }

    public void updateSelection(int index, boolean selected, boolean notifyChanges) {
        if(!selected) {
            this.selectedKeys.delete(index);
        } else {
            this.selectedKeys.put(index, true);
        }
        if(notifyChanges) {
            notifyItemChanged(index);
        }
    }

    /**
     * Returns the new state: toggling a selected position deletes it and returns false.
     */
    public boolean toggleSelection(int position) {
        setSelected(position, ! isSelected(position));
        return isSelected(position);
    }
}
