/*
 * Runs the app's home screen: a tabbed ViewPager of content pages, a floating button that opens
 * the new-project dialog, and a navigation drawer whose subject submenu is rebuilt for the visible
 * page. onCreate finds the views and calls setupPager. onPostCreate registers three engine
 * listeners, and onDestroy unregisters the same three. onStart re-runs onPageSelected and, on
 * first start only, builds the monetization parts of the drawer. Each page change goes through
 * NavigationState.selectPage, which computes subject counts on a worker thread and posts the
 * submenu rebuild back to the navigation view. Monetization listeners added to the access and
 * licence managers are removed by tasks scheduled to run when the activity is destroyed.
 */
package com.solrozo.qcm.activities;

import app.callback.Callback2;
import app.contracts.DrawerHost;
import common.ExerciseClickListener;
import common.PageController;
import com.android.quasatro.core.interfaces.Scrollable;
import app.contracts.SubjectCountsProvider;

import fragments.ProductPageBase;
import network.ConnectionInfo;

import app.core.QEngine;
import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialogs.BaseIconDialog;
import app.dialogs.QcmDialogs;
import app.engine.FeedbackManager;
import app.engine.WorkspaceStorage;
import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.ImageLoader;
import app.pager.scroll.PageScroller;
import app.zalmerel.NotifyingFragment;
import app.zalmerel.ProjectListFragment;
import app.zalmerel.QcmPackagesFragment;
import app.zalmerel.RecentPackageFragment;
import app.resid.BoolIds;
import app.resid.ColorIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.ParcelableHolder;
import app.util.PermissionUtils;
import app.util.ScaledImageListener;
import app.util.Triplet;
import app.util2.PackageUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;
import badges.BadgePlacement;
import badges.MenuItemBadges;
import badges.TextBadge;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.text.Html;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.quasatro.core.entities.User;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.RemoteConfiguration;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.core.AccessManager;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.monetizations.core.LicenceManager;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.solrozo.qcm.utils.CommunityLauncher;
import com.solrozo.qcm.utils.ShareUtils;
import com.solrozo.qcm.utils.SubjectFilter;
import com.solrozo.qcm.utils.SubjectMenuBuilder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.ToolKits;

import app.contracts.LinkHost;
import app.contracts.NavigationHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ui.lists.SectionsPagerAdapter;

import app.filter.ContentItem;

/**
 * Abstract host activity. Subclasses can supply their own pager adapter through createPagerAdapter
 * and run extra setup through onPagerSetup, which runs once the pager and tabs are wired.
 */
abstract public class HomeActivity2 extends AppCompatActivity implements MainScreenActivity, NavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, LinkHost, SubjectMenuBuilder.SubjectSelectionListener, View.OnClickListener, DrawerHost, PageController, NavigationHost, DrawerLayout.DrawerListener {

    /**
     * Static, so it is shared by every instance of the activity. The code here only reads it, as
     * the last argument of onboarding.start.
     */
    static boolean onboardingShown;
    TabLayout tabs;
    ViewPager viewPager;
    SectionsPagerAdapter pagerAdapter;
    FloatingActionButton fab;
    NavigationView navigationView;
    View headerView;
    DrawerLayout drawerLayout;
    /**
     * Created in setupPager around the ViewPager. handleLink, scrollPage and onNewIntent use it
     * for animated page moves.
     */
    PageScroller pageHelper;
    /**
     * Holds each page's subject menu builder and its chosen subject. It is created with the
     * activity, so it exists before any listener can call refreshSelection.
     */
    NavigationState navState = new NavigationState();
    AnalyticsTracker analytics;
    OnBoardingManager onboarding;
    /**
     * Dialog returned by the last openProjectWithCallback call. getProjectDialog reuses it while
     * it is still showing.
     */
    BaseIconDialog projectDialog;
    /**
     * True between onPause and onResume. onboardingListener checks it so the snackbar is not shown
     * while the activity is in the background.
     */
    boolean paused = false;
    /**
     * Cleared after the first onStart, so setupMonetizationUi runs once per activity instance and
     * not again on later restarts.
     */
    boolean needsSetup = true;
    /**
     * Last position handled by onPageSelected, or -1 before the first call. Comparing it with the
     * new position tells a real page change apart from the repeat call made in onStart.
     */
    int selectedPage = -1;

    /**
     * Returns null while the adapter field is unset. If the ViewPager is still null, the position
     * passed to the adapter is -1.
     */
    public Fragment getCurrentFragment() {
        return getFragment(getCurrentPage());
    }

    public NavigationView getNavigationView() {
        return navigationView;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }

    /**
     * Prefers the adapter actually attached to the ViewPager and falls back to the field before
     * setupPager attaches it. The cast assumes any attached adapter is a SectionsPagerAdapter.
     */
    SectionsPagerAdapter getPagerAdapter() {
        if (this.viewPager.getAdapter() != null)
            return ((SectionsPagerAdapter) this.viewPager.getAdapter());
        else return pagerAdapter;
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    @Override
    public void handleLink(String action) {
        // Link actions are matched case-insensitively, except the settings route, which is
        // recognised by its URI scheme. Any other action does nothing.
        if ("projectPage".equalsIgnoreCase(action)) {
            // On page 1 the project dialog opens at once. From any other page the pager first
            // scrolls backward, and the dialog opens only when that scroll finishes.
            if (viewPager.getCurrentItem() == 1) {
                openProject();
            } else {
                pageHelper.startWithListener(PageScroller.BACKWARD, new PageScroller.ScrollListener() {
                    @Override
                    public void onScrollFinished(ViewPager viewPager, int i, int i1, int i2) {
                        openProject();
                    }
                });
            }
        } else if ("storage_qcm_page".equalsIgnoreCase(action)) {
            viewPager.setCurrentItem(0, true);
        } else if ("#refresh".equalsIgnoreCase(action)) {
            // Taken from the adapter, not from the current page, so the refresh reaches the
            // packages fragment whichever page is visible.
            QcmPackagesFragment packagesFragment = this.getPagerAdapter().getInfoFragment();

            // With storage permission or workspace access, Android 11 and later still need
            // all-files access. Without it a fragment dialog is shown instead of reloading.
            // Without either grant, the storage dialog runs first and the reload happens in its
            // callback.
            if (PermissionUtils.hasStoragePermission(this) || QcmMaker.getStorageConfig().hasWorkspaceAccess()) {
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !PermissionUtils.hasAllFilesAccess(this)))
                    QcmDialogs.createFragmentDialog(packagesFragment, 123);
                else
                    packagesFragment.reload(342);
            } else {
                QcmDialogs.createStorageDialogWithCallback(this, new Callback2<Uri>() {
                    @Override
                    public void onComplete(Uri uri) {
                        packagesFragment.reload(86);
                    }
                });
            }
        } else if ("#select".equalsIgnoreCase(action)) {
            // Default start folder for the picker is the root of primary external storage. When
            // the workspace is not external, the default workspace URI is used instead.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
            if (!QcmMaker.getStorageConfig().isExternalWorkspace()) {
                uri = WorkspaceStorage.getDefaultWorkspaceUri();
            }
            Fragment f = getCurrentFragment();

            // The folder picker opens only when the visible page is the packages fragment. From
            // any other page the action is ignored.
            if (f instanceof QcmPackagesFragment) {
                final QcmPackagesFragment packagesFragment = (QcmPackagesFragment) f;

                MessageDialog dlg = DialogHelper.createFolderPicker(this, new Callback2<Triplet>() {

                    @Override
                    public void onComplete(Triplet result) {
                        packagesFragment.reload(86);
                    }
                }, uri);

                // Stops the packages fragment from refreshing on resume while the picker is open,
                // so the reload in the callback is the only one triggered.
                applyDialogListeners(dlg);

            }
        } else if ("settings".equals(Uri.parse(action).getScheme())) {
            // Reached only after all the fixed action names above failed to match. The whole link
            // string is handed to the settings screen as its route.
            SettingActivity.startRoute(this, action);
        }
    }

    protected SectionsPagerAdapter createPagerAdapter() {
        // Called once in onCreate, before the views are looked up. setupPager then attaches the
        // result to the ViewPager.
        return new SectionsPagerAdapter(HomeActivity2.this);
    }

    protected void onPagerSetup() {

    }

    /**
     * Registered on the user engine in onPostCreate. Any event rebuilds the subject menu, but only
     * while the packages fragment is the visible page.
     */
    private QEngine.EngineListener projectListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem system, int i, String s, Arguments args) {
            // Reads the pagerAdapter field directly, so it depends on onCreate having set it
            // before onPostCreate registers this listener.
            Fragment actual = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (actual instanceof QcmPackagesFragment) {
                navState.refreshSelection();
            }
        }
    };


    /**
     * Registered on the build engine. Only event code 1 is handled, and only when the activity is
     * resumed and page 1 is showing. The snackbar action scrolls forward and then moves the
     * packages list to its top.
     */
    private QEngine.EngineListener onboardingListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem system, int i, String s, Arguments args) {
            if (i == 1) {
                if (!paused && getCurrentPage() == 1) {
                    Snackbar.make(fab, ResourceIds.snackProjectCreated, Snackbar.LENGTH_LONG).setAction(ResourceIds.snackShowAction, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            scrollPage(PageScroller.FORWARD, new PageScroller.ScrollListener() {
                                @Override
                                public void onScrollFinished(ViewPager viewPager, int i, int i1, int i2) {
                                    // Guards against an empty adapter before the info fragment is
                                    // asked to scroll.
                                    if (pagerAdapter.getCount() > 0) {
                                        pagerAdapter.getInfoFragment().scroll(0, 0);
                                    }
                                }
                            });
                        }
                    }).show();
                }
            }
        }
    };

    /**
     * Registered on the app directory engine. It rebuilds the subject menu only while the visible
     * page is the project list fragment.
     */
    private QEngine.EngineListener quizListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem system, int i, String s, Arguments args) {
            Fragment actual = pagerAdapter.getItem(viewPager.getCurrentItem());
            if (actual instanceof ProjectListFragment) {

                navState.refreshSelection();
            }
        }
    };

    private void setupPager() {


        // The adapter is attached before tabs.setupWithViewPager, because the tab layout builds
        // its tabs from the adapter already on the pager. The true argument there keeps the tabs
        // in step with later adapter changes.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        tabs.setSelectedTabIndicatorColor(Color.WHITE);

        // The activity is added as a second drawer listener, next to the toggle from onCreate. Its
        // onDrawerStateChanged reloads the monetization state.
        drawerLayout.addDrawerListener(this);

        // The scroller can only be built here because it needs the ViewPager instance.
        pageHelper = new PageScroller(viewPager);
        pageHelper.setSettings(new PageScroller.ScrollSettings(3, 20));

        tabs.setupWithViewPager(viewPager, true);
        tabs.setNestedScrollingEnabled(true);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);

        onboarding = OnBoardingManager.getInstance();


        // The share-APK entry is shown only when the build is not a store build. A missing item is
        // skipped.
        MenuItem musicItem = navigationView.getMenu().findItem(StringIds.navShareApk);
        if (null != musicItem)
            musicItem.setVisible(!QcmMaker.isStoreBuild());
        // Subclass hook. It runs last, so overrides see the pager, tabs, scroller and onboarding
        // manager already set up.
        onPagerSetup();
    }

    /**
     * Links the dialog to the visible packages fragment. While the dialog shows, that fragment
     * skips its refresh on resume. The flag turns back on 800 ms after dismissal, so a resume
     * within that window still skips the refresh. If another page is visible, the dialog gets no
     * listeners.
     */
    private void applyDialogListeners(MessageDialog dlg) {
        Fragment f = getCurrentFragment();

        if (f instanceof QcmPackagesFragment) {
            final QcmPackagesFragment packagesFragment = (QcmPackagesFragment) f;

            dlg.addShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    packagesFragment.setRefreshOnResume(false);
                }
            });
            dlg.setDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(final DialogInterface dialog) {
                    QcmMaker.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            packagesFragment.setRefreshOnResume(true);
                        }
                    }, 800);
                }
            });
        }
    }

    /**
     * Fills the header from the current user, then makes the header's settings view clickable if
     * this layout has one.
     */
    private void setupHeader() {
        refreshUserHeader();
        View v = headerView.findViewById(StringIds.headerSettings);
        if (null != v)
            v.setOnClickListener(this);
    }

    /**
     * Same badge logic, using the licence manager's active licence as the offer.
     */
    private boolean updateMenuBadge(MenuItem paidVersionItem, boolean licensed, boolean rewarded, double currentCount) {
        return updateMenuBadgeWithOffer(paidVersionItem, licensed, rewarded, currentCount, LicenceManager.getInstance4().getActiveLicence());
    }

    /**
     * Returns true when the count badge is shown. Otherwise it returns whether the offer, or the
     * last known licence if there is no offer, is unexpired with the 0x400 flag set. The badge
     * decision uses only currentPremiumOffer, never the fallback licence.
     */
    private boolean updateMenuBadgeWithOffer(MenuItem paidVersionItem, boolean licensed, boolean rewarded, double currentCount, Entitlement currentPremiumOffer) {

        Entitlement premiumDeal = currentPremiumOffer;

        if (null == premiumDeal)
            premiumDeal = LicenceManager.getInstance4().getLastKnownLicence();

        // flag 0x400 of the entitlement bundle marks an offer that is still open
        final boolean offerAvailable = premiumDeal != null && !premiumDeal.isExpired() && (premiumDeal.getBundle().getInt("flags") & 0x400) == 1024;
        // With no action view there is no badge to update, so only the offer result is returned.
        View badge = paidVersionItem.getActionView();
        if (null == badge)
            return offerAvailable;
        TextView tvBadge = (TextView) badge.findViewById(StringIds.badgeText);
        if (null != tvBadge) {
            // A lifetime offer hides the badge before any count or days-left rule is checked.
            if (currentPremiumOffer != null && currentPremiumOffer.isLifetime()) {
                tvBadge.setVisibility(View.GONE);
            } else if (currentCount > 0 && Monetizer.isRewardCountingEnabled()) {
                // Shows the count truncated to an int: 2.7 displays as "2". Only this branch
                // forces a true return.
                tvBadge.setVisibility(View.VISIBLE);
                tvBadge.setText(String.valueOf((int) currentCount));
                return true;
            } else {
                // A rewarded user sees a days-left badge only while an offer is known. Otherwise
                // any user who is not rewarded sees "X".
                if (rewarded) {
                    if (currentPremiumOffer != null) {
                        long daysLeft = currentPremiumOffer.getRemaining(TimeUnit.DAYS);
                        // Days are shown plus one, so 1 day left shows "~2" and 2 days show "~3".
                        // Zero or fewer days show "?". Three or more days hide the badge.
                        if (daysLeft < 3) {
                            tvBadge.setVisibility(View.VISIBLE);
                            if (daysLeft > 0)
                                tvBadge.setText("~" + (daysLeft + 1));
                            else
                                tvBadge.setText("?");
                        } else {
                            tvBadge.setVisibility(View.GONE);
                        }
                    } else {
                        tvBadge.setVisibility(View.GONE);
                    }
                } else {
                    tvBadge.setVisibility(View.VISIBLE);
                    tvBadge.setText("X");
                }
            }
        }
        return offerAvailable;
    }


    /**
     * Runs once from onStart. Tapping the header welcome view opens the welcome screen and closes
     * the drawer. The full monetization state loads asynchronously, while remote menu visibility
     * overrides are applied right away from the current remote configuration.
     */
    private void setupMonetizationUi() {
        setupHeader();
        final HomeActivity2 This = this;
        headerView.findViewById(StringIds.headerWelcome).setOnClickListener(view -> This.onDrawerButtonClick(view));

        // The callback goes to refreshMonetizedMenu, which skips the work when the activity is
        // already finishing by the time the state arrives.
        Monetizer.loadMonetizationState().then(state -> refreshMonetizedMenu(state));
        applyHomeMenuOverrides(navigationView, QcmMaker.getInstance().getRemoteConfiguration());
    }

    /**
     * Light refresh used by subscribeMonetizer. Unlike the full refresh, it adds no listeners and
     * leaves the rate item alone.
     */
    private void refreshPromoMenu(Monetizer.MonetizationState state) {
        if (!isFinishing())
            applyBasicMonetizerState(state);
    }

    private void applyBasicMonetizerState(Monetizer.MonetizationState state) {

        final boolean isLicensed = state.hasLicence;
        // Passed below as the badge's rewarded flag.
        final boolean maxReached = state.hasCurrentLicence();
        final double coinCount = state.premiumPointCount;


        // A new icon view replaces the premium item's action view on every refresh. The width
        // limit is in pixels.
        ImageView startLoader = new ImageView(this);
        startLoader.setImageResource(LayoutIds.menuActionIcon);
        startLoader.setMaxWidth(50);

        MenuItem startItem = navigationView.getMenu().findItem(StringIds.navPremium);
        MenuItem rewardItem = navigationView.getMenu().findItem(StringIds.navRewards);

        startItem.setActionView(startLoader);
        startItem.setVisible(!isLicensed);

        // The points title is used only when there is no current licence, premium points are
        // active and interstitials are enabled. Otherwise the default reward title is used.
        int textId = !maxReached && state.premiumPointsActive && state.interstitialEnabled ? ResourceIds.rewardTitlePoints : ResourceIds.rewardTitleDefault;
        rewardItem.setTitle(textId);

        updateMenuBadgeWithOffer(rewardItem, isLicensed, maxReached, coinCount, state.licence);
    }

    private void refreshMonetizedMenu(Monetizer.MonetizationState state) {
        if (isFinishing())
            return;
        applyMonetizerState(state);
    }

    /**
     * Visibility overrides come from remote configuration as a map from item id to visible. Ids
     * with no matching drawer item are skipped, and a null configuration changes nothing.
     */
    private void applyHomeMenuOverrides(NavigationView navigation, RemoteConfiguration config) {
        if (config == null)
            return;

        HashMap<Integer, Boolean> visibilities = config.getOverrideHomeMenuDrawerItemIdVisibilityMap(this);
        Menu rootMenu = navigation.getMenu();

        for (Map.Entry<Integer, Boolean> item : visibilities.entrySet()) {
            MenuItem menuItem = rootMenu.findItem(item.getKey());
            if (menuItem != null)
                menuItem.setVisible(item.getValue());
        }
    }

    /**
     * Full drawer refresh. It sets the premium and rate items and the reward badge. When a count
     * or offer must stay visible, it also subscribes to access-amount and licence changes so the
     * badge and menu follow them.
     */
    private void applyMonetizerState(Monetizer.MonetizationState state) {

        LicenceManager licenceManager = QcmMaker.getInstance().getLicenceManager();
        final boolean isLicensed = state.hasLicence;
        final boolean maxReached = state.hasCurrentLicence();
        final boolean rewardAvailable = state.isRewardedAndLoaded();
        FeedbackManager feedbackManager = FeedbackManager.getInstance();
        // As in the basic refresh, each call installs a fresh action view on the premium item.
        ImageView startLoader = new ImageView(this);
        startLoader.setImageResource(LayoutIds.menuActionIcon);
        startLoader.setMaxWidth(50);

        MenuItem startItem = navigationView.getMenu().findItem(StringIds.navPremium);
        MenuItem rewardItem = navigationView.getMenu().findItem(StringIds.navRewards);

        startItem.setActionView(startLoader);
        startItem.setVisible(!isLicensed);

        // When the rate invitation is not allowed, the rate item is hidden and its title is left
        // as it was.
        if (!feedbackManager.isRateInvitationAllowed()) {
            navigationView.getMenu().findItem(StringIds.navRate).setVisible(false);
        } else {
            boolean offerUpgraded = isLicensed && state.licence != null && state.licence.getRemaining(TimeUnit.DAYS) > 3;
            // Because && binds tighter than ||, the item shows when no rewarded ad is loaded and
            // no usefulness state exists, or when a licensed user has more than 3 days left.
            MenuItem rateItem = navigationView.getMenu().findItem(StringIds.navRate).setVisible(!rewardAvailable && !feedbackManager.hasUsefulnessState() || offerUpgraded);

            // The support-us invitation type takes priority. The premium-points title applies only
            // when that type is not set.
            if (QcmMaker.getInstance().getRemoteConfiguration().getCommunication().getReviewInvitationType() == RemoteConfiguration.ReviewInvitationType.supportUs)
                rateItem.setTitle(ResourceIds.supportUs);
            else if (state.premiumPointsActive) {
                rateItem.setTitle(ResourceIds.rateTitlePremium);
            }
        }

        // An uninitialized access manager gives an amount of 0.0, so the badge cannot take its
        // count path.
        AccessManager accessManager = AccessManager.isInitialized() ? AccessManager.getInstance() : null;
        // Listeners are added only when the badge reports something to show or Monetizer asks for
        // the reward count.
        final boolean hasToDisplayRemainCount = updateMenuBadgeWithOffer(rewardItem, isLicensed, maxReached, accessManager != null ? accessManager.getAmount() : 0.0, state.licence) || Monetizer.shouldShowRewardCount();

        if (hasToDisplayRemainCount) {

            final HomeActivity2 This = this;

            // Each lambda needs a reference to its own listener for later removal. The holder is
            // created first and filled after the lambda exists, and the removal task reads it
            // back.
            ParcelableHolder<AccessManager.PremiumListener> premiumListener = new ParcelableHolder<>();
            ParcelableHolder<LicenceManager.LicenceListener> premiumAddListener = new ParcelableHolder<>();
            ParcelableHolder<LicenceManager.LicenceListener> premiumRemoveListener = new ParcelableHolder<>();

            if (accessManager != null) {
                // Each change in the access amount updates the reward badge and schedules this
                // listener's removal for when the activity is destroyed.
                premiumListener.setValue((currentCount, maxCount, coinCount) -> {
                    This.onRewardChanged(rewardItem, state, maxReached, accessManager, premiumListener, currentCount, maxCount, coinCount);
                });
                accessManager.addListener(premiumListener.getValue());
            }

            // When a licence is added or revoked, the monetization state reloads and the matching
            // listener's removal is scheduled for destruction.
            premiumAddListener.setValue(premiumNotice -> This.onOpenAdReady(licenceManager, premiumAddListener, premiumNotice));

            premiumRemoveListener.setValue(premiumNotice -> This.onCloseAdReady(licenceManager, premiumRemoveListener, premiumNotice));


            licenceManager.addListener(premiumAddListener.getValue());
            licenceManager.addRevocationListener(premiumRemoveListener.getValue());
        }
    }

    /**
     * Returning false leaves the click unconsumed, so normal menu item handling still runs after
     * the dialog is created.
     */
    private boolean onNotificationPermissionClick(MenuItem item) {
        QcmDialogs.createNotificationPermissionDialog(this, result -> onPremiumChanged((Boolean) result));
        return false;
    }

    private void onPremiumChanged(Boolean result) {
        // Rebuilding the options menu lets onPrepareOptionsMenu decide again whether the
        // permission item and its badge still appear. The result value itself is not read.
        invalidateOptionsMenu();
    }

    private void onDrawerButtonClick(View view) {
        WelcomeActivity.launch(this);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    /**
     * The caller's maxReached arrives as licensed and is passed on as the badge's rewarded flag.
     * Every event schedules another removal task for this listener, to run when the activity is
     * destroyed.
     */
    private void onRewardChanged(final MenuItem rewardItem, Monetizer.MonetizationState state, boolean licensed, AccessManager accessManager, ParcelableHolder<AccessManager.PremiumListener> premiumListener, final double currentCount, final double maxCount, int coinCount) {
        updateMenuBadge(rewardItem, state.hasLicence, licensed, currentCount);
        ActivityTaskScheduler.schedule(QcmMaker.getInstance(), getClass(), new OfferRunnable(HomeActivity2.this, accessManager, premiumListener), ActivityTaskScheduler.DESTROYED);
    }

    private void onOpenAdReady(LicenceManager licenceManager, ParcelableHolder<LicenceManager.LicenceListener> openAdListener, Entitlement licence) {
        // Reloads only the basic menu state. The listener stays registered until the scheduled
        // removal runs.
        subscribeMonetizer();

        ActivityTaskScheduler.schedule(QcmMaker.getInstance(), getClass(), new OpenRewardRunnable(HomeActivity2.this, licenceManager, openAdListener), ActivityTaskScheduler.DESTROYED);
    }

    private void onCloseAdReady(LicenceManager licenceManager, ParcelableHolder<LicenceManager.LicenceListener> closeAdListener, Entitlement licence) {
        // Mirrors the open case, but the scheduled task removes the revocation listener.
        subscribeMonetizer();
        ActivityTaskScheduler.schedule(QcmMaker.getInstance(), getClass(), new CloseRewardRunnable(HomeActivity2.this, licenceManager, closeAdListener), ActivityTaskScheduler.DESTROYED);
    }

    /**
     * Called when licences change and when the drawer begins settling. Every call starts a new
     * asynchronous load.
     */
    private void subscribeMonetizer() {
        Monetizer.loadMonetizationState().then(state -> refreshPromoMenu(state));
    }

    @Override
    public int getCurrentPage() {
        // Returns -1 before the ViewPager is found, and getFragment then passes -1 to the adapter.
        return viewPager == null ? -1 : viewPager.getCurrentItem();
    }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() {
        return super.getDrawerToggleDelegate();
    }

    @Override
    public void scrollPage(int position, PageScroller.ScrollListener scrollListener) {
        // The position argument is passed to the scroller as the start direction, for example
        // FORWARD or BACKWARD.
        pageHelper.startWithListener(position, scrollListener);
    }

    @Override
    public Fragment getFragment(int position) {
        // Returns null until createPagerAdapter has run in onCreate.
        return pagerAdapter == null ? null : pagerAdapter.getItem(position);
    }

    /**
     * headerView already points at the profile view inside the drawer header (see onCreate), so
     * all three lookups search within it. With no user, guest name and hint text from HTML
     * resources are shown instead.
     */
    public void refreshUserHeader() {
        User connectedUser = QuasatroApp.getCurrentUser();

        TextView userEmail, userName;
        ImageView userAvatar;
        userEmail = headerView.findViewById(StringIds.headerEmail);
        userName = headerView.findViewById(StringIds.headerName);
        userAvatar = headerView.findViewById(StringIds.headerAvatar);

        if (null != connectedUser) {
            userName.setText(StringUtils2.capitalizeWords(connectedUser.getDisplayName()));

            if (StringUtils.isEmpty(connectedUser.getEmail())) {
                userEmail.setText(Html.fromHtml(getString(ResourceIds.headerNoEmail)));
            } else userEmail.setText(connectedUser.getEmail());

            // The avatar is loaded only when a picture URI exists. Otherwise the view keeps
            // whatever image it already had.
            if (!StringUtils.isEmpty(connectedUser.getPictureUri())) {
                final ImageLoader imageLoader = QuasatroApp.createImageLoader();
                imageLoader.setAnimated(false);
                imageLoader.setDisplayMode(ImageLoader.DISPLAY_MODE_PROFILE);
                imageLoader.setPlaceholder(LayoutIds.avatarPlaceholder);
                imageLoader.setErrorImage(LayoutIds.avatarPlaceholder);
                int pictureMaxSize = getResources().getDimensionPixelSize(DrawableIds.avatarSize);

                imageLoader.load(connectedUser.getPictureUri(), userAvatar, new ScaledImageListener(pictureMaxSize) {
                    @Override
                    public void onComplete(final ImageLoader.ImageLoadTarget loadTarget, boolean rounded) {
                        // A rounded result gets the avatar background and FIT_XY scaling before
                        // the base listener finishes the load.
                        if (rounded) {
                            loadTarget.imageView.setBackgroundResource(LayoutIds.avatarBackground);
                            loadTarget.imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                        super.onComplete(loadTarget, rounded);
                    }
                });
            }
        } else {
            userName.setText(Html.fromHtml(getString(ResourceIds.headerGuestName)));
            userEmail.setText(Html.fromHtml(getString(ResourceIds.headerGuestHint)));
        }
    }

    /**
     * Opens the editor dialog with no caller callback. A ready package still opens the viewer.
     */
    public BaseIconDialog openProject() {
        return openProjectWithCallback(null);
    }

    /**
     * The project dialog still showing from the last openProject call, or a newly opened one.
     */
    public BaseIconDialog getProjectDialog() {
        if (projectDialog == null || projectDialog.getDialog() == null || !projectDialog.getDialog().isShowing())
            openProject();
        return projectDialog;
    }

    public BaseIconDialog openProjectWithCallback(final BaseIconDialog.PackageListener callback) {
        // The dialog is stored in projectDialog as a side effect, which is how getProjectDialog
        // finds it again.
        return projectDialog = QcmDialogs.createEditorDialogFor(this, new BaseIconDialog.PackageListener() {
            @Override
            public void onPackageReady(QPackage qPackage) {
                if (callback != null)
                    callback.onPackageReady(qPackage);
                // The callback runs first. 800 ms later the project viewer starts for the same
                // package. The Handler uses the looper of the thread that called onPackageReady.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        QcmMaker.getInstance().getLauncher().target(ProjectViewerActivity.class).withPackage(qPackage).start(HomeActivity2.this);
                    }
                }, 800);
            }

            @Override
            public void onPackageFailed(String uid, Uri root, Throwable error) {
                // A failure is only forwarded. Without a callback it is ignored here.
                if (callback != null)
                    callback.onPackageFailed(uid, root, error);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open start drawer and leaves the activity only when the drawer is
        // already closed.
        DrawerLayout drawer = findViewById(StringIds.drawerLayout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // The profile header and the settings header view both use this activity as their click
        // listener. Each opens its screen, shows a toast and closes the drawer.
        if (view.getId() == StringIds.headerProfile) {
            ProfileActivity.start(this);

            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningProfile, Toast.LENGTH_SHORT).show();
            DrawerLayout drw = findViewById(StringIds.drawerLayout);
            drw.closeDrawer(GravityCompat.START);
        } else if (view.getId() == StringIds.headerSettings) {
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningSettings, Toast.LENGTH_SHORT).show();
            SettingActivity.startRouteWithState(this, null, false, "nav_head_settings");
            DrawerLayout drw = findViewById(StringIds.drawerLayout);
            drw.closeDrawer(GravityCompat.START);
        }

    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(ResourceIds.homeTitle);
        analytics = AnalyticsTracker.getInstance(this);
        // The layout must be set before any findViewById below. The pager adapter is created
        // before setupPager, which attaches it.
        setContentView(MenuIds.activityHome);
        Toolbar t = findViewById(StringIds.toolbar);
        setSupportActionBar(t);
        fab = findViewById(StringIds.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openProject();
            }
        });
        pagerAdapter = createPagerAdapter();
        tabs = findViewById(StringIds.tabs);
        viewPager = findViewById(StringIds.viewPager);
        drawerLayout = findViewById(StringIds.drawerLayout);
        // The toggle ties the toolbar's navigation icon to the drawer. syncState matches the icon
        // to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, (DrawerLayout) findViewById(StringIds.drawerLayout), t, ResourceIds.drawerOpen, ResourceIds.drawerClose);

        DrawerLayout drawer = findViewById(StringIds.drawerLayout);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        navigationView = findViewById(StringIds.navigationView);

        headerView = navigationView.getHeaderView(0);
        // headerView is reassigned from the first header to its profile child, so the click
        // listener and later header lookups work on that child.
        headerView = headerView.findViewById(StringIds.headerProfile);

        headerView.setOnClickListener(this);
        navigationView.setNavigationItemSelectedListener(this);
        // Last step, after all the views setupPager uses have been found.
        setupPager();

    }

    /**
     * The refresh item starts hidden. Expanding search hides mark-read and refresh. Collapsing
     * search shows refresh again only on page 0 and does not restore mark-read.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu_home; this adds items to the action bar if it is present.
        getMenuInflater().inflate(BoolIds.menuHome, menu);
        final MenuItem searchItem = menu.findItem(StringIds.actionSearch);
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                menu.findItem(StringIds.actionMarkRead)
                        .setVisible(false);
                MenuItem refreshMenu = menu.findItem(StringIds.actionRefresh);
                refreshMenu.setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                MenuItem refreshMenu = menu.findItem(StringIds.actionRefresh);
                refreshMenu.setVisible(viewPager == null ? false : viewPager.getCurrentItem() == 0);
                return true;
            }
        });

        menu.findItem(StringIds.actionRefresh).setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        // Removes the same page listener and the three engine listeners that setupPager and
        // onPostCreate added.
        viewPager.removeOnPageChangeListener(this);
        QuasatroApp.getUserEngine().unregisterListener(projectListener);
        QuasatroApp.getBuildEngine().unregisterListener(onboardingListener);
        QuasatroApp.getAppDirEngine().unregisterListener(quizListener);
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View view) {
    }

    @Override
    public void onDrawerOpened(View view) {

    }

    @Override
    public void onDrawerSlide(View view, float v) {

    }

    /**
     * Acts only while the drawer is not reported open and starts settling. It reloads monetization
     * state and rebuilds the subject menu when the recent-package page is not ready and the menu
     * holds at most one item.
     */
    @Override
    public void onDrawerStateChanged(int state) {
        Fragment current = getCurrentFragment();

        if (drawerLayout != null && !drawerLayout.isOpen()) {
            if (state == DrawerLayout.STATE_SETTLING) {
                subscribeMonetizer();
                if (current instanceof RecentPackageFragment && navState.getMenuItemCount() <= 1 && !((RecentPackageFragment) current).isReady()) {
                    navState.refreshSelection();
                }
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles three intent actions. Any other action, or a null intent, is ignored.
        if (intent != null) {
            String action = intent.getAction();
            if ("action_play_onboarding".equals(action)) {
                String onBoardingAction = intent.getStringExtra("onboarding_name");
                // An empty onboarding name skips playback. force_play defaults to true, and the
                // optional string vars are copied into an Object array for the onboarding manager.
                if (!StringUtils.isEmpty(onBoardingAction)) {
                    boolean forcePlay = intent.getBooleanExtra("force_play", true);
                    Object extra[] = null;

                    if (intent.hasExtra("onboarding_vars")) {
                        ArrayList<String> extras = intent.getStringArrayListExtra("onboarding_vars");
                        extra = extras.toArray(new Object[extras.size()]);
                    }
                    onboarding.startOnBoarding(this, "home", onBoardingAction, forcePlay, extra, null);
                }
            } else if ("action_goto_page".equals(action)) {
                // page_index defaults to -1. A target one page away on either side uses the
                // animated scroller. Any other non-negative target jumps directly.
                int target = intent.getIntExtra("page_index", -1);
                if (null != viewPager) {
                    final int selected = viewPager.getCurrentItem();
                    if (selected - 1 == target)
                        pageHelper.scrollForward();
                    else if (selected + 1 == target)
                        pageHelper.scrollBackward();
                    else if (target >= 0)
                        viewPager.setCurrentItem(target);

                    // After the move, a target page that is Scrollable is returned to its top.
                    if (pagerAdapter.getCount() > 0) {
                        Fragment item = pagerAdapter.getItem(target);
                        if (item instanceof Scrollable) {
                            ((Scrollable) item).scroll(0, 0);
                        }
                    }

                }
            } else if ("action_finish".equals(action)) {
                // Lets another screen close the home activity by sending it this action.
                finish();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Search, advice and mark-read are consumed here with no further action. Every other id
        // goes to the base class.
        if (id == StringIds.actionAdvice) {
            return true;
        }
        if (id == StringIds.actionSearch) {
            return true;
        }

        if (id == StringIds.actionMarkRead) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(final int position) {
        // The floating button shows only on page 1 and hides on every other page.
        if (position == 1)
            fab.show();
        else fab.hide();
        // On page 0 the packages list refreshes only when it reports needsRefresh. Its later
        // notifications then rebuild the subject menu.
        if (position == 0 && getPagerAdapter().getItem(0) instanceof QcmPackagesFragment && getPagerAdapter().getInfoFragment().needsRefresh()) {
            getPagerAdapter().getInfoFragment().refresh();
            getPagerAdapter().getInfoFragment().setPrimaryListener(new NotifyingFragment.Listener<List>() {
                @Override
                public void onNotify(List subjectInfos) {
                    NavigationState state = navState;
                    if (state != null) {
                        state.refreshSelection();
                    }
                }
            });
        }

        // Fetched for the new position, to update the drawer title and the page enter and leave
        // callbacks below.
        final Fragment item = getPagerAdapter().getItem(position);

        MenuItem appTitle = navigationView.getMenu().findItem(StringIds.navSubjectsMenu);
        if (item != null) {
            if (item instanceof ProductPageBase) {
                // The subjects submenu title follows the tab title of product pages, lowercased
                // and then turned into sentence case.
                String title = "" + pagerAdapter.getPageTitle(position);
                if (!StringUtils.isEmpty(title)) {
                    appTitle.setTitle(ToolKits.toSentence(title.toLowerCase(), ""));
                }
            }


            // The previous page gets onPageLeft only on a real change. A repeat call for the same
            // page, as from onStart, still sends onPageEntered again.
            if (selectedPage != position && selectedPage >= 0) {
                Fragment lastSelection = getPagerAdapter().getItem(selectedPage);
                if (null != lastSelection && lastSelection instanceof ExerciseClickListener)
                    ((ExerciseClickListener) lastSelection).onPageLeft();
            }

            if (item instanceof ExerciseClickListener) {
                ((ExerciseClickListener) item).onPageEntered();
            }
        }

        // Rebuilds the subject submenu for the new page. invalidateOptionsMenu then makes the
        // toolbar menu prepare again.
        navState.selectPage(position);
        invalidateOptionsMenu();
        // Onboarding restarts only on a real page change: welcome on page 0, create-first on page
        // 1. Other pages just stop any running onboarding.
        if (null != onboarding && selectedPage != position) {
            onboarding.stopOnBoarding(this);
            if (position == 0) {
                onboarding.start(this, "home", "welcome", onboardingShown);
            } else if (position == 1) {
                onboarding.start(this, "home", "create_first", onboardingShown);
            }
        }
        // Updated last, so the checks above still compare against the previous page.
        selectedPage = position;
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Read by onboardingListener to skip the snackbar while the activity is in the background.
        paused = true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Registered after onCreate has set up the pager, because the listeners read the adapter
        // and ViewPager. onDestroy removes them.
        QuasatroApp.getUserEngine().registerListener(projectListener);
        QuasatroApp.getBuildEngine().registerListener(onboardingListener);
        QuasatroApp.getAppDirEngine().registerListener(quizListener);
    }

    //Show notification permission item menu

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // On Android 13 and later, the permission item and its "!" badge are shown when the
        // install is at least 2 days old, no feedback is waiting, the permission is missing and
        // the prompt is still allowed. Otherwise the item keeps its inflated visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (QcmMaker.getInstallAge(TimeUnit.DAYS) >= 2 && !FeedbackManager.getInstance().hasFeedbackToShow()) {
                String message = "request_notification_permission";

                if (!PackageUtils.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS)) {

                    if (DialogHelper.canPrompt(message)) {
                        MenuItem notificationItem = menu.findItem(StringIds.actionNotificationPermission);
                        notificationItem.setVisible(true);
                        BadgePlacement badge = BadgePlacement.of(0.5f, Gravity.TOP | Gravity.END);
                        // The badge sits at the item's top end with a 0.5 placement value, using
                        // the badge colours from resources.
                        TextBadge wrapper = (TextBadge) MenuItemBadges.attach(notificationItem, new TextBadge.Factory(badge, getResources().getColor(ColorIds.badgeBackground), getResources().getColor(ColorIds.badgeText)));
                        wrapper.setText("!");
                        notificationItem.setOnMenuItemClickListener(item -> onNotificationPermissionClick(item));
                    }
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every permission result is forwarded to onboarding as one fixed event, whatever the
        // request code.
        if (null != onboarding)
            onboarding.dispatchEvent(this, -406040016, null);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The navigation state's save and restore hooks have empty bodies, so the chosen subjects
        // do not survive recreation.
        navState.restoreState(savedInstanceState);
    }


    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // The feedback delay comes from the launching intent and defaults to 1250 ms.
        // FeedbackManager receives the listed suggestion keys as candidates.
        int delay = getIntent().getIntExtra("delay_for_feedback_suggestion", 1250);
        FeedbackManager.showFeedback(this, delay, "usefulness", "gplay_rate_5_stars", "gplay_vote", "pro_discover", "fbk_like", "fbk_gp_join", "update_info", "update_rating");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        navState.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Re-running page selection on each start refreshes the floating button, the titles and
        // the subject menu for the page already showing.
        if (null != viewPager)
            onPageSelected(viewPager.getCurrentItem());
        // Cleared right after the first run, so the monetization UI and its listeners are set up
        // once.
        if (needsSetup) {
            setupMonetizationUi();
            needsSetup = false;
        }
    }

    @Override
    public void onSubjectSelected(MenuItem item, Subject subject, QEngine.SubjectCounts counts) {
        // The toast always shows the subject title. Filtering happens only when the visible page
        // has a ContentItem fragment.
        ToastHelper.makeToast(this, subject.getTitle(), Toast.LENGTH_SHORT).show();
        ContentItem contentFragment = (ContentItem) pagerAdapter.getFragmentAt(viewPager.getCurrentItem(), ContentItem.class);
        if (null != contentFragment) {
            // The undefined-subject marker maps to the filter for items without a subject. Any
            // other subject filters by its id.
            contentFragment.setFilter(subject == QEngine.SubjectCounts.UNDEFINED_SUBJECT ? SubjectFilter.WITHOUT_SUBJECT : SubjectFilter.withSubject(subject.getId()));

            analytics.logContentFiltered(contentFragment, subject, counts);

        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The welcome screen opens with reason 1 only when there is no active or last-known
        // licence, the trial strategy is request-on-start, no trial has started or expired, no
        // purchase is pending and reward counting is off. Otherwise the premium offer is shown.
        if (id == StringIds.navPremium) {
            LicenceManager licenceManager = LicenceManager.getInstance4();
            if (!licenceManager.hasActiveLicence() && !licenceManager.hasLastKnownLicence() && Monetizer.isTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START) && !Monetizer.hasStartedTrial() && !Monetizer.hasPendingPurchase() && !Monetizer.isRewardCountingEnabled() && !Monetizer.hasExpiredTrial()) {
                WelcomeActivity.launchWithReason(this, 1);
            } else Monetizer.showPremiumOffer(this);
        } else if (id == StringIds.navRewards) {
            Monetizer.showRewardedAd(this);
        } else if (id == StringIds.navSubjectIcons || id == StringIds.navStore) {
        } else if (id == StringIds.navExtensions) {
            // The URL template is resolved by QcmMaker before being opened in the markdown screen.
            String url = QcmMaker.resolveUrl("https://docs.example/documentations/extensions/list-${app.language}.md");
            MarkdownActivity.startWithTitle(this, getString(ResourceIds.extensionsTitle), url);
        } else if (id == StringIds.navOtherApps) {
            // Tries the store app first. If that start fails, it retries with no package so any
            // handler can open the page. Both failures are only printed.
            Runnable otherAppAction = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setPackage("com.android.vending");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
                    intent.setAction(Intent.ACTION_VIEW);
                    try {
                        startActivity(intent);
                        analytics.logEvent("show_other_quasatro_apps");
                    } catch (Exception ex) {
                        try {
                            intent.setPackage(null);
                            startActivity(intent);
                        } catch (Exception ex2) {
                            ex2.printStackTrace();
                        }

                        ex.printStackTrace();
                    }
                }
            };

            // When offline, the runnable is handed to a dialog instead, with the positive and
            // negative labels set, rather than run directly.
            if (ConnectionInfo.isConnected(this)) {
                otherAppAction.run();
            } else {
                QcmDialogs.createUpdateDialogWithAction(this, otherAppAction).setPositiveText(getString(ResourceIds.otherAppsPositive)).setNegativeText(getString(ResourceIds.otherAppsNegative));
            }
        } else if (id == StringIds.navSection) {
        } else if (id == StringIds.navShareApp) {
            // Each share entry shows a toast and logs the share under this activity's simple class
            // name.
            ShareUtils.shareApp(this, ResourceIds.shareAppTitle, ResourceIds.shareAppSubject, ResourceIds.shareAppText, ResourceIds.shareAppChooser);
            ToastHelper.makeToastFromResource(this, ResourceIds.toastSharingApp, Toast.LENGTH_SHORT).show();
            analytics.logShareAppLink(getClass().getSimpleName());

        } else if (id == StringIds.navShareApk) {
            try {
                // A failure while sharing the APK is printed and replaced by a failure toast.
                QuasatroApp.getDocumentsEngine().shareApk(null);
                ToastHelper.makeToastFromResource(this, ResourceIds.toastSharingApk, Toast.LENGTH_SHORT).show();
                analytics.logShareApk(getClass().getSimpleName());
            } catch (Exception e) {
                e.printStackTrace();
                ToastHelper.makeToastFromResource(this, ResourceIds.toastShareApkFailed, Toast.LENGTH_SHORT).show();
            }
        } else if (id == StringIds.navTerms) {
            TOSActivity.start(this);
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningTerms, Toast.LENGTH_SHORT).show();
        } else if (id == StringIds.navWeb) {
            WebView2Activity.startDefault(this);
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningWeb, Toast.LENGTH_SHORT).show();
        } else if (id == StringIds.navAbout) {
            AboutActivity.launch(this);
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningAbout, Toast.LENGTH_SHORT).show();
        } else if (id == StringIds.navCommunity) {
            CommunityLauncher.open(this);
            analytics.logCommunity(getClass().getSimpleName() + "_drawer");
        } else if (id == StringIds.navContact) {
            // The contact subject string is formatted with a fixed version string.
            FeedbackManager.sendEmailIntent(this, getString(ResourceIds.contactSubject, "3.7.4"), null);
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningMail, Toast.LENGTH_LONG).show();
            analytics.logCommunication(getClass().getSimpleName(), "mailto");
        } else if (id == StringIds.navRate) {
            FeedbackManager.getInstance().showGplayVoteMenu(this, false);
        } else if (id == StringIds.navSettings) {
            ToastHelper.makeToastFromResource(this, ResourceIds.toastOpeningSettings, Toast.LENGTH_SHORT).show();
            SettingActivity.startRouteWithState(this, null, false, "nav_menu_settings");
        } else {
            // Any other item is treated as a subject entry. A non-zero id unchecks the
            // all-subjects item, which MenuRebuildTask adds with id 0. Id 0 itself clears the page
            // filter.
            if (item.getItemId() != 0) {
                navigationView.getMenu().findItem(0).setChecked(false);
            } else if (item.getItemId() == 0) {
                ContentItem contentFragment = (ContentItem) pagerAdapter.getFragmentAt(viewPager.getCurrentItem(), ContentItem.class);
                if (null != contentFragment) {
                    contentFragment.setFilter(null);
                }
            }

            // Records the subject only when the item belongs to the current page's builder.
            navState.selectMenuItem(item);
        }
        // Every branch, including the empty ones, ends here: the drawer closes and the item counts
        // as handled.
        DrawerLayout drawer = findViewById(StringIds.drawerLayout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Per-page drawer state keyed by page index: one subject menu builder, the last chosen subject
     * id and the items of the most recently built submenu.
     */
    class NavigationState {
        SparseArray<SubjectMenuBuilder> menusByType = new SparseArray<>();
        SparseArray<String> subjectIds = new SparseArray<>();
        int currentPage = 0;
        public final List<MenuItem> menuItems = new ArrayList<>();

        /**
         * Records the subject only for items owned by the current page's builder, whose listener
         * filters the page. Any other item returns false and changes nothing.
         */
        public boolean selectMenuItem(MenuItem item) {
            SubjectMenuBuilder menuBuilder = menusByType.get(currentPage);
            if (menuBuilder != null && menuBuilder.ownsItem(item)) {
                Subject subject = menuBuilder.getSubject(item);
                // The stored id is passed to the next rebuild, so the builder can restore this
                // subject's selection.
                subjectIds.put(currentPage, subject.getId());
                menuBuilder.onMenuItemClicked(item);

                return true;
            }

            return false;
        }

        public String getSelectedSubjectId() {
            // Returns null when no subject has been chosen for the current page.
            return subjectIds.get(currentPage);
        }

        public int getMenuItemCount() {
            return menuItems.size();
        }

        /**
         * Scans only the page's own builder items and returns the first checked one. The added
         * all-subjects item is not among them.
         */
        public MenuItem getCheckedItem(int page) {
            SubjectMenuBuilder builder = menusByType.get(page);
            if (builder == null)
                return null;

            // The unchecked cast assumes the builder's menuItems holds MenuItem objects.
            for (MenuItem item : (List<MenuItem>) builder.menuItems) {
                if (item.isChecked())
                    return item;
            }

            return null;
        }

        public void selectPage(int page) {
            // Recorded before the page check, so selectMenuItem and getSelectedSubjectId follow
            // this page even when no rebuild starts.
            currentPage = page;
            final Fragment item = getPagerAdapter().getItem(page);
            MenuItem appTitle = navigationView.getMenu().findItem(StringIds.navSubjectsMenu);


            // Only pages that provide subject counts get a rebuilt submenu. The group id is 6 |
            // page: page 0 gives 6, page 1 gives 7, page 2 gives 6 again and page 3 gives 7.
            if (item instanceof SubjectCountsProvider) {
                // Captured now, so the rebuild uses the selection at start time even if it changes
                // before the thread finishes.
                String selected = getSelectedSubjectId();
                // subject counts are computed off the main thread, the menu is rebuilt on it
                new MenuRebuildThread(NavigationState.this, item, page, appTitle, 6 | page, selected).start();
            }
        }

        public void refreshSelection() {
            selectPage(currentPage);
        }


        public void saveState(Bundle outState) {

        }

        public void restoreState(Bundle inState) {

        }

        /**
         * Carries everything a rebuild needs. getSubjectCounts runs on this worker thread, and the
         * menu work is posted to the navigation view's UI thread.
         */
        class MenuRebuildThread extends Thread {
            final int page;
            final Fragment fragment;
            final MenuItem item;
            final int groupId;
            final String subjectId;
            final NavigationState navigationState;

            MenuRebuildThread(NavigationState r, Fragment f, int pageIdx, MenuItem parentItem, int group, String subjectId) {
                this.navigationState = r;
                this.fragment = f;
                this.page = pageIdx;
                this.item = parentItem;
                this.groupId = group;
                this.subjectId = subjectId;
            }

            @Override
            public void run() {

                SubjectCountsProvider subjectFragment = (SubjectCountsProvider) fragment;
                final QEngine.SubjectCounts counts = subjectFragment.getSubjectCounts();

                // Menu views must be changed on the UI thread, so the counts are handed to a task
                // posted through the navigation view.
                navigationView.post(new MenuRebuildTask(MenuRebuildThread.this, counts));
            }

            class MenuRebuildTask implements Runnable {
                final MenuRebuildThread thread;
                final QEngine.SubjectCounts counts;

                MenuRebuildTask(MenuRebuildThread rebuildThread, QEngine.SubjectCounts subjectCounts) {
                    this.thread = rebuildThread;
                    this.counts = subjectCounts;
                }

                @Override
                public void run() {
                    // Null on the first rebuild for this page, and then a new builder is created
                    // below.
                    SubjectMenuBuilder menuBuilder = thread.navigationState.menusByType.get(thread.page);
                    Menu menu = thread.item.getSubMenu();
                    // The group removal and clear empty the whole submenu, and menuItems is reset
                    // to match, before the all-subjects item is added back.
                    menu.removeGroup(thread.groupId);
                    menu.clear();
                    thread.navigationState.menuItems.clear();

                    int allSubject = thread.groupId;

                    // The all-subjects item has id 0 and order 0, and shows the total count, for
                    // example 12 gives the label followed by " (12)".
                    MenuItem allItem = menu.add(allSubject, 0, 0, getString(ResourceIds.allSubjects) + " (" + counts.total() + ")");
                    thread.navigationState.menuItems.add(allItem);

                    // One SubjectMenuBuilder is created per page on first use and reused
                    // afterwards. Page 0 gets the user engine's default image loader,
                    // page 1 gets the app loader, and any other page gets none.
                    if (menuBuilder == null) {

                        menuBuilder = new SubjectMenuBuilder(HomeActivity2.this, menu);
                        menuBuilder.setSelectionListener(HomeActivity2.this);
                        ImageLoader imageLoader = null;

                        if (thread.page == 0) {
                            imageLoader = QuasatroApp.getUserEngine().createDefaultLoader();
                        } else if (thread.page == 1) {
                            imageLoader = QuasatroApp.createImageLoader();
                        }

                        if (imageLoader != null) {
                            imageLoader.setDisplayMode(ImageLoader.DISPLAY_MODE_ICON);
                            menuBuilder.setImageLoader(imageLoader);
                        }

                        thread.navigationState.menusByType.put(thread.page, menuBuilder);
                    }

                    // The builder fills the same group with one item per subject, restoring the
                    // subject id captured when the thread started.
                    menuBuilder.populateMenu(allSubject, counts, thread.subjectId);
                    // menuItems then holds the all-subjects item plus the builder's items.
                    // onDrawerStateChanged reads its size.
                    thread.navigationState.menuItems.addAll(menuBuilder.menuItems);

                    // Makes the group exclusive, so checking one subject item unchecks the others.
                    menu.setGroupCheckable(allSubject, true, true);
                    MenuItem checked = NavigationState.this.getCheckedItem(thread.page);
                    // Falls back to id 0, the all-subjects item, when the builder has no checked
                    // item.
                    navigationView.setCheckedItem(checked != null ? checked.getItemId() : 0);
                }
            }
        }
    }

    /**
     * Scheduled to run when the activity is destroyed. It removes the access-amount listener held
     * in the holder from its manager.
     */
    class OfferRunnable implements Runnable {
        final AccessManager manager;
        final ParcelableHolder<AccessManager.PremiumListener> holder;
        final HomeActivity2 homeActivity;

        OfferRunnable(HomeActivity2 activity, AccessManager accessManager, ParcelableHolder<AccessManager.PremiumListener> listenerHolder) {
            this.homeActivity = activity;
            manager = accessManager;
            holder = listenerHolder;
        }

        @Override
        public void run() {
            // Reads the holder at run time, so it removes the listener set after the lambda was
            // created.
            manager.removeListener(holder.getValue());
        }
    }

    /**
     * Destroy-time task that removes the licence-added listener stored in its holder.
     */
    class OpenRewardRunnable implements Runnable {
        final LicenceManager manager;
        final ParcelableHolder<LicenceManager.LicenceListener> holder;
        final HomeActivity2 homeActivity;

        OpenRewardRunnable(HomeActivity2 activity, LicenceManager licenceManager, ParcelableHolder<LicenceManager.LicenceListener> listenerHolder) {
            this.homeActivity = activity;
            manager = licenceManager;
            holder = listenerHolder;
        }

        @Override
        public void run() {
            manager.removeListener(holder.getValue());
        }
    }

    /**
     * Destroy-time task that removes the revocation listener, the counterpart of
     * addRevocationListener in applyMonetizerState.
     */
    class CloseRewardRunnable implements Runnable {
        final LicenceManager manager;
        final ParcelableHolder<LicenceManager.LicenceListener> holder;
        final HomeActivity2 homeActivity;

        CloseRewardRunnable(HomeActivity2 activity, LicenceManager licenceManager, ParcelableHolder<LicenceManager.LicenceListener> listenerHolder) {
            this.homeActivity = activity;
            manager = licenceManager;
            holder = listenerHolder;
        }

        @Override
        public void run() {
            // Uses removeRevocationListener, not removeListener, because this listener was added
            // as a revocation listener.
            manager.removeRevocationListener(holder.getValue());
        }
    }


}
