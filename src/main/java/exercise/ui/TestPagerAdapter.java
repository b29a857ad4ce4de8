/*
 * Backs a fragment pager with one ExercisePageFragment per exercise. It keeps its own list of
 * fragments indexed by page position, filled both by getItem and by instantiateItem.
 * getItemPosition answers from that list, so clearing it makes the pager drop all current pages.
 * reloadItems relies on this: it shows an empty list, then the real one again, to force every page
 * to be rebuilt.
 */
package exercise.ui;

import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.page.ExercisePageFragment;

import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Test;

import java.util.ArrayList;
import java.util.List;

public class TestPagerAdapter extends FragmentPagerAdapter {

    FragmentManager fragmentManager;
    List exercises;
    /**
     * Indexed by page position. A slot can hold null when instantiateItem has to pad the list to
     * reach a higher position.
     */
    final List cachedFragments;
    boolean smartChoiceEnabled;
    Integer pageIndex;

    public TestPagerAdapter(Test test, androidx.fragment.app.FragmentManager fm) {
        // Takes the exercises and the smart choice flag from the test and its config; pageIndex
        // starts as null.
        this(fm, test.getExercises(), test.getConfig().isSmartChoiceEnable(), null);
    }

    public TestPagerAdapter(androidx.fragment.app.FragmentManager fm, List exercises, boolean smartChoiceEnabled, Integer pageIndex) {
        super(fm);
        cachedFragments = new ArrayList();
        this.fragmentManager = fm;
        // A null list becomes empty, so getCount returns 0 instead of failing.
        this.exercises = exercises != null ? exercises : new ArrayList();
        this.smartChoiceEnabled = smartChoiceEnabled;
        this.pageIndex = pageIndex;
    }

    @Override
    public int getCount() {
        return exercises.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // A fragment not in the cache reports POSITION_NONE, which makes the pager remove it on
        // the next notifyDataSetChanged.
        int pos = cachedFragments.indexOf(object);
        return pos < 0 ? POSITION_NONE : pos;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        try {
            // The base class may return a fragment already held by the FragmentManager rather than
            // one from getItem, so the cache is updated with whatever comes back.
            ExercisePageFragment fragment = (ExercisePageFragment) super.instantiateItem(container, position);
            if (cachedFragments.size() > position) {
                cachedFragments.set(position, fragment);
            } else {
                // Pads with nulls up to the target: with a cache size of 2 and position 4, slots 2
                // and 3 become null and the fragment goes into slot 4.
                for (int i = cachedFragments.size(); i < position; i++) {
                    cachedFragments.add(null);
                }
                cachedFragments.add(fragment);
            }
            return fragment;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("EditorAdapter", "error:instantiateItem:" + position);
            return cachedFragments.get(position);
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        if (cachedFragments.size() > position) {
            if (cachedFragments.get(position) != null)
                return (Fragment) cachedFragments.get(position);
            else cachedFragments.set(position, createFragment(position, smartChoiceEnabled));
        } else {
            // Creates every missing slot up to the requested one: with a cache size of 1 and
            // position 3, fragments are made for 1, 2 and 3.
            for (int i = cachedFragments.size(); i <= position; i++)
                cachedFragments.add(createFragment(i, smartChoiceEnabled));
        }
        return (Fragment) cachedFragments.get(position);
    }


    @Override
    public long getItemId(int position) {
        // FragmentPagerAdapter uses this id to tag and find its fragments, so a page's fragment
        // follows the exercise's hash code rather than its position.
        return ((Exercise) exercises.get(position)).hashCode();
    }

   public void reloadItems(ViewGroup container) {
        List items = exercises;
        // While the list is empty and the cache is cleared, the first notify reports zero pages
        // and POSITION_NONE for every old fragment. Restoring the list and notifying again then
        // builds every page fresh.
        exercises = new ArrayList();
        cachedFragments.clear();
        try {
            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        exercises = items;
        try {
            notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public ExercisePageFragment getCachedFragment(int position) {
        // Returns null for a negative position or one beyond the cache. A null slot inside the
        // cache is filled through getItem.
        if (position < 0) return null;
        ExercisePageFragment fragment = null;
        if (cachedFragments.size() > position) {
            fragment = (ExercisePageFragment) cachedFragments.get(position);
            if (fragment == null)
                fragment = (ExercisePageFragment) getItem(position);
        }
        return fragment;
    }

    protected ExercisePageFragment createFragment(int position, boolean smartChoiceEnabled) {
        // pageIndex is read when a fragment is created, so setPageIndex affects only fragments
        // made after the call.
        return ExercisePageFragment.newInstance(position, smartChoiceEnabled, pageIndex);
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }
}
