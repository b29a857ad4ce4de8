/*
 * A RecyclerView that fulfils the exercise view contract while ignoring every call it receives.
 * Input, exercise, listener and display settings are discarded, and getExerciseState returns null,
 * so a caller holding this view never gets a correction from it.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

import com.quasatro.core.entities.Exercise;

public class EmptyExerciseRecycleView extends RecyclerView implements exercise.ExerciseView {
    public EmptyExerciseRecycleView(Context context) {
        // The shorter constructors pass a null attribute set and a zero default style attribute
        // down to the three-argument form, which hands them to RecyclerView.
        this(context, null);
    }

    public EmptyExerciseRecycleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyExerciseRecycleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void clearInput() {

    }



    @Override
    public Correction getExerciseState() {
        // Null is also what ExercisePropositionView reports when it has nothing to grade.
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
