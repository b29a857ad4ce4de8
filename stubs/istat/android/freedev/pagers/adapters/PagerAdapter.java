package istat.android.freedev.pagers.adapters;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import istat.android.freedev.pagers.pages.Page;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for the freedev pagers' PagerAdapter: a FragmentPagerAdapter over a list of fragments,
 * titled by the pages' titles.
 */
public class PagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments = new ArrayList<>();

    public PagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    public PagerAdapter(FragmentManager fragmentManager, Fragment... fragments) {
        this(fragmentManager, Arrays.asList(fragments));
    }

    public PagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        this(fragmentManager);
        if (fragments != null) this.fragments.addAll(fragments);
    }

    public void addPage(Fragment fragment) {
        fragments.add(fragment);
        notifyDataSetChanged();
    }

    public List<Fragment> getPages() {
        return fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        Fragment f = fragments.get(position);
        return f instanceof Page ? ((Page) f).getTitle() : null;
    }
}
