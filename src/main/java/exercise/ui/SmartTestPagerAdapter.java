/*
 * Works like TestPagerAdapter but builds each page as a QuizPageFragment, because the parent's
 * caching calls this createFragment. The page index is not passed to these fragments.
 */
package exercise.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;

import app.page.ExercisePageFragment;
import app.page.QuizPageFragment;

import com.quasatro.core.entities.Test;

public class SmartTestPagerAdapter extends TestPagerAdapter {

    public SmartTestPagerAdapter(@NonNull Test test, @NonNull FragmentManager fm) {
        super(test, fm);
    }

    @Override
    protected ExercisePageFragment createFragment(int position, boolean smartChoiceEnabled) {
        return QuizPageFragment.newInstance(position, smartChoiceEnabled);
    }
}
