/*
 * Lists the user's packages in a RecyclerView page and keeps that list in step with the storage
 * engine. loadPackages starts a workspace scan through FileManager, and its promise callbacks fill
 * the adapter, control the refresh spinner, the progress dialog and the snackbars, and count
 * failed attempts. Engine events reach storageListener, which edits single rows in place instead
 * of rescanning. The layout choice (disposition 0 to 3) is saved in preferences, and bindAdapter
 * rebuilds the adapter and layout manager from it. The listeners registered in onAttach are
 * removed in onDetach. Row buttons, popup menus and the search view open, play, edit, verify or
 * delete a package.
 */
package app.zalmerel;

import app.core.QEngine;
import app.core.QPackageManager;
import app.core.QuasatroApp;

import app.callbacks.AsyncResult;
import app.callback.Callback2;
import app.callbacks.ContentPage;
import callbacks.EditorCallbacks;
import common.ExerciseClickListener;
import app.callbacks.PagerHost;
import common.Refreshable;
import com.android.quasatro.core.interfaces.Scrollable;
import app.callbacks.StateAware;

import app.dialog.AlertDialogs;
import app.dialog.MessageDialog;

import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.ResultPromise;
import app.util.TaskPromise;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import app.resources.R;

import app.pager.scroll.PageScroller;

import app.util2.ScreenUtils;
import app.util2.StringUtils;

import app.events2.Arguments;
import app.events2.EventBus;
import app.events2.FilterableArrayList;
import app.events2.ImageLoader;
import app.events2.LinkHandler;
import app.events2.TextHelper;

import app.engine.FileManager;
import app.engine.PlayModes;
import app.engine.WorkspaceStorage;

import app.dialogs.InfoDialog;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.SubjectDetailsDialog;

import promise.Promise;

import ui.lists.PackageAdapter;
import ui.decor.RecyclerItemClickListener;
import ui.decor.SearchViewHelper;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackageTitleAdapter;
import com.solrozo.qcm.utils.PreviewLauncher;
import com.solrozo.qcm.utils.ProjectImporter;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.solrozo.qcm.utils.UriHelper;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;


import app.filter.ContentItem;
import functions.Predicate;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * A page fragment that the pager host drives through onPageShown and onPageHidden. It is also the
 * adapter's action listener, and it receives the permission result used by request code 123.
 */
@Deprecated
public class QcmPackagesFragment extends RecentPackageFragment implements PackageAdapter.OnPackageActionListener, MessageDialog.ButtonListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, Scrollable, ContentItem, ExerciseClickListener, ContentPage, Refreshable, EditorCallbacks, StateAware {
    RecyclerView recyclerView;
    /**
     * Replaced by bindAdapter on every rebuild. When there is an old adapter, the new one is built
     * on its item list, so rows survive a layout change.
     */
    PackageAdapter adapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Binds package icons, and its loader is passed to UriHelper.deletePackage. Both caches are
     * created in onAttach before storageListener can call bindIcons.
     */
    private PictureCache iconLoader;
    private PictureCache subjectIconLoader;
    /**
     * Set only when the attaching context implements PagerHost. When it is null, editPackage plays
     * the project at once instead of waiting for a page scroll.
     */
    PagerHost hostListener;
    LayoutSpec layoutConfig;
    /**
     * Layout index from 0 to 3. It selects the item layout and column count in both disposition
     * setters and the menu icon in onPrepareOptionsMenu, and cycleDisposition wraps it from 3 back
     * to 0.
     */
    int disposition;
    /**
     * The promise of the latest scan. A running scan is cancelled only by a request with
     * numerically larger flags; smaller or equal requests are dropped while it runs.
     */
    Promise pendingTask;
    ProgressDialog progressDialog;
    Snackbar loadingSnackbar;
    /**
     * Holds either the retry snackbar or the indefinite bulk-deletion snackbar. onStop dismisses
     * it only when its duration is not LENGTH_INDEFINITE.
     */
    Snackbar retrySnackbar;
    private RecyclerView.OnItemTouchListener itemTouchListener;
    private RecyclerView.AdapterDataObserver dataObserver;

    /**
     * When false, a finished scan never offers the retry snackbar.
     */
    boolean autoScanEnabled = true;
    /**
     * When false, onStart does not reload.
     */
    boolean refreshOnResume = true;
    /**
     * Redraws every row when the storage access configuration changes, but only while the page is
     * visible and storage lacks all-files access. Returning false leaves the event for other
     * listeners.
     */
    private EventBus.EventListener configListener = new EventBus.EventListener() {
        @Override
        public boolean onEvent(String message, Arguments args) {
            if (isPageVisible() && adapter != null && QcmMaker.getDataStorage().lacksAllFilesAccess()) {
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    };
    /**
     * Incremented on every load, reset to 0 on success or when the page is hidden, and decremented
     * when the user cancels. The retry snackbar appears from the second failing load on and is
     * shorter from the fourth.
     */
    int retryCount = 0;
    /**
     * Holds the scanFlags of the last load request, including the 64 bit if it was added.
     * loadPackages compares it to decide whether to cancel a running scan, and onFinish tests its
     * 2 bit.
     */
    int lastLoadFlags = -1;
    /**
     * Applies one engine change to the list without a full rescan. The event type decides the
     * branch (2, 5, 4 or 3), and any exception is caught and only printed.
     */
    private QEngine.EngineListener storageListener = new QEngine.EngineListener() {
        @Override
        public synchronized void onEvent2(QSystem system, int type, String uri, Arguments args) {
            // The adapter is read once into a local variable so the null check covers this event
            // even if bindAdapter swaps the field.
            PackageAdapter adapter = QcmPackagesFragment.this.adapter;
            if (adapter == null) return;

            try {
                int position = -1;
                if (2 == type) {
                    // Type 2 starts from the row for the uri. If other packages with the same id
                    // still exist, the row is replaced by one of them; otherwise the row is
                    // removed.
                    QPackage p = adapter.findPackageByUri(uri);
                    if (p != null) {
                        String pid = p.getSummary().getId();
                        List<QPackage> ps = QuasatroApp.getUserEngine().getPackagesById(pid);
                        if (ps.size() > 0) {
                            bindIcons(p);
                            final int pos = QcmPackagesFragment.this.adapter.indexOfItem(p);
                            if (pos >= 0) {
                                // Puts p1 after p2 whenever compareUpdatedAt(p1, p2) returns 3,
                                // and the reverse when compareUpdatedAt(p2, p1) returns 3. Every
                                // other pair compares equal, so ps.get(0) is a package that no
                                // other package is placed ahead of.
                                Collections.sort(ps, new Comparator<QPackage>() {
                                    @Override
                                    public int compare(QPackage p1, QPackage p2) {
                                        return QPackageManager.compareUpdatedAt(p1, p2) == 3 ? 1 : (QPackageManager.compareUpdatedAt(p2, p1) == 3 ? -1 : 0);
                                    }
                                });
                                QPackage newerPackage = ps.get(0);
                                // The true argument is passed so the adapter reports the replaced
                                // row itself; the row keeps its position.
                                QcmPackagesFragment.this.adapter.setItem(pos, newerPackage, true);
                            } else {
                                // The package has no index in the adapter, so only a full redraw
                                // is possible.
                                QcmPackagesFragment.this.adapter.notifyDataSetChanged();
                            }
                        } else {
                            // No other package with the same id,
                            // remove by uri
                            adapter.removeItem(adapter.removePackageByUri(uri));
                            // Icons are rebound for the removed package, which is still held in p.
                            bindIcons(p);
                        }
                    } else {
                        // The uri is not shown, so the list is only redrawn.
                        adapter.notifyDataSetChanged();
                    }

                } else if (5 == type) {
                    // Type 5 looks for the row first by the event uri, then by the uris of every
                    // package sharing the id of the package passed as argument 0.
                    int pos = adapter.indexOfUri(uri);
                    QPackage eventPackage = null;

                    // The package argument is optional, so an empty Arguments leaves eventPackage
                    // null and only the direct uri lookup is used.
                    if (!args.isEmpty()) {
                        eventPackage = args.getVariable(0, QPackage.class, null);
                    }

                    if (pos < 0 && eventPackage != null) {
                        List<QPackage> ps = QuasatroApp.getUserEngine().getPackagesById(eventPackage.getSummary().getId());
                        for (QPackage p : ps) {
                            pos = QcmPackagesFragment.this.adapter.indexOfUri(p.getUriString());
                            if (pos >= 0) {
                                break;
                            }
                        }
                    }
                    if (pos >= 0) {

                        // The row is refreshed from the event uri even when it was found through a
                        // sibling uri, so the newer file takes that row's place.
                        QcmFile qcmFile = QuasatroApp.getUserEngine().readPackageUri(uri);

                        QPackage oldPackage = QcmPackagesFragment.this.adapter.getItem(pos);
                        bindIcons(oldPackage);
                        // Passing false stops setItem from notifying, and the single
                        // notifyItemChanged below then redraws that row.
                        QcmPackagesFragment.this.adapter.setItem(pos, qcmFile, false);

                        QcmPackagesFragment.this.adapter.notifyItemChanged(pos);
                    } else {
                        if (eventPackage != null) {
                            // When no row matched, the event package goes to the top; without a
                            // package argument only a redraw happens.
                            QcmPackagesFragment.this.adapter.insertItem(0, eventPackage);
                        }
                        QcmPackagesFragment.this.adapter.notifyDataSetChanged();
                    }

                } else {
                    // Captured once for the type 3 branch. The type 4 branch calls getFilter()
                    // again, and setFilter(null) may clear it during handling.
                    final Predicate predicate = getFilter();


                    if (4 == type) {

                        // Type 4 with a uri already shown only redraws that row.
                        position = QcmPackagesFragment.this.adapter.indexOfUri(uri);
                        if (position >= 0) {
                            QcmPackagesFragment.this.adapter.notifyItemChanged(position);
                            return;
                        }
                        // Read the file to get its id
                        QcmFile qcmFile = system.read(uri);

                        // Uris of the packages sharing this id
                        List<String> uriList = QuasatroApp.getUserEngine().getUriList(qcmFile.getId());
                        // Same order rule as the package sort above, applied through
                        // getPackageByUri. Any exception during a comparison makes that pair
                        // compare equal, so a missing package does not abort the sort.
                        Collections.sort(uriList, new Comparator<String>() {
                            @Override
                            public int compare(String first, String second) {
                                try {
                                    return QPackageManager.compareUpdatedAt(QuasatroApp.getUserEngine().getPackageByUri(first), QuasatroApp.getUserEngine().getPackageByUri(second)) == 3 ? 1 : (QPackageManager.compareUpdatedAt(QuasatroApp.getUserEngine().getPackageByUri(second), QuasatroApp.getUserEngine().getPackageByUri(first)) == 3 ? -1 : 0);
                                } catch (Exception e) {
                                    return 0;
                                }
                            }
                        });

                        // Taken when the id has a uri other than this file's own. In that case the
                        // new file replaces the first row showing one of those sibling uris
                        // instead of adding a row.
                        if (uriList != null && (uriList.size() > 1 || (uriList.size() == 1 && !Objects.equals(uriList.get(0), qcmFile.getUriString())))) {
                            for (int i = 0; i < uriList.size(); i++) {
                                String nextUri = uriList.get(i);
                                QFile nextFile = QuasatroApp.getUserEngine().getPackageByUri(nextUri);
                                // Siblings that no longer resolve, or that share the new file's
                                // uri, cannot hold the row to replace.
                                if (nextFile == null || Objects.equals(nextFile.getUriString(), qcmFile.getUriString())) {
                                    // This is the previously deleted package
                                    continue;
                                }
                                // The row is matched by package object first and then by uri,
                                // because the adapter may hold a different instance for the same
                                // file.
                                position = QcmPackagesFragment.this.adapter.indexOfItem(nextFile);
                                if (position < 0)
                                    position = QcmPackagesFragment.this.adapter.indexOfUri(nextUri);
                                if (position >= 0) {


                                    // The filter is checked against the sibling being replaced,
                                    // not against the new file.
                                    if (getFilter() == null || getFilter().apply(nextFile)) {

                                        QcmPackagesFragment.this.adapter.setItem(position, qcmFile);

                                    } else {
                                        // The filter rejects the sibling, so the row is replaced
                                        // silently. Clearing the filter then redraws everything
                                        // through setFilter, so the change stays visible.
                                        QcmPackagesFragment.this.adapter.setItem(position, qcmFile, false);

                                        setFilter(null);
                                    }
                                    return;
                                }
                            }


                        } else {


                            // No sibling is shown, so the file is new to the list and goes to the
                            // top, silently when the filter would hide it. The filter is then
                            // cleared.
                            if (getFilter() == null || getFilter().apply(qcmFile)) {

                                QcmPackagesFragment.this.adapter.insertItem(0, qcmFile);

                            } else {

                                QcmPackagesFragment.this.adapter.insertItem(0, qcmFile, false);

                                setFilter(null);
                            }


                            // New rows are inserted at index 0, so scrolling there brings the
                            // addition into view.
                            recyclerView.scrollToPosition(0);
                        }
                    } else if (3 == type) {


                        position = QcmPackagesFragment.this.adapter.indexOfUri(uri);

                        // Type 3 reads the package from the uri before looking at the list, so
                        // every path below works with the fresh instance.
                        QPackageImpl newInstalledImpl = QuasatroApp.getUserEngine().readPackageUri(uri);
                        if (position >= 0) {
                            final QPackage oldPackage = QcmPackagesFragment.this.adapter.getItem(position);
                            bindIcons(oldPackage);
                            // The replacement is silent because the move and change notifications
                            // below, or setFilter(null), perform the redraw.
                            QcmPackagesFragment.this.adapter.setItem(position, newInstalledImpl, false);

                            if (predicate == null || predicate.apply(newInstalledImpl)) {
                                // The row moves to the top and the rows above it shift down one.
                                // Example: position 3 turns [A,B,C,D] into [D,A,B,C].
                                if (position > 0) {
                                    QcmPackagesFragment.this.adapter.getItems().remove(position);
                                    QcmPackagesFragment.this.adapter.getItems().add(0, newInstalledImpl);
                                    QcmPackagesFragment.this.adapter.notifyItemMoved(position, 0);
                                    QcmPackagesFragment.this.adapter.notifyItemChanged(0);
                                } else if (position == 0) {
                                    QcmPackagesFragment.this.adapter.notifyItemChanged(0);
                                }

                            } else {
                                // The updated package fails the active filter, so the filter is
                                // dropped to keep it visible. The return skips the scroll.
                                setFilter(null);
                                return;
                            }
                        } else if (QcmPackagesFragment.this.adapter.isEmpty()) {
                            // In an empty list the package becomes the only row, and no scroll is
                            // needed.
                            QcmPackagesFragment.this.adapter.addItem(newInstalledImpl);
                            return;
                        } else {
                            String id = newInstalledImpl.getSummary().getId();
                            // The first uri of the same id that is shown gets its row replaced in
                            // place.
                            for (String nextUri : (List<String>) QuasatroApp.getUserEngine().getUriList(id)) {
                                position = QcmPackagesFragment.this.adapter.indexOfUri(nextUri);
                                if (position >= 0) {
                                    QcmPackagesFragment.this.adapter.setItem(position, newInstalledImpl);
                                    return;
                                } else if (nextUri != null && nextUri.equals(uri)) {
                                    if (position >= 0) {
                                        QcmPackagesFragment.this.adapter.getItems().remove(position);
                                        QcmPackagesFragment.this.adapter.getItems().add(0, newInstalledImpl);
                                        if (position > 0) {
                                            Collections.swap(QcmPackagesFragment.this.adapter.getItems(), position, 0);
                                            QcmPackagesFragment.this.adapter.notifyItemMoved(position, 0);
                                        }
                                        return;
                                    }
                                } else if (position >= 0) {
                                    QcmPackagesFragment.this.adapter.getItems().remove(position);
                                    QcmPackagesFragment.this.adapter.notifyItemRemoved(position);
                                    QcmPackagesFragment.this.adapter.insertItem(0, newInstalledImpl);
                                }
                            }
                            // No uri of this id is shown, so the package is added at the top.
                            QcmPackagesFragment.this.adapter.insertItem(0, newInstalledImpl);
                        }

                        // A -1 left by a failed lookup becomes 0, which the row inserted at the
                        // top occupies. After a move it is the row's old index.
                        position = position >= 0 ? position : 0;

                        recyclerView.scrollToPosition(position);
                    }


                }


            } catch (Exception e) {
                // Errors are only logged, so one bad event leaves the list as it was and the
                // listener stays registered.
                e.printStackTrace();
            }
        }
    };
    /**
     * Set by onPageShown and cleared by onPageHidden. It gates the config redraw, the reload in
     * onStart and the retry snackbar.
     */
    boolean visibleFlag = false;

    /**
     * Runs for each bound row. The version footer is shown only when more than one uri shares the
     * package id, and it shows that count. Rows without a summary or id are left untouched.
     */
    private PackageAdapter.PackageInterceptor itemListener = new PackageAdapter.PackageInterceptor() {
        @Override
        public boolean intercept(final PackageAdapter.PackageViewHolder vh, final int position, final QPackage qPackage) {
            if (qPackage == null || qPackage.getSummary() == null || StringUtils.isEmpty(qPackage.getSummary().getId())) {

            } else {
                int count = QuasatroApp.getUserEngine().countUris(qPackage.getSummary().getId());
                if (vh.footerView != null) {

                    View.OnClickListener versionListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            QcmFileActivity.start(getActivity(), qPackage);
                        }
                    };

                    vh.footerView.setOnClickListener(versionListener);
                    // One uri means a single version, so the footer is hidden. With two or more it
                    // opens QcmFileActivity for this package.
                    boolean hide = count <= 1;
                    vh.footerView.setVisibility(hide ? View.GONE : View.VISIBLE);
                    if (vh.countView != null) {

                        vh.countView.setText("" + count);
                    }
                }
            }

            return false;
        }
    };

    /**
     * Rebinds the subject icon, when the package has a subject, and the package icon.
     * storageListener calls it on the package a changed row still holds.
     */
    private void bindIcons(QPackage p) {
        if (p == null) return;

        Subject subject = p.getSummary().getSubject();

        if (subject != null) {
            subjectIconLoader.bindIcon(p, subject.getIconUri());
        }
        iconLoader.bindIcon(p, p.getSummary().getIconUri());
    }

    // True when every bit of required is set in flags
    private boolean hasFlag(int flags, int required) {
        // Example: hasFlag(38, 6) is true because 38 = 32+4+2, but hasFlag(38, 10) is false
        // because the 8 bit is clear.
        return (flags & required) == required;
    }

    public static QcmPackagesFragment newInstance() {
        return new QcmPackagesFragment();
    }

    /**
     * Launches the package only when the certificate check reports code -1 or 50, or code 52 with
     * subCode 1. Any other result does nothing here.
     */
    private void verifyThenOpen(QPackage p) {

        QcmCertificateUtils.verify(p, getActivity(), new QcmCertificateUtils.ResultCallback() {
            @Override
            public void onResult(int code, int subCode) {
                if (code == -1 || code == 50 || (code == 52 && subCode == 1)) {
                    launchPackage(p);
                }
            }
        });
    }

    /**
     * Packages without a summary are ignored, because the dialog needs the title. Only the
     * positive button deletes.
     */
    private void confirmRemove(final QPackage p) {
        if (p == null || p.getSummary() == null)
            return;
        AlertDialogs.show(getActivity(), R.drawable.foo_a_auto_delete, getString(R.string.text_delete), getString(R.string.confirm_delete_s, StringUtils.format(p.getSummary().getTitle()))
                , new String[]{getString(R.string.text_ok), getString(R.string.text_cancel)}, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer result) {
                        if (result == DialogInterface.BUTTON_POSITIVE) {
                            removePackage(p);
                        }
                    }
                });

    }

    /**
     * The dialog is built from the given packages, and the return value is not used by the callers
     * in this class.
     */
    private MessageDialog showPackageDialog(QPackage... p) {
        return PackageDeleteDialog.newInstanceFor(getActivity(), p);
    }

    private void editPackage(QPackage qPackage) {

        // The project is created asynchronously. When a pager host exists, the page first scrolls
        // forward and the project is played once that scroll finishes, so playback starts on the
        // next page.
        ProjectImporter.createProject("storage_qcm_page", getActivity(), qPackage, new Callback2<QProject>() {
            @Override
            public void onComplete(final QProject project) {
                PagerHost hostListener = QcmPackagesFragment.this.hostListener;
                if (hostListener != null) {
                    hostListener.movePage(PageScroller.FORWARD, new PageScroller.ScrollListener() {
                        @Override
                        public void onScrollFinished(ViewPager pager, int startPos, int endPos, int offsetPx) {
                            playPackage(project);
                        }
                    });

                } else {
                    playPackage(project);
                }
            }
        });

    }

    private void launchPackage(QPackage p) {
        try {

            // Goes through PackagePlayer with the same play-settings key used by getPackageConfigs
            // and the adapter cache. A failure shows a short toast instead of crashing.
            PackagePlayer.play(getActivity(), p, "storage_qcm_page", "play_settings_configurator_storage_latest");
        } catch (Exception e) {
            ToastHelper.makeText(getActivity(), R.string.text_failed_to_open_file, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an activity. If the snackbar cannot be built, a long toast shows the
     * same message.
     */
    private void showRetrySnackbar() {
        Context context = getActivity();
        if (context == null)
            return;
        try {
            retrySnackbar = Snackbar.make(swipeRefreshLayout, R.string.err_missing_package_invalid, Snackbar.LENGTH_LONG).setAction(R.string.text_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 138 = 128+8+2. hasFlag(138, 10) opens the progress dialog, and the 128 bit
                    // records an index rebuild and later shows the bulk-deletion snackbar.
                    loadPackages(138);
                }
            });
            // Duration is 5000 ms for the first three attempts and Snackbar.LENGTH_SHORT once
            // retryCount reaches 4.
            retrySnackbar.setDuration(retryCount >= 4 ? Snackbar.LENGTH_SHORT : 5000);
            retrySnackbar.show();

        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeText(getActivity(), R.string.err_missing_package_invalid, Toast.LENGTH_LONG).show();
        }
    }

    private RecyclerView.OnItemTouchListener createItemTouchListener() {
        // Both overrides are empty. Row actions arrive through onPackageAction, because
        // bindAdapter sets this fragment as the adapter's action listener.
        return new RecyclerItemClickListener(recyclerView) {

            @Override
            protected void onItemLongClick(View view, int position) {
            }

            @Override
            protected void onItemClick(View view, int position) {
            }
        };
    }

    private void removePackage(QPackage p) {
        if (p == null || p.getSummary() == null)
            return;

        // The returned flag is recorded with the removal and selects the feedback. When it is
        // true, a snackbar offers to move the task to the back; otherwise an info dialog confirms
        // the removal.
        boolean wasOpen = UriHelper.deletePackage(getActivity(), p, iconLoader.getLoader());
        recentStore.trackRemoval("storage_qcm_page", p, wasOpen);

        if (wasOpen) {
            Snackbar.make(recyclerView, R.string.msg_sys_removed_open, Snackbar.LENGTH_LONG).setAction(R.string.text_hide, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null) {
                        getActivity().moveTaskToBack(true);
                    }
                }
            }).show();
        } else {

            InfoDialog.show(getActivity(), R.drawable.cc_dialog_header_error, getString(R.string.text_removed), getString(R.string.msg_sys_removed_s_closed, p.getSummary().getTitle()), "", new String[]{getString(R.string.text_continue)}, null);
        }

    }

    /**
     * Animates the first row's play button only when that row is bound and the play settings have
     * no entries yet.
     */
    private void animateFirstItem() {
        if (getCount() <= 0)
            return;

        final RecyclerView.ViewHolder firstHolder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (firstHolder == null) return;
        View view = firstHolder.itemView.findViewById(R.id.play);

        if (view == null) return;

        if (!getPackageConfigs().hasEntries()) {
            view.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.item_pop_scale_anim));
        }
    }

    /**
     * Plays through PreviewLauncher. Unlike launchPackage, it performs no certificate check when
     * reached from the row button or the menu.
     */
    private void playPackage(QPackage qPackage) {
        try {
            PreviewLauncher.launch(getActivity(), qPackage, "play_settings_configurator_storage_latest");
        } catch (Exception e) {
            ToastHelper.makeText(getActivity(), R.string.text_failed_to_open_file, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Synchronized so that checking and replacing pendingTask happen together. Example: while a
     * scan with flags 1 runs, a request with 38 cancels it and starts anew, but a request with 1
     * returns at once.
     */
    private synchronized void loadPackages(final int flags) {

        if (pendingTask != null && pendingTask.isRunning()) {
            if (flags > lastLoadFlags) {
                pendingTask.cancel();

            } else {
                return;
            }
        }

        // A pending retry snackbar is cleared unless this load carries both the 2 and 16 bits.
        if (retrySnackbar != null && retrySnackbar.isShown() && !hasFlag(flags, 18)) {
            retrySnackbar.dismiss();
        }

        // The 10 bits (8 and 2) select a progress dialog. The message names a package file for one
        // workspace uri and a workspace directory for more, when storage lacks all-files access.
        if (hasFlag(flags, 10)) {

            String msg = getActivity().getString(R.string.opt_package_rebuild_index);

            WorkspaceStorage storage = QcmMaker.getDataStorage();

            if (storage.lacksAllFilesAccess()) {
                List<android.net.Uri> workspaceUris = storage.getWorkspaceUris();
                msg = getActivity().getString(R.string.opt_rebuild_saf_index, getString((workspaceUris.size() <= 1 ? R.string.saf_pkg_file : R.string.saf_ws_dir)).toLowerCase());
            }
            // Show loading info
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(msg);

            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                // Runs once the dialog is shown, so its window has a decor view on which to keep
                // the screen on.
                @Override
                public void onShow(DialogInterface dialog) {

                    // Keep the screen on while the index is rebuilt
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                }
            });

            // With 4096 also set, the dialog cannot be dismissed with the back button. In all
            // cases it cannot be dismissed by touching outside it.
            if (hasFlag(flags, 4096)) {
                progressDialog.setCancelable(false);
            }

            progressDialog.show();

        } else if (hasFlag(flags, 6)) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Counted before the scan starts. onSuccess resets it, so it counts consecutive
        // unsuccessful loads.
        retryCount++;

        FileManager manager = FileManager.getInstance();

        long localScan = QMService.getLastScanCompletedTime();
        long lastStartup = QMService.getLastStartTime();

        long lastSafIndexing = QuasatroApp.getPreferences().getLong("last_qcmfile_page_media_scan", -1L);


        // A scan is needed when the service has started since both the last completed scan and the
        // last indexing recorded in preferences (-1 when never recorded). The 64 bit forces it.
        boolean scanRequired = lastStartup >= localScan && lastStartup >= lastSafIndexing;
        scanRequired |= hasFlag(flags, 64);
        int scanFlags = flags;
        // A 128 request only records the rebuild and never gets 64 added, while other requests
        // gain 64 when a scan is needed.
        if (hasFlag(flags, 128)) {
            recentStore.trackIndexRebuild();
        } else if (scanRequired) {
            scanFlags |= 64;
        }
        // With items already shown, the scan runs behind an indefinite snackbar whose Cancel stops
        // the task and takes back this attempt's count.
        if (hasFlag(flags, 18)
                || (retryCount > 0 && hasFlag(flags, 38))) {
            if (adapter != null && !adapter.isEmpty()) {
                // Show loading info
                loadingSnackbar = Snackbar.make(swipeRefreshLayout, R.string.msg_working_background, Snackbar.LENGTH_INDEFINITE).setAction(R.string.text_cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (pendingTask != null && pendingTask.isRunning()) {
                            retryCount--;
                            pendingTask.cancel();
                        }
                    }
                });
                loadingSnackbar.show();
            }
        }
        final boolean forceMediaScan = (flags & 64) != 0;

        // The scan gets the current filter and the adapter's current list, and reports each
        // partial result through onScanProgress.
        pendingTask = manager.scanWorkspace(scanFlags, getFilter(), adapter.getItems(), new FileManager.ScanListener() {
            @Override
            public void onScanProgress(List fileList, boolean fromCache, int contentSignature) {

                if (getActivity() == null)
                    return;

                // The spinner is stopped only once the task is no longer running, so intermediate
                // progress keeps it visible.
                if (pendingTask != null && !pendingTask.isRunning()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // A cached result is skipped when its size matches the shown count. Example: a
                // cached list of 12 while 12 rows are shown is ignored, but a fresh list is always
                // applied.
                if (!fromCache || (fromCache && fileList.size() != getCount()))
                    getAdapter().setItems(fileList);

                if (fileList.isEmpty()) {
                    showEmptyState();
                } else {
                    animateFirstItem();
                }

            }
        }).whenState(new Runnable() {
            @Override
            public void run() {
                // Runs when the promise reaches state -200, as registered below. After the
                // fragment has lost its activity nothing is touched.
                if (getActivity() == null) return;

                if (adapter != null && adapter.getItemCount() > 0) {

                    animateFirstItem();
                }
                if (hasFlag(flags, 128)) {
                    retrySnackbar = Snackbar.make(swipeRefreshLayout, R.string.err_sys_package_bulk_deletion, Snackbar.LENGTH_INDEFINITE).setAction(R.string.text_continue, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
                    retrySnackbar.show();
                }
            }
        }, -200).onError(new Promise.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable result) {
                if (result != null) {
                    result.printStackTrace();
                }
            }
        }).onSuccess(new Promise.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void result) {
                retryCount = 0;
            }
        }).onFinish(new Promise.PromiseCallback<Promise>() {
            @Override
            public void onPromise(Promise result) {
                if (getActivity() == null) return;

                if (loadingSnackbar != null) loadingSnackbar.dismiss();

                // Both -200 and 255 are treated as finished states that allow the indexing time to
                // be stored and a retry to be offered.
                int state = result.getState();

                if (state == -200 || state == 255) {

                    if (forceMediaScan) {
                        QuasatroApp.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
                    }

                    // Offer a retry from the second attempt on
                    if (autoScanEnabled && isPageVisible() && PermissionUtils.hasStoragePermission(getActivity())) {


                        // A retry is offered only when this load and the last recorded request
                        // both carry the 2 bit, at least two attempts have failed in a row, and
                        // the 8192 bit is clear.
                        if (hasFlag(flags, 2) && hasFlag(lastLoadFlags, 2)) {
                            if (retryCount >= 2 && !hasFlag(flags, 8192)) {
                                showRetrySnackbar();
                            }
                        }

                    }
                }

                if (pendingTask != null && !pendingTask.isRunning()) {
                    swipeRefreshLayout.setRefreshing(false);

                    // Only the dialog variant opened a progress dialog, and it is cancelled once
                    // the task has stopped.
                    if (hasFlag(flags, 10))
                        if (progressDialog != null) progressDialog.cancel();

                }

            }
        });
        // Stored after the scan has started, so the next call compares against this request,
        // including any 64 bit added above.
        lastLoadFlags = scanFlags;
    }

    @Override
    public void scroll(int page, int position) {
        if (recyclerView != null) recyclerView.scrollToPosition(position);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean hasItems() {
        return adapter != null && !adapter.isEmpty();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // One icon per disposition. Values outside 0 to 3 leave the icon unchanged.
        switch (disposition) {
            case 0:
                menu.findItem(R.id.cycle_disposition).setIcon(R.drawable.ic_foo_pkg_view_changer);
                break;
            case 1:
                menu.findItem(R.id.cycle_disposition).setIcon(R.drawable.ic_foo_pkg_view_large_changer);
                break;
            case 2:
                menu.findItem(R.id.cycle_disposition).setIcon(R.drawable.ic_foo_pkg_list_changer);
                break;
            case 3:
                menu.findItem(R.id.cycle_disposition).setIcon(R.drawable.ic_foo_pkg_large_list_changer);
        }

        final MenuItem searchItem = menu.findItem(R.id.search);
        if (searchItem != null) {

            final SearchView searchView = (SearchView) searchItem.getActionView();


            // The search suggestions query the whole user engine, not just the rows shown here.
            SearchViewHelper.attach(searchView, new PackageTitleAdapter(getActivity()) {
                @Override
                protected boolean onItemSelected(Object item, int position) {
                    return onPackageSelected((QPackage) item, position);
                }

                @Override
                protected List search(String query) {
                    return QuasatroApp.getUserEngine().searchPackages(query);
                }

                protected boolean onPackageSelected(QPackage p, int position) {
                    try {

                        PreviewLauncher.open(getActivity(), p);
                    } catch (Exception e) {
                        ToastHelper.makeText(getActivity(), R.string.text_failed_to_open_file, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    // Collapses the search view after any selection, whether or not the preview
                    // opened.
                    searchItem.collapseActionView();
                    return false;
                }
            });


        }


    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 123 reloads. 294 includes the 256 bit and uses the spinner, and the
        // call skips reload's permission check.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            switch (requestCode) {

                case 123:

                    loadPackages(294);
            }

        } else if (requestCode == 123) { // permission denied


            showMessage(R.string.msg_permission_external_storage_denied);

            // The snackbar's action asks again with the same request code, so a later grant comes
            // back here and reloads.
            Snackbar.make(swipeRefreshLayout, TextHelper.toSpanned(getString(R.string.msg_permission_external_storage_denied)), Snackbar.LENGTH_LONG).setAction(R.string.text_enable, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
                }
            }).show();


        }
    }

    /**
     * Picks the empty-list message. Without storage permission it asks for access; with limited
     * access it points to the storage setup; otherwise it says there are no packages.
     */
    protected void showEmptyState() {
        if (isDetached()) return;

        if (PermissionUtils.hasStoragePermission(getActivity())) {

            WorkspaceStorage storage = QcmMaker.getDataStorage();

            String msg = "";
            if (storage.lacksAllFilesAccess()) {

                if (!storage.hasWorkspaceUri()) {
                    msg = getString(R.string.saf_update_hint);
                } else {
                    List<android.net.Uri> workspaceUris = storage.getWorkspaceUris();
                    // More than one workspace uri names a workspace directory; zero or one names a
                    // package file.
                    msg = getString(R.string.saf_db_hint, getString(workspaceUris.size() > 1 ? R.string.saf_ws_dir : R.string.saf_pkg_file).toLowerCase());
                }


            } else {

                msg = getString(R.string.msg_pkg_empty_list);
            }
            showMessage(R.drawable.foo_dialog_message_view, msg);


        } else {
            showMessage(R.string.msg_permission_external_storage_denied);
        }
    }


    protected void showMessage(int msg) {

        showMessageResource(R.drawable.foo_dialog_message_view, msg);
    }


    @Override
    public void onStart() {
        super.onStart();
        // Reload on resume when the page is shown or has no items
        boolean update = refreshOnResume && (visibleFlag || !hasItems());
        if (update) {

            // An empty list loads with 38, which shows the spinner. A filled one loads with 1,
            // which shows no indicator. Example: returning to a visible page with rows calls
            // loadPackages(1).
            loadPackages(!hasItems() ? 38 : 1);
        }
    }

    public void hideMessageView() {

        if (isDetached()) return;

        // Posted to the handler and rechecked there, because the fragment can detach before the
        // runnable runs.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    if (messageView != null) {

                        messageView.setVisibility(View.GONE);
                    }
                }
            }
        });

    }

    public boolean isPageVisible() {
        return visibleFlag;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The indefinite bulk-deletion snackbar survives onStop, while a timed retry snackbar and
        // the loading snackbar are dismissed.
        if (retrySnackbar != null && retrySnackbar.isShown() && retrySnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE)
            retrySnackbar.dismiss();
        if (loadingSnackbar != null && loadingSnackbar.isShown()) {
            loadingSnackbar.dismiss();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);

        setTitle(getContext().getString(R.string.offline_packages));

        recyclerView = (RecyclerView) findView(R.id.recycler_view);

        swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.swipe_refresh_layout);

        swipeRefreshLayout.setOnRefreshListener(this);
        // The saved disposition is applied without a reload, so the first load happens in onStart.
        int disposition = QuasatroApp.getPreferences().getInt("disposition", 0);
        setDispositionAndRefresh(disposition, false);


    }

    public void setRefreshOnResume(boolean refreshOnResume) {
        this.refreshOnResume = refreshOnResume;
    }

    public void showLoadingState() {
        swipeRefreshLayout.setRefreshing(true);
    }

    public void setAutoScanEnabled(boolean autoScanEnabled) {
        this.autoScanEnabled = autoScanEnabled;
    }

    /**
     * Goes through setLayoutConfig, which always rebuilds the adapter and reloads.
     */
    public void setLayoutSize(int layoutRes, int columns) {
        setLayoutConfig(new LayoutSpec(layoutRes, columns));

    }

    public void setLayoutConfig(LayoutSpec layoutConfig) {
        this.layoutConfig = layoutConfig;
        bindAdapter(layoutConfig, true);
    }

    /**
     * Columns depend on tablet size only. Example: grid has 4 columns on a tablet and 2 otherwise,
     * large grid 6 or 3. The rebuild reloads, and the choice is saved to preferences.
     */
    public void setDisposition(int disposition) {
        this.disposition = disposition;

        int columnCount;

        boolean isTablet = ScreenUtils.isTablet(getActivity());
        switch (disposition) {
            case 0: // grid mode
                columnCount = isTablet ? 4 : 2;
                setLayoutSize(R.layout.item_package_grid, columnCount);
                break;
            case 1: // grid large
                columnCount = isTablet ? 6 : 3;
                setLayoutSize(R.layout.item_package_grid_large, columnCount);
                break;
            case 2: // list
                columnCount = 1;
                setLayoutSize(R.layout.item_package_list, columnCount);
                break;
            case 3: // large card
                columnCount = 1;
                setLayoutSize(R.layout.item_package_card_large, columnCount);
                break;


        }
        QuasatroApp.getPreferences().putInt("disposition", disposition);
    }

    public void showItemMenu(View v, final QPackage p) {
        PopupMenu popupMenuHelper = new PopupMenu(v.getContext(), v);
        popupMenuHelper.inflate(R.menu.menu_package_item);

        // The click listener is set after show(), before any tap can reach it. Every branch
        // returns false.
        popupMenuHelper.show();

        popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                               @Override
                               public boolean onMenuItemClick(MenuItem item) {
                                   if (item.getItemId() == R.id.action_open) {
                                       verifyThenOpen(p);
                                   } else if (item.getItemId() == R.id.action_share) {
                                       // The share item calls openPackageWithoutCallback, not a
                                       // share method of this class.
                                       openPackageWithoutCallback(p);
                                   } else if (item.getItemId() == R.id.action_options) {

                                       showPackageDialog(p);
                                   } else if (item.getItemId() == R.id.action_details) {
                                       QcmDialogs.showPackageDetails(getActivity(), p);
                                   } else if (item.getItemId() == R.id.action_play) {

                                       playPackage(p);

                                   } else if (item.getItemId() == R.id.action_edit) {

                                       editPackage(p);
                                   } else if (item.getItemId() == R.id.action_delete) {
                                       confirmRemove(p);
                                   }
                                   return false;
                               }
                           }

        );
    }


    /**
     * Item lists that implement ContentItem filter themselves, so the filter is passed down and
     * every row is redrawn.
     */
    @Override
    public void setFilter(Predicate filter) {
        super.setFilter(filter);
        if (adapter != null && adapter.getItems() instanceof ContentItem) {
            Predicate subjectfilter = getFilter();
            ((ContentItem) adapter.getItems()).setFilter(subjectfilter);
            getAdapter().notifyDataSetChanged();

        }


    }

    @Override
    protected void hideMessage(Object data) {
        super.hideMessage(data);
    }

    public PopupMenu showPlayMenu(View view, final QPackage qPackage) {
        return showPlayMenuWithListener(view, qPackage, null);
    }

    /**
     * playMode is a bitmask. Without the 8 bit a plain play menu is used. Example: 8 stores mode 0
     * and hides the configured item; 9 stores mode 1 and hides the direct item; 10 changes nothing
     * and shows both.
     */
    public PopupMenu showPlayMenuWithListener(View view, final QPackage qPackage, final PopupMenu.OnMenuItemClickListener listener) {
        final int playMode = PlayModes.getPackageMode(qPackage);
        final PopupMenu popupMenuHelper = new PopupMenu(getActivity(), view);
        if ((playMode & 8) == 8) {
            popupMenuHelper.inflate(R.menu.menu_play_modes);
            if (playMode == 8) {
                getPackageConfigs().setPlayMode(qPackage, 0);
                popupMenuHelper.getMenu().findItem(R.id.action_play_mode_configured).setVisible(false);
            } else if ((playMode & 1) == 1) {
                getPackageConfigs().setPlayMode(qPackage, 1);
                popupMenuHelper.getMenu().findItem(R.id.action_play_mode_direct).setVisible(false);
            }
        } else {
            popupMenuHelper.inflate(R.menu.menu_play);
        }

        popupMenuHelper.show();

        popupMenuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                               @Override
                               public boolean onMenuItemClick(MenuItem item) {

                                   PlayModes.PlaySettings configs = getPackageConfigs();
                                   QPackageConfig config = configs.getConfig(qPackage);

                                   // The configured item selects mode 1, and any other item
                                   // selects 0. The choice is tracked and saved before the
                                   // caller's listener runs.
                                   int newMode = item.getItemId() == R.id.action_play_mode_configured ? 1 : 0;

                                   recentStore.trackPlayMode(qPackage, "item", newMode);

                                   config.setPlayMode(newMode);

                                   configs.saveConfig(qPackage, config);

                                   // Without a caller listener the click reports false.
                                   return listener != null && listener.onMenuItemClick(item);
                               }
                           }

        );
        return popupMenuHelper;
    }

    /**
     * Cycles 0, 1, 2, 3, then back to 0. setDisposition rebuilds the adapter and reloads, so each
     * tap triggers a scan.
     */
    public int cycleDisposition() {

        disposition += 1;
        if (disposition > 3) disposition = 0;
        setDisposition(disposition);

        if (recentStore != null) {
            recentStore.trackOption("storage_qcm_page", disposition);
        }
        return disposition;
    }

    /**
     * Attaches to whatever pendingTask holds after the reload. When reload was refused for
     * permission, that is the previous task, if any, and the callback receives that promise's
     * result cast to a package list.
     */
    public void getPackagesAsync(final Callback2<List<QPackage>> callback) {
        reloadWithArgs();

        if (pendingTask != null) {
            pendingTask.onFinish(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise result) {
                    if (callback != null) callback.onComplete((List<QPackage>) result.getResult());
                }
            });
        }

    }

    public boolean reload(final int flags) {
        // The 256 bit skips the permission check. Example: 294 goes straight to loadPackages,
        // while 1 or 38 without permission stop the spinner and request code 123.
        if (!hasFlag(flags, 256) && !PermissionUtils.hasStoragePermission(getActivity())) {
            swipeRefreshLayout.setRefreshing(false);
            PermissionUtils.requestStoragePermission(this, 123);
            return false;
        }
        loadPackages(flags);
        return true;
    }


    @Override
    public void onRefresh() {

        // Permission is checked here first, because 294 carries the 256 bit that would otherwise
        // bypass the request.
        if (PermissionUtils.hasStoragePermission(getActivity())) {
            reload(294);
        } else {
            QcmDialogs.showPermissionRequest(this, 123)

                    .setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            // The spinner is stopped once the permission dialog appears, because
                            // no load runs until permission is granted.
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    });
        }
    }

    public boolean reloadWithArgs(Object... args) {
        if (getActivity() == null)
            return false;
        // Defaults to 1 when rows exist and 38 when the list is empty. A non-negative int in the
        // first argument replaces it; for example, refresh(138) requests a full rebuild.
        int flags = hasItems() ? 1 : 38;
        if (args != null && args.length > 0) {
            final Arguments arguments = new Arguments(args);
            int requestedFlags = arguments.getIntVariable(0);
            if (requestedFlags >= 0)
                flags = requestedFlags;
        }
        // Returns true whenever an activity exists, even if reload refused and only requested
        // permission.
        reload(flags);
        return true;
    }

    @Override
    public boolean reapplyFilter() {
        setFilter(getFilter());
        return true;
    }

    @Override
    public boolean isContentEmpty() {
        return adapter == null || adapter.isEmpty();
    }

    /**
     * Reports the same value as isContentEmpty: true with no adapter or no rows.
     */
    @Override
    public boolean isReady() {
        return isContentEmpty();
    }

    public boolean needsRefresh() {
        return isContentEmpty();
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * The picture caches must exist before storageListener is registered, because its handling
     * calls bindIcons on them. Both listeners are removed in onDetach.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PagerHost) {
            hostListener = (PagerHost) context;
        }

        {
            iconLoader = QuasatroApp.getUserEngine().newPictureCache();

            // Pixels divided by density gives the card width in dp. Example: 320 px at density 2
            // sets a target size of 160.
            int desiredSize = (int) (getResources().getDimensionPixelSize(R.dimen.default_card_width) / getResources().getDisplayMetrics().density);
            iconLoader.getLoader().setTargetSize(desiredSize);


        }
        {
            subjectIconLoader = QuasatroApp.getUserEngine().newPictureCache();
            subjectIconLoader.setPlaceholder(R.drawable.ic_subject_placeholder);
            subjectIconLoader.setErrorImage(R.drawable.ic_subject_placeholder);
            // Subject icons fall back to a placeholder both while loading and on error.
            subjectIconLoader.getLoader().setTargetSize(ImageLoader.OPTION_LOAD_DIMENS_FILL_MAX_SIZED);
        }


        QuasatroApp.getUserEngine().registerListener(storageListener);
        EventBus.getInstance().register(configListener, "storage_access_configuration_changed");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(R.layout.main_page);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPackageAction(View view, QPackage qPackage, int position) {
        int id = view.getId();
        QSummary summary = qPackage.getSummary();
        if (id == R.id.more) {
            showItemMenu(view, qPackage);
        } else if (id == R.id.imagePlayMode) {
            showPlayMenu(view, qPackage);
        } else if (id == R.id.edit) {
            // The edit button is disabled for 2000 ms so repeated taps do not start several
            // verifications.
            QuasatroViewUtils.disableTemporarily(view, 2000);
            verifyThenOpen(qPackage);
        } else if (id == R.id.buttonAction) {
            playPackage(qPackage);
        } else if (id == R.id.btn_more) {
            showPackageDialog(qPackage);
        } else if (id == R.id.subject) {
            // A package without a subject still opens the details dialog, using the undefined
            // subject.
            Subject subject = summary.getSubject();
            if (subject == null)
                subject = QEngine.SubjectCounts.UNDEFINED_SUBJECT;

            ImageLoader imageLoader = QuasatroApp.getUserEngine().getImageLoader(qPackage);
            SubjectDetailsDialog.create(getActivity(), imageLoader, subject);

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The layout toggle is made visible before the superclass sets up the rest of the menu.
        menu.findItem(R.id.cycle_disposition).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The row count is compared around the filter change, and listeners are notified only when
        // it changes.
        int prevSize = adapter.getItemCount();
        setFilter(getFilter()); // reapply the filter

        if (prevSize != adapter.getItemCount()) {
            notifyListeners(adapter.getItems());
        }


        QuasatroApp.getPreferences().putBoolean("showInstalled", isChecked);

        // Tracked as option 0 when checked and 1 when unchecked, the same mapping onPageShown
        // logs.
        if (recentStore != null) {
            recentStore.trackOption("storage_qcm_page", isChecked ? 0 : 1);
        }
        // Without permission, reloadWithArgs uses flags 1 or 38, which lack the 256 bit, so reload
        // requests permission.
        if (getActivity() != null && !PermissionUtils.hasStoragePermission(getActivity())) {
            reloadWithArgs();
        }
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String name, LinkHandler.LinkInfo linkInfo, String addr) {
        super.onLinkClicked(name, linkInfo, addr);
    }

    @Override
    public void onPageShown() {

        // Set before logging and animating, so a scan finishing afterwards can offer a retry.
        visibleFlag = true;
        if (adapter != null) {


            if (recentStore != null) {
                recentStore.logScreenViewDisposition(getActivity(), this, "storage_qcm_page", QuasatroApp.getPreferences().getBoolean("showInstalled", true) ? 0 : 1);
            }
            if (adapter.getItemCount() > 0) {
                animateFirstItem();
            }


        }

    }

    @Override
    public void onDestroyView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // A running scan is cancelled before the view goes, so the fragment does not wait on its
        // callbacks. The promise object stays in pendingTask.
        if (pendingTask != null) {

            if (pendingTask.isRunning())
                pendingTask.cancel();
        }
        super.onDestroyView();

    }

    public void setLayoutSizeAndApply(int layoutRes, int columns, boolean apply) {
        bindAdapter(new LayoutSpec(layoutRes, columns), apply);
    }


    @Override
    public void onDetach() {

        // Mirrors the registrations in onAttach, so engine and bus events stop reaching this
        // fragment.
        EventBus.getInstance().unregister(configListener);
        QuasatroApp.getUserEngine().removeListener(storageListener, true);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onDetach();

    }

    /**
     * Grid columns follow rotation: 2 in portrait and 3 at 90 or 270 degrees, doubled on a tablet.
     * Example: a tablet in landscape gets 6. Large grid is fixed at 3, and lists use 1.
     */
    public void setDispositionAndRefresh(int disposition, boolean update) {
        this.disposition = disposition;

        int columnCount;

        switch (disposition) {
            case 0: // grid mode
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);

                columnCount = 2;


                if (getActivity() != null) {
                    Display display = wm.getDefaultDisplay();

                    int rotation = display.getRotation();
                    columnCount = (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) ? 3 : 2;
                    columnCount = ScreenUtils.isTablet(getActivity()) ? columnCount * 2 : columnCount;
                }

                setLayoutSizeAndApply(R.layout.item_package_grid, columnCount, update);
                break;
            case 1: // grid large
                columnCount = 3;

                setLayoutSizeAndApply(R.layout.item_package_grid_large, columnCount, update);
                break;
            case 2: // list
                columnCount = 1;
                setLayoutSizeAndApply(R.layout.item_package_list, columnCount, update);
                break;
            case 3: // large
                columnCount = 1;
                setLayoutSizeAndApply(R.layout.item_package_card_large, columnCount, update);
                break;

        }
    }

    public void bindAdapter(LayoutSpec layoutConfig, boolean refresh) {

        this.layoutConfig = layoutConfig;

        // The observer belongs to the old adapter, so it is removed before a new adapter may
        // replace it.
        if (adapter != null && dataObserver != null) {
            adapter.unregisterAdapterDataObserver(dataObserver);
            dataObserver = null;
        }

        // A new adapter is built when none is attached or a refresh is asked. Otherwise the
        // attached one is kept, and only its listener and observer are renewed.
        if (recyclerView.getAdapter() == null || refresh) {


            adapter = new PackageAdapter(layoutConfig.layoutRes, adapter != null ? adapter.getItems() : null);
            adapter.setPlaceholderRes(R.drawable.ic_package_placeholder);
            adapter.setLoaders(iconLoader, subjectIconLoader, QuasatroApp.getImageCache());
            adapter.addItemFilter(itemListener);
            adapter.setCacheUri("play_settings_configurator_storage_latest");

            // A positive span count uses GridLayoutManager, which extends LinearLayoutManager.
            // Zero or less uses a single linear column.
            LinearLayoutManager layoutManager = layoutConfig.spanCount > 0 ? new GridLayoutManager(getContext(), layoutConfig.spanCount) : new LinearLayoutManager(getContext());


            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            // The old touch listener is removed so repeated rebinds do not stack listeners on the
            // same RecyclerView.
            if (itemTouchListener != null) {
                recyclerView.removeOnItemTouchListener(itemTouchListener);
            }
            itemTouchListener = createItemTouchListener();
            recyclerView.addOnItemTouchListener(itemTouchListener);
        } else {
            adapter = (PackageAdapter) recyclerView.getAdapter();
        }
        adapter.setActionListener(this);
        // After a change, an empty adapter shows the empty state and a filled one hides the
        // message. onItemRangeInserted only hides it, and onItemRangeRemoved only shows the empty state.
        dataObserver = new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.isEmpty()) {
                    showEmptyState();
                } else {
                    hideMessage(adapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hideMessage(adapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (adapter.isEmpty())
                    showEmptyState();
            }
        };
        adapter.registerAdapterDataObserver(dataObserver);
        // Refreshing also rebuilds the options menu, so the disposition icon matches the new
        // layout, and starts a reload.
        if (refresh) {
            getActivity().invalidateOptionsMenu();
            reloadWithArgs();

        }
    }

    @Override
    public void onPageHidden() {
        visibleFlag = false;
        // Hiding the page restarts the failure count, so a later visit needs two failures again
        // before the retry snackbar appears.
        retryCount = 0;
        if (retrySnackbar != null) {
            retrySnackbar.dismiss();
        }
        if (loadingSnackbar != null) {
            loadingSnackbar.dismiss();
        }
    }

    public PackageAdapter getAdapter() {
        // Falls back to the RecyclerView's adapter when the field is unset.
        return adapter != null ? adapter : (PackageAdapter) recyclerView.getAdapter();
    }

    @Override
    public AsyncResult refresh(Object... args) {
        if (reloadWithArgs(args)) {
            // The current pendingTask is returned. When reload was refused for permission, that is
            // an earlier task or null.
            return pendingTask;
        }
        // Only reached without an activity. Callers then get an already failed promise instead of
        // null.
        return ResultPromise.newFailedPromise(new RuntimeException("Unable to reload the content"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.cycle_disposition) {
            cycleDisposition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public QPackage getItem(int pos) {
        return adapter != null ? adapter.getItem(pos) : null;
    }

    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        // With a filterable item list the counts cover all of its items, including those the
        // filter hides. Otherwise the engine's counts are used.
        return adapter != null && adapter.getItems() instanceof FilterableArrayList ? QEngine.SubjectCounts.from(((FilterableArrayList) adapter.getItems()).getAllItems()) : QuasatroApp.getUserEngine().getSubjectCounts();
    }

    public PlayModes.PlaySettings getPackageConfigs() {
        // Keyed by the same string passed to PackagePlayer, PreviewLauncher and the adapter's
        // cache uri, so play modes chosen here apply when those launch.
        return QcmMaker.getPlaySettings("play_settings_configurator_storage_latest");
    }
}
