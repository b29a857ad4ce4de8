/*
 * A fill-in-the-blank answer view where the user types one answer per row and `correct()` checks
 * each row against the exercise's correct answer at the same index. Each edit marks its
 * proposition true when the label is non-empty and notifies the listener. Correction colours rows
 * through the adapter's `setPropositionColor`, and the adapter built in
 * `onCreateEditPropositionAdapter` turns the failure and warning colours into error text on the
 * row. The first non-null result is cached in `correctionResult` until `reset()` clears it, and
 * `setExercise` must have supplied an exercise before `correct()` can return one.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;

import java.util.List;

public class FillInBlankPropositionRecyclerView extends SimpleEditablePropositionView implements ExerciseHandler {

    /**
     * Defaults come from resources in the constructor. The adapter override compares an applied
     * colour by value, first with the failure colour and then with the warning colour, so setting
     * both to one value makes the failure branch win.
     */
    protected int answerFailureColorCode, answerFullSuccessColorCode, answerPartialSuccessColorCode, answerWarningColorCode;

    private boolean displayGoodAnswerOnCorrection;

    ExerciseStateChangeListener listener;
    String noAnswerErrorMessage;
    Exercise mExercise;
    /**
     * A non-null value means correction already ran, so `correct()` returns it unchanged until
     * `reset()` sets it back to null.
     */
    protected CorrectionResult correctionResult;

    /**
     * Return codes of the private `correct`; only the failure code decides which row receives
     * focus after correction.
     */
    final int CORRECTION_STATE_SUCCESS = 1;
    final int CORRECTION_STATE_FAILURE = 3;
    final int CORRECTION_STATE_NONE = 0;


    public FillInBlankPropositionRecyclerView(Context context) {
        this(context, null);
    }

    public FillInBlankPropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FillInBlankPropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The rows are fixed answer slots: no selection, no extra field on IME validation, no
        // cancelling and no focus jump when a field is appended.
        setSelectionType(PropositionAdapter.TYPE_SELECTION_NONE);
        setAppendEditableFieldOnImeValidationActionEnable(false);
        setCancelableItemEnable(false);
        setFieldRequestFocusOnAppendEnable(false);
        Resources r = getContext().getResources();
        answerFailureColorCode = r.getColor(R.color.answer_failure);
        answerFullSuccessColorCode = r.getColor(R.color.answer_success);
        answerPartialSuccessColorCode = r.getColor(R.color.answer_partial_success);
        answerWarningColorCode = getResources().getColor(R.color.answer_warning);
        noAnswerErrorMessage = r.getString(R.string.message_error_no_answer);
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

    public void setAnswerWarningColorCode(int answerWarningColorCode) {
        this.answerWarningColorCode = answerWarningColorCode;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;
        if (this.mExercise != null && propositionAdapter != null) {
            propositionAdapter.setPropositions(this.mExercise.getAnswers());
        }

        // An attached `PropositionAdapter` is only refreshed; otherwise the view's own
        // `propositionAdapter` is attached, and only when it is non-null.
        RecyclerView.Adapter adapter = getAdapter();
        if (adapter != null && adapter instanceof PropositionAdapter) {
            adapter.notifyDataSetChanged();
        } else if (propositionAdapter != null) {
            setAdapter(propositionAdapter);
        }
    }


    @Override
    public void reset() {
        // Dropping the cached result lets the next `correct()` recolour and recompute.
        correctionResult = null;
        if (mExercise != null) {
            mExercise.reset();
            if (propositionAdapter != null)
                propositionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {
        this.listener = listener;
    }


    @Override
    public CorrectionResult correct() {

        // Repeated calls return the same object without touching colours or focus again.
        if (correctionResult != null) return correctionResult;
        if (propositionAdapter != null && mExercise != null && mExercise.hasProposition()) {
            // Input is frozen before comparing, and the state listener stays null until
            // `setExerciseStateChangeListener` is called again.
            setExerciseStateChangeListener(null);
            propositionAdapter.setOnItemCheckedStateChangeListener(null);
            propositionAdapter.setInputEnable(false);

            List<Qcm.Proposition> corrections, answers;
            int firstFailed = -1;

            corrections = mExercise.getCorrectAnswers();
            answers = mExercise.getAnswers();
            int index = 0;

            // Answers and corrections are paired by index and the loop stops at the shorter list.
            // For example, with 3 corrections and 2 answers only indexes 0 and 1 are checked.
            for (Qcm.Proposition correction : corrections) {
                if (answers.size() <= index) break;
                int correctionState = correct(correction, answers.get(index), index);
                if (CORRECTION_STATE_FAILURE == correctionState) {
                    if (firstFailed < 0) firstFailed = index;
                }
                index++;
            }

            // Focus goes to the first failing row's label. Failures are only reported when
            // `displayGoodAnswerOnCorrection` is true, and the step is skipped when
            // `getViewHolder` gives null.
            if (firstFailed >= 0) {
                PropositionAdapter.PropositionViewHolder viewHolder = getViewHolder(firstFailed);
                if (viewHolder != null)
                    viewHolder.label.requestFocus();
            }

            correctionResult = new CorrectionResult(mExercise);
            return correctionResult;
        }

        // Returned with no adapter, no exercise or no proposition; nothing is cached, so a later
        // call tries again.
        return null;
    }

    /**
     * An answer that is `sameAs` its correction gets the success colour. A mismatch gets the
     * failure colour only when good answers are displayed, which makes the adapter show the
     * expected label; otherwise it gets a neutral colour, so the wrong answer is not revealed.
     */
    private int correct(Qcm.Proposition correction, Qcm.Proposition answer, int position) {

        if (correction.sameAs(answer)) {
            propositionAdapter.setPropositionColor(position, answerFullSuccessColorCode);
            return CORRECTION_STATE_SUCCESS;
        }

        if (isDisplayGoodAnswerOnCorrection()) {
            propositionAdapter.setPropositionColor(position, answerFailureColorCode);
            return CORRECTION_STATE_FAILURE;
        } else {
            // The adapter's default color is used only when it is non-zero. Any other value
            // falls back to the platform tab_indicator_text color.
            if (propositionAdapter.getDefaultColor() != 0)
                propositionAdapter.setPropositionColor(position, propositionAdapter.getDefaultColor());
            else
                propositionAdapter.setPropositionColor(position, getContext().getResources().getColor(android.R.color.tab_indicator_text));
            return CORRECTION_STATE_NONE;
        }


    }


    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean bool) {
        this.displayGoodAnswerOnCorrection = bool;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    @Override
    protected void onPropositionStateChanged(List<Qcm.Proposition> propositionListCopy, Qcm.Proposition proposition, int position) {

        // Appends a fresh field when the copied list is empty, so the user always has a row to
        // type into.
        if (propositionListCopy.isEmpty())
            appendEditableField();

        // The truth flag follows the text: "" becomes false, "Paris" becomes true.
        proposition.setTruth(!TextUtils.isEmpty(proposition.getLabel()));

        if (listener != null)
            listener.onExerciseStateChanged(mExercise);
    }

    @Override
    protected PropositionEditableRecycleView.EditPropositionAdapter onCreateEditPropositionAdapter() {
        PropositionEditableRecycleView.EditPropositionAdapter adapter = new PropositionEditableRecycleView.EditPropositionAdapter() {
            @Override
            protected void onApplyPropositionColor(PropositionAdapter.PropositionViewHolder vh, int position, int color) {
                super.onApplyPropositionColor(vh, position, color);

                // On the failure colour, an empty answer is replaced by the no-answer message and
                // the expected label is shown as the field error, with a case-sensitivity note on
                // a new line when the exercise is case sensitive.
                if (color == answerFailureColorCode) {
                    if (TextUtils.isEmpty(propositions.get(position).getLabel()))
                        vh.label.setText(noAnswerErrorMessage);
                    // Uses the same index pairing as `correct()`: row `position` is checked
                    // against correct answer `position`.
                    Qcm.Proposition correction = mExercise.getCorrectAnswer(position);
                    String msg = correction.getLabel();
                    if (mExercise.isCaseSensitive())
                        msg = msg + "\n[" + FillInBlankPropositionRecyclerView.this.getContext().getString(R.string.text_case_sensitive) + "]";
                    vh.label.setError(msg);
                } else {
                    // Any colour other than failure clears the error, so an earlier error does not
                    // remain after recolouring; the warning colour also swaps in the no-answer
                    // text.
                    if (color == answerWarningColorCode)
                        vh.label.setText(noAnswerErrorMessage);
                    vh.label.setError(null);
                }
            }
        };
        // Rows cannot be removed, which keeps each row index aligned with its correction.
        adapter.setCancelableItemEnable(false);
        return adapter;
    }


    public void setNoAnswerErrorMessage(String noAnswerErrorMessage) {
        this.noAnswerErrorMessage = noAnswerErrorMessage;
    }

}
