/*
 * Notified with the Exercise whose state changed.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.Exercise;

public interface ExerciseStateChangeListener
{
    void onExerciseStateChanged(Exercise exercise);
}
