/*
 * Shows a list of strings, one per row, inflated from a layout that can be changed. Binding hands
 * the string to StringViewHolder.update, which puts it into the title text view, and attaches a
 * click listener to the row's clickable view. That listener reports the view, the string and the
 * position to an optional ItemEventListener.
 */
package com.android.qmaker.core.uis.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.Updatable;

public class StringAdapter extends AbstractAdapter<String, StringAdapter.StringViewHolder> {
    int layout = R.layout.layout_item_simple_text;
    ItemEventListener itemEventListener;

    public StringAdapter(@LayoutRes int layout) {
        this.layout = layout;
    }

    public StringAdapter() {
        this(R.layout.layout_item_simple_text);
    }

    /**
     * Affects only view holders created after the call.
     */
    public void setLayout(@LayoutRes int layout) {
        this.layout = layout;
    }

    @Override
    public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new StringViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull StringViewHolder holder, final int position) {
        holder.update(getItem(position));

        // The layout must contain a view with id layout_clickable; each bind replaces its click
        // listener.
        View clickableView = holder.itemView.findViewById(R.id.layout_clickable);
        clickableView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the position captured at bind time and reads the string again through
                // getItem when clicked.
                if (itemEventListener != null)
                    itemEventListener.onItemEventClicked(view, getItem(position), position);
            }
        });
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public interface ItemEventListener {
        void onItemEventClicked(View view, String entity, int position);
    }

    /**
     * The layout must contain a TextView with id textViewTitle.
     */
    public class StringViewHolder extends RecyclerView.ViewHolder implements Updatable<String> {
        TextView textView;

        public StringViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textViewTitle);
        }

        @Override
        public boolean update(String s) {
            textView.setText(s);
            return false;
        }
    }
}
