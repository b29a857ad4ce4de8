/*
 * Stub view that satisfies both ExerciseView and ExerciseBoard with no behaviour: every setter
 * ignores its argument, prepare and reset do nothing, and correct returns null.
 */
package com.android.quasatro.core.uis.views;

import android.content.Context;
import android.widget.LinearLayout;

import exercise.ExerciseBoard;
import exercise.ExerciseStateListener;
import exercise.ExerciseView;
import com.quasatro.core.entities.Exercise;

public class EmptyExerciseView extends LinearLayout implements ExerciseView, ExerciseBoard {
    public EmptyExerciseView(Context context) {
        super(context);
    }


    @Override
    public void setExerciseStateChangeListener(ExerciseStateListener listener) {

    }

    @Override
    public void setInputEnable(boolean enable) {

    }

    @Override
    public void setDisplayGoodAnswerOnCorrection(boolean display) {

    }

    @Override
    public void setExercise(Exercise exercise) {

    }

    @Override
    public void prepare() {

    }

    @Override
    public Correction correct() {
        // Returns null instead of a Correction, so code that calls correct on this view has to
        // handle a null result.
        return null;
    }

    @Override
    public void reset() {

    }

    @Override
    public void setTextSize(float sizeInPixels) {

    }
}
