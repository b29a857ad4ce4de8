/*
 * Shows an exercise's propositions as a checkbox list and colors them both while the user checks
 * and when the answer is corrected. The view registers itself as the adapter's check listener, so
 * each check recolors that row, and the adapter's text-color hook paints answer colors as row
 * backgrounds. correct() disables input, compares given and expected truth by position and applies
 * colors at once or after a suspense delay, caching the Correction. reset() bumps a generation
 * counter so color runnables queued before it do nothing.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.adapter.PropositionAdapter;
import exercise.ExerciseView.Correction;
import resources.ColorIds;
import resources.LayoutIds;
import com.quasatro.core.entities.Qcm.Proposition;

import java.util.List;

public class QuizPropositionView extends PropositionListView implements PropositionAdapter.CheckListener {

    int selectedColor;

    int multipleSelectionColor;

    int partialSuccessColor;

    /**
     * Last runnable built by correct(); overwritten for each position.
     */
    Runnable pendingAnimation;

    /**
     * Bumped by reset(); each color runnable captures the value when created and runs only if it
     * still matches.
     */
    int correctionGeneration;

    /**
     * When true and the adapter is not in checkbox mode, a new check first clears the other rows'
     * colors.
     */
    boolean smartInputEnabled = true;

    /**
     * Delay in ms before correction colors appear for treated exercises; zero or less colors at
     * once.
     */
    int displayCorrectionDuration = 200;

    public QuizPropositionView(Context context) {
        this(context, null);
    }

    public QuizPropositionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QuizPropositionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Default palette; calling these setters after construction overrides it.
        setAnswerSuccessColorCode(getContext().getResources().getColor(ColorIds.colorSuccess));
        setAnswerFailureColorCode(getContext().getResources().getColor(ColorIds.colorFailure));
        setSingleAnswerSelectionColorCode(Color.BLACK);
        setMultipleAnswerSelectionColorCode(getContext().getResources().getColor(ColorIds.colorSelection));
        setPartialSuccessColorCode(getContext().getResources().getColor(ColorIds.colorSelection));

    }


    /**
     * given is the user's check and expected the truth. Checked and right gives success, checked and wrong
     * gives failure. A missed item gets answerMissingColor only when good answers are displayed,
     * otherwise the text color.
     */
    private Runnable createColorRunnable(final int i, final boolean given, final boolean expected) {
        // Example: correct() builds a runnable at generation 3, reset() then makes it 4, so the
        // delayed run returns without coloring.
        final int generation = correctionGeneration;
        return new Runnable() {

            @Override
            public void run() {
                if (generation != correctionGeneration)
                    return;

                if (given) {

                    if (expected)
                        propositionAdapter.setItemColor(i, answerSuccessColor);
                    else
                        propositionAdapter.setItemColor(i, answerFailureColor);
                } else {
                    if (isDisplayGoodAnswerOnCorrection() && expected)
                        propositionAdapter.setItemColor(i, answerMissingColor);
                    else
                        propositionAdapter.setItemColor(i, propositionAdapter.getTextColor());
                }
            }
        };
    }

    @Override
    protected PropositionAdapter createPropositionAdapter() {
        PropositionAdapter adapter = new PropositionAdapter(LayoutIds.quizProposition) {
            @Override
            protected void setTextColor(PropositionHolder holder, int position, int color) {

                // Casts the label's parent to LinearLayout, so item layouts must nest the label
                // directly in one.
                LinearLayout linearLayout = (LinearLayout) holder.label.getParent();
                int color_;
                // Any color other than the adapter text color becomes the row background with the
                // label in colorText; the text color itself restores a white background and uses
                // the adapter's text color, or the platform tab_indicator_text color when
                // getTextColorOr(0) reports 0.
                if (color != getTextColor()) {
                    linearLayout.setBackgroundColor(color);
                    holder.label.setTextColor((getContext().getResources().getColor(ColorIds.colorText)));
                } else {
                    color_ = propositionAdapter.getTextColorOr(0) != 0 ? propositionAdapter.getTextColor() : getContext().getResources().getColor(android.R.color.tab_indicator_text);
                    holder.label.setTextColor(color_);
                    linearLayout.setBackgroundColor(Color.WHITE);
                }
            }

            @Override
            protected void onPropositionUpdated(List items, Proposition updated, int position) {
                Log.d("QuizPropositionView", "proposition_changed");
            }

            @Override
            protected void onCheckChanged(PropositionHolder holder, int position, CompoundButton button, boolean isChecked) {
                Log.d("QuizPropositionView", "proposition_checked");
            }
        };

        adapter.setHideEmptyLabels(true);
        // Checkbox mode lets several rows be checked; onChecked then picks multipleSelectionColor.
        adapter.setCheckboxMode(true);
        adapter.setChoiceMode(PropositionAdapter.ChoiceMode.NONE);
        adapter.setCheckListener(this);
        return adapter;
    }

    @Override
    public Correction correct() {
        if (cachedResult != null)
            return cachedResult;

        if (propositionAdapter == null || exercise == null || !exercise.hasProposition())
            return null;

        // The listener is saved and cleared, check callbacks unhooked and the adapter disabled
        // before coloring, so correction changes don't reach the listener and answers can't be
        // changed.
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
            // Pairs the lists by index and stops at the shorter one.
            if (answers.size() <= i)
                break;

            expected = corrected.getTruth();
            given = answers.get(i).getTruth();
            if (given)
                propositionAdapter.setItemColor(i, Color.BLACK);

            pendingAnimation = createColorRunnable(i, given, expected);
            // Treated exercises with a positive duration reveal colors after
            // displayCorrectionDuration ms, 200 by default; otherwise each runnable runs now.
            if (exercise.isTreated() && displayCorrectionDuration > 0)
                postDelayed(pendingAnimation, displayCorrectionDuration);
            else
                pendingAnimation.run();

            i++;
        }

        return cachedResult = new Correction(exercise);
    }

    @Override
    public void onBindViewHolder(PropositionAdapter.PropositionHolder holder, Proposition item, int position) {
    }

    @Override
    public void onChecked(PropositionAdapter.PropositionHolder holder, Proposition proposition, int index) {

        // Outside checkbox mode this acts as single choice: earlier highlights are cleared before
        // the new one is set.
        if (!propositionAdapter.isCheckboxMode() && smartInputEnabled)
            propositionAdapter.clearItemColors();


        // Checked rows get multipleSelectionColor in checkbox mode and selectedColor otherwise;
        // unchecked rows return to the text color.
        propositionAdapter.putItemColor(index, proposition.getTruth() ? (propositionAdapter.isCheckboxMode() ? multipleSelectionColor : selectedColor) : propositionAdapter.getTextColor(), true);
    }


    public List<Integer> getSelectedIndexes() {
        return propositionAdapter.getCheckedIndices();
    }

    public List<Proposition> getSelectedPropositions() {
        return propositionAdapter.getCheckedPropositions();
    }

    public void setMultipleAnswerSelectionColorCode(int multipleSelectionColor) {
        this.multipleSelectionColor = multipleSelectionColor;
    }

    public void setSingleAnswerSelectionColorCode(int color) {
        selectedColor = color;
    }

    @Override
    public void reset() {
        // Incremented before clearing, so correction runnables still posted become no-ops and
        // can't recolor the cleared list.
        correctionGeneration++;
        if (propositionAdapter != null)
            propositionAdapter.clearItemColorsAndRefresh(false);
        super.reset();
    }

    public void setSmartInputEnable(boolean enable) {
        smartInputEnabled = enable;
    }

    public void setPartialSuccessColorCode(int partialSuccessColor) {
        this.partialSuccessColor = partialSuccessColor;
    }

    /**
     * Sets displayCorrectionDuration; 0 removes the delay.
     */
    public void setDisplayCorrectionSuspenseDuration(int suspenseDuration) {
        this.displayCorrectionDuration = suspenseDuration;
    }
}
