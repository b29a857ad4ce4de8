/*
 * Runs a four-page update tour and watches how fast the user reaches pages not seen before. On the
 * final Next press it sets up feedback and launch state and relaunches the app. onPageSelected is
 * the hub: it raises the furthest-viewed index, may show a one-time fast-slide dialog, rebuilds
 * the dots, sets the buttons, and stamps the change time that the next check measures against.
 * Only the furthest index survives recreation, through the saved instance state; the timing and
 * the warning flag start fresh with each instance. The adapter builds each info page on first
 * request and caches it.
 */
package com.solrozo.qcm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.callback.Callback2;
import app.dialog.CheckConfirmDialog;
import app.engine.FeedbackManager;
import app.zalmerel.InfoFragment;
import app.pager.scroll.PageScroller;
import app.resid.ColorIds;
import resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import resid.ViewIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.MessagingService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateWelcomeV2Activity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    WelcomeV2PagerAdapter pagerAdapter;

    com.android.quasatro.core.uis.views.ViewPager viewPager;
    private TextView[] dotViews;
    private LinearLayout dotsContainer;
    TextView nextButton;
    TextView previousButton;

    private PageScroller pagerNavigator;
    /**
     * Highest page index selected so far. Only moves past it trigger the speed check, so going
     * back and forward again over seen pages never warns.
     */
    int greatestViewedPageIndex = 0;
    /**
     * Time of the last page selection. It starts at construction, so the first move is measured
     * from when the activity was created.
     */
    long lastPageChangeTime = System.currentTimeMillis();
    /**
     * Set once the dialog has been shown, so it appears at most once per activity instance. On the
     * final Next it also picks which analytics event name is logged.
     */
    boolean fastSlideWarned = false;

    /**
     * Recreates every dot on each call. Position 2 of 4 gives four inactive bullets, with the
     * third then colored active. The position must be below the adapter count.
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

        if (dotViews.length > 0) {
            dotViews[position].setTextColor(getResources().getColor(ColorIds.dotActive));
        }
    }


    public void onNextClicked(View view) {

        // The analytics suffix tells apart finishes that saw the fast-slide warning ("done") from
        // those that did not ("ok"). The feedback state and the skipped flag are set before the
        // launch intent starts. This activity finishes, so back does not return to the tour.
        if (viewPager.getCurrentItem() == pagerAdapter.getCount() - 1) {

            QcmMaker.getAnalytics().logEvent("update_info_slide_"+(fastSlideWarned ? "done" : "ok"));

            final FeedbackManager feedbackManager = FeedbackManager.getInstance();
            feedbackManager.setInvitationAllowed(false);
            feedbackManager.resetFeedbackState("update_info");
            feedbackManager.enableForceFeedback();
            feedbackManager.setEligible("update_info", true);
            QcmMaker.getLaunchState().setUpdateWelcomeSkipped(true);

            final Intent startIntent = QcmMaker.createLaunchIntent(UpdateWelcomeV2Activity.this);
            startIntent.putExtra("delay_for_feedback_suggestion", 800);

            startActivity(startIntent);
            finish();

        } else {
            pagerNavigator.scrollNext();
        }
    }

    public void onPreviousClicked(View view) {
        // Previous only ever scrolls back, and onPageSelected hides it on the first page.
        pagerNavigator.scrollPrevious();
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int i) {

        if (i > greatestViewedPageIndex) {
            greatestViewedPageIndex = i;

            // Example: reaching page 1 at 3000 ms after the last selection is under 7000, so the
            // dialog opens if it has not yet been shown. Reaching it at 9000 ms shows nothing.
            // Because the stamp is updated on every selection, only the gap since the previous
            // page counts.
            if (!fastSlideWarned && System.currentTimeMillis() - lastPageChangeTime < 7000) {


                // Set before the dialog is built, so a page change triggered from inside the
                // dialog cannot open a second one.
                fastSlideWarned = true;
                final CheckConfirmDialog checkConfirmDialog = CheckConfirmDialog.create(
                        this, DrawableIds.confirm_icon, getString(StringIds.fast_slide_title), getString(StringIds.fast_slide_message)+"\n\n"+getString(StringIds.fast_slide_hint), getString(StringIds.fast_slide_check_label),
                        new String[]{getString(StringIds.fast_slide_confirm), getString(StringIds.fast_slide_back)},
                        new Callback2<Integer>() {
                            @Override
                            public void onComplete(Integer buttonType) {

                                // Flag 2 marks the second choice: go back one page
                                if ((buttonType & 2) == 2) {

                                    // Page 0 has no earlier page, so nothing moves there.
                                    if (i > 0) {
                                        // Stepping back fires onPageSelected again, but i - 1 is
                                        // below greatestViewedPageIndex, so no new speed check
                                        // runs.
                                        viewPager.setCurrentItem(i - 1, true);
                                    }

                                    QcmMaker.getAnalytics().logEvent("update_info_fast_slide_1");
                                } else {

                                    QcmMaker.getAnalytics().logEvent("update_info_fast_slide_2");
                                }

                            }
                        });


                // Replaces the positive button's click handler once the dialog is shown, so that
                // button keeps the dialog open until the checkbox is ticked.
                checkConfirmDialog.addShowListener(thisDialog -> {

                        checkConfirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // Making the note view focusable lets the requestFocus below move
                                // to it, so the error is shown to the user.
                                checkConfirmDialog.getNoteView().setFocusable(true);
                                checkConfirmDialog.getNoteView().setFocusableInTouchMode(true);

                                if (checkConfirmDialog.getCheckBox().isChecked()) {
                                    checkConfirmDialog.dismissWithResult(DialogInterface.BUTTON_POSITIVE, true);
                                } else {

                                    // With the box unchecked, the press only marks an error. The
                                    // change listener then clears that error the next time the box
                                    // is toggled. Each unchecked press installs the listener
                                    // again.
                                    checkConfirmDialog.getNoteView().setError(getString(StringIds.confirmation_required));
                                    checkConfirmDialog.getNoteView().requestFocus();

                                    checkConfirmDialog.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                                            checkConfirmDialog.getNoteView().setError(null);
                                        }
                                    });
                                }

                            }
                        });
                });

                // Back presses and outside touches cannot dismiss the dialog, so it closes only
                // through its buttons.
                checkConfirmDialog.setCancelable(false);
                checkConfirmDialog.setCanceledOnTouchOutside(false);

            }


        }

        // Dots and buttons refresh on every selection, including the replay from onStart.
        updateDots(i);


        // With the fixed four pages, Previous is hidden at index 0 and Next reads "done" at index
        // 3.
        previousButton.setVisibility(i == 0 ? View.INVISIBLE : View.VISIBLE);

        nextButton.setText(i == pagerAdapter.getCount() - 1 ? StringIds.done : StringIds.next);

        // Stamped after the check above, so the next new-page move is timed from this selection.
        // The onStart replay also lands here and resets the clock each time the activity returns
        // to the foreground.
        lastPageChangeTime = System.currentTimeMillis();

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        if(savedInstanceState != null)
        {
            // Only the furthest index is restored. The warning flag and the timestamp start fresh,
            // so a recreated activity can warn once more.
            greatestViewedPageIndex = savedInstanceState.getInt("greatestViewedPageIndex");
        }

        Window window = getWindow();
        View decorView = window.getDecorView();

        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);


        setContentView(LayoutIds.activityLayout);


        viewPager = findViewById(ViewIds.viewPagerId);
        pagerAdapter = new WelcomeV2PagerAdapter(getSupportFragmentManager());
        dotsContainer = findViewById(ViewIds.dotsContainerId);



        pagerNavigator = new PageScroller(viewPager);
        pagerNavigator.setSettings(new PageScroller.ScrollSettings(4, 25));

        viewPager.setAdapter(pagerAdapter);



        nextButton = findViewById(ViewIds.nextButtonId);
        previousButton = findViewById(ViewIds.previousButtonId);

        viewPager.addOnPageChangeListener(this);

        // The Previous label is set once here; per page, only its visibility changes.
        previousButton.setText(StringIds.previous);

        MessagingService.setSuppressed(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored under the same key that onCreate reads back.
        outState.putInt("greatestViewedPageIndex", greatestViewedPageIndex);
    }

    @Override
    protected void onStart() {
        super.onStart();
        onPageSelected(viewPager.getCurrentItem());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        viewPager.removeOnPageChangeListener(this);
    }

    public class WelcomeV2PagerAdapter extends FragmentPagerAdapter {
        FragmentManager fragmentManager;
        Fragment[] pages;

        public WelcomeV2PagerAdapter(FragmentManager fm) {
            super(fm);

            fragmentManager = fm;

            // Fixed at four pages; each position's slot is filled on its first request.
            pages = new Fragment[4];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public Fragment getItem(int position) {

            if(pages[position] == null) {

                InfoFragment fragment = new InfoFragment();
                // Every page gets the same slide layout id through setIconResId; only the image
                // and the texts vary by position.
                fragment.setIconResId(LayoutIds.slideLayout);

                switch (position){
                    case 1:
                        fragment.setImageResId(DrawableIds.slide1_icon);
                        fragment.setPageTitle(UpdateWelcomeV2Activity.this.getString(StringIds.slide1_headline));
                        int messageResId = StringIds.slide1_title;

                        // Page 1 picks between two message strings by comparing the current time
                        // with a fixed cut-off parsed from a literal; before it, the early variant
                        // is shown. If parsing fails, the exception is printed and the regular
                        // message stays.
                        try {
                            Date promoEndDate = new SimpleDateFormat("yyyy/MM/dd").parse("2022/11/01");
                            if(System.currentTimeMillis() < promoEndDate.getTime()){
                                messageResId = StringIds.slide1_title_early;
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        fragment.setTitle(UpdateWelcomeV2Activity.this.getString(messageResId));

                        break;
                    case 2:

                        fragment.setImageResId(DrawableIds.slide2_icon);
                        fragment.setPageTitle(UpdateWelcomeV2Activity.this.getString(StringIds.slide2_headline));
                        fragment.setTitle(UpdateWelcomeV2Activity.this.getString(StringIds.slide2_title));
                        break;
                    case 3:

                        fragment.setImageResId(DrawableIds.slide3_icon);
                        fragment.setPageTitle(UpdateWelcomeV2Activity.this.getString(StringIds.slide3_headline));
                        fragment.setTitle(UpdateWelcomeV2Activity.this.getString(StringIds.slide3_title));
                        break;

                    case 0:
                        fragment.setImageResId(DrawableIds.intro_icon);

                        fragment.setPageTitle(UpdateWelcomeV2Activity.this.getString(StringIds.intro_headline));
                        fragment.setTitle(UpdateWelcomeV2Activity.this.getString(StringIds.intro_title));

                        break;
                }

                pages[position] = fragment;
            }

            return pages[position];
        }

    }
}
