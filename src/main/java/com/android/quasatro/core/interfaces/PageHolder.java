/*
 * Exposes the current page index, the page count and the Fragment at a position.
 */
package com.android.quasatro.core.interfaces;

import androidx.fragment.app.Fragment;

public interface PageHolder
{
    int getCurrentPageIndex();

    int getPageCount();

    <T extends Fragment> Fragment getPage(int position);
}
