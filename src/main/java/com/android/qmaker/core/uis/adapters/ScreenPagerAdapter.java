/*
 * Adapts a set of fragments for a pager by passing the fragment manager and an optional array or
 * list of fragments straight to the PagerAdapter base class, adding no behaviour of its own.
 */
package com.android.qmaker.core.uis.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import istat.android.freedev.pagers.adapters.PagerAdapter;

import java.util.List;

public class ScreenPagerAdapter extends PagerAdapter {
    public ScreenPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    public ScreenPagerAdapter(FragmentManager fragmentManager, Fragment... fragments) {
        super(fragmentManager, fragments);
    }

    public ScreenPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager, fragments);
    }
}
