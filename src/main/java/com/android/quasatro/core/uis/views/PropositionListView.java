/*
 * A RecyclerView that lists an exercise's propositions through a PropositionAdapter and serves as
 * both its exercise view and its board. The constructor builds the layout manager and adapter
 * through overridable factory methods and registers this view as the adapter's bind, check, click
 * and long-click listener. Check changes go to an ExerciseStateListener until computeResult
 * compares the exercise's answers with its correct answers, locks input, colors the rows and
 * caches a Correction. After that, onBindViewHolder draws marks from those colors. reset clears
 * the cache, restores the listeners and resets the exercise, so computeResult and reset are meant
 * to alternate.
 */
package com.android.quasatro.core.uis.views;

import app.dialog.ImageViewer;

import res.ColorIds;
import exercise.ExerciseBoard;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PropositionAdapter;
import app.events2.ImageLoader;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;

import java.util.List;

public class PropositionListView extends RecyclerView implements ExerciseView, CompoundButton.OnCheckedChangeListener, PropositionAdapter.BindListener, PropositionAdapter.ItemClickListener, PropositionAdapter.ItemLongClickListener, ExerciseBoard {

    Exercise exercise;
    ExerciseStateListener exerciseStateListener;
    /**
     * Holds the state listener that computeResult removes, so that reset can put it back; reset
     * sets this to null again.
     */
    ExerciseStateListener detachedStateListener;
    PropositionAdapter.ItemClickListener itemClickListener;
    PropositionAdapter.ItemLongClickListener itemLongClickListener;

    /**
     * Set only by computeResult and cleared only by reset; while it is set, computeResult returns
     * it without recoloring and onBindViewHolder draws marks.
     */
    protected ExerciseView.Correction cachedResult;

    protected int answerSuccessColor, answerFailureColor, answerMissingColor;

    private boolean displayGoodAnswerOnCorrection;
    PropositionAdapter propositionAdapter;
    boolean shuffle = false;

    public PropositionListView(Context context) {
        this(context, null, 0);
    }

    public PropositionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // These three overridable methods run inside this constructor, so a subclass override runs
        // before that subclass's own field initializers and constructor body.
        initColors();
        setLayoutManager(createLayoutManager());
        propositionAdapter = createPropositionAdapter();
        propositionAdapter.setBindListener(this);
        propositionAdapter.setOnCheckedChangeListener(this);
        propositionAdapter.setItemClickListener(this);
        propositionAdapter.setItemLongClickListener(this);
        setAdapter(propositionAdapter);
    }

    protected PropositionAdapter createPropositionAdapter() {
        return new PropositionAdapter() {
        };
    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return QuasatroViewUtils.createSafeLinearLayoutManager(getContext());
    }

    protected void initColors() {

        Resources resources = getContext().getResources();

        answerFailureColor = resources.getColor(ColorIds.answerFailure);
        answerSuccessColor = resources.getColor(ColorIds.answerSuccess);
        answerMissingColor = resources.getColor(ColorIds.answerMissing);
    }

    public boolean hasCachedResult() {
        return cachedResult != null;
    }

    public boolean isDisplayGoodAnswerOnCorrection() {
        return displayGoodAnswerOnCorrection;
    }

    /**
     * Only the adapter's enabled flag decides this, so setInputEnable(false) also makes the
     * exercise report as answered even when no correction has run.
     */
    public boolean isAnswered() {
        return !propositionAdapter.isEnabled();
    }

    public PropositionListView setShuffle(boolean shuffle) {

        this.shuffle = shuffle;
        PropositionAdapter propositionAdapter = this.propositionAdapter;
        // The shuffle flag is passed to setCheckboxMode as it is; the field keeps it even when
        // there is no adapter.
        if (propositionAdapter != null) propositionAdapter.setCheckboxMode(shuffle);

        return this;
    }

    @Override
    public void refresh() {
        propositionAdapter.notifyDataSetChanged();
    }

    public void setChoiceMode(PropositionAdapter.ChoiceMode choiceMode, boolean shuffle) {

        propositionAdapter.setChoiceMode(choiceMode, shuffle, true);
    }

    // Locks the input, colors each proposition by its correction state and caches the result.
    @Override
    public ExerciseView.Correction computeResult() {

        if (cachedResult != null) return cachedResult;

        // No correction is possible without an adapter or an exercise with propositions; in that
        // case nothing is locked and null is returned.
        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // Both listeners are detached before input is disabled, so no state-change callback fires
        // while the correction is being applied; reset() attaches them again.
        detachedStateListener = exerciseStateListener;
        setExerciseStateChangeListener(null);
        propositionAdapter.setOnCheckedChangeListener(null);
        propositionAdapter.setEnabled(false);

        int index = 0;

        List<Qcm.Proposition> properties = exercise.getCorrectAnswers();
        List<Qcm.Proposition> originals = exercise.getAnswers();

        // Rows are paired by position, and the loop stops at the shorter list. For example, with
        // good answers shown, answers [T,F,T] and correct answers [T,T,F] give success, missing
        // and failure colors at indexes 0, 1 and 2.
        for (Qcm.Proposition property : properties) {

            if (originals.size() <= index)
                break;

            final boolean source = originals.get(index).getTruth();
            final boolean target = property.getTruth();

            // When good answers are hidden, a true answer whose correct value is false keeps its
            // current item color. A false answer whose correct value is true falls through to the
            // neutral color instead.
            if (source) {

                if (target) {
                    propositionAdapter.setItemColor(index, answerSuccessColor);

                } else if (isDisplayGoodAnswerOnCorrection()) {
                    propositionAdapter.setItemColor(index, answerFailureColor);
                }

            } else if (isDisplayGoodAnswerOnCorrection() && target) {
                propositionAdapter.setItemColor(index, answerMissingColor);

            } else {
                // Without an adapter text color, the row falls back to the platform
                // tab_indicator_text color.
                if (propositionAdapter.getTextColorOr(0) != 0) {
                    propositionAdapter.setItemColor(index, propositionAdapter.getTextColor());

                } else {
                    propositionAdapter.setItemColor(index, getContext().getResources().getColor(android.R.color.tab_indicator_text));
                }
            }

            index++;
        }

        // The Correction is stored before it is returned, so repeated calls return this same
        // object until reset.
        return cachedResult = new ExerciseView.Correction(exercise);
    }

    @Override
    public boolean onItemViewClick(View view, PropositionAdapter.PropositionHolder propositionHolder, Qcm.Proposition proposition, int index) {

        // An external click listener gets the first chance; if it consumes the click, the built-in
        // image viewer is not opened.
        if (itemClickListener != null && itemClickListener.onItemViewClick(view, propositionHolder, proposition, index))
            return true;

        if (view == propositionHolder.imageView) {
            ImageViewer.show(getContext(), propositionAdapter.getImageLoader(), proposition.getImageUri());
            return true;
        }

        return false;
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionHolder propositionHolder, Qcm.Proposition proposition, int index) {

        if (hasCachedResult()) {

            TextView label = propositionHolder.label;

            // Only an empty label is written, so text already on the label is kept across rebinds.
            if (label != null && TextUtils.isEmpty(label.getText())) {

                propositionHolder.label.setVisibility(View.VISIBLE);
                // -1 is the default when the adapter has no color for this index. A
                // neutral-colored row matches none of the three colors, so its label is made
                // visible but stays empty. Failure and missing both show the same cross.
                int state = propositionAdapter.getItemColor(index, -1);

                if (state == answerFailureColor || state == answerMissingColor)
                    propositionHolder.label.setText("✘");

                else if (state == answerSuccessColor)
                    propositionHolder.label.setText("✔");
            }
        }
    }

    @Override
    public boolean onItemViewLongClick(View view, PropositionAdapter.PropositionHolder propositionHolder, Qcm.Proposition proposition, int index) {

        // Long clicks have no built-in behavior, so they count as handled only if an external
        // listener consumes them.
        return itemLongClickListener != null && itemLongClickListener.onItemViewLongClick(view, propositionHolder, proposition, index);
    }

    public PropositionAdapter getPropositionAdapter() {
        return propositionAdapter;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Every check change reports the whole exercise, not the changed row. computeResult stops
        // these reports by removing this listener from the adapter.
        if (exerciseStateListener != null)
            exerciseStateListener.onExerciseStateChanged(exercise);
    }

    @Override
    public void reset() {

        cachedResult = null;

        // A listener set while the correction was shown takes priority over the detached one; the
        // detached reference is dropped either way.
        if (exerciseStateListener == null)
            setExerciseStateChangeListener(detachedStateListener);
        detachedStateListener = null;

        // Input is not re-enabled here. The adapter stays disabled, and isAnswered stays true,
        // until setInputEnable(true) is called.
        if (propositionAdapter != null)
            propositionAdapter.setOnCheckedChangeListener(this);

        if (exercise != null) {

            exercise.reset();

            if (propositionAdapter != null)
                propositionAdapter.notifyDataSetChanged();

            // The listener is told once after the exercise reset, so it sees the cleared state
            // without waiting for a check change.
            if (exerciseStateListener != null)
                exerciseStateListener.onExerciseStateChanged(exercise);
        }
    }

    /**
     * Colors are read when computeResult runs and compared again in onBindViewHolder, so changing
     * them after a correction stops marks from matching the stored item colors.
     */
    public void setAnswerFailureColorCode(int answerFailureColor) {
        this.answerFailureColor = answerFailureColor;
    }

    public void setAnswerMissingColorCode(int answerMissingColor) {
        this.answerMissingColor = answerMissingColor;
    }

    public void setAnswerSuccessColorCode(int answerSuccessColor) {
        this.answerSuccessColor = answerSuccessColor;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {
        this.displayGoodAnswerOnCorrection = displayGoodAnswerOnCorrection;
    }

    @Override
    public void setExercise(Exercise exercise) {

        this.exercise = exercise;

        // A null exercise leaves the adapter's previous propositions in place, although the
        // exercise field is cleared.
        if (exercise != null && propositionAdapter != null)
            propositionAdapter.setPropositions(exercise.getAnswers());

        RecyclerView.Adapter adapter = getAdapter();

        // If a PropositionAdapter is already attached, refreshing it is enough. Otherwise the own
        // adapter is attached again, replacing whatever adapter was set from outside.
        if (adapter != null && adapter instanceof PropositionAdapter) {

            adapter.notifyDataSetChanged();
            return;
        }

        if (propositionAdapter != null)
            setAdapter(propositionAdapter);
    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener listener) {
        this.exerciseStateListener = listener;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        propositionAdapter.setImageLoader(imageLoader);
    }

    @Override
    public void setInputEnable(boolean value) {
        propositionAdapter.setEnabled(value);
    }

    public void setInputMode(int modeFlags) {
        propositionAdapter.setModeFlags(modeFlags);
    }

    public void setOnItemViewClickListener(PropositionAdapter.ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemViewLongClickListener(PropositionAdapter.ItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public void setTextSize(float textSize) {

        if (propositionAdapter != null) propositionAdapter.setTextSize(textSize);
    }
}
