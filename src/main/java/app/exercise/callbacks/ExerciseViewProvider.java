/*
 * Supplies the exercise view, typed as the activity's ExerciseSettings.
 */
package app.exercise.callbacks;

import com.android.qmaker.exercise.activities.ExerciseActivity;

public interface ExerciseViewProvider {
    ExerciseActivity.ExerciseSettings getExerciseView();
}
