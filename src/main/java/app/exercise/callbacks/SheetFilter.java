package app.exercise.callbacks;

import holders.ExerciseHolder;

/**
 * Décide si l'élément {@link holders.ExerciseHolder}
 * correspond à une certaine condition.
 */

public interface SheetFilter {
    /**
     * Has a single method, so a lambda can supply the condition.
     */
    boolean accepts(ExerciseHolder holder);
}
