package exercise;

import com.quasatro.core.entities.Exercise;

/**
 * Told by an exercise view each time the user changes the answers of its exercise.
 */
public interface ExerciseStateListener {
    void onExerciseChanged(Exercise exercise);

    default void onExerciseStateChanged(Exercise exercise) {
        onExerciseChanged(exercise);
    }

    default void onStateChanged(Exercise exercise) {
        onExerciseChanged(exercise);
    }

    default void onExerciseUpdated(Exercise exercise) {
        onExerciseChanged(exercise);
    }
}
