/*
 * An answer-entry list for an exercise: it shows the exercise's given answers as non-selectable
 * propositions, marks each one true when its text is non-empty, and reports every edit to a state
 * listener. getExerciseState grades once, pairing each correct answer with the given answer at the
 * same position, coloring rows through the adapter and caching the resulting Correction until
 * reset clears it. ErrorAdapter reacts to those colors by showing the expected answer as an error
 * on failed fields. setExercise must come before grading, since getExerciseState returns null
 * without an exercise that has propositions.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import app.util2.StringUtils;
import codec.ValueDecoder;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class ExercisePropositionView extends PropositionEditableRecycleView implements exercise.ExerciseView {
    /**
     * When on, labels are trimmed in three places: on focus loss, on each state change, and just
     * before grading.
     */
    private boolean allowInputTextAutoTrimming = false;
    private boolean displayGoodAnswerOnCorrection;
    /**
     * Once set, getExerciseState returns this without coloring or evaluating again; only reset
     * clears it.
     */
    protected Correction cachedExerciseState;
    Exercise exercise;
    protected int failureColorCode;
    protected int fullSuccessColorCode;
    exercise.ExerciseStateListener exerciseStateChangeListener;
    /**
     * Named counterparts of the values colorAnswer returns.
     */
    final int fullSuccessCode = 1;
    final int failureCode = 3;
    final int neutralCode = 0;
    protected int partialSuccessColorCode;
    protected int warningColorCode;
    /**
     * Written by ErrorAdapter into empty fields colored as failure or warning.
     */
    String noAnswerErrorMessage;

    public ExercisePropositionView(Context context) {
        this(context, null);
    }

    public ExercisePropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExercisePropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The answer rows are fixed by the exercise: no selection, no field appended on the IME
        // action, no cancelling and no focus jump on append.
        setItemSelectorType(PropositionAdapter.ChoiceMode.NONE);
        setAppendEditableFieldOnImeValidationActionEnable(false);
        setCancelableItemEnable(false);
        setFieldRequestFocusOnAppendEnable(false);

        final Resources resources = getContext().getResources();
        // Resource defaults; the setters below can replace them later. ErrorAdapter matches bound
        // colors against these by value, so if failure and warning share a code, the failure
        // branch wins.
        failureColorCode = resources.getColor(res.ColorIds.FAILURE);
        fullSuccessColorCode = resources.getColor(res.ColorIds.FULL_SUCCESS);
        partialSuccessColorCode = resources.getColor(res.ColorIds.PARTIAL_SUCCESS);
        warningColorCode = getResources().getColor(res.ColorIds.WARNING);

        noAnswerErrorMessage = resources.getString(res.CheckupStrings.NO_ANSWER);
    }

    // Returns 1 for a correct answer, 3 for a wrong one shown as failure, 0 otherwise.
    private int colorAnswer(Qcm.Proposition correctAnswer, Qcm.Proposition givenAnswer, int position) {
        // Trimming rewrites the given answer's own label, so the trimmed text stays in the
        // exercise after grading.
        if (allowInputTextAutoTrimming) {
            if (givenAnswer.getLabel() != null)
                givenAnswer.setLabel(givenAnswer.getLabel().trim());
        }
        // The evaluator chosen for the correct answer decides equality; with trimming off, a given
        // "Paris " reaches it untrimmed.
        if (Quasatro.retrievePropositionEvaluator(correctAnswer).equals(correctAnswer, givenAnswer)) {
            propositionAdapter.setItemColor(position, fullSuccessColorCode);
            return 1;
        } else {
            // A wrong answer is colored as failure only when good answers are to be shown, which
            // makes ErrorAdapter display the expected text; otherwise it gets a neutral color and
            // returns 0.
            if (isDisplayGoodAnswerOnCorrection()) {
                propositionAdapter.setItemColor(position, failureColorCode);
                return 3;
            } else {
                // Without an adapter text color, the row falls back to the platform tab
                // text color.
                if (propositionAdapter.getTextColorOr(0) != 0)
                    propositionAdapter.setItemColor(position, propositionAdapter.getTextColor());
                else
                    propositionAdapter.setItemColor(position, getContext().getResources().getColor(android.R.color.tab_indicator_text));
            }
            return 0;
        }
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    @Override
    public Correction getExerciseState() {

        if (cachedExerciseState != null)
            return cachedExerciseState;
        // Nothing is cached on this early return, so a later call tries to grade again.
        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // From here edits are no longer reported and items stop reacting to checks, freezing the
        // answers being graded.
        setExerciseStateChangeListener(null);
        final PropositionAdapter adapter = this.propositionAdapter;
        adapter.setOnCheckedChangeListener(null);
        adapter.setEnabled(false);

        List<Qcm.Proposition> correctAnswers = exercise.getCorrectAnswers();
        List<Qcm.Proposition> givenAnswers = exercise.getAnswers();
        int position = 0;

        int firstFailure = -1;

        // Answers are paired by index and the loop stops at the shorter list: with 4 correct and 3
        // given answers, positions 0 to 2 are colored and the fourth correct answer is ignored.
        for (Qcm.Proposition correctAnswer : correctAnswers) {
            if (position >= givenAnswers.size())
                break;

            Qcm.Proposition answer = givenAnswers.get(position);
            int result = colorAnswer(correctAnswer, answer, position);
            // Keeps the lowest failing position only.
            if (result == 3) {
                if (firstFailure < 0)
                    firstFailure = (position);
            }
            position++;
        }

        // Focusing the first failing field brings its error text into view; skipped when no holder
        // is returned for that position.
        if (firstFailure >= 0) {
            final PropositionAdapter.PropositionHolder holder = getPropositionHolder(firstFailure);
            if (holder != null)
                holder.label.requestFocus();
        }

        return cachedExerciseState = new Correction(exercise);
    }

    @Override
    protected PropositionEditableRecycleView.EditPropositionAdapter createAdapter() {
        // Answers are shown read-only, and failure colors turn into error messages.
        PropositionEditableRecycleView.EditPropositionAdapter adapter = new ErrorAdapter(this);
        adapter.setEditable(false);
        return adapter;
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Qcm.Proposition proposition, int position) {
        super.onBindViewHolder(holder, proposition, position);
        if (null != holder.label) {
            // A clue stored in the proposition's extras becomes the field's hint; rows without one
            // keep their current hint.
            String inputClue = proposition.getExtras().getString("quasatro_clue_text");
            if (inputClue != null) {
                holder.label.setHint(inputClue);
            }
        }
    }

    @Override
    protected void onItemFocusChanged(View view, boolean gainFocus, Qcm.Proposition editable, int position) {
        // Trimming happens only when the field loses focus, not while typing.
        if (!gainFocus && allowInputTextAutoTrimming && editable.getLabel() != null)
            editable.setLabel(editable.getLabel().trim());
    }

    @Override
    protected void onPropositionStateChanged(List proposition, Qcm.Proposition editable, int position) {
        // An emptied list gets a fresh empty proposition so there is always a field to type in.
        if (proposition.isEmpty())
            addEmptyProposition();

        String label = editable.getLabel();
        if (label != null && isAllowInputTextAutoTrimming()) {
            label = label.trim();
            editable.setLabel(label);
        }
        // Truth marks the row as answered; with trimming on, a label of only spaces is trimmed
        // before this check.
        editable.setTruth(!StringUtils.isEmpty(label));

        // The listener is null after grading, so later changes go unreported.
        if (exerciseStateChangeListener != null)
            exerciseStateChangeListener.onStateChanged(exercise);
    }

    public boolean isAllowInputTextAutoTrimming() {
        return allowInputTextAutoTrimming;
    }

    @Override
    public void reset() {
        // Dropping the cache lets the next getExerciseState grade again.
        cachedExerciseState = null;
        if (exercise != null) {
            exercise.reset();
            if (propositionAdapter != null)
                propositionAdapter.notifyDataSetChanged();
        }
    }

    public void setAllowInputTextAutoTrimming(boolean allowInputTextAutoTrimming) {
        this.allowInputTextAutoTrimming = allowInputTextAutoTrimming;
    }

    public void setAnswerFailureColorCode(int answerFailureColorCode) {
        this.failureColorCode = answerFailureColorCode;
    }

    public void setAnswerFullSuccessColorCode(int answerSuccessColorCode) {
        this.fullSuccessColorCode = answerSuccessColorCode;
    }

    public void setAnswerPartialSuccessColorCode(int answerpartialSuccessColorCode) {
        this.partialSuccessColorCode = answerpartialSuccessColorCode;
    }

    public void setAnswerWarningColorCode(int answerWarningColorCode) {
        this.warningColorCode = answerWarningColorCode;
    }

    public void setClueAsTextHint(final String defaultHint) {
        // Hints are resolved per position: the clue in the proposition's extras, or defaultHint
        // when there is no clue or no proposition.
        setInputHint(new ValueDecoder<Integer, String>() {
            @Override
            public String decode(Integer position) {
                Qcm.QcmEntity entity = ExercisePropositionView.this.getPropositionAt(position);
                return entity != null ? entity.getExtras().getString("quasatro_clue_text", defaultHint) : defaultHint;
            }
        });
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;
        // The adapter is given the exercise's answers list, which grading later reads through
        // exercise.getAnswers.
        if (this.exercise != null && this.propositionAdapter != null)
            this.propositionAdapter.setPropositions(exercise.getAnswers());

        // An attached PropositionAdapter is just refreshed; otherwise our own adapter is bound
        // first.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof PropositionAdapter)
            adapter.notifyDataSetChanged();
        else if (this.propositionAdapter != null)
            bindAdapter(this.propositionAdapter);
    }

    @Override
    public void setExerciseStateChangeListener(exercise.ExerciseStateListener exerciseStateChangeListener) {
        this.exerciseStateChangeListener = exerciseStateChangeListener;
    }

    public void setNoAnswerErrorMessage(String noAnswerErrorMessage) {
        this.noAnswerErrorMessage = noAnswerErrorMessage;
    }

    // Shows the expected answer as an error on items colored as failures.
    class ErrorAdapter extends PropositionEditableRecycleView.EditPropositionAdapter {
        final ExercisePropositionView owner;

        ErrorAdapter(ExercisePropositionView owner) {
            // The qualified super call ties the inner adapter to the owning view instance.
            owner.super();
            this.owner = owner;
        }

        @Override
        protected void setTextColor(PropositionHolder holder, int position, int color) {
            // The base color is applied first; failure and warning colors then add text on top of
            // it.
            super.setTextColor(holder, position, color);

            if (color == owner.failureColorCode) {
                // An empty failed field shows the no-answer message in place of its blank text.
                if (StringUtils.isEmpty(propositions.get(position).getLabel()))
                    holder.label.setText(owner.noAnswerErrorMessage);

                // The error is the expected answer at the same position; for case-sensitive
                // exercises a hint follows on a new line, such as "Paris" plus a bracketed
                // reminder.
                String errorMessage = owner.exercise.getCorrectAnswer(position).getLabel();
                if (owner.exercise.isCaseSensitive())
                    errorMessage += "\n[" + owner.getContext().getString(res.CheckupStrings.CASE_SENSITIVE_HINT) + "]";

                holder.label.setError(errorMessage);
            } else {
                // Any non-failure color clears the error, and a warning also fills in the
                // no-answer message.
                if (color == owner.warningColorCode)
                    holder.label.setText(owner.noAnswerErrorMessage);
                holder.label.setError(null);
            }

        }
    }

}
