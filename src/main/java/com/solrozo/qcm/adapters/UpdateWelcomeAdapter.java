/*
 * Supplies the pages of a welcome pager shown after an update: one page when QcmMaker.qpm().list()
 * is empty, two otherwise. The page count is fixed when the adapter is built. getItem builds each
 * PresentationPage on its first request and caches it in the array, so later calls for the same
 * position return the same fragment.
 */
package com.solrozo.qcm.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.pages.PresentationPage;

public class UpdateWelcomeAdapter extends FragmentPagerAdapter {
    /**
     * One slot per page; a null slot means that page has not been built yet.
     */
    Fragment[] pages;
    FragmentManager fm;

    public UpdateWelcomeAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
        // The list is read only here, so if it changes later, getCount still returns the count
        // chosen now.
        pages = new Fragment[QcmMaker.qpm().list().isEmpty() ? 1 : 2];

    }

    @Override
    public Fragment getItem(int position) {
        if (pages[position] == null) {
            PresentationPage page = new PresentationPage();
            switch (position) {
                case 0:
                    page.setIcon(R.drawable.balloon_third);
                    page.setTitle(QcmMaker.getInstance().getString(R.string.title_welcome_new_update));
                    page.setMessage(QcmMaker.getInstance().getString(R.string.message_welcome_new_update));
                    break;
                case 1:
                    page.setIcon(R.drawable.icon_box2);
                    page.setTitle(QcmMaker.getInstance().getString(R.string.title_recover_qpm_install));
                    page.setMessage(QcmMaker.getInstance().getString(R.string.message_recover_qpm_install));
                    break;

            }
            pages[position] = page;
        }
        return pages[position];

    }

    @Override
    public int getCount() {
        return pages.length;
    }

}
