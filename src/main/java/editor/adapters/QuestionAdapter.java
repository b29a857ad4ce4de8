/*
 * Shows Qcm items from the list given to BaseListAdapter, one inflated row each with its 1-based
 * number and question label, and tracks one selected position. Click and long-click handlers are
 * set on every bind and read the holder's current adapter position when fired, so they report the
 * right item after rows move. The row's menu view shares the row's click handler.
 */
package editor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import com.quasatro.core.entities.Qcm;
import com.solrozo.qcm.R;

import java.util.List;

/**
 * The questions of the project, one row each with its number (from 1) and its question; the
 * selected row is marked. A click on a row or on its menu view goes to the OnItemClickListener,
 * which tells them apart by the view.
 */
public class QuestionAdapter extends BaseListAdapter {
    final int layout;
    /**
     * -1 means no row is selected.
     */
    int selectedPosition = -1;
    OnItemClickListener onItemClickListener;
    OnItemLongClickListener onItemLongClickListener;

    public QuestionAdapter(int layout, List items) {
        super(items);
        this.layout = layout;
    }

    public QuestionAdapter setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public QuestionAdapter setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
        this.onItemLongClickListener = onItemLongClickListener;
        return this;
    }

    /**
     * Both the old and the new row are rebound so the mark moves; a position outside 0..count-1,
     * such as -1 for none, is stored but rebinds nothing.
     */
    public void selectItem(int position) {
        int previous = selectedPosition;
        selectedPosition = position;
        if (previous >= 0 && previous < getItemCount())
            notifyItemChanged(previous);
        if (position >= 0 && position < getItemCount())
            notifyItemChanged(position);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Rebinds the rows from one position to another, both included.
     */
    public void notifyRangeChanged(int from, int to) {
        // Both ends count: from 2 to 4 rebinds 3 rows; a reversed range does nothing.
        if (to >= from)
            notifyItemRangeChanged(from, to - from + 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new QuestionViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindQuestion((QuestionViewHolder) holder, position);
    }

    public void bindQuestion(final QuestionViewHolder holder, int position) {
        final Qcm qcm = (Qcm) getItem(position);
        if (holder.number != null)
            holder.number.setText(String.valueOf(position + 1));
        if (holder.title != null)
            holder.title.setText(qcm.getQuestion() != null ? qcm.getQuestion().getLabel() : null);
        holder.background.setSelected(position == selectedPosition);
        View.OnClickListener clickListener = v -> {
            // The holder's current position, not the bound one, is used because items may have
            // moved since binding; NO_POSITION, a row being removed, is ignored.
            int pos = holder.getAdapterPosition();
            if (onItemClickListener != null && pos != RecyclerView.NO_POSITION)
                onItemClickListener.onItemClick(v, (Qcm) getItem(pos), pos);
        };
        holder.background.setOnClickListener(clickListener);
        if (holder.menuButton != null)
            holder.menuButton.setOnClickListener(clickListener);
        holder.background.setOnLongClickListener(v -> {
            int pos = holder.getAdapterPosition();
            // The long click is consumed only when a listener exists and itself returns true.
            return onItemLongClickListener != null && pos != RecyclerView.NO_POSITION
                    && onItemLongClickListener.onItemLongClick(holder, (Qcm) getItem(pos), pos);
        });
    }

    public static class QuestionViewHolder extends RecyclerView.ViewHolder {
        public final TextView number;
        public final TextView title;
        public final View background;
        public final View menuButton;

        public QuestionViewHolder(View itemView) {
            super(itemView);
            // number, title and the menu view are null when the layout lacks them, which
            // bindQuestion checks; background never is.
            number = itemView.findViewById(R.id.position);
            title = itemView.findViewById(R.id.title);
            View back = itemView.findViewById(R.id.background);
            // Rows without a background view use the whole row for the selected state and clicks.
            background = back != null ? back : itemView;
            menuButton = itemView.findViewById(R.id.menu_button);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, Qcm data, int position);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClick(QuestionViewHolder holder, Qcm data, int position);
    }
}
