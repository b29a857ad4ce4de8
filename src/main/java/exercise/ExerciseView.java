package exercise;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.utils.Rating;

import common.Overrides;

/**
 * The answer area of an exercise page. Views name the correction step differently (correct,
 * computeResult, applyCorrection, getExerciseState); getCorrection answers with whichever one the
 * view implements, the most specific name first.
 */
public interface ExerciseView {
    String[] CORRECT = {"correct", "computeResult", "applyCorrection", "getExerciseState"};

    void setExercise(Exercise exercise);

    void setExerciseStateChangeListener(ExerciseStateListener listener);

    void setInputEnable(boolean enable);

    void setDisplayGoodAnswerOnCorrection(boolean display);

    void reset();

    default void prepare() {
    }

    default void refresh() {
    }

    default void refreshLayout() {
    }

    default void clearInput() {
    }

    default Correction getCorrection() {
        return (Correction) Overrides.call(this, ExerciseView.class, CORRECT, new Class[0], new Object[0], null);
    }

    default Correction correct() {
        return getCorrection();
    }

    default Correction computeResult() {
        return getCorrection();
    }

    default Correction applyCorrection() {
        return getCorrection();
    }

    default Correction getExerciseState() {
        return getCorrection();
    }

    /**
     * The outcome of correcting an exercise: how many expected answers were found.
     */
    class Correction {
        final Exercise exercise;
        final Rating rating;

        public Correction(Exercise exercise) {
            this.exercise = exercise;
            this.rating = exercise != null ? exercise.rate() : null;
        }

        public Exercise getExercise() {
            return exercise;
        }

        public Rating getRating() {
            return rating;
        }

        public int getCorrectCount() {
            return rating != null ? rating.getSuccessCount() : 0;
        }

        public int getTotal() {
            return rating != null ? rating.getExpectedSuccessCount() : 0;
        }
    }
}
