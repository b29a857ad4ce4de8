/*
 * Exposes a held Exercise along with correct() and reset() operations.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;

public interface ExerciseHolder
{
    Exercise getExercise();

    void correct();

    void reset();
}
