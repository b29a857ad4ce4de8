/*
 * Shows a welcome pager with one or two pages, depending on whether the memory engine holds any
 * packages, and leaves either for the home screen or for the migration screen. The adapter sets
 * its page count once, when it is built. onPageSelected uses that count for the dot row and the
 * button labels, so both buttons change meaning on the last page of a two-page pager. Page changes
 * reach the activity through the listener added in onCreate and removed in onDestroy. onStart
 * replays onPageSelected so the dots and buttons match the shown page before any swipe.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quasatro.core.interfaces.Callback;
import app.core.QuasatroApp;
import app.dialog.ConfirmDialog;
import app.engine.FileManager;
import app.engine.ProjectRepository;
import app.zalmerel.InfoFragment;
import app.pager.scroll.PageScroller;
import app.resid.ColorIds;
import resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import resid.ViewIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;

import com.quasatro.core.io.QPackage;

import java.util.List;
import java.util.concurrent.Callable;

@Deprecated
public class UpdateWelcomeV1Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    WelcomePagerAdapter pagerAdapter;

    com.android.quasatro.core.uis.views.ViewPager viewPager;
    private TextView[] dotViews;
    private LinearLayout dotsContainer;
    TextView nextButton;
    TextView previousButton;

    private PageScroller pagerNavigator;

    /**
     * Rebuilds the whole dot row on every call instead of recoloring the old dots, so the row
     * always holds exactly getCount() dots. For example, with two pages and position 1, two
     * inactive bullets are added and the second is then colored active. The position must be below
     * the count, because it indexes the new array directly.
     */
    private void updateDots(int position) {

        int count = pagerAdapter.getCount();

        dotViews = new TextView[count];

        dotsContainer.removeAllViews();
        for (int index = 0; index < dotViews.length; index++) {

            dotViews[index] = new TextView(this);
            dotViews[index].setText(Html.fromHtml("&#8226;"));
            dotViews[index].setTextSize(35);
            dotViews[index].setTextColor(getResources().getColor(ColorIds.dotInactive));

            dotsContainer.addView(dotViews[index]);
        }

        // Guards the index against an empty adapter; this adapter always has one or two pages.
        if (dotViews.length > 0) {
            dotViews[position].setTextColor(getResources().getColor(ColorIds.dotActive));
        }
    }

    /**
     * Shared exit for the single-page Next and the skip path. Finishing after the home launch
     * keeps back navigation from returning to this pager.
     */
    private void finishOnboarding() {

        QcmMaker.launchHome(this);
        finish();
    }

    /**
     * Finishing right after starting the migration screen takes this pager off the back stack.
     */
    private void openMigrationAndFinish() {
        ToastHelper.makeToastFromResource(UpdateWelcomeV1Activity.this, StringIds.migration_opening, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(UpdateWelcomeV1Activity.this, MigrationActivity.class));
        finish();
    }

    private void showDoneAndFinish() {


        ToastHelper.makeToastFromResource(UpdateWelcomeV1Activity.this, StringIds.migration_skipped, Toast.LENGTH_SHORT).show();


        // Runs the memory engine's getAll through the file manager before going home; the returned
        // list is not read in this method.
        FileManager.getInstance().runCallable(new Callable<List<QPackage>>() {
            @Override
            public List<QPackage> call() {
                return QuasatroApp.getMemoryEngine().getAll();
            }
        });

        finishOnboarding();

    }

    /**
     * Only the positive button leads on. Any other result closes the dialog and leaves the user on
     * the last page.
     */
    private void showSkipConfirmation() {

        ConfirmDialog.create(this, DrawableIds.warning_icon, getString(StringIds.skip_migration_title), getString(StringIds.skip_migration_message),
                new String[]{getString(StringIds.skip), getString(StringIds.cancel)}, new Callback<Integer>() {
                    @Override
                    public void onComplete(Integer buttonType) {

                        if (buttonType == DialogInterface.BUTTON_POSITIVE) {
                            showDoneAndFinish();
                        }
                    }
                });
    }

    /**
     * On the last page, the action depends on the page count. With one page (nothing in memory),
     * the migration state is saved and home opens. With two pages, this button reads "migrate" and
     * opens the migration screen. On earlier pages it only scrolls forward.
     */
    public void onNextClicked(View view) {

        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {

            if (pagerAdapter.getCount() == 1) {
                ProjectRepository.getInstance().saveMigrationState(255);
                finishOnboarding();
            } else {
                openMigrationAndFinish();
            }

        } else {
            pagerNavigator.scrollNext();
        }
    }

    public void onPreviousClicked(View view) {

        // On the last page of a two-page pager, this button reads "skip", so it asks for
        // confirmation instead of scrolling back. With a single page this branch is also taken,
        // but onPageSelected keeps the button invisible there.
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {
            showSkipConfirmation();
        } else {
            pagerNavigator.scrollPrevious();
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        updateDots(i);

        // Only a multi-page pager gets the skip and migrate labels. A single page keeps Next and
        // hides Previous, so its Next press goes through the one-page branch of onNextClicked.
        if (i == pagerAdapter.getCount() - 1 && pagerAdapter.getCount() > 1) {

            previousButton.setText(StringIds.skip);
            nextButton.setText(StringIds.migrate);

            previousButton.setVisibility(View.VISIBLE);
        } else {

            previousButton.setVisibility(View.INVISIBLE);

            nextButton.setText(StringIds.next);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        Window window = getWindow();
        View decorView = window.getDecorView();

        // Lets the layout extend behind the status bar while keeping the insets stable.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        setContentView(LayoutIds.activityLayout);


        viewPager = findViewById(ViewIds.viewPagerId);
        pagerAdapter = new WelcomePagerAdapter(getSupportFragmentManager());
        dotsContainer = findViewById(ViewIds.dotsContainerId);



        // Button-driven page moves go through this scroller, which wraps the same view pager the
        // listener watches.
        pagerNavigator = new PageScroller(viewPager);
        pagerNavigator.setSettings(new PageScroller.ScrollSettings(3, 20));

        viewPager.setAdapter(pagerAdapter);



        nextButton = findViewById(ViewIds.nextButtonId);
        previousButton = findViewById(ViewIds.previousButtonId);


        viewPager.addOnPageChangeListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The listener fires only on page changes, so this call draws the dots and labels for the
        // current page each time the activity starts, including after returning from another
        // screen.
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    /**
     * Builds pages lazily: the array is sized in the constructor, and each slot is filled on the
     * first getItem for that position, then reused.
     */
    public class WelcomePagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        Fragment[] pages;

        public WelcomePagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentManager = fm;
            List<?> exercises = QuasatroApp.getMemoryEngine().getAll();

            // An empty memory list gives only the welcome page; otherwise the update page is added
            // as the second page.
            pages = new Fragment[exercises.isEmpty() ? 1 : 2];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {

            // Caches the built fragment per position, so repeated calls return the same instance.
            if(pages[position] == null) {

                InfoFragment fragment = new InfoFragment();

                switch (position){
                    case 0:
                        fragment.setImageResId(DrawableIds.welcome_icon);

                        fragment.setPageTitle(QcmMaker.getInstance().getString(StringIds.welcome_headline));
                        fragment.setTitle(QcmMaker.getInstance().getString(StringIds.welcome_title));

                        break;
                    case 1:

                        fragment.setImageResId(DrawableIds.update_icon);
                        fragment.setPageTitle(QcmMaker.getInstance().getString(StringIds.update_headline));
                        fragment.setTitle(QcmMaker.getInstance().getString(StringIds.update_title));
                        break;

                }

                pages[position] = fragment;
            }

            return pages[position];
        }

    }
}
