package app.exercise.callbacks;

import common.ExerciserHolder;

/**
 * Décide si l'élément {@link common.ExerciserHolder}
 * correspond à une certaine condition.
 */

public interface SheetFilter {
    /**
     * Has a single method, so a lambda can supply the condition.
     */
    boolean accepts(ExerciserHolder holder);
}
