/*
 * An editor for match-the-column propositions shown in a two-column grid. Each consecutive pair
 * forms one row: the even index is column A and the odd index is column B. Appending adds a blank
 * pair, cancelling removes a pair, and `setProposition` and `refresh` pad odd counts with a blank,
 * keeping the item count even. The data observer appends a new blank pair once removals leave the
 * list empty.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

public class MatchColumnEditablePropositionView extends PropositionEditableRecycleView {


    String columnATextHint, columnBTextHint;

    public MatchColumnEditablePropositionView(Context context) {
        this(context, null);
    }

    public MatchColumnEditablePropositionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchColumnEditablePropositionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
        // Two spans put items 0 and 1 on one line, 2 and 3 on the next, and so on, which is what
        // makes the even/odd pairing visible.
        setLayoutManager(ViewTools.createPatchedGridLayoutManager(context, 2));
        setClipToPadding(true);

        // `onChanged` does nothing; only removals are handled.
        setDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {

            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                super.onItemRangeRemoved(positionStart, itemCount);
                // When the last pair is removed, a blank pair is appended and refreshed, so the
                // editor never stays empty.
                if (MatchColumnEditablePropositionView.this.getItemCount() == 0) {
                    appendEditableField();
                    MatchColumnEditablePropositionView.this.refresh();
                }

            }
        });

        setOnBindViewHolderListener(new PropositionAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
                holder.getChecker().setVisibility(View.GONE);
                // Shows one cancel button per pair, on the odd (column B) item, and hides the
                // checker because selection is disabled.
                holder.getBaseView().findViewById(R.id.action_cancel).setVisibility(position % 2 != 0 ? View.VISIBLE : View.GONE);
                MatchColumnEditablePropositionView.this.onBindViewHolder(holder, proposition, position);
            }
        });

        setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);
        // Blank items created in this class are also built with truth `true`, matching this
        // default.
        setDefaultCheckState(true);
    }

    @Override
    protected void onPropositionStateChanged(List<Qcm.Proposition> propositionListCopy, Qcm.Proposition proposition, int position) {
        super.onPropositionStateChanged(propositionListCopy, proposition, position);
    }


    public void setColumnATextHint(String columnATextHint) {
        this.columnATextHint = columnATextHint;
    }

    public void setColumnBTextHint(String columnBTextHint) {
        this.columnBTextHint = columnBTextHint;
    }

    public void setTextHint(String columnATextHint, String columnBTextHint) {
        this.columnATextHint = columnATextHint;
        this.columnBTextHint = columnBTextHint;
    }

    @Override
    protected EditPropositionAdapter onCreateEditPropositionAdapter() {
        return new EditPropositionAdapter() {

            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // An even position is column A, with cancel hidden and hint A; an odd position
                // gets hint B. An empty or null hint leaves the layout's own hint.
                if (position % 2 == 0) {
                    holder.getBaseView().findViewById(R.id.action_cancel).setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(columnATextHint))
                        holder.label.setHint(columnATextHint);
                } else {
                    if (!TextUtils.isEmpty(columnBTextHint))
                        holder.label.setHint(columnBTextHint);
                }
            }

            @Override
            protected boolean onCancelItem(PropositionAdapter.PropositionViewHolder holder, int position) {
                holder.itemView.findViewById(R.id.content).clearFocus();
                // Removes index p and then p-1, higher index first so the lower one stays valid,
                // then notifies a two-item range from p-1. For example, cancel at 3 removes items
                // 3 and 2, and position 0 is never cancellable.
                if (holder.getAdapterPosition() >= 1) {
                    propositions.remove(holder.getAdapterPosition());
                    propositions.remove(holder.getAdapterPosition() - 1);
                    notifyItemRangeRemoved(holder.getAdapterPosition() - 1, 2);
                }
                // Reports the cancel as handled even when nothing was removed.
                return true;
            }
        };
    }

    @Override
    public void appendEditableField() {
        List<Qcm.Proposition> editableList = new ArrayList<>();
        // Two blank propositions make up exactly one new row (A and B).
        editableList.add(new Qcm.Proposition("", true));
        editableList.add(new Qcm.Proposition("", true));
        propositionAdapter.addItems(editableList);
    }

    @Override
    public void setProposition(List<Qcm.Proposition> propositions) {
        // Pads an odd list by adding to the caller's own list. For example, 3 items become 4,
        // leaving column B of the last row blank.
        if (propositions.size() % 2 != 0)
            propositions.add(new Qcm.Proposition("", true));
        super.setProposition(propositions);
    }

    @Override
    public void refresh() {
        // Applies the same padding to the adapter's items before refreshing, so 5 items become 6.
        if (propositionAdapter.getItemCount() % 2 != 0) {
            propositionAdapter.getItems().add(new Qcm.Proposition("", true));
        }
        super.refresh();
    }


}
