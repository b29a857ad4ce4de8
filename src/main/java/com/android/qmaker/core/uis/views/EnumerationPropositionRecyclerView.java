/*
 * An editable list of free-text answers for an enumeration exercise, where the user types the
 * expected items in any order. setExercise binds the exercise's answer list to the adapter and
 * rebuilds a position-to-label map. Each edit then goes through onPropositionStateChanged, which
 * matches the text against the correct answers and uses that map to flag a repeated answer with
 * the warning color. correct() freezes input, pads the list with blank fields when fewer answers
 * than expected were given, and colors each row; the adapter's color hook turns those colors into
 * inline error texts. The correction result is cached, so later calls return the same object.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.qmaker.core.uis.adapters.PropositionAdapter;
import com.android.quasatro.core.utils.ToolKits;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class EnumerationPropositionRecyclerView extends FillInBlankPropositionRecyclerView {


    Exercise mExercise;

    boolean allowDynamicInputField = false;
    /**
     * Maps a row position to the label accepted there, lowercased in onPropositionStateChanged
     * when matching is case-insensitive, so that a second row with the same label can be detected
     * as a duplicate; rows in conflict are kept out of it.
     */
    HashMap<Integer, String> propositionPositionLabelMap = new HashMap<>();
    /**
     * Row states computed in correct() to pick each row's color; the missing state marks padding
     * rows added for answers that were never entered.
     */
    final int CORRECTION_STATE_SUCCESS = 1;
    final int CORRECTION_STATE_FAILURE = 3;
    final int CORRECTION_STATE_FAILURE_MISSING = 4;
    /**
     * Read in a field initializer, which runs after the superclass constructor, so getResources()
     * is usable here; setAnswerMissingFailureColorCode can replace it.
     */
    int answerMissingFailureColorCode = getResources().getColor(R.color.answer_failure_missing);
    String conflictAnswerErrorMessage;
    String missingAnswerErrorMessage;

    public EnumerationPropositionRecyclerView(Context context) {
        this(context, null);
    }

    public EnumerationPropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnumerationPropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setDefaultCheckState(true);
        setAppendEditableFieldOnImeValidationActionEnable(true);
        setSaveEnabled(true);

        // Default texts for the duplicate and missing-answer errors, replaceable through the
        // setters below.
        this.conflictAnswerErrorMessage = context.getString(R.string.message_error_answer_conflict);
        this.missingAnswerErrorMessage = context.getString(R.string.message_error_answer_missing);

    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionViewHolder propositionViewHolder, Qcm.Proposition propositionObject, int position) {
        super.onBindViewHolder(propositionViewHolder, propositionObject, position);
        // Enumeration answers are text only, so any picture or audio views the holder provides
        // stay hidden.
        if (propositionViewHolder.picture != null) propositionViewHolder.picture.setVisibility(GONE);
        if (propositionViewHolder.audio != null) propositionViewHolder.audio.setVisibility(GONE);
    }

    /**
     * Permet d'activer ou d'interdire la modification dynamique de la liste des réponses à la vollée
     *
     * @param allowDynamicInputField true s'il faut permettre d'ajouter ou de soustraire dynamiquement des propositions
     */
    public void setAllowDynamicInputField(boolean allowDynamicInputField) {
        this.allowDynamicInputField = allowDynamicInputField;
        // The same flag also drives focusing of newly appended fields and per-row removal, and
        // refresh() redraws the rows with the new behaviour.
        setFieldRequestFocusOnAppendEnable(allowDynamicInputField);
        setCancelableItemEnable(allowDynamicInputField);
        refresh();
    }

    public void setConflictAnswerErrorMessage(String conflictAnswerErrorMessage) {
        this.conflictAnswerErrorMessage = conflictAnswerErrorMessage;
    }

    public void setMissingAnswerErrorMessage(String missingAnswerErrorMessage) {
        this.missingAnswerErrorMessage = missingAnswerErrorMessage;
    }

    public void setAnswerMissingFailureColorCode(int answerMissingFailureColorCode) {
        this.answerMissingFailureColorCode = answerMissingFailureColorCode;
    }

    /**
     * Retourne {@code true} si les proposition sont modifiable dans le but d'ajouter ou supprrimer des propositions dynmaique et {@code false} dans le cas contraire
     */
    public boolean isAllowDynamicInputField() {
        return allowDynamicInputField;
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.mExercise = exercise;
        if (this.mExercise != null && propositionAdapter != null)
            propositionAdapter.setPropositions(this.mExercise.getAnswers());
        // With dynamic input on and an untreated exercise, stored answers are discarded and a
        // single empty field is appended, so the user starts from one blank row. Otherwise the
        // existing rows are redrawn, or the adapter is attached if none is set yet.
        if (allowDynamicInputField && this.mExercise != null && !this.mExercise.isTreated()) {
            this.mExercise.getAnswers().clear();
            appendEditableField();
        } else if (getAdapter() != null && getAdapter() instanceof PropositionAdapter)
            getAdapter().notifyDataSetChanged();
        else if (propositionAdapter != null)
            setAdapter(propositionAdapter);

        if (mExercise != null) {

            // Rebuilds the duplicate map from scratch. Only earlier positions have been put, so
            // map.get(position) is always null here. For example, with ToolKits.equals reporting
            // Rome and null as unequal, answers [Rome, Oslo, Rome] leave the map as {0:Rome,
            // 1:Oslo} and paint row 2 with the warning color.
            propositionPositionLabelMap.clear();
            int position = 0;
            for (Qcm.Proposition proposition : mExercise.getAnswers()) {
                String label = proposition.getLabel();
                boolean conflict = propositionPositionLabelMap.containsValue(label) && !ToolKits.equals(label, propositionPositionLabelMap.get(position), proposition.isCaseSensitive());
                if (conflict)
                    propositionAdapter.setPropositionColor(position, answerWarningColorCode);
                else
                    propositionPositionLabelMap.put(position, proposition.getLabel());
                position++;
            }
            propositionAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPropositionStateChanged(List<Qcm.Proposition> data, Qcm.Proposition proposition, int position) {

        // An emptied list gets a fresh blank field, so there is always a row to type into.
        if (data.isEmpty()) {
            appendEditableField();
        }

        // Any non-empty text starts as true; only a match against a correct answer that duplicates
        // another row turns it false below.
        proposition.setTruth(!TextUtils.isEmpty(proposition.getLabel()));

        final String PROPOSITION_LABEL = proposition.getLabel();
        boolean proposition_caseSensitive = false;
        boolean conflict = false;

        // Each correct answer is compared using its own case-sensitivity flag. On a match, the row
        // takes over the correct answer's data, is written back into the exercise at this
        // position, and is checked for a duplicate. For example, with {0:"paris"} stored and
        // "Paris" typed at row 2 against a case-insensitive answer, labelKey "paris" is already
        // present and differs from map.get(2), which is null, so the row conflicts and its truth
        // becomes false.
        for (Qcm.Proposition proposition_i : mExercise.getCorrectAnswers()) {
            if (ToolKits.equals(proposition_i.getLabel(), PROPOSITION_LABEL, proposition_i.isCaseSensitive())) {
                proposition.fillFrom(proposition_i);

                mExercise.setAnswer(position, proposition);
                proposition_caseSensitive = proposition.isCaseSensitive();

                String labelKey = proposition_caseSensitive || PROPOSITION_LABEL == null ? PROPOSITION_LABEL : PROPOSITION_LABEL.toLowerCase();
                // The second clause lets a row that is re-edited to its own stored label pass,
                // because the value stored at its own position equals the key.
                conflict = propositionPositionLabelMap.containsValue(labelKey) && !ToolKits.equals(labelKey, propositionPositionLabelMap.get(position), proposition_caseSensitive);
                if (conflict)
                    proposition.setTruth(false);
                else
                    proposition.setTruth(true);
            }
        }

        String propertyText = PROPOSITION_LABEL;

        if (!proposition_caseSensitive)
            propertyText = propertyText == null ? null : propertyText.toLowerCase();
        // A non-conflicting row records its normalized label, including labels that matched no
        // correct answer. A row with a null label or a conflict gives up its slot, so the row it
        // duplicates keeps ownership.
        if (!conflict) {
            if (propertyText == null) propositionPositionLabelMap.remove(position);
            else propositionPositionLabelMap.put(position, propertyText);
        } else {
            propositionPositionLabelMap.remove(position);
        }
        // Setting the default color also replaces a previous warning color, which the adapter hook
        // turns into clearing the conflict error.
        propositionAdapter.setPropositionColor(position, conflict ? answerWarningColorCode : propositionAdapter.getDefaultColor());

        if (listener != null) {
            listener.onExerciseStateChanged(mExercise);
        }
    }

    public boolean isInputEnable() {
        return propositionAdapter.isInputEnable();
    }


    @Override
    public ExerciseHandler.CorrectionResult correct() {
        // A correction is computed once; later calls return the cached result without recoloring.
        ExerciseHandler.CorrectionResult result = correctionResult;
        if (result != null) return result;
        if (propositionAdapter == null || mExercise == null || !mExercise.hasProposition())
            return null;

        // Listeners are detached and input is disabled first, so the rows are frozen while they
        // are padded and graded.
        setExerciseStateChangeListener(null);
        propositionAdapter.setOnItemCheckedStateChangeListener(null);
        propositionAdapter.setInputEnable(false);

        int missingField_upperIndex = -1;
        int firstFailurePosition = -1;

        if (isAllowDynamicInputField()) {
            setAllowDynamicInputField(false);
            // When there are fewer rows than correct answers, missingField_upperIndex keeps the
            // last index the user filled, and blank rows are added up to the expected count. For
            // example, 3 expected and 1 given yields index 0, and rows 1 and 2 are later marked
            // missing.
            if (getItemCount() < mExercise.getCorrectAnswers().size()) {
                // Ajouter le nombre de champs des propositon correcte le nombre de champs manquant
                missingField_upperIndex = mExercise.getAnswers().size() - 1;
                while (getItemCount() < mExercise.getCorrectAnswers().size()) {
                    propositionAdapter.addItem(new Qcm.Proposition("", false));
                }
                propositionAdapter.notifyDataSetChanged();
            }

        }

        int position = 0;

        List<Qcm.Proposition> expectedValues = mExercise.getCorrectAnswers();
        List<Qcm.Proposition> answers = mExercise.getAnswers();

        for (Qcm.Proposition prop : answers) {

            int state_i = CORRECTION_STATE_FAILURE;

            // Rows past that index get the missing state. Every other row succeeds when any
            // expected answer is sameAs it, whatever its position, and fails otherwise.
            if (missingField_upperIndex >= 0 && position > missingField_upperIndex) state_i = CORRECTION_STATE_FAILURE_MISSING;
            else
                for (Qcm.Proposition good_i : expectedValues) {
                    if (answers.size() <= position) {
                        state_i = CORRECTION_STATE_FAILURE;
                        break;
                    }
                    if (good_i.sameAs(prop)) {
                        state_i = 1;
                        break;
                    } else state_i = CORRECTION_STATE_FAILURE;

                }


            if (state_i == 1)
                propositionAdapter.setPropositionColor(position, answerFullSuccessColorCode);
            else if (state_i == CORRECTION_STATE_FAILURE_MISSING)
                propositionAdapter.setPropositionColor(position, answerMissingFailureColorCode);
            else propositionAdapter.setPropositionColor(position, answerFailureColorCode);

            // Only plain failures, not padding rows, can be the first row to receive focus.
            if (CORRECTION_STATE_FAILURE == state_i && firstFailurePosition < 0) {
                firstFailurePosition = position;
            }
            position++;
        }

        // Focusing the first wrong row makes visible the inline error that the color hook set on
        // its label.
        if (firstFailurePosition >= 0 && isDisplayGoodAnswerOnCorrection()) {

            PropositionAdapter.PropositionViewHolder viewHolder = getViewHolder(firstFailurePosition);

            if (viewHolder != null) {
                viewHolder.label.requestFocus();
            }
        }
        correctionResult = new ExerciseHandler.CorrectionResult(mExercise);
        return correctionResult;
    }


    @Override
    protected EditPropositionAdapter onCreateEditPropositionAdapter() {
        return new EditPropositionAdapter() {

            @Override
            protected boolean onCancelItem(PropositionViewHolder h, int position) {
                // The last remaining row is cleared instead of removed, so the list keeps at least
                // one field.
                if (getItemCount() == 1) {
                    h.label.setText("");
                    return true;
                }
                return super.onCancelItem(h, position);
            }

            @Override
            protected void onApplyPropositionColor(PropositionViewHolder propositionViewHolder, int position, int color) {
                super.onApplyPropositionColor(propositionViewHolder, position, color);

                // Failure and missing colors show the list of expected answers as the row's error,
                // with a note when matching is case sensitive. An empty row also gets placeholder
                // text telling whether it was left unanswered or was added as missing.
                if (color == answerFailureColorCode || color == answerMissingFailureColorCode) {
                    if (EnumerationPropositionRecyclerView.this.isDisplayGoodAnswerOnCorrection()) {

                        String message = null;

                        message = createCorrectionTextSection();

                        if (mExercise.isCaseSensitive())
                            message += "\n[" + getContext().getString(R.string.text_case_sensitive) + "]";

                        if (TextUtils.isEmpty(propositions.get(position).getLabel())) {
                            propositionViewHolder.label.setText(color == answerFailureColorCode ? noAnswerErrorMessage : missingAnswerErrorMessage);
                        }
                        propositionViewHolder.label.setError(message);

                    }
                } else {
                    // Other colors keep the cursor at the end of editable text. They show the
                    // conflict message only for the warning color and clear any earlier error
                    // otherwise.
                    if (isInputEnable() && propositionViewHolder.label.getText().length() > 0 && propositionViewHolder.label instanceof EditText) {
                        ((EditText) propositionViewHolder.label).setSelection(propositionViewHolder.label.getText().length());
                    }
                    if (color == answerWarningColorCode) {
                        propositionViewHolder.label.setError(conflictAnswerErrorMessage);
                    } else {
                        propositionViewHolder.label.setError(null);
                    }
                }
            }
        };
    }

    /**
     * Builds one numbered line per correct answer, joined by newlines, using the marker from
     * computeCorrectionIndicator. For example, expected [Paris, Rome] with only Paris typed gives
     * "1 - Paris" then "2~ Rome".
     */
    private String createCorrectionTextSection() {

        String correctionText = "";
        int index = 1;
        for (Qcm.Proposition proposition : mExercise.getCorrectAnswers()) {
            correctionText = correctionText
                    + (android.text.TextUtils.isEmpty(correctionText) ? "" : "\n") + (index)
                    + computeCorrectionIndicator(proposition) + " " + proposition.getLabel();
            index++;
        }
        return correctionText;
    }

    /**
     * Uses an exact, case-sensitive label comparison: returns " -" when some row holds the same
     * label and "~" otherwise.
     */
    private String computeCorrectionIndicator(Qcm.Proposition proposition) {

        for (Qcm.Proposition i : mExercise.getAnswers())
            if (Objects.equals(proposition.getLabel(), i.getLabel()))
                return " -";

        return "~";
    }


}
