/*
 * Lists string items held by BaseListAdapter in rows inflated from a configurable layout, each
 * showing its text and forwarding clicks to one TextClickListener. onCreateViewHolder builds a
 * TextHolder, and bindItem sets its text and wires the row's click area.
 */
package app.adapter;

import app.res.LayoutIds;
import app.res.ViewIds;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class TextItemAdapter extends BaseListAdapter {
    int layoutId;

    public TextItemAdapter() {
        this(LayoutIds.textItem);
    }

    public TextItemAdapter(int layoutId) {
        this.layoutId = layoutId;
    }

    /**
     * Items are cast to String, so the list must hold strings or nulls. The layout must contain
     * the click area view, and the click re-reads the item at the captured position when it
     * happens.
     */
    public void bindItem(TextHolder holder, final int position) {
        String item  = (String) getItem(position);
        holder.bindText(item);
        View checkbox = holder.itemView.findViewById(ViewIds.clickArea);
        checkbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set after rows are bound.
                if(clickListener != null) {
                    clickListener.onTextClick(v, (String) getItem(position), position);
                }
            }
        });
    }

    TextClickListener clickListener;

    public interface TextClickListener {
        void onTextClick(View v, String text, int position);
    }

    public void setClickListener(TextClickListener clickListener) { this.clickListener = clickListener; }

    public class TextHolder extends RecyclerView.ViewHolder {
        TextView label;
        public TextHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(ViewIds.text);
        }

        /**
         * Always returns false after setting the text.
         */
        public boolean bindText(String text) {
            label.setText(text);
            return false;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((TextHolder) holder, position);
    }

    @Override
    public TextHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new TextHolder(v);
    }
}
