/*
 * Shows the answer propositions of a choice exercise in a list backed by a PropositionAdapter. The
 * view registers itself with the adapter for bind, check, click and long-click events. Each check
 * change is passed on to the exercise state listener. correct() locks input, parks the listener
 * and colours each row by comparing the user's truth flag with the correct answer's at the same
 * index. The result stays cached until endCorrection, which setExercise and reset both call.
 * endCorrection unlocks input and brings the parked listener back.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.qmaker.core.uis.dialogs.PictureDialog;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.utils.ImageLoader;

import java.util.List;

public class ExercisePropositionRecycleView extends RecyclerView implements ExerciseHandler, CompoundButton.OnCheckedChangeListener, PropositionAdapter.OnItemViewClickListener, PropositionAdapter.OnBindViewHolderListener, PropositionAdapter.OnItemViewLongClickListener {
    PropositionAdapter propositionAdapter;
    PropositionAdapter.OnItemViewClickListener onItemViewClickListener;
    PropositionAdapter.OnItemViewLongClickListener onItemViewLongClickListener;
    /**
     * Sent on to the adapter by setMultiple; the adapter decides what it changes.
     */
    boolean multiple = false;
    Exercise mExercise;
    ExerciseStateChangeListener mExerciseListener;
    protected int answerFailureColorCode;
    protected int answerSuccessColorCode;
    protected int answerMissingColorCode;
    /**
     * A non-null value marks the corrected state: correct() returns it unchanged, and
     * endCorrection clears it.
     */
    protected CorrectionResult correctionResult;
    private boolean displayGoodAnswerOnCorrection;
    /**
     * The listener in place when correction began. endCorrection restores it only if no other
     * listener was set in the meantime.
     */
    protected ExerciseStateChangeListener listenerBeforeCorrection;

    public ExercisePropositionRecycleView(Context context) {
        this(context, null);
    }

    public ExercisePropositionRecycleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Colours load before the adapter is created, and this view is set as every adapter callback
     * before the adapter is attached. createLayoutManager and createAdapter are hooks that
     * subclasses can override.
     */
    public ExercisePropositionRecycleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize();
        setLayoutManager(createLayoutManager());
        this.propositionAdapter = createAdapter();
        this.propositionAdapter.setOnBindViewHolderListener(this);
        this.propositionAdapter.setOnItemCheckedStateChangeListener(this);
        this.propositionAdapter.setOnItemViewClickListener(this);
        this.propositionAdapter.setOnItemViewLongClickListener(this);
        setAdapter(propositionAdapter);
    }

    protected void initialize() {
        Resources resources = getContext().getResources();
        answerFailureColorCode = resources.getColor(R.color.answer_failure);
        answerSuccessColorCode = resources.getColor(R.color.answer_success);
        answerMissingColorCode = resources.getColor(R.color.answer_missing);
    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.answerFailureColorCode = answerFailureColorCode;
    }

    public void setAnswerSuccessColorCode(int answerSuccessColorCode) {
        this.answerSuccessColorCode = answerSuccessColorCode;
    }

    public void setAnswerMissingColorCode(int answerMissingColorCode) {
        this.answerMissingColorCode = answerMissingColorCode;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    protected LayoutManager createLayoutManager() {
        return ViewTools.createPatchedLinearLayoutManager(getContext());
    }

    protected PropositionAdapter createAdapter() {
        return new PropositionAdapter() {
        };
    }

    /**
     * Returns this so calls can be chained.
     */
    public ExercisePropositionRecycleView setMultiple(boolean multiple) {
        this.multiple = multiple;
        if (propositionAdapter != null) {
            propositionAdapter.setMultiple(this.multiple);
        }
        return this;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.propositionAdapter.setImageLoader(imageLoader);
    }

    @Override
    public void setInputEnable(boolean enable) {
        this.propositionAdapter.setInputEnable(enable);
    }

    public boolean isInputEnable() {
        return this.propositionAdapter.isInputEnable();
    }

    @Override
    public CorrectionResult correct() {
        // A second call returns the cached result without colouring the rows again, until
        // setExercise or reset ends the correction.
        if (correctionResult != null)
            return correctionResult;
        if (propositionAdapter == null || mExercise == null || !mExercise.hasProposition())
            return null;

        // The listener is parked and the adapter's check callback removed, so checks made while
        // the result is shown report nothing.
        listenerBeforeCorrection = mExerciseListener;
        setExerciseStateChangeListener(null);
        propositionAdapter.setOnItemCheckedStateChangeListener(null);
        propositionAdapter.setInputEnable(false);
        int index = 0;
        List<Qcm.Proposition> correctAnswers = mExercise.getCorrectAnswers();
        List<Qcm.Proposition> responses = mExercise.getAnswers();
        // Correct answers and the user's answers are walked in parallel by index, so both lists
        // must share an order; the loop stops when the user's list runs out. Example with the
        // good-answer display on: row 0 ticked and correct gets the success colour, row 1 ticked
        // and wrong gets the failure colour, and row 2 unticked but correct gets the missing
        // colour. With the display off, a ticked wrong row keeps whatever colour it already had.
        for (Qcm.Proposition response : correctAnswers) {

            if (responses.size() <= index)
                break;

            boolean userChoice = responses.get(index).getTruth();
            boolean good = response.getTruth();
            if (userChoice) {
                if (good) {
                    propositionAdapter.setPropositionColor(index, answerSuccessColorCode);
                } else {
                    if (isDisplayGoodAnswerOnCorrection())
                        propositionAdapter.setPropositionColor(index, answerFailureColorCode);
                }
            } else {
                if (isDisplayGoodAnswerOnCorrection() && good)
                    propositionAdapter.setPropositionColor(index, answerMissingColorCode);
                else {
                    // A non-zero default colour is used; otherwise the platform
                    // tab_indicator_text colour is the fallback.
                    if (propositionAdapter.getDefaultColor() != 0)
                        propositionAdapter.setPropositionColor(index, propositionAdapter.getDefaultColor());
                    else
                        propositionAdapter.setPropositionColor(index, this.getContext().getResources().getColor(android.R.color.tab_indicator_text));
                }
            }

            index++;
        }
        //Create the result to trust
        correctionResult = new CorrectionResult(mExercise);
        return correctionResult;
    }

    @Override
    public void refresh() {
        propositionAdapter.notifyDataSetChanged();
    }

    @Override
    public void setExercise(Exercise exercise) {
        // Any earlier correction is ended first, so a new exercise starts unlocked, with its
        // listener back.
        endCorrection();
        this.mExercise = exercise;
        if (this.mExercise != null && this.propositionAdapter != null)
            propositionAdapter.setPropositions(mExercise.getAnswers());

        RecyclerView.Adapter adapter = getAdapter();
        //A fresh adapter ?
        if (adapter != null && adapter instanceof PropositionAdapter) {
            adapter.notifyDataSetChanged();
        } else if (propositionAdapter != null) {
            setAdapter(propositionAdapter);
        }
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {
        this.mExerciseListener = listener;
    }

    @Override
    public void reset() {
        endCorrection();
        if (mExercise == null)
            return;
        mExercise.reset();
        if (propositionAdapter != null)
            propositionAdapter.notifyDataSetChanged();

        if (mExerciseListener != null) {
            mExerciseListener.onExerciseStateChanged(mExercise);
        }
    }

    private void endCorrection() {
        // Does nothing when not corrected. The check callback and input come back, and a listener
        // set while corrected is kept in place of the parked one.
        if (correctionResult == null)
            return;
        correctionResult = null;
        propositionAdapter.setOnItemCheckedStateChangeListener(this);
        propositionAdapter.setInputEnable(true);
        if (mExerciseListener == null)
            mExerciseListener = listenerBeforeCorrection;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mExerciseListener != null) {
            mExerciseListener.onExerciseStateChanged(mExercise);
        }
    }


    public PropositionAdapter getPropositionAdapter() {
        return propositionAdapter;
    }

    @Override
    public boolean onItemViewClick(View view, PropositionAdapter.PropositionViewHolder propositionViewHolder, Qcm.Proposition proposition, int position) {
        if (onItemViewClickListener != null && onItemViewClickListener.onItemViewClick(view, propositionViewHolder, proposition, position))
            return true;

        if (view == propositionViewHolder.picture) {
            PictureDialog.show(getContext(), propositionAdapter.getImageLoader(), proposition.getImageUri());
            return true;
        }

        return false;
    }

    /**
     * Bind hook registered with the adapter in the constructor; it does nothing here, so
     * subclasses can override it.
     */
    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {

    }

    public void setOnItemViewClickListener(PropositionAdapter.OnItemViewClickListener onItemViewClickListener) {
        this.onItemViewClickListener = onItemViewClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.OnItemViewLongClickListener onItemViewLongClickListener) {
        this.onItemViewLongClickListener = onItemViewLongClickListener;
    }

    /**
     * Long clicks go only to the outside listener; with none set, they are not consumed.
     */
    @Override
    public boolean onItemViewLongClick(View v, PropositionAdapter.PropositionViewHolder holder, Qcm.Proposition proposition, int position) {
        return onItemViewLongClickListener != null && onItemViewLongClickListener.onItemViewLongClick(v, holder, proposition, position);
    }
}
