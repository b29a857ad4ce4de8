package app.exercise.callbacks;

import holders.ExerciseHolder;

import com.quasatro.core.entities.CopySheet;

public interface SheetProcessor {
    /**
     * Receives a holder and a copy sheet and returns an untyped Object.
     */
    Object apply(ExerciseHolder holder, CopySheet sheet);
}
