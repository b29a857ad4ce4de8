/*
 * Shows a reorderable list of QCM propositions. Rows can be dragged vertically, and each bind
 * wires the row's menu, clue and answer-example views according to display flags. The
 * ItemTouchHelper built in the constructor handles drags: onMove swaps the backing item list,
 * notifies the adapter and reports the moved proposition to the registered MoveListeners. A long
 * press on a menu view starts a drag through that same helper. The setters change the flags that
 * onBindViewHolder reads and request a full rebind when the list allows it.
 */
package app.proposition.ui;

import app.adapter.PropositionAdapter.PropositionHolder;
import res.ColorIds;
import res.StringIds;
import res.ViewIds;
import app.util.CommonUtils;
import app.util2.DeviceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.PropositionEditableRecycleView;
import com.quasatro.core.entities.Qcm;

import java.util.Collections;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PropositionListView extends PropositionEditableRecycleView {

    public static int menuTypeLongPress = 1;
    /**
     * The two menu types are the bit values 1 and 2. onBindViewHolder compares
     * advancedOptionMenuType with ==, so a menu view is wired only when the stored value equals
     * one of them exactly.
     */
    public static int menuTypeButton = 1 << 1;

    boolean mediaSectionEnabled = true;
    boolean advancedOptionEnabled = true;
    boolean supportClueIndicator = false;
    int advancedOptionMenuType = menuTypeLongPress;

    ItemTouchHelper itemTouchHelper;

    /**
     * Stays null until the first bind, which caches the label colour from the first holder. Later
     * binds use it to reset recycled rows whose eval type has no colour of its own.
     */
    Integer defaultTextColor = null;
    /**
     * The weakly consistent iterator of this queue lets onMove walk the listeners while others are
     * added or removed, without a ConcurrentModificationException.
     */
    final ConcurrentLinkedQueue<MoveListener> moveListeners = new ConcurrentLinkedQueue<>();

    public PropositionListView(Context context) {
        this(context, null);
    }

    public PropositionListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PropositionListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // items can be dragged up and down, swiping is disabled
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

                // The proposition is looked up only when listeners exist, and before the swap, so
                // it is the dragged item that sat at the current position.
                int targetPosition = target.getAdapterPosition();
                int currentPosition = viewHolder.getAdapterPosition();

                final Qcm.Proposition proposition;

                if (!moveListeners.isEmpty())
                    proposition = getProposition(currentPosition);
                else
                    proposition = null;
                // The backing list is swapped before notifying, so the adapter already sees the
                // new order when it animates the move. Listeners get the old and new positions of
                // this single step.
                Collections.swap(getItems(), currentPosition, targetPosition);
                getAdapter().notifyItemMoved(currentPosition, targetPosition);

                if (proposition != null) {
                    for (MoveListener listener : moveListeners)
                        listener.onMove(proposition, currentPosition, targetPosition);
                }
                // Returning true tells ItemTouchHelper the move was accepted.
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                getPropositionAdapter().removeProposition(viewHolder.getAdapterPosition());
            }
        });
        itemTouchHelper.attachToRecyclerView(this);
    }

    @Override
    public PropositionHolder getViewHolderAt(int position) {
        return super.getViewHolderAt(position);
    }

    @Override
    public void onBindViewHolder(PropositionHolder holder, final Qcm.Proposition proposition, final int index) {
        super.onBindViewHolder(holder, proposition, index);

        // Any of these views may be missing from the item layout, in which case findViewById
        // returns null and its block is skipped.
        final View longPressMenuView = holder.getRootView().findViewById(ViewIds.menuLongPress);
        final View menuResourceView = holder.getRootView().findViewById(ViewIds.menuButton);
        final View clueView = holder.getRootView().findViewById(ViewIds.clueIndicator);
        final View.OnClickListener itemViewClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than taken from index, so it stays
                // correct after the row has been dragged elsewhere.
                onItemViewClick(v, holder, proposition, holder.getAdapterPosition());
            }
        };
        final View.OnLongClickListener longClickListener = v -> {
            DeviceUtils.vibrate2(getContext(), 45L);
            // A long press on either menu view starts a drag of this row; on any other view it
            // goes to onItemViewLongClick.
            if (v == longPressMenuView || v == menuResourceView)
                itemTouchHelper.startDrag(holder);
            else
                onItemViewLongClick(v, holder, proposition, holder.getAdapterPosition());

            // Returning false leaves the long click unconsumed.
            return false;
        };
        // Only the menu view that matches the current menu type gets listeners and visibility. The
        // long-press view gets both click and long-click listeners, while the button gets only a
        // click listener.
        if (longPressMenuView != null || menuResourceView != null) {
            if (longPressMenuView != null && advancedOptionMenuType == menuTypeLongPress) {
                longPressMenuView.setOnClickListener(itemViewClickListener);
                longPressMenuView.setOnLongClickListener(longClickListener);
                longPressMenuView.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }
            if (menuResourceView != null && advancedOptionMenuType == menuTypeButton) {
                menuResourceView.setOnClickListener(itemViewClickListener);
                menuResourceView.setVisibility(advancedOptionEnabled ? View.VISIBLE : View.GONE);
            }
        }
        // When the media section is disabled, the media views are hidden. This block never makes
        // them visible again.
        if (!mediaSectionEnabled) {
            if (holder.imageView != null)
                holder.imageView.setVisibility(View.GONE);
            if (holder.soundView != null)
                holder.soundView.setVisibility(View.GONE);

        }
        if (defaultTextColor == null)
            defaultTextColor = holder.label.getCurrentTextColor();


        // A null eval type leaves the label colour and hintExpected untouched. Otherwise the
        // colour starts from the cached default, so eval types other than the two listed fall back
        // to it.
        String eval = proposition.getEvalType();
        String hintExpected = null;
        if (eval != null) {
            int color = defaultTextColor.intValue();

            hintExpected = proposition.getExtras().getString("quasatro_successful_answer_example");
            switch (eval) {
                case "label_match_pattern":
                    color = getResources().getColor(ColorIds.labelMatchPattern);
                    break;
                case "label_contains":
                    color = getResources().getColor(ColorIds.labelContains);
                    break;
            }
            holder.label.setTextColor(color);
        }
        TextView successExpectedText = (TextView) holder.findViewById(ViewIds.successExpectedText);
        if (successExpectedText != null) {
            // The example row is hidden when the extra is absent or empty, but its text is still
            // assigned.
            successExpectedText.setVisibility(TextUtils.isEmpty(hintExpected) ? View.GONE : View.VISIBLE);
            successExpectedText.setText(getResources().getString(StringIds.answerExample) + ": " + hintExpected);
        }
        if (clueView != null) {
            clueView.setOnClickListener(itemViewClickListener);
            clueView.setOnLongClickListener(longClickListener);
            // The clue indicator shows only when clue support is on and the proposition carries
            // non-empty clue text.
            clueView.setVisibility(supportClueIndicator
                    && !TextUtils.isEmpty(proposition.getExtras().getString("quasatro_clue_text"))
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns null until at least one row has been bound.
     */
    public Integer getDefaultTextColor() {
        return defaultTextColor;
    }

    public boolean addMoveListener(MoveListener moveListener) {
        return addMoveListener(moveListener, -1);
    }

    public boolean addMoveListener(MoveListener moveListener, int index) {
        return CommonUtils.addToQueue(moveListeners, moveListener, true, index);
    }

    /**
     * Returns true only if the listener was registered.
     */
    public boolean removeMoveListener(MoveListener listener) {
        return moveListeners.remove(listener);
    }

    /**
     * All rows are redrawn only when no layout is being computed and isDirty() holds. Otherwise the new value
     * applies from the next bind.
     */
    public void setAdvancedOptionEnable(boolean advancedOptionEnable) {
        this.advancedOptionEnabled = advancedOptionEnable;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }

    public void setAdvancedOptionMenuType(int advancedOptionMenuType) {
        this.advancedOptionMenuType = advancedOptionMenuType;
        // Any value above zero enables the advanced options. For example, passing 0 hides the menu
        // views on the next bind.
        this.advancedOptionEnabled = advancedOptionMenuType > 0;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }

    public void setMediaSectionEnable(boolean mediaSectionEnable) {
        this.mediaSectionEnabled = mediaSectionEnable;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }

    public void setSupportClueIndicator(boolean supportClueIndicator) {
        this.supportClueIndicator = supportClueIndicator;
        if (!isComputingLayout() && isDirty())
            notifyDataSetChanged();
    }

    /**
     * Called after the swap with the dragged proposition and its old and new adapter positions. It
     * is not called when no listener is registered.
     */
    public interface MoveListener {
        void onMove(Qcm.Proposition proposition, int oldPosition, int newPosition);
    }
}
