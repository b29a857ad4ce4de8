/*
 * Supplies the exercise found at a given index.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;

public interface ExerciseProvider {
    Exercise getExercise(int index);
}
