/*
 * Supplies the two tab pages of a ViewPager: page 0 shows a QcmPackagesFragment and page 1 a
 * ProjectListFragment, each created once and kept in a field. instantiateItem refreshes those
 * fields from the fragment the base FragmentPagerAdapter actually returns. It then calls the
 * onFragmentInstantiated hook, which subclasses may override.
 */
package ui.lists;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;

import app.zalmerel.ProjectListFragment;
import app.zalmerel.QcmPackagesFragment;
import app.resid.ResourceIds;

/**
 * A pager adapter that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    Context context;
    FragmentManager fragmentManagerRef;
    ProjectListFragment eventsFragment;
    QcmPackagesFragment infoFragment;
    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        fragmentManagerRef = fm;

        this.context = context;
    }

    public SectionsPagerAdapter(FragmentActivity context) {
        this(context, context.getSupportFragmentManager());
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        switch (position){
            case 1:
                return getEventsFragment();
            // Any position other than 1, including out-of-range ones, yields the packages
            // fragment.
            default:
                return getInfoFragment();
        }

    }

    /**
     * Returns the page's fragment only when it is an instance of fragClass, and null otherwise.
     * The lookup goes through getItem, so it may create the fragment.
     */
    public  Object getFragmentAt(int position, Class fragClass){
        Object frag = getItem(position);
        if(fragClass.isAssignableFrom(frag.getClass())){
            return frag;
        }

        return null;
    }

    public ProjectListFragment getEventsFragment() {
        if(eventsFragment == null){
            eventsFragment = ProjectListFragment.newInstance();
        }
        return eventsFragment;
    }

    public QcmPackagesFragment getInfoFragment() {
        if(infoFragment == null){
            infoFragment = QcmPackagesFragment.newInstance();
        }
        return infoFragment;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles exist for positions 2 and 3 although getCount reports two pages. Any other
        // position falls back to the packages title.
        switch (position) {
            case 0:
                return context.getString(ResourceIds.tabPackages);
            case 1:
                return context.getString(ResourceIds.tabProjects);
            case 2:
                return context.getString(ResourceIds.tabThird);
            case 3:
                return context.getString(ResourceIds.tabFourth);
        }
        return context.getString(ResourceIds.tabPackages);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // FragmentPagerAdapter reuses a fragment the FragmentManager already holds for the page,
        // such as after the activity is recreated, instead of calling getItem. Updating the fields
        // here keeps them pointing at the fragment actually shown.
        Object obj = super.instantiateItem(container, position);
        if(obj != null && obj instanceof Fragment){
            Fragment frag = (Fragment)obj;
            if(frag instanceof ProjectListFragment){
                eventsFragment = (ProjectListFragment) frag;
            }
            if(frag instanceof QcmPackagesFragment){
                infoFragment = (QcmPackagesFragment) frag;
            }

            onFragmentInstantiated(container, frag, position);

        }
        return obj;
    }

    /**
     * Empty hook that runs after each page fragment has been instantiated and stored.
     */
    protected void onFragmentInstantiated(ViewGroup container, Fragment fragment, int position){

    }
}
