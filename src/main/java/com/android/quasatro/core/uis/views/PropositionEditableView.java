/*
 * A list of editable fields in which the user types the answers to an exercise. Each field edit
 * goes to onPropositionStateChanged. It matches the label against the correct answers, copies the
 * matching model into the field, stores it on the exercise, flags a repeated answer through
 * trackedLabels and notifies the listener. setExercise binds the answers to the adapter, starts an
 * untreated dynamic exercise with one empty field, and rebuilds trackedLabels. correct() freezes
 * the list, pads missing answers with empty fields in dynamic mode, colors each answer, and caches
 * the Correction, so later calls return the same object.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import app.util.CommonUtils;
import exercise.ExerciseView;
import res.CheckupStrings;
import res.ColorIds;
import app.util2.StringUtils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm.Proposition;
import com.quasatro.core.entities.Qcm.QcmEntity;
import com.quasatro.core.interfaces.Evaluator;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;

class PropositionEditableView extends ExercisePropositionView {
    /**
     * When true, setExercise gives an untreated exercise one empty field, and correct() pads
     * missing answers.
     */
    boolean dynamicInputEnabled = false;
    /**
     * Maps a field position to its label, lowercased unless case-sensitive. Used to spot the same
     * answer typed in two fields.
     */
    HashMap trackedLabels = new HashMap();

    /**
     * STATE_NEUTRAL marks an answer no correct answer accepts and is painted with the failure
     * color. STATE_BAD marks padding fields and is painted with the default color.
     */
    final int STATE_GOOD = 1;
    final int STATE_NEUTRAL = 3;
    final int STATE_BAD = 4;
    int defaultColor;
    String emptyErrorText;
    String defaultText;

    public PropositionEditableView(Context context) {
        this(context, null);
    }

    public PropositionEditableView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public PropositionEditableView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        defaultColor = getResources().getColor(ColorIds.answerDefault);
        setDefaultCheckState(true);
        setAppendEditableFieldOnImeValidationActionEnable(true);
        setSaveEnabled(true);
        emptyErrorText = context.getString(CheckupStrings.duplicateAnswerError);
        defaultText = context.getString(CheckupStrings.missingAnswer);
    }

    /**
     * Returns " -" when some user answer has exactly the same label (case-sensitive, null-safe),
     * otherwise "~".
     */
    private String markerFor(Proposition p){
            for(Proposition a : exercise.getAnswers())
              if(Objects.equals(p.getLabel(),a.getLabel())) return " -";

            return "~";
    }

    /**
     * Example: correct "a" and "b" with only "a" answered gives "1 - a\n2~ b".
     */
    final String buildCorrectAnswersText(){
        String text = "";
        int i = 1;
        for(Proposition p : exercise.getCorrectAnswers())
            text += (!TextUtils.isEmpty(text) ? "\n" :"") + i++ + markerFor(p) + " "+p.getLabel();
        return text;
    }




    @Override
    public ExerciseView.Correction correct() {
        // A cached correction is returned as is, so fields are not recolored or padded a second
        // time.
        if(cachedExerciseState!=null) return cachedExerciseState;
        if (propositionAdapter == null || exercise == null || !exercise.hasProposition()) return null;
        // Listeners are detached and the adapter disabled before padding and coloring, so these
        // changes are not reported back as user edits.
        setExerciseStateChangeListener(null);
        propositionAdapter.setOnCheckedChangeListener(null);
        propositionAdapter.setEnabled(false);
        int state;
        int index = 0;
        // Answers after this index are the filler fields added for missing answers.
        int lastIndexToCheck = -1;
        int firstEmptyIndex = -1;
        if (isDynamicInputEnabled()) {
            setDynamicInputEnabled(false);

            // Example: with three correct answers and one typed, lastIndexToCheck is 0 and empty
            // fields are added until there are three items. Fields 1 and 2 then take STATE_BAD.
            if (getItemCount() < exercise.getCorrectAnswers().size()) {
                lastIndexToCheck = exercise.getAnswers().size() - 1;
                while (getItemCount() < exercise.getCorrectAnswers().size())
                    propositionAdapter.add(new Proposition("", false));

                    propositionAdapter.notifyDataSetChanged();
            }
        }

        List<Proposition> correctAnswers = exercise.getCorrectAnswers();
        List<Proposition> userAnswers = exercise.getAnswers();
        for (Proposition p : userAnswers) {
            // Trimming rewrites the stored labels themselves, not just the compared values.
            if (isAllowInputTextAutoTrimming() && p.getLabel() != null)
                p.setLabel(p.getLabel().trim());

            if (lastIndexToCheck < 0 || index <= lastIndexToCheck) {
                // 3 equals STATE_NEUTRAL: rejected unless some correct answer's evaluator accepts
                // it.
                state = 3;
                for (Proposition ca : correctAnswers) {
                    if (userAnswers.size() <= index) break;
                    if (Quasatro.retrievePropositionEvaluator(ca).equals(ca, p)) {
                        state = STATE_GOOD;
                        break;
                    }
                }
            } else state = STATE_BAD;
            if (state == STATE_GOOD)
                propositionAdapter.setItemColor(index, fullSuccessColorCode);
            else if (state == STATE_BAD)
                propositionAdapter.setItemColor(index, defaultColor);
            else
                propositionAdapter.setItemColor(index, failureColorCode);

            // Remembers the first rejected field, which gets focus below when good answers are
            // displayed.
            if (STATE_NEUTRAL == state && firstEmptyIndex < 0) firstEmptyIndex = index;

            index++;
        }

        if(firstEmptyIndex>=0 && isDisplayGoodAnswerOnCorrection()){
            PropositionAdapter.PropositionHolder viewHolder = getPropositionHolder(firstEmptyIndex);
            if(viewHolder!=null){
                viewHolder.label.requestFocus();
            }
        }

        return ( cachedExerciseState = new ExerciseView.Correction(exercise));
    }

    @Override
    protected PropositionEditableRecycleView.EditPropositionAdapter createAdapter() {
        return new AnswerItemCallback(this);
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionHolder viewHolder, Proposition proposition, int position) {
        super.onBindViewHolder(viewHolder, proposition, position);

        // Image and sound views are hidden in each bound row.
        if (viewHolder.imageView != null) viewHolder.imageView.setVisibility(View.GONE);

        if (viewHolder.soundView != null) viewHolder.soundView.setVisibility(View.GONE);
    }

    @Override
    protected void onPropositionStateChanged(List list, Proposition proposition, int position) {
        // An emptied list gets an empty field back, so there is always a field to type in.
        if (list.isEmpty()) addEmptyProposition();

        // A non-empty label counts as true before matching. Only the duplicate check below can set
        // it back to false.
        proposition.setTruth(!StringUtils.isEmpty(proposition.getLabel()));
        String label = proposition.getLabel();
        if(label!=null && isAllowInputTextAutoTrimming())
            label = label.trim();

        boolean caseSensitiveCheckup = false;
        boolean warnMissingAnswer = false;
        for (Proposition correct : exercise.getCorrectAnswers()) {
            if (CommonUtils.equalsMaybeIgnoreCase(correct.getLabel(), label, correct.isCaseSensitive())) {
                proposition.fillAsModel((QcmEntity) correct);
                exercise.setAnswer(position, proposition);
                caseSensitiveCheckup = proposition.isCaseSensitive();
                // The answer is a duplicate when another position already tracks the normalized
                // label and this position tracks a different one. Example: position 0 tracks
                // "paris", and "Paris" typed at position 1 without case sensitivity is flagged,
                // set false and not tracked. A later matching correct answer overwrites these
                // flags.
                boolean warnDuplicateAnswer = trackedLabels.containsValue(caseSensitiveCheckup || label == null ? label : label.toLowerCase()) && !CommonUtils.equalsMaybeIgnoreCase(label, (String)trackedLabels.get(position), caseSensitiveCheckup);
                proposition.setTruth(!warnDuplicateAnswer);
                warnMissingAnswer = warnDuplicateAnswer;
            }
        }

        label = caseSensitiveCheckup ? label : (label == null ? null : label.toLowerCase());
        // Only non-duplicates update tracking. A null label frees its position.
        if(!warnMissingAnswer){
            if(label==null) trackedLabels.remove(position);
            else trackedLabels.put(position, label);

        }
        // Duplicates take the warning color; other fields return to the adapter's text color.
        propositionAdapter.setItemColor(position, warnMissingAnswer ? warningColorCode : propositionAdapter.getTextColor());

        if (exerciseStateChangeListener != null) exerciseStateChangeListener.onExerciseStateChanged(exercise);
    }

    public boolean isDynamicInputEnabled() {
        return dynamicInputEnabled;
    }

    public void setDynamicInputEnabled(boolean dynamicInputEnabled) {
        // The flag also switches focus on appended fields and removable items, then refreshes the
        // layout.
        this.dynamicInputEnabled = dynamicInputEnabled;
        setFieldRequestFocusOnAppendEnable(dynamicInputEnabled);
        setCancelableItemEnable(dynamicInputEnabled);
        refreshLayout();
    }

    @Override
    public void setExercise(Exercise exercise) {
        this.exercise = exercise;

        if (this.exercise != null && propositionAdapter != null)
            propositionAdapter.setPropositions(exercise.getAnswers());

        // An untreated exercise in dynamic mode starts with its answers cleared and one empty
        // field. Otherwise the current adapter is refreshed, or the adapter is bound when none is
        // attached.
        if (dynamicInputEnabled && this.exercise != null && !this.exercise.isTreated()) {
            this.exercise.getAnswers().clear();
            addEmptyProposition();
        }
        else
            {
                RecyclerView.Adapter adapter = getAdapter();
                if (adapter instanceof PropositionAdapter)
                    ((PropositionAdapter) adapter).notifyDataSetChanged();

                else if (propositionAdapter != null)
                    bindAdapter(propositionAdapter);

            }

        // Rebuilds trackedLabels from the stored answers, lowercased unless case-sensitive as in
        // onPropositionStateChanged. A label already held at another index is painted with the
        // warning color and is not tracked.
        if (exercise != null) {
            trackedLabels.clear();
            int propositionIdx = 0;
            for (Proposition proposition : exercise.getAnswers()) {
                String normalizedLabel = proposition.isCaseSensitive() || proposition.getLabel() == null ? proposition.getLabel() : proposition.getLabel().toLowerCase();
                if(trackedLabels.containsValue(normalizedLabel) && !CommonUtils.equalsMaybeIgnoreCase(normalizedLabel, (String)trackedLabels.get(propositionIdx),proposition.isCaseSensitive()))
                    propositionAdapter.setItemColor(propositionIdx, warningColorCode);

                else trackedLabels.put(propositionIdx, normalizedLabel);

                propositionIdx++;
            }

            // Notified after the warning colors are set, so every row is redrawn with them.
            propositionAdapter.notifyDataSetChanged();
        }

    }
}
