/*
 * Applies an operation to a holder and its copy sheet, returning any object.
 */
package app.exercise.callbacks;

import common.ExerciserHolder;

import com.quasatro.core.entities.CopySheet;

public interface SheetProcessor {
    Object apply(ExerciserHolder holder, CopySheet sheet);
}
