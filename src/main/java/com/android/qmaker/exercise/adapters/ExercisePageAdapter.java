/*
 * Supplies one ExercisePage fragment per exercise to a view pager: exerciseList sets the page
 * count and pages caches fragments by position. pages may hold null gaps, because instantiateItem,
 * getItem and apply pad it with nulls up to the requested index, and getItem or getPage later
 * create the missing fragments through getNewPage. Every setData variant clears the cache before
 * swapping the list. getItemPosition reports POSITION_NONE for fragments no longer cached, so
 * notifyDataSetChanged makes the pager drop them. smartChoiceEnable is fixed at construction and
 * passed to each new page.
 */
package com.android.qmaker.exercise.adapters;

import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.qmaker.exercise.pages.ExercisePage;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;

import java.util.ArrayList;
import java.util.List;

public class ExercisePageAdapter extends FragmentPagerAdapter {

    FragmentManager fm;
    List<Exercise> exerciseList;
    final List<ExercisePage> pages = new ArrayList<>();
    boolean smartChoiceEnable = false;

    public ExercisePageAdapter(FragmentManager fm, List<Exercise> exerciseList, boolean smartChoiceEnable) {
        super(fm);
        this.fm = fm;
        // A null list becomes an empty one so getCount can always call size; setData does not
        // repeat this check.
        this.exerciseList = exerciseList == null ? new ArrayList<Exercise>() : exerciseList;
        this.smartChoiceEnable = smartChoiceEnable;
    }

    public ExercisePageAdapter(Test test, FragmentManager fm) {
        this(fm, test.getExercises(), test.getConfig().isSmartChoiceEnable());
    }

    public void setData(List<Exercise> exercises) {
        setData(exercises, true);
    }

    /**
     * With forceRefresh false, the cache is cleared and the list swapped without notifying, so the
     * pager refreshes only when a later notify happens.
     */
    public void setData(List<Exercise> exercises, boolean forceRefresh) {
        pages.clear();
        this.exerciseList = exercises;
        if (forceRefresh)
            notifyDataSetChanged();
    }

    public List<Exercise> getData() {
        return exerciseList;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        try {
            // FragmentPagerAdapter may hand back an existing fragment from the FragmentManager
            // without calling getItem, so the result is written back into pages to keep the cache
            // in step; with two cached pages and position 4, indexes 2 and 3 get null and the page
            // lands at 4.
            Object pageObject = super.instantiateItem(container, position);

            if (pages.size() > position)
                pages.set(position, (ExercisePage) pageObject);
            else {
                for (int i = pages.size(); i < position; i++) pages.add(null);
                pages.add((ExercisePage) pageObject);
            }

            return pageObject;
        } catch (Exception e) {
            // On failure the cached page at that position is returned instead of a new one.
            e.printStackTrace();
            Log.e("EditorAdapter", "error:instantiateItem:" + position);
            return pages.get(position);
        }
    }

    public void setData(Test test) {
        setData(test.getExercises());
    }

    public void setData(Test test, boolean forceRefresh) {
        setData(test.getExercises(), forceRefresh);
    }

    @Override
    public Fragment getItem(int position) {

        // A cached non-null page is reused and a null gap is filled in place; beyond the end, each
        // missing index up to position gets a fresh page, so with one cached page and position 3,
        // pages 1, 2 and 3 are created.
        if (pages.size() > position) {
            if (pages.get(position) != null)
                return pages.get(position);
            pages.set(position, getNewPage(position, smartChoiceEnable));
        } else {
            for (int i = pages.size(); i <= position; i++)
                pages.add(getNewPage(i, smartChoiceEnable));
        }
        return pages.get(position);
    }

    /**
     * Overridable factory, so subclasses can supply another ExercisePage type for every new page.
     */
    protected ExercisePage getNewPage(int position, boolean smartChoiceEnable) {
        return ExercisePage.newInstance(position, smartChoiceEnable);
    }

    @Override
    public int getCount() {
        return exerciseList.size();
    }

    /**
     * Returns null for negative positions and for positions past the cache without creating
     * anything; only a null gap inside the cache triggers creation through getItem.
     */
    public ExercisePage getPage(int position) {
        if (position < 0)
            return null;
        if (pages.size() > position) {
            ExercisePage exercisePage = pages.get(position);
            if (exercisePage == null)
                exercisePage = (ExercisePage) getItem(position);
            return exercisePage;
        }

        return null;
    }

    public void clear(ViewGroup container) {
        // Notifying once with an empty list makes every page report POSITION_NONE so the pager
        // removes them all, then the original list is restored and the second notify builds fresh
        // pages.
        final List<Exercise> lastExerciseList = exerciseList;
        exerciseList = new ArrayList<>();
        pages.clear();
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        exerciseList = lastExerciseList;
        try {
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void remove(ViewGroup container, int position) {

        // Out-of-range positions, including -1 from indexOf for an exercise not in the list, skip
        // removal but still trigger a refresh.
        if (position >= 0 && position < getCount()) {
            ExercisePage page = position < pages.size() ? pages.get(position) : null;
            if (page != null)
                destroyItem(container, position, page);
            exerciseList.remove(position);
            if (position < pages.size())
                pages.remove(position);

        }
        notifyDataSetChanged();
    }


    public void remove(ViewGroup container, Exercise exercise) {
        remove(container, exerciseList.indexOf(exercise));
    }

    @Override
    public int getItemPosition(Object object) {
        // The position comes from the cache index, so fragments shifted by remove or apply report
        // their new slot and uncached fragments are removed.
        int index = pages.indexOf(object);
        return index < 0 ? POSITION_NONE : index;

    }

    @Override
    public long getItemId(int position) {
        // Item ids come from the exercise's hashCode, so FragmentPagerAdapter tags and reuses
        // fragments by exercise rather than by slot.
        return exerciseList.get(position).hashCode();
    }

    /**
     * store a new exercise
     *
     * @param exercise
     * @param fragment
     */
    public void apply(int position, Exercise exercise, ExercisePage fragment) {

        // Pads pages with nulls up to position, then inserts the fragment there, shifting later
        // pages right, and inserts the exercise at the same index so both lists stay aligned.
        for (int i = pages.size(); i < position; i++) pages.add(null);
        pages.add(position, fragment);

        exerciseList.add(position, exercise);
        notifyDataSetChanged();
    }

    public Exercise getData(int position) {
        return exerciseList.get(position);
    }
}
