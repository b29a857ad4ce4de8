/*
 * Shows an exercise's propositions as a list the user reorders by dragging, then grades the order.
 * An ItemTouchHelper is attached in the constructor, and each bound row wires its optional drag
 * handles to start a drag on touch. Moves swap items in the adapter's own list. When a drag ends,
 * every row's truth flag is recomputed against the correct answer at the same index before the
 * exercise listener is told. correct() pairs correct and user answers by index, paints each row
 * and caches the result.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.utils.ImageLoader;

import java.util.Collections;
import java.util.List;

public class OrderablePropositionRecyclerView extends ExercisePropositionRecycleView {

    public static final String TAG = "OrderablePpView";
    /**
     * Built during field initialisation, which runs after the superclass constructor, and attached
     * in the constructor body; the bind code and the drag callbacks share this one instance.
     */
    ItemTouchHelper itemTouchHelper = createItemTouchHelper();

    /**
     * Each pass of the correct() loop overwrites it, so it ends up holding the task for the last
     * graded row.
     */
    Runnable pendingRunnable;
    protected int itemLayout;

    @Override
    public void setImageLoader(ImageLoader imageLoader) {
        this.propositionAdapter.setImageLoader(imageLoader);
    }

    public OrderablePropositionRecyclerView(Context context) {
        this(context, null);
    }

    public OrderablePropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderablePropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        itemTouchHelper.attachToRecyclerView(this);
    }

    /**
     * Compares the current order with the correct answers slot by slot. The item at each index is
     * copied, the copy takes the expected answer's truth, and the item's truth is overwritten with
     * whether the expected answer is sameAs that copy. So afterwards the flag records whether the
     * slot holds the expected item. Items beyond the number of correct answers are not touched.
     */
    private void verifyPropositions() {
        int i = 0;
        for (com.quasatro.core.entities.Qcm.Proposition p : mExercise.getCorrectAnswers()) {
            final com.quasatro.core.entities.Qcm.Proposition entity = propositionAdapter.getItem(i);

            final com.quasatro.core.entities.Qcm.Proposition compEntity = new com.quasatro.core.entities.Qcm.Proposition();
            compEntity.fillFrom(entity);
            compEntity.setTruth(p.getTruth());

            entity.setTruth(p.sameAs(compEntity));
            i++;
        }
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    /**
     * Example: with the field still 0, or set to any negative value, this returns
     * layout_orderable_proposition_container; a positive id is returned as given. It is read in
     * createAdapter(), so a later change affects only adapters created afterwards.
     */
    public int getItemLayout() {
        return itemLayout <= 0 ? R.layout.layout_orderable_proposition_container : itemLayout;
    }

    /**
     * Action hook
     *
     * @return return a Proposition adapter subclass
     */
    @Override
    protected PropositionAdapter createAdapter() {
        final PropositionAdapter adapter = new PropositionAdapter(getItemLayout()) {
            @Override
            public void onBindViewHolder(PropositionViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                final View dragViewLeft = holder.getBaseView().findViewById(R.id.dragViewLeft);
                final View dragViewRight = holder.getBaseView().findViewById(R.id.dragViewRight);
                // On ACTION_DOWN the row starts dragging; returning false leaves the event
                // unconsumed, so the handle's other touch handling still runs.
                OnTouchListener touchListener = new OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            itemTouchHelper.startDrag(holder);
                        }
                        return false;
                    }
                };

                if (dragViewLeft != null)
                    dragViewLeft.setOnTouchListener(touchListener);

                if (dragViewRight != null)
                    dragViewRight.setOnTouchListener(touchListener);

                // Handles are visible only while input is enabled and GONE otherwise; both checks
                // reduce to the same condition.
                if (dragViewLeft != null)
                    dragViewLeft.setVisibility(isInputEnable() ? VISIBLE : GONE);
                if (dragViewRight != null)
                    dragViewRight.setVisibility(!isInputEnable() ? GONE : VISIBLE);
            }

            @Override
            protected void onPropositionChanged(List<com.quasatro.core.entities.Qcm.Proposition> propositions, com.quasatro.core.entities.Qcm.Proposition proposition, int position) {
                Log.d(TAG, "proposition_changed");
            }

            @Override
            protected void onPropositionItemCheckStateChanged(PropositionViewHolder holder, int position, CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "proposition_checked");
            }

            @Override
            protected void onApplyPropositionColor(PropositionViewHolder holder, int index, int color) {
                super.onApplyPropositionColor(holder, index, color);

                // Any of the three correction colours makes the label focusable and clickable;
                // applying another colour does not clear these flags.
                if (color == answerFailureColorCode || color == answerMissingColorCode || color == answerSuccessColorCode) {
                    holder.label.setFocusableInTouchMode(true);
                    holder.label.setFocusable(true);
                    holder.label.setClickable(true);
                    holder.label.setFocusableInTouchMode(true);
                }

                // Only a failure-coloured row, and only when good answers are shown on correction,
                // gets an error: the label of the correct answer for that index, that is, what
                // belonged in this slot. Every other colour clears the error, so a reused holder
                // drops an old message.
                if (color == answerFailureColorCode && isDisplayGoodAnswerOnCorrection()) {
                    holder.label.setError(mExercise.getCorrectAnswer(index).getLabel());
                } else {
                    holder.label.setError(null);
                }
            }
        };

        adapter.setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);
        adapter.setCheckOnItemClickEnable(false);
        return adapter;
    }

    @Override
    public void setExercise(Exercise exercise) {
        super.setExercise(exercise);
    }

    @Override
    public ExerciseHandler.CorrectionResult correct() {
        // A stored result is returned unchanged, so grading runs at most once per result. Null is
        // returned when there is nothing to grade.
        if (correctionResult != null)
            return correctionResult;
        if (propositionAdapter == null || mExercise == null || !mExercise.hasProposition())
            return null;
        // The listener is stashed and removed, and the adapter's check listener and input are
        // switched off, so colouring raises no exercise events and rows can no longer be edited.
        listenerBeforeCorrection = mExerciseListener;
        setExerciseStateChangeListener(null);

        propositionAdapter.setOnItemCheckedStateChangeListener(null);
        propositionAdapter.setInputEnable(false);

        List<com.quasatro.core.entities.Qcm.Proposition> correctAnwnsers = mExercise.getCorrectAnswers();
        List<com.quasatro.core.entities.Qcm.Proposition> userAnwnsers = (List<com.quasatro.core.entities.Qcm.Proposition>) mExercise.getAnswers();

        // The walk stops at the shorter list. Example: 4 correct answers and 3 user answers grade
        // rows 0 to 2 only. A row marked true is painted black first, and the task may replace
        // that colour, after 200 ms for a treated exercise or at once otherwise.
        int index = 0;
        for (com.quasatro.core.entities.Qcm.Proposition pp : correctAnwnsers) {
            if (userAnwnsers.size() <= index)
                break;

            boolean choosed = userAnwnsers.get(index).getTruth();
            if (choosed)
                propositionAdapter.setPropositionColor(index, Color.BLACK);

            pendingRunnable = createPropositionColorRunnable(index, choosed, pp.getTruth());
            if (mExercise.isTreated())
                postDelayed(pendingRunnable, 200);
            else pendingRunnable.run();
            index++;
        }

        correctionResult = new ExerciseHandler.CorrectionResult(mExercise);
        return correctionResult;
    }

    /**
     * Marked true and actually true gives the success colour. Marked true but false gives red only
     * when good answers are hidden; when they are shown, the black from correct() stays. Unmarked
     * but true, with good answers shown, also gives red. Example: unmarked and true, with good
     * answers hidden, gets the adapter's default colour.
     */
    private Runnable createPropositionColorRunnable(final int index, final boolean userSelectAsTrue, final boolean propositionTruth) {
        return new Runnable() {
            @Override
            public void run() {
                if (userSelectAsTrue) {
                    if (propositionTruth)
                        propositionAdapter.setPropositionColor(index, answerSuccessColorCode);
                    else if (!isDisplayGoodAnswerOnCorrection())
                        propositionAdapter.setPropositionColor(index, getContext().getResources().getColor(R.color.red_quizzer));
                } else if (isDisplayGoodAnswerOnCorrection() && propositionTruth) {
                    propositionAdapter.setPropositionColor(index, getContext().getResources().getColor(R.color.red_quizzer));

                } else propositionAdapter.setPropositionColor(index, propositionAdapter.getDefaultColor());
            }
        };
    }

    private ItemTouchHelper createItemTouchHelper() {
        // Drags go up or down. Swipe directions are 0, so no swipe gesture is enabled.
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                // Positions are read before the backing list is swapped in place, and the move is
                // then announced so the rows animate. Each call swaps only the two given
                // positions.
                int toPos = target.getAdapterPosition();
                int fromPos = viewHolder.getAdapterPosition();
                Collections.swap(propositionAdapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                propositionAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                verifyPropositions();
                if (mExerciseListener != null)
                    mExerciseListener.onExerciseStateChanged(mExercise);
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning 0 blocks dragging entirely while input is disabled.
                if (!isInputEnable())
                    return 0;
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                propositionAdapter.remove(viewHolder.getAdapterPosition());
            }
        });
    }

}
