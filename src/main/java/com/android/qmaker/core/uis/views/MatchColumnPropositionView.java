/*
 * Shows a matching exercise as two side-by-side RecyclerView columns, with the even-indexed
 * answers on the left and the odd-indexed ones on the right. A row is judged correct when the left
 * and right items sitting at the same row form one of the exercise's correct pairs. setExercise
 * fills both columns and builds the correct-pair maps; dragging a row re-runs verifyPropositions,
 * which writes a truth flag on each proposition; correct() later reads those flags to colour every
 * row. While rows are bound, each column's rows are matched in height with the row at the same
 * position in the other column, using delayed posts on the main looper.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.utils.ImageLoader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MatchColumnPropositionView extends LinearLayout implements ExerciseHandler {
    public static final String TAG = "match_column_view";
    ExerciseStateChangeListener mExerciseStateChangeListener;
    Exercise mExercise;
    /**
     * Cached by the first correct() call and returned as-is by later calls until reset() clears
     * it.
     */
    CorrectionResult correctionResult;
    protected int answerFailureColorCode;
    protected int answerFullSuccessColorCode;
    protected int answerPartialSuccessColorCode;
    private boolean displayGoodAnswerOnCorrection;
    RecyclerView leftColumnRecyclerView;
    RecyclerView rightColumnRecyclerView;
    MatchColumnPropositionAdapter leftColumnPropositionAdapter;
    MatchColumnPropositionAdapter rightColumnPropositionAdapter;
    boolean inputEnable = true;
    /**
     * Main-looper handler used to delay the height matching so labels have been laid out before
     * their heights are read.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Largest row height found so far across both columns; it starts at -1 and only ever grows, so
     * every row that gets matched ends up at the tallest height seen.
     */
    int bestHeight = -1;

    /**
     * Maps each correct left proposition to its correct right partner; setExercise fills it from
     * pairs (i, i+1) of the correct answers and verifyPropositions walks it in insertion order.
     */
    HashMap<Qcm.Proposition, Qcm.Proposition> correctPropositionLeftRightMap = new LinkedHashMap<>();
    /**
     * Reverse of the left-to-right map, used by the right column to show the expected left label
     * as error text on a wrong row.
     */
    HashMap<Qcm.Proposition, Qcm.Proposition> correctPropositionRightLeftMap = new LinkedHashMap<>();
    /**
     * Filled by the left adapter, which records a failed row's position and its proposition when a
     * failure colour is applied.
     */
    SparseArray<Qcm.Proposition> correctLeftAnswerIndexSparseArray = new SparseArray<>();
    PropositionAdapter.OnItemViewClickListener onItemViewClickListener;
    PropositionAdapter.OnItemViewLongClickListener onItemViewLongClickListener;


    public MatchColumnPropositionView(Context context, @LayoutRes int columnLayout, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attaching the inflated layout to this view makes root be this view, so both columns are
        // looked up inside it.
        View root = LayoutInflater.from(context).inflate(columnLayout, this);
        leftColumnRecyclerView = root.findViewById(R.id.leftColumnRecyclerView);
        rightColumnRecyclerView = root.findViewById(R.id.rightColumnRecyclerView);

        // Adapters are built through overridable factories before any listener is set, because the
        // setters below write into the objects these factories return.
        leftColumnPropositionAdapter = onCreateLeftAdapter();
        rightColumnPropositionAdapter = onCreateRightAdapter();

        leftColumnPropositionAdapter.setOnItemViewClickListener(mLeftColumnPropositionItemViewClickListener);
        rightColumnPropositionAdapter.setOnItemViewClickListener(mRightColumnPropositionItemViewClickListener);

        leftColumnPropositionAdapter.setOnItemViewLongClickListener(mLeftColumnPropositionItemViewLongClickListener);
        rightColumnPropositionAdapter.setOnItemViewLongClickListener(mRightColumnPropositionItemViewLongClickListener);

        // Reads the default correction colours; the adapters built above compare every colour they
        // are given against these fields.
        initialize();
        leftColumnPropositionAdapter.setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);
        rightColumnPropositionAdapter.setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);

        leftColumnRecyclerView.setLayoutManager(ViewTools.createPatchedLinearLayoutManager(context));
        rightColumnRecyclerView.setLayoutManager(ViewTools.createPatchedLinearLayoutManager(context));

        leftColumnRecyclerView.setAdapter(leftColumnPropositionAdapter);
        rightColumnRecyclerView.setAdapter(rightColumnPropositionAdapter);

        // Each column's bind callback targets the opposite RecyclerView, so a row bound on the
        // left is matched against the right row at the same position, and the other way round.
        leftColumnPropositionAdapter.setOnBindViewHolderListener(new PropositionAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
                applyMostSuitableHeight(rightColumnRecyclerView, holder, position, 50);

            }
        });

        rightColumnPropositionAdapter.setOnBindViewHolderListener(new PropositionAdapter.OnBindViewHolderListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
                applyMostSuitableHeight(leftColumnRecyclerView, holder, position, 50);

            }
        });

        // Only an adapter that owns an ItemTouchHelper gets drag support here; the left adapter is
        // built with a null helper, so only the right column can be reordered.
        if (leftColumnRecyclerView != null) {
            leftColumnPropositionAdapter.attachToRecyclerView(leftColumnRecyclerView);
        }

        if (rightColumnRecyclerView != null) {
            rightColumnPropositionAdapter.attachToRecyclerView(rightColumnRecyclerView);
        }
    }

    public MatchColumnPropositionView(Context context) {
        this(context, null);
    }

    public MatchColumnPropositionView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MatchColumnPropositionView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, R.layout.layout_match_column_proposition, attrs, defStyleAttr);
    }


    /**
     * Loads the three correction colours from resources; the public setters below can override
     * them afterwards.
     */
    private void initialize() {
        Resources resources = getContext().getResources();

        answerFailureColorCode = resources.getColor(R.color.answer_failure);
        answerFullSuccessColorCode = resources.getColor(R.color.answer_success);
        answerPartialSuccessColorCode = resources.getColor(R.color.answer_partial_success);

    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.answerFailureColorCode = answerFailureColorCode;
    }

    public void setAnswerFullSuccessColorCode(int answerFullSuccessColorCode) {
        this.answerFullSuccessColorCode = answerFullSuccessColorCode;
    }

    public void setAnswerPartialSuccessColorCode(int answerPartialSuccessColorCode) {
        this.answerPartialSuccessColorCode = answerPartialSuccessColorCode;
    }


    /**
     * On peut remplacer cette methode pour implementer votre customisation du Adapter
     *
     * @return MatchColumnPropositionAdapter
     */
    protected MatchColumnPropositionAdapter onCreateLeftAdapter() {
        return new MatchColumnPropositionAdapter(MatchColumnPropositionAdapter.DRAG_ACTION_POSITION_LEFT) {
            @Override
            protected void onApplyPropositionColor(PropositionViewHolder holder, int position, int color) {
                super.onApplyPropositionColor(holder, position, color);
                // A correction colour marks the row as corrected, and its label is made focusable
                // and clickable so it can take focus.
                if (color == answerFailureColorCode || color == answerPartialSuccessColorCode || color == answerFullSuccessColorCode) {
                    holder.label.setFocusableInTouchMode(true);
                    holder.label.setFocusable(true);
                    holder.label.setClickable(true);
                    holder.label.setFocusableInTouchMode(true);
                }
                // On a failed row, the correct left proposition that matches this item is stored
                // under the row's position when showing good answers is on; in every other case
                // the label's error is cleared.
                if (color == answerFailureColorCode && isDisplayGoodAnswerOnCorrection()) {
                    for (Map.Entry<Qcm.Proposition, Qcm.Proposition> realCorrectAnswer : correctPropositionLeftRightMap.entrySet()) {
                        if (getItem(position).sameAs(realCorrectAnswer.getKey())) {
                            correctLeftAnswerIndexSparseArray.put(position, realCorrectAnswer.getKey());
                        }
                    }
                } else {
                    holder.label.setError(null);
                }
            }
        };
    }

    /**
     * On peut remplacer cette methode pour implementer votre customisation du Adapter
     *
     * @return MatchColumnPropositionAdapter
     */

    protected MatchColumnPropositionAdapter onCreateRightAdapter() {
        // The right column uses the constructor that builds its own ItemTouchHelper, which makes
        // it the reorderable column.
        return new MatchColumnPropositionAdapter(R.layout.layout_orderable_proposition_container, MatchColumnPropositionAdapter.DRAG_ACTION_POSITION_RIGHT) {
            @Override
            protected void onApplyPropositionColor(PropositionViewHolder holder, int position, int color) {
                super.onApplyPropositionColor(holder, position, color);

                if (color == answerFailureColorCode || color == answerPartialSuccessColorCode || color == answerFullSuccessColorCode) {
                    holder.label.setFocusableInTouchMode(true);
                    holder.label.setFocusable(true);
                    holder.label.setClickable(true);
                    holder.label.setFocusableInTouchMode(true);
                }

                // On a failed row, the label's error text is set to the label of the left
                // proposition this right item should be paired with. For example, if the correct
                // pairs are A-a and B-b and row 0 wrongly shows B beside a, a's label gets A's
                // label as its error text.
                if (color == answerFailureColorCode && isDisplayGoodAnswerOnCorrection()) {
                    Qcm.Proposition proposition = getItem(position);
                    for (Map.Entry<Qcm.Proposition, Qcm.Proposition> cpr : correctPropositionRightLeftMap.entrySet()) {
                        if (proposition.sameAs(cpr.getKey())) {
                            holder.label.setError(cpr.getValue().getLabel());
                            break;
                        }
                    }
                } else {
                    holder.label.setError(null);
                }
            }
        };
    }

    /**
     * Matches the heights of holder and the row at the same position in the other column, then
     * pushes the new height to the row above. Example: holder 80 px, opposite row 120 px, row
     * above in the other column 100 px, bestHeight -1: the reference becomes 120, bestHeight
     * becomes 120, both labels are set to 120, and the row above is raised from 100 to 120.
     */
    private void applyMostSuitableHeight(final RecyclerView recyclerView, final PropositionAdapter.PropositionViewHolder holder, final int position, int delay) {
        // findViewByPosition only returns attached rows, so rows that are not shown are skipped.
        View view = recyclerView.getLayoutManager().findViewByPosition(position);
        // A row in the other column that is not currently attached cannot be measured, so nothing
        // is done for it now.
        if (view == null) return;
        final PropositionAdapter.PropositionViewHolder oppositeViewHolder = (PropositionAdapter.PropositionViewHolder) recyclerView.getChildViewHolder(view);
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // Row just above this one, used as a lower bound so heights do not shrink as
                // matching moves down the list.
                int index = position - 1;

                PropositionAdapter.PropositionViewHolder theHighest = oppositeViewHolder.label.getHeight() > holder.label.getHeight() ? oppositeViewHolder : holder;
                int referenceHeight = theHighest.label.getHeight();
                // Gives -1 when that row is not attached, which then never wins the comparison.
                int previousViewHolderHeight = getViewHolderHeight(index, recyclerView);
                referenceHeight = referenceHeight > previousViewHolderHeight ? referenceHeight : previousViewHolderHeight;
                bestHeight = bestHeight > referenceHeight ? bestHeight : referenceHeight;

                // Only changes the heights when either label is off from bestHeight, so a pair
                // that already matches does not trigger another round up the list.
                if (oppositeViewHolder.label.getHeight() != bestHeight || holder.label.getHeight() != bestHeight) {
                    holder.label.setHeight(bestHeight);
                    oppositeViewHolder.label.setHeight(bestHeight);

                    if (index >= 0) {
                        requestUpdateViewHolder(index, recyclerView, bestHeight);
                    }
                }
            }
        };
        // Callers always pass 50 ms; a delay of zero or less would run the matching at once,
        // before layout has given the labels their heights.
        if (delay > 0) {
            mHandler.postDelayed(r, delay);
        } else {
            r.run();
        }
    }

    /**
     * Raises the row above in the given column to referenceHeight, then matches that row's partner
     * in the other column, so a height change travels upward until rows are already tall enough.
     */
    private void requestUpdateViewHolder(int position, RecyclerView recyclerView, int referenceHeight) {
        if (position < 0) return;
        View view = recyclerView.getLayoutManager().findViewByPosition(position);  //Seul les viewholders affichées seront pris en comptes
        if (view == null) return;
        PropositionAdapter.PropositionViewHolder oppositeViewHolder = (PropositionAdapter.PropositionViewHolder) recyclerView.getChildViewHolder(view);
        // Only grows heights; a row that is already at least as tall stops the chain here.
        if (referenceHeight > oppositeViewHolder.label.getHeight()) {
            oppositeViewHolder.label.setHeight(referenceHeight);
            applyMostSuitableHeight(recyclerView == leftColumnRecyclerView ? rightColumnRecyclerView : leftColumnRecyclerView, oppositeViewHolder, position, 50);
        }

    }

    /**
     * Height of the label in the given row, or -1 when that row is not attached.
     */
    private int getViewHolderHeight(int position, RecyclerView recyclerView) {
        View view = recyclerView.getLayoutManager().findViewByPosition(position);
        if (view == null) return -1;
        PropositionAdapter.PropositionViewHolder propositionViewHolder = (PropositionAdapter.PropositionViewHolder) recyclerView.getChildViewHolder(view);
        return propositionViewHolder.label.getHeight();

    }

    /**
     * Builds a drag helper for vertical reordering within one column; the swipe flags are 0.
     */
    private ItemTouchHelper newItemTouchHelperInstance(final MatchColumnPropositionAdapter propositionAdapter) {
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int toPosition = target.getAdapterPosition();
                int fromPosition = viewHolder.getAdapterPosition();
                // Swaps the items in the adapter's own list so the data order follows the dragged
                // row one step at a time.
                Collections.swap(propositionAdapter.getItems(), viewHolder.getAdapterPosition(), target.getAdapterPosition());
                propositionAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                verifyPropositions();
                if (mExerciseStateChangeListener != null) {
                    mExerciseStateChangeListener.onExerciseStateChanged(mExercise);
                }
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Returning no flags blocks every drag while the adapter's input is disabled, for
                // example after correct().
                if (!propositionAdapter.isInputEnable())
                    return 0;
                return super.getMovementFlags(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                propositionAdapter.remove(viewHolder.getAdapterPosition());
            }
        });
    }


    /**
     * Sets a truth flag on the propositions in each row of both columns. Copies of the lists are
     * scanned once per correct pair. When a row's left item is that pair's key, the row is true
     * only if its right item is the pair's value; other rows it passes are set false. A row that
     * matches is removed from the copies, so later pairs leave it alone. The flag a row ends with
     * is whatever the last scan that reached it wrote.
     */
    private synchronized void verifyPropositions() {

        // These copies are only shrunk here; the propositions inside are the same objects the
        // adapters hold, so the flags set below are what correct() reads.
        List<Qcm.Proposition> mLeftItems = new ArrayList<>(leftColumnPropositionAdapter.getItems());
        List<Qcm.Proposition> mRightItems = new ArrayList<>(rightColumnPropositionAdapter.getItems());

        for (Map.Entry<Qcm.Proposition, Qcm.Proposition> correctPropositionPair : correctPropositionLeftRightMap.entrySet()) {

            int index = -1;
            // Rows are read by index from both lists, so the right column must have at least as
            // many items as the left.
            for (int i = 0; i < mLeftItems.size(); i++) {
                Qcm.Proposition left = mLeftItems.get(i);
                Qcm.Proposition right = mRightItems.get(i);
                right.setTruth(true);
                left.setTruth(true);
                // Example with pairs A-a and B-b, left [A, B] and right [a, b]: A matches at row 0
                // and is removed, then B matches at what is now row 0, so both rows end true. With
                // left [B, A] and right [a, b], neither pair finds a matching right item, so both
                // rows end false.
                if (correctPropositionPair.getKey().sameAs(left)) {
                    boolean truth = correctPropositionPair.getValue().sameAs(right);
                    right.setTruth(truth);
                    left.setTruth(truth);
                    if (truth) {
                        index = i;
                        break;
                    }
                } else {
                    right.setTruth(false);
                    left.setTruth(false);
                }


            }
            // Stays -1 when the key has no correct row, and then nothing is removed.
            if (index >= 0) {
                mLeftItems.remove(index);
                mRightItems.remove(index);
            }

        }
        Log.d(TAG, "verify-propositions-completed");

    }

    @Override
    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;

        List<Qcm.Proposition> left = new ArrayList<>();
        List<Qcm.Proposition> right = new ArrayList<>();

        // Answers alternate columns: even indices go to the left and odd ones to the right, so six
        // answers give three rows.
        for (int i = 0; i < exercise.getPropositionCount(); i++) {

            if (i % 2 == 0) {  //Ce sont des propositions de la colonne de gauche
                left.add(exercise.getAnswer(i));
                // Reads the correct answer at i + 1, so an even index must have a following
                // answer; an odd count would read past the last one.
                correctPropositionLeftRightMap.put(exercise.getCorrectAnswer(i), exercise.getCorrectAnswer(i + 1));
            } else {
                // Entries are only added here and never cleared, so calling this again adds to the
                // pairs already stored.
                correctPropositionRightLeftMap.put(exercise.getCorrectAnswer(i), exercise.getCorrectAnswer(i - 1));
                right.add(exercise.getAnswer(i));
            }
        }
        this.leftColumnPropositionAdapter.setPropositions(left);
        this.rightColumnPropositionAdapter.setPropositions(right);
        // An exercise not yet treated gets its truth flags set straight away, so correcting
        // without any drag still sees them.
        if (!exercise.isTreated()) {
            verifyPropositions();
        }
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener mExerciseStateChangeListener) {
        this.mExerciseStateChangeListener = mExerciseStateChangeListener;
    }

    @Override
    public CorrectionResult correct() {
        if (leftColumnPropositionAdapter == null) return null;
        if (mExercise == null || !mExercise.hasProposition()) return null;
        if (!mExercise.isTreated()) {
            verifyPropositions();
        }
        // A result that already exists is returned before any colour or listener change, so
        // correcting twice only colours once.
        if (correctionResult != null) return correctionResult;
        // Detaching the listener and disabling input stop drags and further state change events
        // once the answer is graded.
        setExerciseStateChangeListener(null);
        leftColumnPropositionAdapter.setOnItemCheckedStateChangeListener(null);
        leftColumnPropositionAdapter.setInputEnable(false);
        rightColumnPropositionAdapter.setInputEnable(false);
        correctionResult = new CorrectionResult(mExercise);
        int index = 0;
        for (Qcm.Proposition proposition : rightColumnPropositionAdapter.getItems()) {
            if (proposition.getTruth()) {
                rightColumnPropositionAdapter.setPropositionColor(index, answerFullSuccessColorCode);
                leftColumnPropositionAdapter.setPropositionColor(index, answerFullSuccessColorCode);
            } else {
                rightColumnPropositionAdapter.setPropositionColor(index, answerFailureColorCode);
                leftColumnPropositionAdapter.setPropositionColor(index, answerFailureColorCode);
            }
            index++;
        }

        return correctionResult;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean show) {
        this.displayGoodAnswerOnCorrection = show;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return this.displayGoodAnswerOnCorrection;
    }

    /**
     * The flag is stored here and also passed to both adapters, because drag handles and
     * getMovementFlags read the adapter's own flag.
     */
    @Override
    public void setInputEnable(boolean enable) {
        this.inputEnable = enable;
        this.leftColumnPropositionAdapter.setInputEnable(enable);
        this.rightColumnPropositionAdapter.setInputEnable(enable);
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.leftColumnPropositionAdapter.setImageLoader(imageLoader);
        this.rightColumnPropositionAdapter.setImageLoader(imageLoader);
    }

    /**
     * Re-binding every row also starts the height matching again, since each bind calls
     * applyMostSuitableHeight.
     */
    @Override
    public void refresh() {
        if (leftColumnPropositionAdapter == null || rightColumnPropositionAdapter == null) return;
        leftColumnPropositionAdapter.notifyDataSetChanged();
        rightColumnPropositionAdapter.notifyDataSetChanged();
    }

    @Override
    public void reset() {
        correctionResult = null;
        if (mExercise != null) {
            mExercise.reset();
            setExercise(mExercise);
            if (mExerciseStateChangeListener != null) {
                mExerciseStateChangeListener.onExerciseStateChanged(mExercise);
            }
        }
    }

    PropositionAdapter.OnItemViewClickListener mLeftColumnPropositionItemViewClickListener = new PropositionAdapter.OnItemViewClickListener() {
        @Override
        public boolean onItemViewClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            if (onItemViewClickListener != null) {
                return onItemViewClickListener.onItemViewClick(v, holder, proposition, position);
            }
            return false;
        }
    };

    /**
     * Right-column positions are moved past the left column, so callers get one flat index: with 3
     * rows, left rows are 0-2 and right row 1 is reported as 4.
     */
    PropositionAdapter.OnItemViewClickListener mRightColumnPropositionItemViewClickListener = new PropositionAdapter.OnItemViewClickListener() {
        @Override
        public boolean onItemViewClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            if (onItemViewClickListener != null) {
                return onItemViewClickListener.onItemViewClick(v, holder, proposition, position + (getItemCount() / 2));
            }
            return false;
        }
    };

    PropositionAdapter.OnItemViewLongClickListener mLeftColumnPropositionItemViewLongClickListener = new PropositionAdapter.OnItemViewLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            return onItemViewLongClickListener != null && onItemViewLongClickListener.onItemViewLongClick(v, holder, proposition, position);
        }
    };

    PropositionAdapter.OnItemViewLongClickListener mRightColumnPropositionItemViewLongClickListener = new PropositionAdapter.OnItemViewLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
            return onItemViewLongClickListener != null && onItemViewLongClickListener.onItemViewLongClick(v, holder, proposition, position + (getItemCount() / 2));
        }
    };


    /**
     * Twice the left column's size, which assumes both columns hold the same number of rows.
     */
    public int getItemCount() {
        return leftColumnPropositionAdapter.getItemCount() * 2;
    }

    public boolean isInputEnable() {
        return inputEnable;
    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemViewLongClickListener mOnItemViewLongClickListener) {
        this.onItemViewLongClickListener = mOnItemViewLongClickListener;
    }

    /**
     * PropositionAdapter that can start a drag from the label or from optional drag handles in the
     * row layout. The side of the handle is set by daggerPosition, a bit flag where LEFT is 1 and
     * RIGHT is 2, so 3 would enable both.
     */
    class MatchColumnPropositionAdapter extends PropositionAdapter {
        public static final int DRAG_ACTION_POSITION_NONE = 0;
        public static final int DRAG_ACTION_POSITION_LEFT = 1;
        public static final int DRAG_ACTION_POSITION_RIGHT = 2;
        OnBindViewHolderListener onBindViewHolderListener;
        ItemTouchHelper itemTouchHelper;
        int daggerPosition;

        public MatchColumnPropositionAdapter(ItemTouchHelper itemTouchHelper, @LayoutRes int layout, int dragPosition) {
            super(layout);
            this.itemTouchHelper = itemTouchHelper;
            this.daggerPosition = dragPosition;
        }

        /**
         * The helper is created after the delegated constructor returns, because this cannot be
         * passed into a this(...) call.
         */
        public MatchColumnPropositionAdapter(@LayoutRes int layout, int dragPosition) {
            this(null, layout, dragPosition);
            this.itemTouchHelper = newItemTouchHelperInstance(this);
        }

        public MatchColumnPropositionAdapter(ItemTouchHelper itemTouchHelper, int dragPosition) {
            this(itemTouchHelper, R.layout.layout_orderable_proposition_container, dragPosition);
        }

        /**
         * A null literal matches only the overload that takes an ItemTouchHelper, so this adapter
         * gets the default layout and no helper, and so it has no drag.
         */
        public MatchColumnPropositionAdapter(int dragPosition) {
            this(null, dragPosition);

        }

        @Override
        public void setOnBindViewHolderListener(OnBindViewHolderListener l) {
            this.onBindViewHolderListener = l;
        }

        @Override
        public void onBindViewHolder(final PropositionViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            View dragViewLeft = holder.getBaseView().findViewById(R.id.dragViewLeft);
            View dragViewRight = holder.getBaseView().findViewById(R.id.dragViewRight);
            // Starts a drag as soon as a finger goes down, so the row moves without a long press;
            // the event is consumed only when a helper exists.
            View.OnTouchListener onDragTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        if (MatchColumnPropositionAdapter.this.itemTouchHelper != null) {
                            MatchColumnPropositionAdapter.this.itemTouchHelper.startDrag(holder);
                            return true;
                        }
                    }
                    return false;
                }
            };

            // isInputEnable here is the adapter's own inherited method, not the outer view's, so
            // each column follows its own input flag.
            if (isInputEnable() && this.itemTouchHelper != null) {
                holder.label.setOnTouchListener(onDragTouchListener);
            } else {
                holder.label.setOnTouchListener(null);
            }


            if (dragViewLeft != null || dragViewRight != null) {
                boolean attachDragEventToDragViewLeft = this.itemTouchHelper != null && (daggerPosition & DRAG_ACTION_POSITION_LEFT) == DRAG_ACTION_POSITION_LEFT;
                boolean attachDragEventToDragViewRight = this.itemTouchHelper != null && (daggerPosition & DRAG_ACTION_POSITION_RIGHT) == DRAG_ACTION_POSITION_RIGHT;

                if (dragViewLeft != null) {
                    dragViewLeft.setOnTouchListener(onDragTouchListener);
                    // The flagged side is VISIBLE while input is enabled. The other side is
                    // INVISIBLE, keeping its space, when only the opposite side is flagged; it is
                    // GONE otherwise. For example, the right column with flag 2 shows the right
                    // handle and keeps the left one invisible.
                    dragViewLeft.setVisibility(isInputEnable() && attachDragEventToDragViewLeft ? View.VISIBLE : attachDragEventToDragViewRight && isInputEnable() ? View.INVISIBLE : View.GONE);
                }

                if (dragViewRight != null) {
                    dragViewRight.setOnTouchListener(onDragTouchListener);
                    dragViewRight.setVisibility(isInputEnable() && attachDragEventToDragViewRight ? View.VISIBLE : attachDragEventToDragViewLeft && isInputEnable() ? View.INVISIBLE : View.GONE);
                }

            }

            // Runs after the row is fully bound, so the height matching in the outer view reads a
            // bound label.
            if (onBindViewHolderListener != null) {
                onBindViewHolderListener.onBindViewHolder(holder, getItem(position), position);
            }
        }

        /**
         * Does nothing for an adapter built without a helper, such as the left column's.
         */
        public void attachToRecyclerView(RecyclerView recyclerView) {
            if (itemTouchHelper != null) {
                itemTouchHelper.attachToRecyclerView(recyclerView);
            }
        }


    }

}
