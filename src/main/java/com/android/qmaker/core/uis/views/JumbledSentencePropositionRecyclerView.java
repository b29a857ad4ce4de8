/*
 * Implements the ExerciseHandler contract with empty bodies: setExercise, reset, refresh,
 * setInputEnable and both setters leave the view unchanged. Callers grading through this view
 * always get null from correct(). Otherwise it behaves as a plain RecyclerView.
 */
package com.android.qmaker.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.interfaces.ExerciseHandler;
import com.android.quasatro.core.interfaces.ExerciseStateChangeListener;
import com.quasatro.core.entities.Exercise;

public class JumbledSentencePropositionRecyclerView extends RecyclerView implements ExerciseHandler {

    public JumbledSentencePropositionRecyclerView(Context context) {
        this(context, null);
    }

    public JumbledSentencePropositionRecyclerView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public JumbledSentencePropositionRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The exercise is not stored, so no later call can see it.
     */
    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void reset() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }

    @Override
    public void setExerciseStateChangeListener(ExerciseStateChangeListener listener) {

    }

    /**
     * Callers must handle null here, just as they must when FillInBlankPropositionRecyclerView
     * finds nothing to grade.
     */
    @Override
    public CorrectionResult correct() {
        return null;
    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean bool) {

    }
}
