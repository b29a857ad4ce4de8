/*
 * Shows a list of question packages in a ZalmeRelFragment, narrowed to packages whose summary id
 * equals the "package_id" extra when one was given. The fragment reports back through two
 * predicate callbacks and through onListState. Loaded lists set the toolbar title to a plural
 * count. State action 1 refreshes a summary line and may reveal a banner. Whether the banner
 * appears depends on listSizes, the last size seen per id. hideBannerTask then hides the banner
 * after onboarding ends, after a six-second delay, or at once when the action button is tapped.
 */
package com.solrozo.qcm.activities;

import common.PageController;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.dialogs.QcmDialogs;
import app.events2.LinkHandler;
import app.zalmerel.ZalmeRelFragment;
import res.Ids;
import res.Layouts;
import res.Plurals;
import res.Strings;
import app.util2.StringUtils;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.onboarding.OnboardingStep;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.PayLoad;

import promise.Promise;
import functions.Predicate;

import java.util.HashMap;
import java.util.List;

public class QcmFileActivity extends AppCompatActivity implements View.OnClickListener, ZalmeRelFragment.ListUpdateListener, PageController {
    /**
     * Static, so the last list size per package id outlives this activity instance and is shared
     * by every instance in the process; keys are ids and values are Integer sizes.
     */
    static HashMap listSizes = new HashMap();

    ZalmeRelFragment qcmFragment;
    TextView summaryView;
    View bannerView;
    View actionView;


    // Slides the banner out and lets the page grow over the freed space.
    private Runnable hideBannerTask = new Runnable() {
        @Override
        public void run() {
            View page = findViewById(Ids.pageContainer);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) page.getLayoutParams();
            // Grows the page by the banner's height, e.g. page 800 px and banner 120 px give 920
            // px, so the page still reaches the bottom after both move up 120 px.
            layoutParams.height = page.getHeight() + bannerView.getHeight();
            page.setLayoutParams(layoutParams);
            page.animate().translationY(-bannerView.getHeight());
            bannerView.animate().translationY(-bannerView.getHeight()).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
    };

    /**
     * Passed as the refresh-started callback; each promise it sees is answered with false.
     */
    private Predicate noopFilter = new Predicate<Promise>() {
        @Override
        public boolean apply(Promise item) {
            return filterPromise(item);
        }

        public boolean filterPromise(Promise promise) {
            return false;
        }
    };
    private Predicate countListener = new Predicate<List>() {
        @Override
        public boolean apply(List item) {
            return onListCounted(item);
        }

        public boolean onListCounted(List list) {
            // A null list counts as zero, so the title still shows a count.
            int c = (list != null) ? list.size() : 0;
            // c both picks the plural form and fills the number into it, e.g. 5 selects the
            // "other" form with "5".
            getSupportActionBar().setTitle(getResources().getQuantityString(Plurals.qcmFileCount, c, c));
            return false;
        }
    };

    public static final void start(Context ctx, QPackage qPackage) {
        // Delegates with the package's summary id, so the list opens filtered to that package.
        startWithId(ctx, qPackage.getSummary().getId());
    }

    public static final void startWithId(Context ctx, String id) {
        Intent intent = new Intent(ctx, QcmFileActivity.class);
        // Without an id the list is not filtered, and onListState never updates the count.
        if (!StringUtils.isEmpty(id))
            intent.putExtra("package_id", id);

        ctx.startActivity(intent);
    }

    /**
     * Keeps only packages whose summary id equals id exactly; id comes from the extra, which is
     * only set when non-empty.
     */
    private Predicate createIdFilter(final String id) {
        return new Predicate<QPackage>() {
            @Override
            public boolean apply(QPackage qPackage) {
                return qPackage.getSummary().getId().equals(id);
            }
        };
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Fragment getFragment(int i) {
        // Only index 0 maps to a page; every other index gives null.
        return (i == 0) ? qcmFragment : null;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == Ids.actionButton) {
            // Removes any delayed run first so the banner is not slid out a second time six
            // seconds later.
            QcmMaker.cancelMainThreadCallback(hideBannerTask);
            hideBannerTask.run();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activityQcmFile);
        Toolbar toolbar = findViewById(Ids.toolbar);
        summaryView = findViewById(Ids.summaryText);
        bannerView = findViewById(Ids.banner);
        actionView = findViewById(Ids.actionButton);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setTitle(Strings.qcmFilesTitle);
        bannerView.setVisibility(View.GONE);
        FragmentManager fragmentManager = getSupportFragmentManager();
        // After recreation the fragment manager may already hold the fragment under this tag, and
        // it is reused instead of adding a second one.
        qcmFragment = (ZalmeRelFragment) fragmentManager.findFragmentByTag("qcm_file_page");
        if (qcmFragment == null)
            qcmFragment = new ZalmeRelFragment();

        // Callbacks are attached on every create because they refer to this activity instance.
        qcmFragment.setListLoadedCallback(countListener);
        qcmFragment.setRefreshStartedCallback(noopFilter);
        Bundle args = getIntent().getExtras();

        if (args != null && args.containsKey("package_id")) {
            String id = args.getString("package_id");
            qcmFragment.setFilter(createIdFilter(id));
        }

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(Ids.pageContainer, qcmFragment, "qcm_file_page");
        transaction.commit();
        // Runs the commit now instead of later, so the fragment is in place before this method
        // returns.
        fragmentManager.executePendingTransactions();
        actionView.setOnClickListener(this);
        qcmFragment.setUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        // Drops a pending hide so it cannot touch this activity's views after it is gone.
        QcmMaker.cancelMainThreadCallback(hideBannerTask);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwards visibility to the fragment so it can pause or resume its own work with the
        // page.
        if (qcmFragment != null)
            qcmFragment.onPageHidden();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.qcmFragment != null)
            qcmFragment.onPageShown();
    }

    @Override
    public void onListState(List list, int action) {
        // Only action 1 updates the summary, and only for an opened package id.
        if (action == 1) {
            String id = getIntent().getStringExtra("package_id");
            if (!StringUtils.isEmpty(id))
                updateCount(id, list);
        }
    }

    // The banner is shown again only when the count differs from the last one seen for this id.
    private void updateCount(String id, List list) {
        // put returns the previous size for this id, or null the first time it is seen.
        Integer prevCount = (Integer) listSizes.put(id, list.size());
        // The count is passed as a string argument, and the formatted text is rendered as HTML so
        // its links become clickable.
        String text = getString(Strings.qcmFilesFound, "" + list.size());
        summaryView.setText(Html.fromHtml(text));
        summaryView.setMovementMethod(new LinkHandler(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String url, LinkHandler.LinkInfo info, String label) {
                // Any link in the summary opens the error dialog, whatever its url.
                QcmDialogs.createErrorDialog(QcmFileActivity.this);
            }

            @Override
            public void onLongClick(String url) {

            }
        }, this));

        // Example: first result of 3 for an id gives prevCount null, so the banner shows; a later
        // 3 compares equal and nothing changes; a later 4 shows it again.
        if (prevCount == null || prevCount != list.size()) {
            bannerView.setVisibility(View.VISIBLE);
            // The returned flag tells whether onboarding for this screen actually started; if it
            // did, its finish callback schedules the hide.
            boolean onBoardingStarted = OnBoardingManager.getInstance().start(this, "qcmfile_found_list", "overview", new OnboardingStep.OnboardingListener() {

                @Override
                public void onPrepare(OnboardingStep step) {

                }

                @Override
                public void onPrepared(OnboardingStep step) {

                }

                @Override
                public void onOnboardingStarted(OnboardingStep step) {

                }

                @Override
                public void onOnboardingFinished(OnboardingStep step, int overlayId, PayLoad payLoad) {
                    // After onboarding ends the banner stays six more seconds before sliding out.
                    QcmMaker.postOnMainThreadDelayed(hideBannerTask, 6000L);
                }
            });

            if (bannerView.getVisibility() != View.GONE) {

                // With no onboarding shown, the hide is scheduled directly so the banner does not
                // stay up indefinitely.
                if (!onBoardingStarted) {
                    QcmMaker.postOnMainThreadDelayed(hideBannerTask, 6000L);
                }
            } else {
                // 6000 is the snackbar duration in milliseconds, matching the banner delay.
                Snackbar.make(bannerView, text, 6000).show();
            }
        }

    }
}
