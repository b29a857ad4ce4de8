/*
 * Supplies the two fragment pages of the My Space pager: the storage file page at position 0 and
 * the project page at position 1. Each page is created once through newPage and cached.
 * instantiateItem also records any page the FragmentManager hands back, so the cached references
 * point at the fragments really attached. getItem(position, Class) and getUpdatable give typed
 * access to those same instances.
 */
package com.solrozo.qcm.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.android.quasatro.core.interfaces.AutoUpdatable;
import com.solrozo.qcm.R;
import com.solrozo.qcm.pages.ProjectQcmPage;
import com.solrozo.qcm.pages.StorageQcmFilePage;

public class MySpacePageAdapter extends FragmentPagerAdapter {
    FragmentManager fm;
    Context context;
    ProjectQcmPage projectQcmPage;
    StorageQcmFilePage storageQcmFilePage;

    public MySpacePageAdapter(FragmentActivity activity) {
        this(activity,activity.getSupportFragmentManager());
    }

    public MySpacePageAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.fm=fm;
        this.context=context;
    }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object object=super.instantiateItem(container, position);
        // FragmentPagerAdapter reuses a fragment already in the FragmentManager, for example after
        // recreation. Storing it here keeps the getters from building a second, detached page.
        if(object!=null && object instanceof Fragment){
            Fragment fragment= (Fragment) object;
            if(fragment instanceof ProjectQcmPage) projectQcmPage = ((ProjectQcmPage)fragment);
            if(fragment instanceof StorageQcmFilePage) storageQcmFilePage = ((StorageQcmFilePage)fragment);
        }
        return object;
    }

    @Override
    public Fragment getItem(int position) {
        // Every position other than 1, out-of-range ones included, yields the storage page.
        switch (position){
            case 1: return getProjectQcmPage();
            case 0:
            default: return getStorageQcmFilePage();
        }

    }

    /**
     * Returns null when the page is not of the requested type. For example, getItem(1,
     * ProjectQcmPage.class) gives the project page, while getItem(0, ProjectQcmPage.class) gives
     * null. The page is created if it does not exist yet.
     */
    public  <T>  T getItem(int position,Class<T> classOfMatch){
        Fragment fragment = getItem(position);
        if(classOfMatch.isAssignableFrom(fragment.getClass())){
            return (T) fragment;
        }
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        switch (position){
            case 3: return context.getString(R.string.title_last_published);
            case 2: return context.getString(R.string.title_my_installables);
            case 1: return context.getString(R.string.title_my_creations);
            case 0:
            default: return context.getString(R.string.title_my_questionnaires);
        }

    }

    public ProjectQcmPage getProjectQcmPage() {
        if(projectQcmPage==null){
            projectQcmPage = ProjectQcmPage.newPage();
        }
        return projectQcmPage;
    }

    public StorageQcmFilePage getStorageQcmFilePage() {
        if(storageQcmFilePage == null){
            storageQcmFilePage = StorageQcmFilePage.newPage();
        }
        return storageQcmFilePage;
    }

    public AutoUpdatable getUpdatable(int position){

        // The cast throws if the page at that position does not implement AutoUpdatable.
        return  (AutoUpdatable) getItem(position);
    }

    @Override
    public int getCount() {
        // Only two pages exist, so only positions 0 and 1 reach getItem and getPageTitle from the
        // pager.
        return 2;
    }
}
