/*
 * Extends PropositionHandler for one Exercise. The handler is given the exercise, a state listener
 * and a flag for showing good answers, and correct() returns a CorrectionResult that wraps the
 * exercise's sheet.
 */
package com.android.quasatro.core.interfaces;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;

public interface ExerciseHandler extends PropositionHandler
{
    void setDisplayGoodAnswerOnCorrection(boolean displayGoodAnswer);

    void setExercise(Exercise exercise);

    void setExerciseStateChangeListener(ExerciseStateChangeListener exerciseStateChangeListener);

    CorrectionResult correct();

    /**
     * Captures the exercise's sheet once, at construction. The success, maximum-success and
     * failure counts are then read from that sheet's extras under fixed keys, so they reflect
     * whatever was stored there. The proposition count comes from the sheet itself.
     */
    class CorrectionResult
    {
        public final CopySheet.Sheet sheet;

        public CorrectionResult(Exercise exercise)
        {
            this.sheet = exercise.getSheet();
        }

        public CopySheet.Sheet getSheet()
        {
            return sheet;
        }

        public int getSuccessCount()
        {
            return ((int) sheet.getExtra("quasatro_result_success_count"));
        }

        public int getMaxSuccessCount()
        {
            return ((int) sheet.getExtra("quasatro_result_max_success_count"));
        }

        public int getFailedCount()
        {
            return ((int) sheet.getExtra("quasatro_result_failure_count"));
        }

        public int getPropositionCount()
        {
            return sheet.getPropositionCount();
        }
    }
}
