/*
 * Reuses ExercisePageAdapter's page caching and list handling unchanged, and only swaps the kind
 * of page created so that each exercise is shown as a QuizPage.
 */
package com.android.qmaker.exercise.adapters;

import androidx.fragment.app.FragmentManager;

import com.android.qmaker.exercise.pages.ExercisePage;
import com.android.qmaker.exercise.pages.QuizPage;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;

import java.util.List;

public class QuizPageAdapter extends ExercisePageAdapter {
    public QuizPageAdapter(Test test, FragmentManager fm) {
        super(test, fm);
    }

    public QuizPageAdapter(FragmentManager fm, List<Exercise> exerciseList, boolean smartChoiceEnable) {
        super(fm, exerciseList, smartChoiceEnable);
    }

    /**
     * Called by the base adapter whenever a cache slot needs a new page.
     */
    @Override
    protected ExercisePage getNewPage(int position, boolean smartChoiceEnable) {
        return QuizPage.newInstance(position, smartChoiceEnable);
    }
}
