/*
 * A RecyclerView that accepts every exercise view call and keeps nothing from it. Setting the
 * exercise, the listener, input state or display options has no effect, and getExerciseState
 * returns null, so no correction ever comes from this view.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;

public class NoOpExerciseRecycleView extends RecyclerView implements exercise.ExerciseView {
    public NoOpExerciseRecycleView(Context context) {
        // Both shorter constructors pass defaults through: a null attribute set, then a zero
        // default style attribute. The last one reaches RecyclerView.
        this(context, null);
    }

    public NoOpExerciseRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NoOpExerciseRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void clearInput() {

    }



    @Override
    public Correction getExerciseState() {
        // Null, as when ExercisePropositionView has nothing to grade.
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswerOnCorrection) {

    }

    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void setExerciseStateChangeListener(exercise.ExerciseStateListener exerciseStateChangeListener) {

    }

    @Override
    public void setInputEnable(boolean inputEnable) {

    }

}
