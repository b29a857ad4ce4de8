/*
 * Home screen built on HomeActivity2, whose pager holds a single PackageListFragment, with a
 * floating action button and an options menu. A click or long click on the button leads to a
 * storage permission check and then openProject. On devices with scoped storage, a plain click
 * opens a workspace bottom sheet instead. handleLink turns link strings into actions: opening the
 * project, reloading the list, picking a folder, or opening settings. mainFragment is shared state
 * that is filled lazily by the pager adapter and by getMainFragment, and it is used by dialog and
 * task callbacks. The activity listens to the fragment from onPagerSetup until onDestroy, and the
 * badge menu item shows the engine registry count and starts a confirm-and-migrate flow.
 */
package com.solrozo.qcm.activities;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.dialog.DialogHelper;

import app.util.DelegatingPromise;
import app.util.DefaultPromise;
import app.util.PermissionUtils;
import app.util.Triplet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import app.resid.ColorIds;
import app.resid.DrawableIds;
import app.resid.MenuIds;
import app.resid.PluralIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import com.solrozo.qcm.engines.QcmMaker;

import app.dialogs.QcmDialogs;
import app.dialogs.WorkspaceMenuBottomSheetDialog;

import app.engine.ProjectRepository;
import app.engine.WorkspaceStorage;

import java.util.List;

import app.zalmerel.NotifyingFragment;
import app.zalmerel.PackageListFragment;

import app.licence.MigrateTask;

import ui.lists.SectionsPagerAdapter;

import app.callback.Callback2;
import promise.Promise;

import app.util.TaskPromise;

import app.badge.BadgeFactory;
import badge.BadgePosition;
import app.badge.TextBadgeDrawable;

import app.util2.DeviceUtils;

public class HomeActivity extends com.solrozo.qcm.activities.HomeActivity2
        implements NotifyingFragment.Listener<List> {
    PackageListFragment mainFragment;

    /**
     * While the dialog is visible the list's auto-load is switched off. It is switched back on 800
     * ms after the dialog is dismissed, so a reload does not fire while the dialog is still on
     * screen.
     */
    private void applyDialogListeners(MessageDialog dialog) {
        dialog.addShowListener(
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialogInterface) {
                        mainFragment.setAutoLoad(false);
                    }

                }
        );

        dialog.setDismissListener(
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        QcmMaker.postOnMainThreadDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mainFragment.setAutoLoad(true);
                            }
                        }, 800);
                    }
                }
        );
    }

    /**
     * If storage access is already granted, the project opens at once. Otherwise Android 11 (API
     * R) and later get a message dialog, and older versions get a direct write-access request.
     * Both paths pass request code 123.
     */
    private void requestStoragePermission() {


        if (PermissionUtils.checkStorageAccess(this))
            openProject();


        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                QcmDialogs.createMessageDialog(this, 123);
            } else
                PermissionUtils.requestWriteAccessDirect(this, 123);
        }
    }

    /**
     * Returning true consumes the long click, so the click listener does not also run when the
     * finger lifts.
     */
    private boolean onFabLongClick(Runnable request, View view) {
        DeviceUtils.vibrate2(HomeActivity.this, 45);
        // Runs the same permission-then-open request that a plain click uses on devices without
        // scoped storage.
        request.run();
        return true;
    }

    private void onConfirmAccepted(Object value) {
        mainFragment.reload();

    }

    /**
     * Only which == 2 attaches a reload of the list to the promise. Every choice returns false.
     */
    private boolean onPermissionDialogClick(DialogInterface dialog, int which, final Promise promise) {

        if (which == 2) {

            promise.then(value -> onConfirmAccepted(value));

        }

        return false;
    }

    /**
     * Without scoped storage support the button goes straight to the permission request. With it,
     * the workspace bottom sheet is shown and its choices go to onPermissionDialogClick.
     */
    private void onFabClick(final Runnable request, View view) {
        if (!PermissionUtils.supportsScopedStorage())
            request.run();
        else
            WorkspaceMenuBottomSheetDialog.open(this,
                    (dialog, which, promise) -> onPermissionDialogClick(dialog, which, promise));

    }

    /**
     * Despite its name, this only refreshes the navigation selection, and it does nothing when
     * navState is null.
     */
    public void hideProgress() {
        if (navState != null) {
            navState.refreshSelection();
        }
    }

    @Override
    public void handleLink(String path) {
        if ("projectPage".equalsIgnoreCase(path))
            openProject();
        else if ("#refresh".equalsIgnoreCase(path)) {
            // The list loads directly when a storage prompt is due or a workspace URI is already
            // stored. Otherwise the storage dialog is shown first, and the load runs from its
            // completion callback.
            if (PermissionUtils.shouldPromptStorage(this) || QcmMaker.getDataStorage().hasWorkspaceUri())
                mainFragment.loadWithPermissionCheck(86);
            else {
                final MessageDialog dialog = QcmDialogs.createStorageDialogWithCallback(this, new Callback2<Uri>() {
                    @Override
                    public void onComplete(Uri uri) {
                        mainFragment.loadWithPermissionCheck(86);
                    }
                });
                applyDialogListeners(dialog);
            }

        } else if ("#select".equalsIgnoreCase(path)) {
            // Builds a document URI for the root of primary external storage, used as the picker's
            // starting point.
            Uri uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");

            // Without any workspace, start from the default workspace
            if(!QcmMaker.getDataStorage().hasWorkspaces())
                uri = WorkspaceStorage.getDefaultWorkspaceUri();

            // Whatever the picker returns, the completion callback only reloads the list with code
            // 86.
            final MessageDialog dialog = DialogHelper.pickDocumentWithUri(this, new Callback2<Triplet>() {
                @Override
                public void onComplete(Triplet result) {

                    mainFragment.loadWithPermissionCheck(86);


                }
            }, uri);
            applyDialogListeners(dialog);
        } else if ("settings".equals(Uri.parse(path).getScheme()))
            SettingActivity.startRoute(this, path);
    }

    @Override
    protected SectionsPagerAdapter createPagerAdapter() {
        // The adapter has one page, so the pager only ever asks for position 0.
        return new SectionsPagerAdapter(this) {

            @Override
            public int getCount() {
                return 1;
            }

            @Override
            public Fragment getItem(int position) {

                // getItem reuses the cached fragment and creates one only when none is held yet.
                if (mainFragment == null)
                    mainFragment = PackageListFragment.newInstance();
                return mainFragment;
            }

            @Override
            protected void onFragmentInstantiated(ViewGroup container, Fragment fragment, int position) {
                // Keeps mainFragment pointing at whichever PackageListFragment the adapter reports
                // for the page.
                if (fragment instanceof PackageListFragment)
                    mainFragment = (PackageListFragment) fragment;
            }
        };
    }

    @Override
    protected void onPagerSetup() {
        // Registers this activity for the fragment's notifications, which arrive in onNotify;
        // onDestroy removes the registration.
        getMainFragment().trySetPrimaryListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Tabs are hidden because the pager has a single page.
        tabs.setVisibility(View.GONE);

        if (fab != null) {
            fab.show();

            // One runnable is shared by click and long click, so both paths run the same
            // permission request.
            final Runnable request = new Runnable() {
                @Override
                public void run() {
                    requestStoragePermission();
                }
            };

            fab.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return onFabLongClick(request, view);
                }
            });

            fab.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onFabClick(request, view);

                        }
                    }
            );
        }

    }


    /**
     * Expanding the search hides the secondary, create and badge items. Collapsing restores create
     * and shows the badge only when ProjectRepository counts at least one project, while the
     * secondary item stays hidden. Create starts hidden, but the first collapse makes it visible.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(MenuIds.menu_home, menu);

        MenuItem search = menu.findItem(ViewIds.action_search);
        MenuItemCompat.setOnActionExpandListener(search, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(ViewIds.action_secondary).setVisible(false);
                menu.findItem(ViewIds.action_create).setVisible(false);
                menu.findItem(ViewIds.action_badge).setVisible(false);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Restore the items hidden while the search was expanded
                int projectCount = ProjectRepository.getInstance().countProjects();

                menu.findItem(ViewIds.action_create).setVisible(true);
                menu.findItem(ViewIds.action_badge).setVisible(projectCount > 0);
                return true;
            }
        });
        MenuItem createProject = menu.findItem(ViewIds.action_create);
        createProject.setVisible(false);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops the fragment from notifying this activity after it is
        // destroyed. The null check covers the case where no list fragment was ever found.
        NotifyingFragment notifier = getMainFragment();
        if (notifier != null)
            notifier.removeListener(this);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only a null intent or one of the two named actions reaches the superclass; every other
        // new intent is ignored here.
        if (intent == null || "action_play_onboarding".equals(intent.getAction()) || "action_finish".equals(intent.getAction()))
            super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if (id == ViewIds.action_badge) {

            // The badge opens the confirm flow, and the item is still passed on to the superclass,
            // whose result is returned.
            showDeleteConfirm();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSelected(int pos) {
        super.onPageSelected(pos);
        fab.show();

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The badge count comes from the engine registry, not from ProjectRepository as in the
        // search collapse handler. For example, a count of 3 shows the item with a text badge
        // reading 3 at its bottom-end corner. A count of 0 hides the item.
        MenuItem bage = menu.findItem(ViewIds.action_badge);

        if (bage != null) {
            int count = QcmMaker.getEngineRegistry().count();
            if (count > 0) {
                bage.setVisible(true);
                BadgePosition badgeStyle = BadgePosition.create(0.55f, Gravity.BOTTOM | Gravity.END);
                // The cast assumes BadgeFactory.attach returns the TextBadgeDrawable built from
                // the given style.
                TextBadgeDrawable drawable = (TextBadgeDrawable) BadgeFactory.attach(bage, new TextBadgeDrawable.Style(badgeStyle, getResources().getColor(ColorIds.badge_background), getResources().getColor(ColorIds.badge_text)));
                drawable.setCount(count);
            } else
                bage.setVisible(false);

        }
        return super.onPrepareOptionsMenu(menu);
    }



    /**
     * Asks for confirmation, then runs the engine registry migration and reports the outcome
     * through the returned promise. The message is the plural count string followed by a blank
     * line and the confirm text; with count 2 it starts with the quantity string for 2. The
     * confirm button starts the migration. Any other button, or cancelling the dialog, cancels the
     * promise. The caller gets a DelegatingPromise wrapped around the promise this method settles.
     */
    public Promise showDeleteConfirm() {

        final DefaultPromise promise = new DefaultPromise();
        int count = QcmMaker.getEngineRegistry().count();

        DialogHelper.buildDialog(
                this,
                DrawableIds.ic_confirm,
                getString(StringIds.confirm_title),
                getResources().getQuantityString(PluralIds.item_count, count, count) + "\n\n" + getString(StringIds.confirm_message),
                new String[]{getString(StringIds.action_confirm), getString(StringIds.action_cancel)},
                new MessageDialog.ButtonClickListener() {
                    @Override
                    public void onClick(MessageDialog dialog, int which) {

                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            final ProgressDialogFragment progress = ProgressDialogFragment.show(HomeActivity.this, getString(StringIds.please_wait));
                            // The progress dialog cannot be cancelled, so the user stays on it
                            // until the migration callbacks close it.
                            progress.setCancelable(false);
                            QcmMaker.getEngineRegistry().migrate()
                                    .done(new TaskPromise.Callback<TaskPromise>() {
                                        @Override
                                        public void onPromise(TaskPromise resolver) {
                                            if (progress.isShowingDialog())
                                                progress.cancel2();

                                            // Invalidating the menu makes onPrepareOptionsMenu run
                                            // again and recount the badge after the migration.
                                            HomeActivity.this.invalidateOptionsMenu();
                                        }
                                    })
                                    .error(new TaskPromise.Callback<Throwable>() {
                                        @Override
                                        public void onPromise(final Throwable e) {
                                            e.printStackTrace();

                                            // The promise is rejected only when the user dismisses
                                            // the error message, not when the error arrives.
                                            DialogHelper.buildMessage(HomeActivity.this, DrawableIds.ic_error, getString(StringIds.error_title), getString(StringIds.error_message))
                                                    .setDismissListener(
                                                            new DialogInterface.OnDismissListener() {
                                                                @Override
                                                                public void onDismiss(DialogInterface dialogInterface) {
                                                                    promise.reject(e);
                                                                }
                                                            }
                                                    );

                                        }
                                    })
                                    .then(new TaskPromise.Callback<MigrateTask.MigrationResult>() {
                                        @Override
                                        public void onPromise(final MigrateTask.MigrationResult result) {
                                            // The list reloads with code 262 before the result
                                            // dialog appears. The promise resolves on any button
                                            // of that dialog.
                                            HomeActivity.this.mainFragment.loadWithPermissionCheck(262);
                                            QcmDialogs.createResultDialog(HomeActivity.this, result, new MessageDialog.ButtonClickListener() {
                                                @Override
                                                public void onClick(MessageDialog dialog, int which) {
                                                    promise.resolve(result);
                                                }
                                            });
                                        }
                                    });


                        } else
                            promise.cancel();
                    }
                }
        )
                .setCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        promise.cancel();
                    }

                });
        return new DelegatingPromise(promise);
    }


    /**
     * Falls back to page 0 of the pager when no fragment has been cached yet. It still returns
     * null if that page is missing or is not a PackageListFragment.
     */
    public PackageListFragment getMainFragment() {
        if (mainFragment == null) {
            Fragment fragment = getFragment(0);
            if (fragment instanceof PackageListFragment)
                mainFragment = (PackageListFragment) fragment;
        }
        return mainFragment;
    }


    @Override
    public void onNotify(List value) {
        onProjectsLoaded(value);
    }

    /**
     * The loaded list is not read; receiving it only triggers hideProgress.
     */
    public void onProjectsLoaded(List packOrderList) {
        hideProgress();
    }
}
