/*
 * Shows a list of Qcm questions in a RecyclerView that the user can reorder by long-press
 * dragging, select by tapping, and delete or inspect through a per-item popup menu. Each of these
 * actions is reported to the ItemListener objects held in a concurrent queue. The host must call
 * setData after the view is created, because it uses the looked-up RecyclerView and action button;
 * setData builds the adapter and attaches the drag helper. Reordering swaps entries in the list
 * returned by the adapter's getItems.
 */
package com.android.quasatro.creator.pages;

import editor.adapters.QuestionAdapter;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Qcm;

import app.util.CommonUtils;

import ui.decor.DividerItemDecoration;

import app.util2.DeviceUtils;

import app.dialog.DialogHelper;

import app.page.BaseFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import res.CommonStringRes;
import res.LayoutIds;
import res.MenuIds;
import res.StringIds;
import res.ViewIds;

public class EditorDashBoard extends BaseFragment implements View.OnClickListener, QuestionAdapter.OnItemClickListener,
        QuestionAdapter.OnItemLongClickListener {

    QuestionAdapter adapter;
    RecyclerView recyclerView;
    ConcurrentLinkedQueue<ItemListener> listeners = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<ItemListener> pendingListeners = new ConcurrentLinkedQueue<>();

    /**
     * Drag is allowed only up and down, and no swipe directions are given, so items are reordered
     * rather than swiped away.
     */
    ItemTouchHelper itemTouchHelper = new ItemTouchHelper(
            new ItemTouchHelper.SimpleCallback(
                    ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                    0
            ) {

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            adapter.removeItemAt(viewHolder.getAdapterPosition());
        }

        // Runs once when a drag gesture ends. Listeners get the final order here, while
        // onItemMoved fires on every swap in onMove.
        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);

            for(ItemListener listener: listeners) {
                listener.onOrderChanged(adapter.getItems());
            }
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            return super.getMovementFlags(recyclerView, viewHolder);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

            // Positions are read before the swap, and displayed numbers are 1-based. Moving up
            // from 3 to 2 labels the dragged row 3 and the other row 4; moving down from 2 to 3
            // labels the dragged row 4 and the other row 3.
            int moveTo = target.getAdapterPosition();
            int movedFrom = viewHolder.getAdapterPosition();

            Collections.swap(adapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
            QuestionAdapter.QuestionViewHolder fromHolder = (QuestionAdapter.QuestionViewHolder) viewHolder, toHolder = (QuestionAdapter.QuestionViewHolder) target;

            // The labels are set directly on the two holders so they match their new places at
            // once, without waiting for a rebind.
            if (moveTo < movedFrom) {
                fromHolder.number.setText(movedFrom + "");
                toHolder.number.setText((movedFrom + 1) + "");
            }else{
                fromHolder.number.setText((moveTo + 1) + "");
                toHolder.number.setText((movedFrom + 1) + "");
            }
            adapter.notifyItemMoved(movedFrom, moveTo);
            for(ItemListener listener: listeners) {
                listener.onItemMoved(adapter.getItems(), movedFrom, moveTo);
            }
            return true;
        }
    }
    );


    /**
     * Needs recyclerView from onViewCreated. The layout manager and divider are set only while an
     * activity is attached, but the adapter and drag helper are attached either way. The items go
     * to the constructor and, when non-empty, to setItems as well.
     */
    private void setupAdapter(final List items) {

        final FragmentActivity context = getActivity();


        (adapter = new QuestionAdapter(LayoutIds.item_question, items) {
            @Override
            public void bindQuestion(final QuestionViewHolder holder, int position) {
                super.bindQuestion(holder, position);
                // A long press vibrates for 45 ms and starts the drag for this holder; returning
                // false leaves the event unconsumed.
                holder.background.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        DeviceUtils.vibrate2(EditorDashBoard.this.getActivity(), 45L);
                        itemTouchHelper.startDrag(holder);
                        return false;
                    }
                });
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Every holder is cast to QuestionViewHolder, so the adapter must create only that
                // type.
                bindQuestion((QuestionViewHolder) holder, position);
            }
        }).setOnItemClickListener(this);

        adapter.setOnItemLongClickListener(this);

        if(context != null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
        }
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(true);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        if(items != null && items.size() > 0) adapter.setItems(items);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Only finds the list view; the adapter is created later, by setData.
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(ViewIds.recycler_view);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayoutResource(LayoutIds.fragment_editor_dashboard);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onItemLongClick(QuestionAdapter.QuestionViewHolder holder, Qcm data, int position) {
        return false;
    }

    @Override
    public void onItemClick(View view, Qcm data, int position) {

        // A tap on the row's menu button opens the popup and skips selection; any other tap
        // notifies every listener and then marks the row selected.
        if(view.getId() == ViewIds.menu_button){
            showPopupMenu(view, data, position);
            return;
        }
        for(ItemListener listener: listeners) {
            listener.onItemSelected(position);
        }
        if(recyclerView != null)
            adapter.selectItem(position);
    }

    public boolean addListener(ItemListener listener){
        return addListenerAt(listener, -1);
    }

    public boolean addListenerAt(ItemListener listener, int index){
        return CommonUtils.addToQueue(listeners, listener, true, index);
    }

    public QuestionAdapter getAdapter() {
        return adapter;
    }

    public List getItems(){
        // Before setData there is no adapter, so a new empty list is returned that is not tied to
        // the fragment.
        if(adapter != null)
            return adapter.getItems();
        return new ArrayList();
    }
    public void setData(List items, ItemListener listener) {
        // Must run after onViewCreated. The given listener is registered at index 0 before the
        // adapter exists.
        if(listener != null){
            addListenerAt(listener, 0);
        }
        findViewById(ViewIds.action_button).setOnClickListener(this);
        setupAdapter(items);
    }

    public boolean removeListener(ItemListener listener){
        return listeners.remove(listener);
    }

    public void refreshItem(int position){
        // Does nothing until setData has created the adapter; after that it selects the row and
        // scrolls to it.
        if(adapter != null && recyclerView != null) {
            adapter.selectItem(position);
            recyclerView.smoothScrollToPosition(position);
        }
    }

    public void showPopupMenu(View anchor, final Qcm data, final int position) {
        final PopupMenu popupMenu = new PopupMenu(anchor.getContext(), anchor);
        popupMenu.inflate(MenuIds.question_item_menu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(item -> onMenuItemSelected(data, position, item));
    }

    private boolean onMenuItemSelected(Qcm data, int position, MenuItem item){
        // Delete asks every listener, since |= does not short-circuit, and removes the item itself
        // only if none returned true; the adapter is notified of the removal in both cases. The
        // method always returns false.
        if(item.getItemId() == ViewIds.action_delete){
            boolean handle = false;
            for(ItemListener listener: listeners){
                handle |= listener.onItemDelete(data, position, 1);
            }
            if(!handle){
                adapter.removeItemAt(position);
            }
            adapter.notifyItemRemoved(position);
        }
        else if(item.getItemId() == ViewIds.action_info){
            DialogHelper.buildMessage(getActivity(), CommonStringRes.information, getString(StringIds.info_title), getString(StringIds.info_message));
        }
        return false;
    }

    public void refresh(){
        if(adapter != null){
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * onItemDelete returns true when the listener removes the item itself, which stops the
     * fragment from removing it from the adapter.
     */
    public interface ItemListener{
        void onItemSelected(int index);

        void onOrderChanged(List items);

        boolean onItemDelete(Qcm data, int index, int count);

        void onItemMoved(List items, int from, int to);
    }

    /**
     * Gives empty defaults for everything except onItemMoved. That leaves a single abstract
     * method, so a lambda can implement it, and its onItemDelete default of false lets the
     * fragment do the removal.
     */
    public interface ItemListenerAdapter extends ItemListener{
        default void onItemSelected(int index){}
        default void onOrderChanged(List items){}
        default boolean onItemDelete(Qcm data, int position, int count){return false;}
    }
}
