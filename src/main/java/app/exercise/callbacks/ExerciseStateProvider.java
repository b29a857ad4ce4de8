/*
 * Supplies the exercise state, typed as the activity's ThemeStyle.
 */
package app.exercise.callbacks;

import com.android.qmaker.exercise.activities.ExerciseActivity;

public interface ExerciseStateProvider {
    ExerciseActivity.ThemeStyle getExerciseState();
}
