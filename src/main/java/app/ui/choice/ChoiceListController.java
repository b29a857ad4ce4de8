/*
 * Shows a fixed list of choice-type keys in a RecyclerView, each row with an icon and a hint text
 * looked up per key, and hands row clicks and binds to registered listeners. The constructor
 * builds the adapter, fills it with CHOICE_TYPES and attaches it with a vertical linear layout.
 * Clicks on a row's action view or container view go through dispatchItemClick, which asks click
 * listeners in queue order until one consumes the click. Bind listeners run after a row's own
 * fields are set.
 */
package app.ui.choice;

import app.adapter.BaseListAdapter;
import app.qcm.ui.QcmTypeResources;
import app.util.CommonUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import views.LayoutIds;
import views.ViewIds;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ChoiceListController {
    /**
     * Keys are passed to QcmTypeResources for each row's icon and hint; array order is row order,
     * and resetItems restores this list.
     */
    public static final String[] CHOICE_TYPES = {
            "auto",
            "open",
            "enumerate_each",
            "fill_in_each_blank",
            "match_each_column",
            "put_in_order"
    };
    Context context;
    /**
     * Concurrent queues give weakly consistent iteration, so listeners can be added or cleared
     * while a bind or click loop is running.
     */
    ConcurrentLinkedQueue<BindListener> bindListeners = new ConcurrentLinkedQueue<>();
    ConcurrentLinkedQueue<ItemClickListener> clickListeners = new ConcurrentLinkedQueue<>();
    RecyclerView recyclerView;
    ChoiceAdapter adapter;

    public ChoiceListController(RecyclerView recyclerView, Context context) {
        this.context = context;
        this.recyclerView = recyclerView;
        adapter = new ChoiceAdapter();
        adapter.replaceItems(false, CHOICE_TYPES);
        // LinearLayoutManager defaults to a vertical list.
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
        recyclerView.setClipToPadding(true);
    }

    // Returns false as soon as one listener has consumed the click.
    private boolean dispatchItemClick(View v, String item, int index) {
        // Example: listeners A then B, A returns false and B true, so the result is false and any
        // listener after B is never asked; an empty queue gives true.
        if (!clickListeners.isEmpty()) {
            for (ItemClickListener l : clickListeners) {
                if (l.onItemClick(v, item, index)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean addClickListener(ItemClickListener l) {
        // Uses the same index of -1 that addBindListener passes.
        return addClickListener(l, -1);
    }

    public boolean addClickListener(ItemClickListener l, int index) {
        return CommonUtils.addToQueue(clickListeners, l, true, index);
    }

    public boolean addBindListener(BindListener l) {
        return CommonUtils.addToQueue(bindListeners, l, true, -1);
    }

    public void clearListeners() {
        clearClickListeners();
        clearBindListeners();
    }

    public void clearClickListeners() {
        clickListeners.clear();
    }

    public void clearBindListeners() {
        bindListeners.clear();
    }

    public void setClickListener(ItemClickListener l) {
        // Replaces every click listener; with null the queue stays empty, so clicks reach no
        // listener.
        clickListeners.clear();
        if (l != null)
            clickListeners.add(l);
    }

    public boolean setItems(List items) {
        this.adapter.setItems(items);
        return true;
    }

    public boolean resetItems(Object... extra) {
        // Always returns true, because setItems does.
        return setItems(Arrays.asList(CHOICE_TYPES));
    }

    public static interface ItemClickListener {
        boolean onItemClick(View view, String item, int index);
    }

    public static interface BindListener {
        void onBind(ChoiceViewHolder holder, int index);
    }

    public static class ChoiceViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final ImageView iconView;
        public final View containerView;
        public final View actionView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);
            // Any of these ids missing from the row layout leaves that field null, and bindItem
            // then fails on it.
            titleView = itemView.findViewById(ViewIds.titleId);
            iconView = itemView.findViewById(ViewIds.iconId);
            containerView = itemView.findViewById(ViewIds.containerId);
            actionView = itemView.findViewById(ViewIds.actionId);
        }
    }

    class ChoiceAdapter extends BaseListAdapter {

        public ChoiceAdapter(String... items) {
            replaceItems(false, items);
        }

        public void bindItem(ChoiceViewHolder holder, int position) {
            // Items given to setItems must be Strings, or this cast throws ClassCastException.
            final String item = (String) getItem(position);
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The index is read when the click happens, so it follows the row's current
                    // position, while item stays the value captured at bind; the index can be
                    // NO_POSITION while an update is pending.
                    dispatchItemClick(view, item, holder.getAdapterPosition());
                }
            };
            holder.iconView.setImageResource(QcmTypeResources.getTypeIcon(item));
            holder.actionView.setOnClickListener(clickListener);
            holder.containerView.setOnClickListener(clickListener);
            holder.titleView.setText(QcmTypeResources.getTypeHintResId(item));
            // Running after the defaults lets a bind listener override the icon, text or click
            // listeners.
            if (!bindListeners.isEmpty()) {
                for (BindListener l : bindListeners) {
                    l.onBind(holder, position);
                }
            }
        }

        @Override
        public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the row view itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(LayoutIds.choiceItemLayout, parent, false);
            return new ChoiceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds since onCreateViewHolder only creates ChoiceViewHolder.
            bindItem((ChoiceViewHolder) holder, position);
        }
    }
}
