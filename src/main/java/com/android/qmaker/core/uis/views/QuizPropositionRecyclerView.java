/*
 * Shows a quiz question's propositions as checkable rows and grades the user's choices. All row
 * colouring goes through one adapter hook. A non-default colour fills the label's background and
 * lightens the text, and the default colour restores a white background. While the user answers, a
 * check can tint its row with the selection colour. correct() later pairs correct and user answers
 * by index, paints each row as success, failure, missed or default, and caches the result.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class QuizPropositionRecyclerView extends ExercisePropositionRecycleView implements PropositionAdapter.OnItemCheckedChangeListener {

    public static final String TAG = "QuizPropositionView";
    Runnable pendingRunnable;
    /**
     * Tint for a checked row while the user answers; the constructor sets it from
     * answer_partial_success, the same resource used for partialSuccessColorCode.
     */
    int answerSelectionColorCode;
    int partialSuccessColorCode;
    /**
     * When false, every check change is tinted even if the exercise does not allow partial
     * success; see onCheckedChanged().
     */
    boolean smartInputEnable = true;

    public QuizPropositionRecyclerView(Context context) {
        this(context, null);
    }

    public QuizPropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuizPropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Success and failure colours are set here. The missing-answer colour used by correct() is
        // not set, so it keeps the superclass value.
        setAnswerSuccessColorCode(getContext().getResources().getColor(R.color.green_quizzer));
        setAnswerFailureColorCode(getContext().getResources().getColor(R.color.red_quizzer));
        setAnswerSelectionColorCode(getContext().getResources().getColor(R.color.answer_partial_success));
        setPartialSuccessColorCode(getContext().getResources().getColor(R.color.answer_partial_success));
    }

    public void setAnswerSelectionColorCode(int answerSelectionColorCode) {
        this.answerSelectionColorCode = answerSelectionColorCode;
    }

    public void setPartialSuccessColorCode(int partialSuccessColorCode) {
        this.partialSuccessColorCode = partialSuccessColorCode;
    }

    public void setSmartInputEnable(boolean smartInputEnable) {
        this.smartInputEnable = smartInputEnable;
    }

    /**
     * Action hook
     *
     * @return return a Proposition adapter subclass
     */
    @Override
    protected PropositionAdapter createAdapter() {
        final PropositionAdapter adapter = new PropositionAdapter(R.layout.layout_quiz_proposition_container) {
            @Override
            protected void onApplyPropositionColor(PropositionViewHolder holder, int index, int color) {
                // The label's direct parent must be a LinearLayout, or this cast fails; that
                // parent carries the background colour.
                LinearLayout wrappedTextLayout = (LinearLayout) holder.label.getParent();
                // Example: applying answerSuccessColorCode fills the background with it and sets
                // the text to smooth_withe, while applying getDefaultColor() takes the else
                // branch.
                if (color != getDefaultColor()) {
                    wrappedTextLayout.setBackgroundColor(color);
                    holder.label.setTextColor(getContext().getResources().getColor(R.color.smooth_withe));
                } else {
                    // The adapter's default color is used only when it is non-zero. Any other
                    // value falls back to the platform tab text color.
                    int labelColor = propositionAdapter.getDefaultColor() != 0 ? propositionAdapter.getDefaultColor() : getContext().getResources().getColor(android.R.color.tab_indicator_text);
                    holder.label.setTextColor(labelColor);
                    wrappedTextLayout.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            protected void onPropositionChanged(List<com.quasatro.core.entities.Qcm.Proposition> propositions, com.quasatro.core.entities.Qcm.Proposition proposition, int position) {
                Log.d(TAG, "proposition_changed");
            }

            @Override
            protected void onPropositionItemCheckStateChanged(PropositionViewHolder holder, int position, CompoundButton buttonView, boolean isChecked) {
                Log.d(TAG, "proposition_checked");
            }
        };

        // Rows allow several checks at once and report each change to onCheckedChanged() below,
        // with no built-in selection mode.
        adapter.setTrimItemLabelViewIfEmptyContentEnable(true);
        adapter.setMultiple(true);
        adapter.setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);
        adapter.setOnItemCheckedChangeListener(this);
        return adapter;
    }


    @Override
    public void reset() {
        if(propositionAdapter != null){
            // Colours are cleared before the superclass reset, so rows return to their default
            // look.
            propositionAdapter.resetPropositionColors();
        }
        super.reset();
    }

    @Override
    public ExerciseHandler.CorrectionResult correct() {
        // A stored result is returned unchanged, so grading runs at most once per result. Null
        // comes back when there is nothing to grade.
        if (correctionResult != null)
            return correctionResult;
        if (propositionAdapter == null || mExercise == null || !mExercise.hasProposition())
            return null;
        // The listener is stashed and removed, and check reporting and input are switched off, so
        // colouring raises no exercise events and the user can no longer change answers.
        listenerBeforeCorrection = mExerciseListener;
        setExerciseStateChangeListener(null);

        propositionAdapter.setOnItemCheckedStateChangeListener(null);
        propositionAdapter.setInputEnable(false);

        List<com.quasatro.core.entities.Qcm.Proposition> correctAnwnsers = mExercise.getCorrectAnswers();
        List<com.quasatro.core.entities.Qcm.Proposition> userAnwnsers = (List<com.quasatro.core.entities.Qcm.Proposition>) mExercise.getAnswers();

        int index = 0;
        // Stops at the shorter list. Example: 5 correct and 3 user answers colour rows 0 to 2
        // only. A checked row is painted black first, then the task replaces it, after 200 ms for
        // a treated exercise or at once otherwise.
        for (com.quasatro.core.entities.Qcm.Proposition pp : correctAnwnsers) {
            if (userAnwnsers.size() <= index)
                break;

            boolean choosed = userAnwnsers.get(index).getTruth();
            if (choosed) {
                propositionAdapter.setPropositionColor(index, Color.BLACK);
            }
            pendingRunnable = createPropositionColorRunnable(index, choosed, pp.getTruth());
            if (mExercise.isTreated()) {
                postDelayed(pendingRunnable, 200);
            } else pendingRunnable.run();
            index++;
        }

        correctionResult = new ExerciseHandler.CorrectionResult(mExercise);
        return correctionResult;
    }

    /**
     * A checked row gets success if true and failure if false. An unchecked true row gets the
     * missing colour only when good answers are shown on correction. Example: an unchecked false
     * row gets the default colour, whatever the display setting.
     */
    private Runnable createPropositionColorRunnable(final int index, final boolean userSelectAsTrue, final boolean propositionTruth) {
        return new Runnable() {
            @Override
            public void run() {
                if (userSelectAsTrue) {
                    if (propositionTruth)
                        propositionAdapter.setPropositionColor(index, answerSuccessColorCode);
                    else {
                        propositionAdapter.setPropositionColor(index, answerFailureColorCode);
                    }
                } else if (isDisplayGoodAnswerOnCorrection() && propositionTruth) {
                    propositionAdapter.setPropositionColor(index, answerMissingColorCode);
                } else {
                    propositionAdapter.setPropositionColor(index, propositionAdapter.getDefaultColor());
                }
            }
        };
    }

    private Runnable createPartialResponsePropositionColorRunnable(final int index, final boolean propositionTruth) {
        return new Runnable() {
            @Override
            public void run() {
                if (propositionTruth)
                    propositionAdapter.setPropositionColor(index, answerSuccessColorCode);
                else {
                    propositionAdapter.setPropositionColor(index, answerFailureColorCode);
                }
            }
        };
    }


    @Override
    public void onCheckedChanged(PropositionAdapter.PropositionViewHolder holder, com.quasatro.core.entities.Qcm.Proposition proposition, int position) {
        // mExercise must be set before any check, since it is read without a null check. With
        // partial success allowed, or smart input off, a proposition now true takes the selection
        // colour and one now false returns to the default. Otherwise a check leaves colours
        // unchanged.
        if(mExercise.isAllowPartialSuccess() || !smartInputEnable) {
            propositionAdapter.setPropositionColor(position, proposition.getTruth() ? answerSelectionColorCode : propositionAdapter.getDefaultColor(), true);
        }
    }
}
