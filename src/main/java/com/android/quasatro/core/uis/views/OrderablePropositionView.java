/*
 * Shows an exercise's propositions as a list the user reorders by dragging, then scores and colors
 * that order. An ItemTouchHelper attached in the constructor swaps entries in the adapter's list
 * during a drag. When a drag ends, syncCorrectness rewrites each item's truth flag to say whether
 * it matches the correct answer at the same index, and the exercise state listener is then told.
 * correct() runs that sync when needed, detaches the listener, disables the adapter and colors
 * each position by comparing given and expected truth, caching the result. The adapter's
 * text-color hook adds rank hints such as "(2)" when good answers are displayed.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import exercise.ExerciseView.Correction;
import app.events2.ImageLoader;
import resources.ColorIds;
import resources.LayoutIds;
import resources.ViewIds;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm.Proposition;
import com.quasatro.core.entities.Qcm.QcmEntity;

import java.util.Collections;
import java.util.List;

public class OrderablePropositionView extends PropositionListView {

    /**
     * Started from the handle touch listeners that bindProposition installs on each row.
     */
    ItemTouchHelper itemTouchHelper;
    /**
     * Holds the last color runnable built by correct(); each loop pass overwrites it, so only the
     * final position's runnable stays referenced here.
     */
    Runnable pendingAnimation;
    /**
     * Zero or negative means the default orderable layout is used; see getItemLayout.
     */
    protected int itemLayout;

    public OrderablePropositionView(Context context) {
        this(context, null);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public OrderablePropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        propositionAdapter.setHideEmptyLabels(true);
        // drag directions up and down, no swipe
        itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 0) {
            // Runs when a drag ends; truth flags are recomputed from the new order before the
            // listener is called, so the listener reads flags for the order now shown.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                syncCorrectness();
                if (exerciseStateListener != null) {
                    exerciseStateListener.onExerciseUpdated(exercise);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int pos = viewHolder.getAdapterPosition();
                propositionAdapter.removeProposition(pos);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int toPos = target.getAdapterPosition();
                int fromPos = viewHolder.getAdapterPosition();
                // Swaps the two entries in the list returned by getPropositions as the dragged
                // item crosses a target; dragging item 0 down past items 1 and 2 gives swaps (0,1)
                // then (1,2). Returning true accepts each step so the helper keeps tracking the
                // drag.
                Collections.swap(propositionAdapter.getPropositions(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                propositionAdapter.notifyItemMoved(fromPos, toPos);
                return true;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Zero flags once the exercise is answered, which stops any further drag;
                // otherwise the up/down flags given in the constructor apply.
                return isAnswered() ? 0 : super.getMovementFlags(recyclerView, viewHolder);
            }
        });
        itemTouchHelper.attachToRecyclerView(this);
    }


    /**
     * i is the item position, given the user's truth flag there and expected the correct one. With
     * good-answer display off, a wrong item turns colorFailure. With it on, a wrong item keeps its
     * current color, and a missed one (given false, expected true) turns colorFailure instead.
     */
    private Runnable createColorRunnable(final int i, final boolean given, final boolean expected) {
        return new Runnable() {

            @Override
            public void run() {

                // Example with good-answer display off: given true and expected false gives
                // colorFailure, while given false and expected false restores the adapter's text
                // color.
                if (given) {

                    if (expected)
                        propositionAdapter.setItemColor(i, answerSuccessColor);
                    else if (!isDisplayGoodAnswerOnCorrection())
                        propositionAdapter.setItemColor(i, getContext().getResources().getColor(ColorIds.colorFailure));
                } else {
                    // With display on, this missed case is marked with colorFailure, not
                    // answerMissingColor.
                    if (isDisplayGoodAnswerOnCorrection() && expected)
                        propositionAdapter.setItemColor(i, getContext().getResources().getColor(ColorIds.colorFailure));
                    else
                        propositionAdapter.setItemColor(i, propositionAdapter.getTextColor());
                }
            }
        };
    }

    @Override
    protected PropositionAdapter createPropositionAdapter() {
        // Binding is routed through bindProposition so every bound row also gets its drag handles
        // wired.
        PropositionAdapter adapter = new PropositionAdapter(getItemLayout()) {

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindProposition((PropositionHolder) holder, position);
            }

            @Override
            protected void setTextColor(PropositionHolder holder, int position, int color) {
                super.setTextColor(holder, position, color);
                // Any of the three answer colors marks a corrected row, and its label is made
                // focusable and clickable, since the code below may set an error on it.
                if (color == (answerFailureColor) || color == (answerMissingColor) || color == (answerSuccessColor)) {
                    holder.label.setFocusableInTouchMode(true);
                    holder.label.setFocusable(true);
                    holder.label.setClickable(true);
                    holder.label.setFocusableInTouchMode(true);
                }
                if (isDisplayGoodAnswerOnCorrection()) {
                    // Rank hints come from indexOfCorrectAnswer, which is zero based, so +1 gives
                    // a 1-based rank: an item whose correct place is index 1 shows "(2)".
                    QcmEntity correct = exercise.getCorrectAnswer(position);
                    QcmEntity answer = getProposition(position);

                    String aText = correct.getLabel();


                    // For a failure row with no label of its own, the text becomes the rank
                    // followed by a cross mark; if it has a label, the rank is set as the error,
                    // replacing any error set just above.
                    if (color == (answerFailureColor)) {
                        if (!TextUtils.isEmpty(correct.getLabel()))
                            if (TextUtils.isEmpty(aText))
                                holder.label.setError("(" + (indexOfCorrectAnswer(position) + 1) + ")");
                            else
                                holder.label.setError(aText);
                        if (TextUtils.isEmpty(answer.getLabel()))
                            holder.label.setText("(" + (indexOfCorrectAnswer(position) + 1) + ")" + '\u2718');
                        else
                            holder.label.setError("(" + (indexOfCorrectAnswer(position) + 1) + ")");
                    } else if (color == (answerSuccessColor)) {
                        // A success row with no label of its own shows its rank and a check mark
                        // as its text; any earlier error is cleared.
                        if (TextUtils.isEmpty(answer.getLabel()))
                            holder.label.setText("(" + (indexOfCorrectAnswer(position) + 1) + ")" + '\u2714');
                        holder.label.setError(null);
                    } else {
                        holder.label.setError(null);
                    }

                } else
                    holder.label.setError(null);
            }

            @Override
            public void bindProposition(PropositionHolder holder, int i) {
                super.bindProposition(holder, i);

                // Handles are looked up from the row's root view and may be absent from the item
                // layout, hence the null checks; both handles share one listener.
                View handleUp = holder.getRootView().findViewById(ViewIds.handleUp);
                View handleDown = holder.getRootView().findViewById(ViewIds.handleDown);
                View.OnTouchListener l = new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            // ACTION_DOWN starts the drag at once; returning false leaves the
                            // event to the view's other handlers.
                            itemTouchHelper.startDrag(holder);
                        }
                        return false;
                    }
                };

                if (handleUp != null) {
                    handleUp.setOnTouchListener(l);
                    // Handles show only while this view is enabled, and are GONE rather than
                    // invisible otherwise.
                    handleUp.setVisibility(isEnabled() ? View.VISIBLE : View.GONE);
                }
                if (handleDown != null) {
                    handleDown.setOnTouchListener(l);
                    handleDown.setVisibility(isEnabled() ? View.VISIBLE : View.GONE);
                }
            }

            @Override
            protected void onPropositionUpdated(List items, Proposition updated, int position) {
                Log.d("OrderablePpView", "proposition_changed");
            }

            @Override
            protected void onCheckChanged(PropositionHolder holder, int position, CompoundButton button, boolean isChecked) {
                Log.d("OrderablePpView", "proposition_checked");
            }
        };
        // No checkbox choice and no row toggling, because in this view the order, not a checked
        // state, is the answer.
        adapter.setChoiceMode(PropositionAdapter.ChoiceMode.NONE);
        adapter.setRowToggleEnabled(false);
        return adapter;
    }

    @Override
    public Correction correct() {
        // A cached correction is returned as is, so a second call neither re-syncs nor recolors.
        if (cachedResult != null)
            return cachedResult;

        // Returns null, without caching, when there is nothing to correct.
        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // An exercise not yet treated first has its truth flags rebuilt from the current order, so
        // the loop below reads position-based correctness.
        if (!exercise.isTreated())
            syncCorrectness();

        // The state listener is saved in detachedStateListener and removed, and the adapter is
        // disabled, so coloring and later touches don't report changes.
        detachedStateListener = exerciseStateListener;
        setExerciseStateChangeListener(null);
        propositionAdapter.setOnCheckedChangeListener(null);
        propositionAdapter.setEnabled(false);
        int i = 0;
        boolean given;

        boolean expected;
        List<Proposition> correcteds = exercise.getCorrectAnswers();
        List<Proposition> answers = exercise.getAnswers();
        for (Proposition corrected : correcteds) {
            // Pairs the two lists by index and stops at the shorter one: with 4 correct answers
            // and 3 answers, positions 0 to 2 are colored.
            if (answers.size() <= i)
                break;


            expected = corrected.getTruth();
            given = answers.get(i).getTruth();
            // A given item is first set to black; the runnable then sets its final color.
            if (given)
                propositionAdapter.setItemColor(i, Color.BLACK);


            pendingAnimation = createColorRunnable(i, given, expected);
            // Already treated exercises reveal their colors after 200 ms; others are colored at
            // once.
            if (exercise.isTreated())
                postDelayed(pendingAnimation, 200);
            else
                pendingAnimation.run();
            ++i;
        }

        return cachedResult = new Correction(exercise);
    }

    @Override
    public void setExercise(Exercise exercise) {
        super.setExercise(exercise);
    }

    /**
     * Returns the index of the first correct answer that matches the item at answerIndex with its
     * truth set to true, or correcteds.size() when none matches; with correct answers [A, B, C]
     * and C at answerIndex, it returns 2.
     */
    private int indexOfCorrectAnswer(int answerIndex) {
        Proposition p_ = (Proposition) propositionAdapter.getProposition(answerIndex).copy();
        p_.setTruth(true);
        List<Proposition> correcteds = exercise.getCorrectAnswers();
        int i = 0;
        for (i = 0; i < correcteds.size(); i++)
            if (correcteds.get(i).sameAs(p_))
                break;

        return i;
    }

    /**
     * Pairs adapter position n with correct answer n: a model of the displayed item is given the
     * expected truth and compared with sameAs, and the displayed item's truth becomes the result,
     * so true means that item matches the correct answer at its index.
     */
    private void syncCorrectness() {
        int n = 0;
        Proposition criteria = null;
        Proposition p_ = null;

        for (Proposition p : exercise.getCorrectAnswers()) {

            p_ = propositionAdapter.getProposition(n);

            criteria = new Proposition();
            criteria.fillAsModel(p_);
            criteria.setTruth(p.getTruth());
            p_.setTruth(p.sameAs(criteria));

            ++n;
        }

    }

    @Override
    public void setImageLoader(ImageLoader loader) {

        propositionAdapter.setImageLoader(loader);
    }

    public int getItemLayout() {
        // Example: itemLayout 0, the field's default, gives LayoutIds.orderableProposition.
        return itemLayout <= 0 ? LayoutIds.orderableProposition : itemLayout;
    }

    public void setItemLayout(int itemLayout) {
        this.itemLayout = itemLayout;
    }
}
