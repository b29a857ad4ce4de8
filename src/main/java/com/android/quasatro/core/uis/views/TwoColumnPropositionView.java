/*
 * A two-column grid of editable propositions in which each pair of consecutive items is one row:
 * even positions form column A and odd positions column B. The list is kept at an even length,
 * since setPropositions and notifyDataSetChanged pad an odd list with one empty true proposition,
 * addEmptyProposition adds a whole row, and the data observer adds a row when removals empty the
 * list. TwoColumnAdapter removes a whole row on an editor click and applies each column's hint and
 * divider at bind time.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;

import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;

public abstract class TwoColumnPropositionView extends PropositionEditableRecycleView {

        String firstColumnHint;
        /**
         * Offset in pixels applied by the item decoration; read at each layout, so a change takes
         * effect on the next refresh.
         */
        int itemColumnSpacing = 4;
        String secondColumnHint;

        public TwoColumnPropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setInputImeOptions(EditorInfo.IME_ACTION_NEXT);
            // Two spans make position parity match the column, which the even/odd checks below
            // rely on.
            setLayoutManager(QuasatroViewUtils.createSafeGridLayoutManager(getContext(), 2));
            setClipToPadding(true);
            // Full refreshes are ignored here; only removals that leave zero items trigger a new
            // empty row.
            setDataObserver(new AdapterDataObserver() {
                @Override
                public void onChanged() {
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    if (getItemCount() == 0) {
                        addEmptyProposition();
                        notifyDataSetChanged();
                    }
                }
            });
            addItemDecoration(new ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
                    // Every item gets spacing left, right and below, but only position 0 gets it
                    // on top: with spacing 4, item 0 has top 4 and item 1 has top 0.
                    outRect.right = outRect.left = itemColumnSpacing;
                    outRect.bottom = itemColumnSpacing;
                    if (parent.getChildAdapterPosition(view) == 0)
                        outRect.top = itemColumnSpacing;
                    else
                        outRect.top = 0;
                }
            });
            setOnBindViewHolderListener(new PropositionAdapter.BindListener() {
                @Override
                public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Qcm.Proposition p, int position) {
                    // The check control is hidden for all items; the divider shows only on odd
                    // (column B) items.
                    holder.getCheckControl().setVisibility(View.GONE);
                    holder.getRootView().findViewById(res.ViewIds.DIVIDER).setVisibility(position % 2 == 0 ? View.GONE : View.VISIBLE);
                }
            });
            setItemSelectorType(PropositionAdapter.ChoiceMode.NONE);
            setDefaultCheckState(true);
        }

        @Override
        public void notifyDataSetChanged() {
            // An odd count is padded in the adapter's own list: 5 items become 6 with an empty
            // true proposition in column B.
            if (propositionAdapter.getItemCount() % 2 != 0) {
                propositionAdapter.getPropositions().add(new Qcm.Proposition("", true));
            }
            super.notifyDataSetChanged();
        }

        @Override
        protected PropositionEditableRecycleView.EditPropositionAdapter createAdapter() {
            return new TwoColumnAdapter(this, itemLayout);
        }

        @Override
        protected void onPropositionStateChanged(List propositions, Qcm.Proposition editable, int position) {
            super.onPropositionStateChanged(propositions, editable, position);
        }

        public void setColumnATextHint(String columHint) {
            this.firstColumnHint = columHint;

        }

        public void setColumnBTextHint(String columHint) {
            this.secondColumnHint = columHint;
        }

        public void setColumnTextHints(String columHintA, String columHintB) {
            this.firstColumnHint = columHintA;
            this.secondColumnHint = columHintB;
        }


        /**
         * When the view is attached, the refresh applies the new spacing right away.
         */
        public void setItemColumnSpacing(int itemColumnSpacing) {
            this.itemColumnSpacing = itemColumnSpacing;
            if (isAttachedToWindow())
                notifyDataSetChanged();
        }

        @Override
        public void setPropositions(List<Qcm.Proposition> propositions) {
            // The caller's list is padded in place, so the caller also sees the added item.
            if (propositions.size() % 2 != 0)
                propositions.add(new Qcm.Proposition("", true));
            super.setPropositions(propositions);
        }

        @Override
        public void addEmptyProposition() {
            // Two empty items make one complete row, keeping the count even.
            List<Qcm.Proposition> emptyPropositions = new ArrayList<>();
            emptyPropositions.add(new Qcm.Proposition("", true));
            emptyPropositions.add(new Qcm.Proposition("", true));
            propositionAdapter.addAll(emptyPropositions);
        }

        // Removing an item removes its whole row (both columns).
        class TwoColumnAdapter extends PropositionEditableRecycleView.EditPropositionAdapter {
            final TwoColumnPropositionView owner;

            TwoColumnAdapter(TwoColumnPropositionView owner, int itemLayout) {
                owner.super(itemLayout);
                this.owner = owner;
            }

            @Override
            protected boolean onEditorClick(PropositionHolder p, int position) {
                p.itemView.findViewById(res.ViewIds.INPUT_FIELD).clearFocus();
                // A click on position 0 only clears focus, so the first row is never removed from
                // its first item; a click on position 1 still removes row 0.
                if (p.getAdapterPosition() < 1)
                    return true;

                // Removes the clicked item's row, which starts at the even position. The higher
                // index goes first so the lower one stays valid: clicking 2 or 3 removes 3, then 2.
                int rowStart = p.getAdapterPosition() - p.getAdapterPosition() % 2;
                this.propositions.remove(rowStart + 1);
                this.propositions.remove(rowStart);
                // A single range notification covers both removed items, which lets the observer
                // re-add a row if the list is now empty.
                notifyItemRangeRemoved(rowStart, 2);
                return true;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Binding goes through bindProposition so the column styling below is always
                // applied.
                bindProposition((PropositionAdapter.PropositionHolder) holder, position);
            }

            @Override
            public void bindProposition(PropositionAdapter.PropositionHolder holder, int position) {

                super.bindProposition(holder, position);

                // Column A hides its divider and takes the first hint; column B takes the second.
                // An empty hint leaves the field's current hint unchanged.
                if (position % 2 == 0) {
                    holder.getRootView().findViewById(res.ViewIds.DIVIDER).setVisibility(View.GONE);

                    if (!TextUtils.isEmpty(owner.firstColumnHint))
                        holder.label.setHint(owner.firstColumnHint);

                } else if (!TextUtils.isEmpty(owner.secondColumnHint))
                    holder.label.setHint(owner.secondColumnHint);

            }
        }
    }
