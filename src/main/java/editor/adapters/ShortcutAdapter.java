/*
 * Binds each PropositionShortcut of the list to a row inflated from one layout and shows its name.
 * A single listener, set on the adapter, serves the edit and delete views of every row. The click
 * lambda reads the listener field when the click happens, so a listener set after binding still
 * gets the clicks.
 */
package editor.adapters;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseListAdapter;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.solrozo.qcm.R;

/**
 * Lists proposition shortcuts by name. The edit and delete views of a row report their clicks,
 * with the view, to the OnShortcutClickListener, which tells them apart by the view's id.
 */
public class ShortcutAdapter extends BaseListAdapter {
    int layout = R.layout.layout_item_shortcut_manage;
    OnShortcutClickListener onShortcutClickListener;

    public void setOnShortcutClickListener(OnShortcutClickListener onShortcutClickListener) {
        this.onShortcutClickListener = onShortcutClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ShortcutViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        ShortcutViewHolder holder = (ShortcutViewHolder) viewHolder;
        final PropositionShortcut shortcut = (PropositionShortcut) getItem(position);
        // TextUtils.isEmpty covers both null and "", so an unnamed shortcut shows the localized
        // not-defined text in angle brackets, as <text>, and the row is never blank.
        holder.title.setText(TextUtils.isEmpty(shortcut.getName())
                ? "<" + holder.title.getContext().getString(R.string.message_not_defined) + ">" : shortcut.getName());
        // The position is read from the holder at click time, not taken from the bind argument, so
        // it follows later moves of the row. During a removal getAdapterPosition can return
        // RecyclerView.NO_POSITION (-1), and the listener still receives that value.
        View.OnClickListener clickListener = v -> {
            if (onShortcutClickListener != null)
                onShortcutClickListener.onShortcutClick(v, shortcut, holder.getAdapterPosition());
        };
        // A layout without one of the buttons gives null from findViewById, and that view simply
        // gets no listener.
        if (holder.editView != null)
            holder.editView.setOnClickListener(clickListener);
        if (holder.deleteView != null)
            holder.deleteView.setOnClickListener(clickListener);
    }

    static class ShortcutViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final View editView;
        final View deleteView;

        ShortcutViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.textViewTitle);
            editView = itemView.findViewById(R.id.editButton);
            deleteView = itemView.findViewById(R.id.deleteButton);
        }
    }

    public interface OnShortcutClickListener {
        void onShortcutClick(View view, PropositionShortcut shortcut, int position);
    }
}
