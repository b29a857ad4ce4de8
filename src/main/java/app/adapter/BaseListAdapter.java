/*
 * Keeps the rows of a RecyclerView in a raw List and gives each edit a pair of overloads. The
 * short form passes notify=true. The long form changes the list and then, if asked, fires the
 * matching insert, remove, change or full-refresh notification. Subclasses supply the view holders
 * and the binding, and the row count always follows the current list. Because the list can be the
 * caller's own object, edits made to it elsewhere reach the view only through a later notify call.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseListAdapter extends RecyclerView.Adapter {
    List items;

    public BaseListAdapter(List items){
        this(items, true);
    }

    /**
     * A null or empty list is replaced by a new ArrayList even when retainReference is true, so an
     * empty caller list is never shared; otherwise true shares the caller's list and false copies
     * it.
     */
    public BaseListAdapter(List items, boolean retainReference){
        super();
        if(items == null || items.isEmpty()){
            this.items  = new ArrayList();
        }
        else if(retainReference) {
            this.items = items;
        }
        else {
            this.items = new ArrayList(items);
        }
    }

    public BaseListAdapter(){
        this(new ArrayList());
    }

    public void insertItem(int pos, Object item){
        insertItem(pos, item, true);
    }

    public void insertItem(int pos, Object item, boolean notify){
        // List.add shifts later rows up, so pos may run from 0 to the current size, and the
        // notification uses the same pos.
        items.add(pos, item);
        if(notify) notifyItemInserted(pos);
    }

    public void addItem(Object item){
        addItem(item, true);
    }

    public void addItem(Object item, boolean notify){
        items.add(item);
        // After the append the new row sits at size-1, for example index 3 once the list has grown
        // to 4.
        if(notify) notifyItemInserted(items.size()-1);
    }

    public int clearItems(){
        return  clearItems(true);
    }

    public int clearItems(boolean notify){
        // The size is read before clearing so the caller learns how many rows were dropped.
        final int size = getItemCount();
        items.clear();
        if(notify) notifyDataSetChanged();
        return size;
    }

    public Object getItem(int index){
      return items != null? items.get(index): null;
    }

    /**
     * A null type accepts any non-null item; a type mismatch, a null item or an out-of-range index
     * (caught and logged) gives null, for example asking for String at an Integer row.
     */
    public Object getItemAs(int index, Class type){
        try{
            Object obj = items.get(index);
            if(obj != null && (type == null || type.isAssignableFrom(obj.getClass())))
            return obj;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public List getItems() {
        return items;
    }

    public int indexOfItem(Object item){
        return getItems().indexOf(item);
    }

    public boolean isEmpty(){
        return items.isEmpty();
    }

    public Object removeItemAt(int index) {
        return  removeItemAt(index, true);
    }

    public Object removeItemAt(int index, boolean notify) {
        Object item = items.remove(index);
        // A null element is still removed but sends no notification.
        if(item != null && notify) notifyItemRemoved(index);
        return item;
    }

    public void removeItem(Object item) {
        removeItem(item, true);
    }

    public  void removeItem(Object item, boolean notify){
        // The index is taken before removal; remove(Object) drops the first equal item, which is
        // the one indexOf found, and an absent item gives -1 and no notification.
        int index = items.indexOf(item);
        items.remove(item);
        if(index >= 0 && notify) notifyItemRemoved(index);
    }

    public void setItem(int index, Object item){
        setItem(index,  item, true);
    }

    public void setItem(int index, Object item, boolean notify){
        items.set(index, item);
        if(notify) notifyItemChanged(index);
    }

    public void setItems(List items) {
        setItems(items, true);
    }

    public void setItems(List items, boolean notify) {
        // The list is stored as given, not copied, so later edits made outside change the rows.
        this.items = items;
        if(notify) notifyDataSetChanged();
    }

    public void replaceItems(boolean notifyDataSetChanged, Object...objects){
        // Arrays.asList gives a fixed-size list backed by the array; setItem can change its rows,
        // but adding or removing rows needs a resizable list set through setItems.
        setItems(Arrays.asList(objects), notifyDataSetChanged);
    }

    public void replaceItems(Object...objects){
        setItems(Arrays.asList(objects), true);
    }

    // Callers hand a whole list: it becomes the rows as it is, so a filterable list keeps its filter.
    public void replaceItems(List items){
        setItems(items, true);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
