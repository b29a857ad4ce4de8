/*
 * Lists Qcm items in a RecyclerView. Each row shows its 1-based number and a title drawn from the
 * question; selected rows are shaded and taps are forwarded to an ItemEventListener. Selection
 * state comes from SelectableAdapter through isSelected. onBindViewHolder sets the text, colour
 * and click listener, then calls an optional interceptor last so it can change the row.
 */
package com.android.qmaker.creator.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.uis.adapters.SelectableAdapter;
import com.android.qmaker.creator.R;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

import java.util.List;

public class EditionAdapter extends SelectableAdapter<Qcm, EditionAdapter.ViewHolder> {
    EditionAdapter.ItemEventListener itemEventListener;
    /**
     * Read in onCreateViewHolder, so it affects only holders created after it is set; the layout
     * must contain the ids ViewHolder looks up.
     */
    int layout ;
    OnBindViewHolderInterceptor onBindViewHolderInterceptor;

    public EditionAdapter() {
        this(null);
    }

    public EditionAdapter(List<Qcm> data) {
        this(R.layout.layout_edition_qcm_item, data);
    }

    public EditionAdapter(int layout, List<Qcm> data) {
        super(data);
        this.layout = layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Qcm qcm = getItem(position);
        // Title fallbacks in order: the label shortened by shortWord with limit 50. If the label
        // is empty but the question has URI entries, the no-label message is used. Otherwise, or
        // for a null question, the waiting-for-edit text is shown.
        String title = qcm.getQuestion() != null ? qcm.getQuestion().getLabel() : null;
        if (!TextUtils.isEmpty(title))
            title = ToolKits.Word.shortWord(qcm.getQuestion().getLabel(), 50);
        else if(qcm.getQuestion() != null && !qcm.getQuestion().getUriMap().isEmpty()){
            title = holder.label.getContext().getString(R.string.message_edit_question_no_label);
        }

        if (holder.label.getContext() != null && TextUtils.isEmpty(title))
            title = holder.label.getContext().getString(R.string.txt_waiting_for_edit);

        holder.label.setText(title);
        // Position 0 shows "1".
        holder.indexLabel.setText("" + (position + 1));
        // Both branches set a colour because holders are recycled; selected rows get DKGRAY,
        // others opaque 0xff111111.
        if (isSelected(position))
            holder.baseView.setBackgroundColor(Color.DKGRAY);
        else
            holder.baseView.setBackgroundColor(0xff111111);

        // qcm is fixed at bind time, while getAdapterPosition is read at click time and so
        // reflects moves since binding.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemEventListener != null)
                    itemEventListener.onItemEventClicked(v, qcm, holder.getAdapterPosition());
            }
        };
        holder.indexLabel.setOnClickListener(onClickListener);
        holder.baseView.setOnClickListener(onClickListener);
        // Runs after the defaults so it can override them; its boolean result is ignored.
        if(onBindViewHolderInterceptor!=null)
            onBindViewHolderInterceptor.onInterceptViewHolderBinding(holder,qcm,position);
    }

    public void setItemEventListener(ItemEventListener itemEventListener) {
        this.itemEventListener = itemEventListener;
    }

    public void setOnBindViewHolderInterceptor(OnBindViewHolderInterceptor onBindViewHolderInterceptor) {
        this.onBindViewHolderInterceptor = onBindViewHolderInterceptor;
    }

    public interface ItemEventListener {
        void onItemEventClicked(View sourceView, Qcm qcm, int adapterPosition);
    }

    public interface OnBindViewHolderInterceptor {
        boolean onInterceptViewHolderBinding(ViewHolder viewHolder, Qcm qcm, int adapterPosition);
    }
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView indexLabel, label;
        public View layoutItemOptions, baseView;

        public ViewHolder(View itemView) {
            super(itemView);
            baseView = itemView.findViewById(R.id.lyt_base);
            label = itemView.findViewById(R.id.txt_qcm_item);
            indexLabel = itemView.findViewById(R.id.txt_qcm_item_index);
            layoutItemOptions = itemView.findViewById(R.id.layoutItemOptions);
        }
    }

}
