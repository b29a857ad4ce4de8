/*
 * Shows RatingPolicyDefinition rows, each with a check icon when it equals the selected policy and
 * its title, or its description when the title is null. A row click makes that row the selected
 * policy, redraws all rows and then calls the OnDeleteListener. The info view, or a long click
 * when the layout lacks one, goes to the OnInfoClickListener, and an optional OnBindListener can
 * adjust each row after binding. The list is held as given, so changes through getItems or
 * removeItemAt show only after the caller notifies.
 */
package editor.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.solrozo.qcm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists scoring policies, marking the selected one. A click on a row reports it to the
 * OnDeleteListener (the dialog applies it), a click on its info view (or a long click on the row
 * when the layout has none) to the OnInfoClickListener.
 */
public class RatingPolicyAdapter extends RecyclerView.Adapter<RatingPolicyAdapter.PolicyViewHolder> {
    final List<RatingPolicyDefinition> items;
    /**
     * Compared with equals, so a different but equal instance still marks its row; null marks
     * none.
     */
    RatingPolicyDefinition selectedPolicy;
    OnDeleteListener onDeleteListener;
    OnInfoClickListener onInfoClickListener;
    OnBindListener onBindListener;
    int layout = R.layout.layout_item_notation;

    public RatingPolicyAdapter(List<RatingPolicyDefinition> items) {
        // A null list becomes an empty one, so getItemCount and binding work on an empty list.
        this.items = items != null ? items : new ArrayList<>();
    }

    public List<RatingPolicyDefinition> getItems() {
        return items;
    }

    public RatingPolicyDefinition getItem(int position) {
        return items.get(position);
    }

    /**
     * Takes the row out of the list; the caller notifies the removal.
     */
    public RatingPolicyDefinition removeItemAt(int position) {
        return items.remove(position);
    }

    public RatingPolicyDefinition getSelectedPolicy() {
        return selectedPolicy;
    }

    public void setSelectedPolicy(RatingPolicyDefinition selectedPolicy) {
        // Only stores the policy; call refresh to redraw the marks.
        this.selectedPolicy = selectedPolicy;
    }

    public void setOnDeleteListener(OnDeleteListener onDeleteListener) {
        this.onDeleteListener = onDeleteListener;
    }

    public void setOnInfoClickListener(OnInfoClickListener onInfoClickListener) {
        this.onInfoClickListener = onInfoClickListener;
    }

    public void setOnBindListener(OnBindListener onBindListener) {
        this.onBindListener = onBindListener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public PolicyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PolicyViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(PolicyViewHolder holder, int position) {
        final RatingPolicyDefinition policy = items.get(position);
        boolean selected = selectedPolicy != null && selectedPolicy.equals(policy);
        holder.icon.setImageResource(selected ? R.drawable.ic_action_green_round_checked_30 : R.drawable.ic_action_white_square_undeterminate_checked_30);
        holder.title.setText(policy.getTitle() != null ? policy.getTitle() : policy.getDescription());
        holder.clickable.setOnClickListener(v -> {
            // The position is read at click time, not bind time, since rows may have moved;
            // NO_POSITION means the row is being removed.
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION)
                return;
            selectedPolicy = items.get(pos);
            // Every row is redrawn because the previously marked row's position is not kept.
            notifyDataSetChanged();
            if (onDeleteListener != null)
                onDeleteListener.onDelete(selectedPolicy, pos);
        });
        View.OnClickListener infoClick = v -> {
            int pos = holder.getAdapterPosition();
            if (onInfoClickListener != null && pos != RecyclerView.NO_POSITION)
                onInfoClickListener.onInfoClick(v, items.get(pos), pos);
        };
        if (holder.info != null) {
            holder.info.setOnClickListener(infoClick);
        } else {
            // With no info view, a long click shows the info and always consumes the event.
            holder.clickable.setOnLongClickListener(v -> {
                infoClick.onClick(v);
                return true;
            });
        }
        // Runs last, so the listener can change anything set above.
        if (onBindListener != null)
            onBindListener.onBind(holder, policy, position);
    }

    public static class RatingViewHolder extends RecyclerView.ViewHolder {
        public final ImageView icon;
        public final TextView title;
        public final View info;
        public final View clickable;

        public RatingViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.imageViewPicture);
            title = itemView.findViewById(R.id.textViewMarkDefinition);
            info = itemView.findViewById(R.id.infoView);
            View click = itemView.findViewById(R.id.layout_clickable);
            // Layouts without layout_clickable make the whole row clickable; icon and title are
            // used by binding without a null check, so the layout must have them.
            clickable = click != null ? click : itemView;
        }
    }

    /**
     * Adds nothing to RatingViewHolder; it is the holder type the adapter is declared with.
     */
    public static class PolicyViewHolder extends RatingViewHolder {
        public PolicyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnDeleteListener {
        void onDelete(RatingPolicyDefinition item, int position);
    }

    public interface OnInfoClickListener {
        void onInfoClick(View view, RatingPolicyDefinition item, int position);
    }

    public interface OnBindListener {
        void onBind(RatingViewHolder holder, RatingPolicyDefinition policy, int position);
    }
}
