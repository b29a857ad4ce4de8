/*
 * Shows a match-the-columns exercise as two side-by-side RecyclerViews whose rows the learner
 * reorders by dragging, so that each left item faces its partner. setExercise splits the
 * exercise's answers by index parity between the two ColumnAdapters and records the expected
 * pairs. verifyPropositions checks each row against those pairs and writes the result into the
 * propositions' truth flags. A drag swaps rows in an adapter and in the exercise's answer list,
 * and on release the rows are verified again and the state listener is told. applyCorrection then
 * locks both columns and colors each row by its truth, while delayed main-thread posts keep facing
 * rows at equal height.
 */
package com.android.quasatro.core.uis.views;

import exercise.ExerciseBoard;
import exercise.ExerciseInput;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;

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

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import app.events2.ImageLoader;
import res.ColorIds;
import res.LayoutIds;
import res.ViewIds;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MatchColumnView extends LinearLayout implements ExerciseView, ExerciseInput, ExerciseBoard {
    /**
     * Cached result of the first full applyCorrection; while it is non-null, later calls return it
     * as is, and reset clears it.
     */
    ExerciseView.Correction correctionResult;
    PropositionAdapter.ItemClickListener onItemViewClickListener;
    ExerciseStateListener stateListener;
    /**
     * Read from resources by loadColors and replaceable through the set...ColorCode setters;
     * applyCorrection paints rows with the failure and full-success colors.
     */
    protected int answerFailureColor;
    protected int answerFullSuccessColor;
    protected int answerPartialSuccessColor;
    RecyclerView leftList;
    RecyclerView rightList;
    /**
     * Last value passed to setInputEnable; bindProposition and the drag callback read the
     * adapters' own enabled flags instead.
     */
    boolean inputEnabled = true;
    ColumnAdapter leftAdapter;
    ColumnAdapter rightAdapter;
    /**
     * Main-thread handler that runs the row-height syncs posted 50 ms after each bind.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Tallest row height measured so far across both columns, -1 before any measurement; it only
     * grows, so each row synced later is stretched to at least the tallest seen.
     */
    int minimumRowHeight = -1;
    /**
     * Filled by setExercise: leftPairs maps each correct answer at an even index to the one after
     * it, rightPairs maps each odd one to the one before it; insertion order is kept, so
     * verifyPropositions walks the pairs in exercise order.
     */
    HashMap leftPairs = new LinkedHashMap();
    HashMap rightPairs = new LinkedHashMap();
    SparseArray sparseCache = new SparseArray();
    /**
     * Forwards left-column clicks with their position unchanged, returning false when no listener
     * is set.
     */
    PropositionAdapter.ItemClickListener leftClickListener = new PropositionAdapter.ItemClickListener() {
        @Override
        public boolean onItemViewClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
            PropositionAdapter.ItemClickListener clickListener = onItemViewClickListener;
            return clickListener != null && clickListener.onItemViewClick(view, holder, proposition, position);
        }
    };

    /**
     * With 4 left rows getItemCount() is 8, so a click on right position 1 is reported as 5.
     */
    PropositionAdapter.ItemClickListener rightClickListener = new PropositionAdapter.ItemClickListener() {
        @Override
        public boolean onItemViewClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
            PropositionAdapter.ItemClickListener clickListener = onItemViewClickListener;
            // right column positions are reported after the left column's
            return clickListener != null && clickListener.onItemViewClick(view, holder, proposition, position + getItemCount() / 2);
        }
    };
    /**
     * Left-column long clicks pass through unchanged; false when no long-click listener is set.
     */
    PropositionAdapter.ItemLongClickListener leftLongClickListener = new PropositionAdapter.ItemLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
            PropositionAdapter.ItemLongClickListener longClickListener = onItemViewLongClickListener;
            return longClickListener != null && longClickListener.onItemViewLongClick(view, holder, proposition, position);
        }
    };

    /**
     * Offset by the left row count, matching rightClickListener.
     */
    PropositionAdapter.ItemLongClickListener rightLongClickListener = new PropositionAdapter.ItemLongClickListener() {
        @Override
        public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
            PropositionAdapter.ItemLongClickListener longClickListener = onItemViewLongClickListener;
            return longClickListener != null && longClickListener.onItemViewLongClick(view, holder, proposition, position + getItemCount() / 2);
        }
    };
    PropositionAdapter.ItemLongClickListener onItemViewLongClickListener;
    private boolean displayGoodAnswer;
    /**
     * applyCorrection and reset skip their work while this is null; onMove swaps its answer list
     * directly.
     */
    Exercise exercise;

    public MatchColumnView(Context context) {
        this(context, (AttributeSet) null);
    }

    public MatchColumnView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    /**
     * Uses the default match-column layout; the four-argument constructor accepts another layout
     * that holds the same list ids.
     */
    public MatchColumnView(Context context, AttributeSet attributeSet, int defStyle) {
        this(context, LayoutIds.MATCH_COLUMN_VIEW, attributeSet, defStyle);
    }

    /**
     * Inflates the layout into this view, builds one adapter per column through the overridable
     * factories, wires click and bind callbacks, and attaches each adapter's drag helper to its
     * list.
     */
    public MatchColumnView(Context context, int layoutId, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        LayoutInflater inflater = LayoutInflater.from(context);
        View rootView = inflater.inflate(layoutId, this);
        this.leftList = rootView.findViewById(ViewIds.LEFT_LIST);
        this.rightList = rootView.findViewById(ViewIds.RIGHT_LIST);
        this.leftAdapter = this.createLeftAdapter();
        this.rightAdapter = this.createRightAdapter();
        this.leftAdapter.setItemClickListener(this.leftClickListener);
        this.rightAdapter.setItemClickListener(this.rightClickListener);
        this.leftAdapter.setItemLongClickListener(this.leftLongClickListener);
        this.rightAdapter.setItemLongClickListener(this.rightLongClickListener);
        // Loaded before any exercise is set, so applyCorrection always has colors; the setters can
        // replace them afterwards.
        this.loadColors();
        PropositionAdapter leftColumnAdapter = this.leftAdapter;
        // Neither column selects rows on tap; the answer is given by the row order.
        PropositionAdapter.ChoiceMode choiceMode = PropositionAdapter.ChoiceMode.NONE;
        leftColumnAdapter.setChoiceMode(choiceMode);
        this.rightAdapter.setChoiceMode(choiceMode);
        this.leftList.setLayoutManager(QuasatroViewUtils.createSafeLinearLayoutManager(context));
        this.rightList.setLayoutManager(QuasatroViewUtils.createSafeLinearLayoutManager(context));
        this.leftList.setAdapter(this.leftAdapter);
        this.rightList.setAdapter(this.rightAdapter);
        // On each left-row bind, schedules a height sync with the right row at the same child
        // index 50 ms later, then calls the onItemClick hook as column 0.
        this.leftAdapter.setBindListener(new PropositionAdapter.BindListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Qcm.Proposition prop, int position) {
                syncRowHeights(rightList, holder, position, 50);
                onItemClick(0, holder, prop, position);
            }
        });
        // Mirror of the left callback: synced against leftList and reported as column 1.
        this.rightAdapter.setBindListener(new PropositionAdapter.BindListener() {
            @Override
            public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Qcm.Proposition prop, int position) {
                syncRowHeights(leftList, holder, position, 50);
                onItemClick(1, holder, prop, position);
            }
        });
        // Only adapters built with ColumnAdapter(int, int) create a touch helper; otherwise
        // attachToRecyclerView does nothing.
        if (this.leftList != null) {
            this.leftAdapter.attachToRecyclerView(this.leftList);
        }

        if (this.rightList != null) {
            this.rightAdapter.attachToRecyclerView(this.rightList);
        }
    }

    /**
     * Both columns share the same image loader.
     */
    public void setImageLoader(ImageLoader imageLoader) {
        leftAdapter.setImageLoader(imageLoader);
        rightAdapter.setImageLoader(imageLoader);

    }

    /**
     * Pairs holder with the child at the same index among rv's laid-out children and, after
     * delayTime ms (or at once when delayTime is 0 or less), gives both rows the same minimum
     * height. Example: rows 40 and 60, row above in rv 50, running max -1: the height is 60, the
     * max becomes 60, both rows get minimum 60, and the row above goes through ensureRowHeight.
     * Nothing is scheduled when rv has no child at that index.
     */
    private void syncRowHeights(final RecyclerView rv, final PropositionAdapter.PropositionHolder holder, final int position, int delayTime) {
        View child = rv.getChildAt(position);
        if (child != null) {
            final PropositionAdapter.PropositionHolder cHolder = (PropositionAdapter.PropositionHolder) rv.getChildViewHolder(child);
            // Heights are read inside the runnable so the freshly bound rows have had a chance to
            // be laid out; before layout getHeight returns 0.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Row above in rv; for the first row this is -1, which getChildHeight answers
                    // with -1 so it never wins the comparison.
                    int cbPosition = position - 1;
                    View cbHolderRow = holder.findViewById(ViewIds.CONTENT_ROW);
                    View cbCHolderRow = cHolder.findViewById(ViewIds.CONTENT_ROW);
                    // Layouts without a content row fall back to the label.
                    if (cbHolderRow == null) cbHolderRow = holder.label;
                    if (cbCHolderRow == null) cbCHolderRow = cHolder.label;

                    int cbHolderRowHeight = cbHolderRow.getHeight() > cbCHolderRow.getHeight() ? cbHolderRow.getHeight() : cbCHolderRow.getHeight();
                    int text2Height = getChildHeight(cbPosition, rv);
                    if (cbHolderRowHeight <= text2Height) {
                        cbHolderRowHeight = text2Height;
                    }

                    // The running maximum only rises, so one tall row lifts every later synced
                    // row.
                    minimumRowHeight = minimumRowHeight > cbHolderRowHeight ? minimumRowHeight : cbHolderRowHeight;
                    // Views are touched only when one of the pair differs from the maximum, which
                    // ends the chain of resyncs once heights settle.
                    if (cbCHolderRow.getHeight() != minimumRowHeight || cbHolderRow.getHeight() != minimumRowHeight) {
                        cbHolderRow.setMinimumHeight(minimumRowHeight);
                        cbCHolderRow.setMinimumHeight(minimumRowHeight);
                        if (cbPosition >= 0) {
                            ensureRowHeight(cbPosition, rv, minimumRowHeight);
                        }
                    }

                }
            };
            if (delayTime > 0) {
                handler.postDelayed(runnable, delayTime);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Label height of rv's child at the given index, or -1 when the index is past the laid-out
     * children or no child is there; ViewGroup.getChildAt returns null for out-of-range indices
     * such as -1.
     */
    private int getChildHeight(int position, RecyclerView rv) {
        if (position >= rv.getChildCount()) {
            return -1;
        } else {
            View child = rv.getChildAt(position);
            if (child != null) {
                PropositionAdapter.PropositionHolder cHolder = (PropositionAdapter.PropositionHolder) rv.getChildViewHolder(child);
                return cHolder.label.getHeight();
            } else {
                return -1;
            }
        }
    }

    private void loadColors() {
        Resources resources = this.getContext().getResources();
        this.answerFailureColor = resources.getColor(ColorIds.ANSWER_FAILURE);
        this.answerFullSuccessColor = resources.getColor(ColorIds.ANSWER_FULL_SUCCESS);
        this.answerPartialSuccessColor = resources.getColor(ColorIds.ANSWER_PARTIAL_SUCCESS);
    }

    /**
     * Overridable factory; the constructor calls methods on the result right away, so it must not
     * return null.
     */
    protected ColumnAdapter createLeftAdapter() {
        return new LeftColumnAdapter(this, 1);
    }

    /**
     * Builds one column's drag helper: rows move up or down (flags 3 = UP | DOWN), no swipe
     * direction is enabled, and moves are refused while the adapter is disabled.
     */
    private ItemTouchHelper createItemTouchHelper(final ColumnAdapter adapter) {
        return new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(3, 0) {
            @Override
            public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
                // Zero movement flags keep ItemTouchHelper from moving rows of a disabled column.
                return !adapter.isEnabled() ? 0 : super.getMovementFlags(rv, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.removeProposition(viewHolder.getAdapterPosition());
            }

            // Called once when the dragged row is released, so verification and the listener call
            // happen once per drag rather than at each onMove step.
            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                MatchColumnView.this.verifyPropositions();
                if (MatchColumnView.this.stateListener != null) {
                    MatchColumnView.this.stateListener.onExerciseChanged(MatchColumnView.this.exercise);
                }

            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                int tPos = to.getAdapterPosition();
                int fPos = from.getAdapterPosition();
                Collections.swap(adapter.getPropositions(), fPos, tPos);
                adapter.notifyItemMoved(fPos, tPos);
                // right column items sit at the odd positions of the exercise's answers
                if (adapter == MatchColumnView.this.rightAdapter) {
                    // Example: swapping right rows 0 and 2 swaps exercise answers 1 and 5.
                    tPos = tPos * 2 + 1;
                    fPos = fPos * 2 + 1;
                }

                Collections.swap(MatchColumnView.this.exercise.getAnswers(), fPos, tPos);
                return true;
            }
        });
    }

    /**
     * Right-column factory; the constructor wires it the same way as the left one.
     */
    protected ColumnAdapter createRightAdapter() {
        return new RightColumnAdapter(this, LayoutIds.PROPOSITION_ITEM, 2);
    }

    /**
     * Hook called after each row bind with column 0 for left and 1 for right; empty here for
     * subclasses to fill.
     */
    protected void onItemClick(int column, PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
    }

    @Override
    public void reset() {
        this.correctionResult = null;
        if (this.exercise != null) {
            this.exercise.reset();
            this.setExercise(this.exercise);
            if (this.stateListener != null) {
                this.stateListener.onExerciseChanged(this.exercise);
            }

        }
    }

    /**
     * Raises the minimum height of rv's child at position when rowHeight exceeds its height, then
     * resyncs that holder against leftList 50 ms later; that resync can reach the row above it, so
     * a height change can travel upward one row per post. Negative positions and absent children
     * are ignored.
     */
    private void ensureRowHeight(int position, RecyclerView rv, int rowHeight) {
        if (position >= 0) {
            View child = rv.getChildAt(position);
            if (child != null) {
                PropositionAdapter.PropositionHolder cHolder = (PropositionAdapter.PropositionHolder) rv.getChildViewHolder(child);
                View cHolderRow = cHolder.findViewById(ViewIds.CONTENT_ROW);
                if (cHolderRow == null) {
                    cHolderRow = cHolder.label;
                }

                if (rowHeight > cHolderRow.getHeight()) {
                    cHolderRow.setMinimumHeight(rowHeight);
                    this.syncRowHeights(this.leftList, cHolder, position, 50);
                }

            }
        }
    }

    /**
     * Returns the left-column index of the first proposition that sameAs reports equal to prop, or
     * the list size when none matches (3 rows, no match gives 3). prop's truth flag is set to true
     * first, and each candidate is compared as a copy carrying that flag, so the adapter's items
     * keep their own truth.
     */
    final int indexOfProposition(Qcm.Proposition prop) {
        prop.setTruth(true);
        List list = this.leftAdapter.getPropositions();

        int i;
        Qcm.Proposition p;
        for (i = 0; i < list.size(); ++i) {
            p = (Qcm.Proposition) ((Qcm.Proposition) list.get(i)).copy();
            p.setTruth(prop.getTruth());
            if (p.sameAs(prop)) {
                break;
            }
        }

        return i;
    }

    /**
     * For each expected pair in order, scans the rows not yet matched and marks the row whose left
     * item equals the pair's key: its truth becomes whether its right item equals the pair's
     * value, and rows with another left item are marked false along the way. A matched row is
     * dropped from the working lists so later pairs skip it. The lists are new ArrayLists of the
     * same proposition objects, so the flags land on the adapters' items. Example: rows A|Y and
     * B|X with pairs A→X, B→Y leave both rows false.
     */
    private synchronized void verifyPropositions() {
        List answers = new ArrayList(leftAdapter.getPropositions());
        List leftPropositions = new ArrayList(rightAdapter.getPropositions());

        for (Map.Entry entry : (Set<Map.Entry>) leftPairs.entrySet()) {
            int truthIndex = -1;
            for (int i = 0; i < answers.size(); i++) {
                Qcm.Proposition leftP = (Qcm.Proposition) answers.get(i);
                Qcm.Proposition rightP = (Qcm.Proposition) leftPropositions.get(i);
                rightP.setTruth(true);
                leftP.setTruth(true);
                if (((Qcm.Proposition) entry.getKey()).sameAs(leftP)) {
                    boolean sameAs = ((Qcm.Proposition) entry.getValue()).sameAs(rightP);
                    rightP.setTruth(sameAs);
                    leftP.setTruth(sameAs);
                    if (sameAs) {
                        truthIndex = i;
                        break;
                    }
                } else {
                    leftP.setTruth(false);
                    rightP.setTruth(false);
                }
            }

            // Only a correct match is removed; a row with the right key but wrong partner stays in
            // the lists.
            if (truthIndex >= 0) {
                answers.remove(truthIndex);
                leftPropositions.remove(truthIndex);
            }
        }

        Log.d("match_column_view", "verify-propositions-completed");
    }

    @Override
    public void refresh() {
        // Skipped until both adapters exist.
        if (this.leftAdapter != null && this.rightAdapter != null) {
            this.leftAdapter.notifyDataSetChanged();
            this.rightAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public ExerciseView.Correction applyCorrection() {
        if (this.leftAdapter != null && this.exercise != null && this.exercise.hasProposition()) {
            if (!this.exercise.isTreated()) {
                this.verifyPropositions();
            }

            if (this.correctionResult != null) {
                return this.correctionResult;
            } else {
                this.setExerciseStateChangeListener((ExerciseStateListener) null);
                this.leftAdapter.setOnCheckedChangeListener((android.widget.CompoundButton.OnCheckedChangeListener) null);
                this.leftAdapter.setEnabled(false);
                this.rightAdapter.setEnabled(false);
                this.correctionResult = new ExerciseView.Correction(this.exercise);
                List propositions = this.rightAdapter.getPropositions();

                int i = 0;
                while (true) {
                    if (i >= propositions.size()) {
                        return this.correctionResult;
                    }

                    // The facing row in both columns gets the same color, since verifyPropositions
                    // set the same truth on both items of a row.
                    if (((Qcm.Proposition) propositions.get(i)).getTruth()) {
                        this.rightAdapter.setItemColor(i, this.answerFullSuccessColor);
                        this.leftAdapter.setItemColor(i, this.answerFullSuccessColor);
                    } else {
                        this.rightAdapter.setItemColor(i, this.answerFailureColor);
                        this.leftAdapter.setItemColor(i, this.answerFailureColor);
                    }

                    ++i;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Counts both columns as twice the left row count, e.g. 3 left rows give 6; the right-column
     * click offsets halve it back.
     */
    public int getItemCount() {
        return this.leftAdapter.getItemCount() * 2;
    }

    public boolean isDisplayGoodAnswer() {
        return this.displayGoodAnswer;
    }

    public void setAnswerFailureColorCode(int answerFailureColor) {
        this.answerFailureColor = answerFailureColor;
    }

    public void setAnswerFullSuccessColorCode(int answerFullSuccessColor) {
        this.answerFullSuccessColor = answerFullSuccessColor;
    }

    public void setAnswerPartialSuccessColorCode(int answerPartialSuccessColor) {
        this.answerPartialSuccessColor = answerPartialSuccessColor;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean value) {
        this.displayGoodAnswer = value;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        List left = new ArrayList();
        List right = new ArrayList();

        // even positions fill the left column, odd positions the right one
        for (int i = 0; i < exercise.getPropositionCount(); ++i) {
            if (i % 2 == 0) {
                right.add(exercise.getAnswer(i));
                this.leftPairs.put(exercise.getCorrectAnswer(i), exercise.getCorrectAnswer(i + 1));
            } else {
                this.rightPairs.put(exercise.getCorrectAnswer(i), exercise.getCorrectAnswer(i - 1));
                left.add(exercise.getAnswer(i));
            }
        }

        this.leftAdapter.setPropositions(right);
        this.rightAdapter.setPropositions(left);
        if (!exercise.isTreated()) {
            this.verifyPropositions();
        }

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener stateListener) {
        this.stateListener = stateListener;
    }

    @Override
    public void setInputEnable(boolean inputEnabled) {
        this.inputEnabled = inputEnabled;
        this.leftAdapter.setEnabled(this.inputEnabled);
        this.rightAdapter.setEnabled(this.inputEnabled);
    }

    public void setOnItemViewClickListener(PropositionAdapter.ItemClickListener itemClickListener) {
        this.onItemViewClickListener = itemClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.ItemLongClickListener longClickListener) {
        this.onItemViewLongClickListener = longClickListener;
    }

    @Override
    public void setPropositionTextDefaultColor(int color) {
        if (this.leftAdapter != null) {
            this.leftAdapter.setTextColor(color);
        }

        if (this.rightAdapter != null) {
            this.rightAdapter.setTextColor(color);
        }

    }

    @Override
    public void setTextSize(float size) {
        if (this.leftAdapter != null) {
            this.leftAdapter.setTextSize(size);
        }

        if (this.rightAdapter != null) {
            this.rightAdapter.setTextSize(size);
        }

    }

    /**
     * One column's PropositionAdapter with drag and swap handles and its own ItemTouchHelper; bit
     * 1 of dragFlags enables the drag handle and bit 2 the swap handle.
     */
    abstract class ColumnAdapter extends PropositionAdapter {
        PropositionAdapter.BindListener itemClickListener2;
        int dragFlags;
        ItemTouchHelper touchHelper;

        public ColumnAdapter(ItemTouchHelper touchHelper, int dragFlag) {
            this(touchHelper, LayoutIds.PROPOSITION_ITEM, dragFlag);
        }

        /**
         * The one constructor that builds its own helper; it does so after the chained constructor
         * has stored the layout and flags.
         */
        public ColumnAdapter(int layoutId, int dragFlag) {
            this((ItemTouchHelper) null, layoutId, dragFlag);
            this.touchHelper = MatchColumnView.this.createItemTouchHelper(this);
        }

        public ColumnAdapter(ItemTouchHelper touchHelper, int layoutId, int dragFlag) {
            super(layoutId);
            this.touchHelper = touchHelper;
            this.dragFlags = dragFlag;
        }

        public ColumnAdapter(int dragFlag) {
            this((ItemTouchHelper) null, dragFlag);
        }

        @Override
        public void setBindListener(PropositionAdapter.BindListener itemClickListener) {
            this.itemClickListener2 = itemClickListener;
        }

        public void attachToRecyclerView(RecyclerView recyclerView) {
            if (this.touchHelper != null) {
                this.touchHelper.attachToRecyclerView(recyclerView);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindProposition((PropositionAdapter.PropositionHolder) holder, position);
        }

        @Override
        public void bindProposition(final PropositionAdapter.PropositionHolder holder, int position) {
            super.bindProposition(holder, position);
            final View dragBar = holder.getRootView().findViewById(ViewIds.DRAG_HANDLE);
            View swapBar = holder.getRootView().findViewById(ViewIds.SWAP_HANDLE);
            View checkIcon = holder.findViewById(ViewIds.CHECK_ICON);
            // Pressing a row's label or handle starts a drag at once, with no long press.
            OnTouchListener touchEventHandler = new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        ItemTouchHelper touchHelper = ColumnAdapter.this.touchHelper;
                        if (touchHelper != null) {
                            touchHelper.startDrag(holder);
                            return true;
                        }
                    }
                    return false;
                }
            };
            // The label starts drags only while the column is enabled and has a helper.
            if (this.isEnabled() && this.touchHelper != null) {
                holder.label.setOnTouchListener(touchEventHandler);
            } else {
                holder.label.setOnTouchListener((OnTouchListener) null);
            }

            if (dragBar != null || swapBar != null) {
                boolean allowDrag = this.touchHelper != null && (this.dragFlags & 1) == 1;
                boolean allowSwap = this.touchHelper != null && (this.dragFlags & 2) == 2;
                if (dragBar != null) {
                    // Handles keep the touch handler while disabled; getMovementFlags then returns
                    // 0, so no drag begins.
                    dragBar.setOnTouchListener(touchEventHandler);
                    // Example: enabled with dragFlags 2, the drag bar is INVISIBLE (keeping its
                    // space) and the swap bar VISIBLE; when disabled, both are GONE.
                    dragBar.setVisibility(this.isEnabled() && allowDrag ? View.VISIBLE : (allowSwap && this.isEnabled() ? View.INVISIBLE : View.GONE));
                }

                if (swapBar != null) {
                    swapBar.setOnTouchListener(touchEventHandler);
                    swapBar.setVisibility(this.isEnabled() && allowSwap ? View.VISIBLE : (allowDrag && this.isEnabled() ? View.INVISIBLE : View.GONE));
                }
            }

            if (checkIcon != null) {
                View soundBody = holder.soundView;
                View imageBody = holder.imageView;
                // The check icon shows only on rows whose sound or image view is visible.
                checkIcon.setVisibility((soundBody != null && soundBody.getVisibility() == View.VISIBLE || imageBody != null && imageBody.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
            }

            // Runs last so the row is fully bound before the height sync and the onItemClick hook.
            if (this.itemClickListener2 != null) {
                Qcm.Proposition p = this.getProposition(position);
                this.itemClickListener2.onBindViewHolder(holder, p, position);
            }

        }
    }
}
