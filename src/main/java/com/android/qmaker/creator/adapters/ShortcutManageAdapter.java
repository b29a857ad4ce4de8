/*
 * Lists shortcuts in a RecyclerView, one row each with a title, an action view and a cancel view.
 * onCreateViewHolder inflates the row layout and onBindViewHolder fills the title through the
 * holder's update. It then attaches one shared click listener to both the action and cancel views.
 * Clicks go to the listener set through setItemEventListener, with the clicked view passed along
 * so the receiver can tell the two views apart.
 */
package com.android.qmaker.creator.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.Updatable;
import com.android.qmaker.core.uis.adapters.AbstractAdapter;
import com.android.qmaker.creator.R;
import com.android.quasatro.creator.entities.PropositionShortcut;

import istat.android.base.tools.TextUtils;

public class ShortcutManageAdapter extends AbstractAdapter<PropositionShortcut,ShortcutManageAdapter.PropositionShortcutViewHolder>{
    int layout = R.layout.layout_item_shortcut_manage;

    @Override
    public PropositionShortcutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layout,parent,false);
        return new PropositionShortcutViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PropositionShortcutViewHolder holder, int position) {
        // The item is captured at bind time, but the position is read from
        // holder.getAdapterPosition() only when a click happens, so it reflects moves made since
        // binding.
        final PropositionShortcut propositionShortcut = getItem(position);
        holder.update(propositionShortcut);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener registered, clicks on either view are ignored.
                if(itemEventListener!=null)
                    itemEventListener.onItemEventClicked(v,propositionShortcut,holder.getAdapterPosition());
            }
        };
        holder.actionView.setOnClickListener(onClickListener);
        holder.cancelView.setOnClickListener(onClickListener);
    }

    public class PropositionShortcutViewHolder extends RecyclerView.ViewHolder implements Updatable<PropositionShortcut>{
        TextView textView;
        View actionView,cancelView;
        public PropositionShortcutViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textViewTitle);
            actionView = itemView.findViewById(R.id.textViewAction);
            cancelView = itemView.findViewById(R.id.action_cancel);
        }

        @Override
        public boolean update(PropositionShortcut shortcut) {
            // An empty name shows "<" plus the not-defined message plus ">" rather than a blank
            // row; the method always reports true.
            textView.setText(TextUtils.isEmpty(shortcut.getName())?"<"+textView.getContext().getString(R.string.message_not_defined)+">":shortcut.getName());
            return true;
        }
    }





    /**
     * Stays null until setItemEventListener is called; because it is read at click time, replacing
     * it also affects rows already bound.
     */
    ItemEventListener itemEventListener;

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public interface ItemEventListener{
        void onItemEventClicked(View view,PropositionShortcut shortcut,int position);
    }
}
