package app.exercise.callbacks;

import com.android.quasatro.exercise.activities.ExerciseActivity;

public interface ExerciseViewProvider {
    /**
     * Returns ExerciseActivity.ExerciseSettings, not a view object.
     */
    ExerciseActivity.ExerciseSettings getExerciseView();
}
