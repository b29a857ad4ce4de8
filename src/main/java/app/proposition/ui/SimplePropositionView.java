/*
 * Shows propositions in the base two-column view, building each row from the proposition item
 * layout. Each bind routes taps on either menu view to the item click handler and applies two
 * flags: whether menu views show and whether media views are hidden. The two setters store a flag
 * and request a full rebind only when no layout is being computed and isDirty() holds. Unlike the
 * reorderable list, this view has no dragging, clue indicator or eval colouring.
 */
package app.proposition.ui;

import app.adapter.PropositionAdapter.PropositionHolder;
import res.LayoutIds;
import res.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.android.quasatro.core.uis.views.TwoColumnPropositionView;
import com.quasatro.core.entities.Qcm;

public class SimplePropositionView extends TwoColumnPropositionView {

    boolean mediaSectionEnabled = true;
    boolean advancedOptionEnabled = true;

    public SimplePropositionView(Context context) {
        this(context, null);
    }

    public SimplePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SimplePropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Setting the layout in the constructor makes every row, including the first, inflate from
        // the proposition item layout.
        setItemLayout(LayoutIds.propositionItem);
    }

    @Override
    public PropositionHolder getViewHolderAt(int position) {
        return super.getViewHolderAt(position);
    }

    @Override
    public void onBindViewHolder(PropositionHolder holder, final Qcm.Proposition proposition, final int index) {
        super.onBindViewHolder(holder, proposition, index);
        // Both menu views are wired whenever present; no menu type selects between them, and
        // neither gets a long-click listener.
        final View menuView = holder.getRootView().findViewById(ViewIds.menuLongPress);
        final View menuResourceView = holder.getRootView().findViewById(ViewIds.menuButton);
        if (menuView != null || menuResourceView != null) {
            final View.OnClickListener itemViewClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index is fixed when the row is bound, so the click reports the position
                    // the row had at that bind.
                    onItemViewClick(v, holder, proposition, index);
                }
            };
            if (menuView != null) {
                menuView.setOnClickListener(itemViewClickListener);
                menuView.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }
            if (menuResourceView != null) {
                menuResourceView.setOnClickListener(itemViewClickListener);
                menuResourceView.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }
        }
        // Media views are only hidden here; enabling the media section again does not set them
        // back to visible in this method.
        if (!mediaSectionEnabled) {
            if (holder.imageView != null)
                holder.imageView.setVisibility(View.GONE);
            if (holder.soundView != null)
                holder.soundView.setVisibility(View.GONE);

        }
    }

    /**
     * Existing rows are redrawn only when no layout is being computed and isDirty() holds. Otherwise the change
     * shows from the next bind.
     */
    public void setAdvancedOptionEnable(boolean advancedOptionEnable) {
        this.advancedOptionEnabled = advancedOptionEnable;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }

    /**
     * Follows the same redraw condition as setAdvancedOptionEnable, so the change may first appear
     * on the next bind.
     */
    public void setMediaSectionEnable(boolean mediaSectionEnable) {
        this.mediaSectionEnabled = mediaSectionEnable;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }
}
