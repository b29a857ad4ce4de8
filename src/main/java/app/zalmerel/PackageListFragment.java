/*
 * Lists workspace packages in a RecyclerView. loadContent starts a FileManager workspace scan
 * whose int mode is a bit set tested by hasFlag, and those bits choose between the progress
 * dialog, the spinner, the snackbars and media scanning. Between scans, packageListener patches
 * single rows from engine events. The disposition (0 to 3) picks the item layout and span, and
 * setLayoutConfig rebuilds the adapter for it. A long press opens a SelectionController action
 * mode that takes over the adapter's action listener until the mode ends, and LifecycleListener
 * objects hear attach, view creation and destroy.
 */
package app.zalmerel;

import callbacks.ActivityListener;
import app.callback.Callback2;
import app.callbacks.ContentPage;
import callbacks.EditorCallbacks;
import common.ExerciseClickListener;
import callbacks.PendingResult;
import common.Refreshable;
import callbacks.Reloadable;
import callbacks.ResultCallback;
import com.android.quasatro.core.interfaces.Scrollable;

import com.android.quasatro.core.memories.FileCache;

import app.core.QEngine;
import app.core.QPackageManager;
import app.core.QuasatroApp;

import ui.decor.RecyclerItemClickListener;
import ui.decor.SearchViewHelper;

import app.dialog.AlertDialogs;
import app.dialog.DialogHelper;
import progress.ConfirmationOptions;
import app.dialog.MessageDialog;

import app.dialogs.InfoDialog;
import app.dialogs.PackageDeleteDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.QcmRenameDialog;
import app.dialogs.SubjectDetailsDialog;

import app.engine.FileManager;
import app.engine.PlayModes;
import app.engine.WorkspaceStorage;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.EventBus;
import app.events2.FilterableArrayList;
import app.events2.ImageLoader;
import app.events2.LinkHandler;


import app.filter.ContentItem;
import functions.Predicate;

import app.util2.ScreenUtils;
import app.util2.StringUtils;

import quasatro.launch.QuasatroLauncher;


import ui.lists.PackageAdapter;

import promise.Promise;

import qcm.R;

import app.storage.FileMapper;

import app.util.CommonUtils;
import app.util.DecodingPromise;
import app.util.HtmlUtils;
import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.PromiseWaiter;
import app.util.ResultPromise;
import app.util.TaskPromise;
import app.util.Triplet;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.activities.EditorActivity;
import com.solrozo.qcm.activities.AbstractPreviewActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackageTitleAdapter;
import com.solrozo.qcm.utils.PreviewLauncher;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.solrozo.qcm.utils.ShareUtils;
import com.solrozo.qcm.utils.UriHelper;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.interfaces.Decoder;
import com.quasatro.core.io.QFile;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

public class PackageListFragment extends RecentPackageFragment implements PackageAdapter.OnPackageActionListener, MessageDialog.ButtonClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, Reloadable, ContentItem, ContentPage, ExerciseClickListener, EditorCallbacks, Scrollable, Refreshable {

    /**
     * Item lists keyed by getStateKey(). onSaveInstanceState stores the adapter's current list
     * here and onActivityCreated puts it back into a recreated adapter. onDestroy drops the entry
     * only when the activity is finishing. Being static, the map outlives the fragment instance
     * across recreation, while the Bundle itself carries only selected positions.
     */
    final static HashMap<String, List> savedSelections = new HashMap<>();
    /**
     * Built by setLayoutConfig, which replaces it on each forced layout change. Many methods
     * null-check it because packageListener is registered in onAttach, before onViewCreated builds
     * the first adapter.
     */
    PackageAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Both caches are created in onAttach, before onViewCreated builds the first adapter, which
     * receives them through setLoaders. updateIcons reuses them to reload a package's icon and
     * subject icon.
     */
    private PictureCache iconLoader, subjectIconLoader;
    ActivityListener activityListener;
    LayoutSpec layoutSpec;
    private RecyclerView.OnItemTouchListener touchListener;
    /**
     * Display mode 0 to 3. setDisposition, applyDisposition and onPrepareOptionsMenu each switch
     * on it to pick item layout, span and menu icon, and cycleDisposition wraps it from 3 back to
     * 0.
     */
    int disposition;
    ProgressDialog progressDialog;
    Snackbar retrySnackbar, errorSnackbar;
    /**
     * autoScanEnabled only gates the retry snackbar at the end of a load. autoLoadEnabled only
     * gates the reload in onResume.
     */
    boolean autoScanEnabled = true, autoLoadEnabled = true;
    /**
     * The latest scan started by loadContent. A running one is kept or cancelled by the next
     * request and is cancelled in onDestroyView. runWhenLoaded, requestItemsWithFlags and reload
     * hand this promise to their callers.
     */
    Promise loadingPromise;
    /**
     * A ConcurrentLinkedQueue iterates without ConcurrentModificationException, so a listener may
     * add or remove listeners while dispatchAttach, dispatchViewCreated or dispatchDetach is
     * looping.
     */
    ConcurrentLinkedQueue<LifecycleListener> lifecycleListeners = new ConcurrentLinkedQueue<>();
    /**
     * Signature of the list last applied from scan progress. onScanProgress replaces the adapter's
     * items only when a report carries a different signature, or always under bit 2048.
     */
    int contentSignature = 0;

    /**
     * Only the absolute adapter index is used and qIndex is ignored; nothing happens before
     * onViewCreated has set recyclerView.
     */
    @Override
    public void scroll(int qIndex, int absoluteIndex) {
        if (recyclerView != null) {
            recyclerView.scrollToPosition(absoluteIndex);
        }
    }

    /**
     * Observers registered with addListener. onAttach and onViewCreated are forwarded at the end
     * of the fragment's own callbacks, while onDetach is forwarded from onDestroy after
     * super.onDestroy.
     */
    public interface LifecycleListener {
        void onAttach(Context context);

        void onDetach();

        void onViewCreated(View view, Bundle savedInstanceState);
    }

    /**
     * Used as the DecodingPromise decoder in createEditorPair: the first element of the waited
     * launch's Pair is cast to Intent.
     */
    private static Intent getIntentFromPair(Pair arg) {
        return (Intent) arg.first;
    }

    private static void doNothing(View v) {

    }

    /**
     * Interceptor that every editor launch from createEditorPair passes through. It takes the
     * package cached under the launch intent's data string and then returns false, the same value
     * the SelectionController interceptors return.
     */
    private static boolean onEditorLaunch(EditorBuilder.EditorLaunch launch) {
        AbstractPreviewActivity.takeCachedPackage(launch.getIntent().getDataString());
        return false;
    }


    /**
     * Synchronized so that two requests can't both pass the running-scan check. While a scan runs,
     * a new mode wins only if it is numerically greater than lastLoadFlags, which holds the
     * previous scanMode. With 1 running, a call with 38 cancels and restarts; with 38 running, a
     * call with 1 is dropped. Because scanMode may have bit 64 added, a 38 request that became 102
     * also drops a later 38.
     */
    private synchronized void loadContent(final int loadMode) {
        if (loadingPromise != null && loadingPromise.isRunning()) {
            if (loadMode > lastLoadFlags) {
                loadingPromise.cancel();
            } else {
                return;
            }
        }

        // An error snackbar left from an earlier load is cleared unless this load carries both
        // bits 2 and 16, which also make it show its own cancelable loading snackbar below.
        if (this.errorSnackbar != null && this.errorSnackbar.isShown() && !hasFlag(loadMode, 18)) {
            this.errorSnackbar.dismiss();
        }

        // Bits 2 and 8 together open a blocking progress dialog and stop the spinner; otherwise
        // bits 2 and 4 together show the spinner. Worked: 138 has 2 and 8, so it gets a dialog.
        // For 38 and 1318, 38&10 and 1318&10 both give 2, failing the first test, while 38&6 and
        // 1318&6 give 6, so they get the spinner. Mode 1 shows neither.
        if (hasFlag(loadMode, 10)) {
            swipeRefresh.setRefreshing(false);
            String loadingMessage = getActivity().getString(R.string.querying_your_files);
            WorkspaceStorage storage = QcmMaker.getDataStorage();
            // Without all-files access the message names the configured workspaces, using the
            // singular text for zero or one URIs and the plural text for more.
            if (storage.lacksAllFilesAccess()) {
                List<Uri> workspaces = storage.getWorkspaceUris();
                loadingMessage = getActivity().getString(R.string.text_loading_files_on_lacking_permission, getString(workspaces.size() <= 1 ? R.string.text_this_workspace : R.string.text_these_workspaces).toLowerCase());
            }
            this.progressDialog = new ProgressDialog(getActivity());
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(loadingMessage);
            // Keeps the screen awake through the dialog's decor view once the dialog is showing.
            this.progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (progressDialog.getWindow().getDecorView() != null) {
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                    }
                }
            });

            // With bit 4096 the dialog can't be dismissed with Back. It was already set not to
            // close on outside touches, so within this class only onComplete cancels it.
            if (hasFlag(loadMode, 4096)) {
                this.progressDialog.setCancelable(false);
            }

            this.progressDialog.show();

        } else if (hasFlag(loadMode, 6)) {
            swipeRefresh.setRefreshing(true);
        }

        // Bit 2 hides the superclass's status view if it is showing; onComplete brings the empty
        // state back when the scan ends with no items.
        if (hasFlag(loadMode, 2)) {
            View statusView = getStatusView();
            if (statusView != null && statusView.getVisibility() != View.GONE) {
                statusView.setVisibility(View.GONE);
            }
        }

        // refreshCount counts load attempts since the last success. It is reset at 351 and in
        // onPageHidden, and lowered when the user cancels. The retry snackbar needs it at 2 or
        // more, and its duration shortens from 4.
        refreshCount++;
        FileManager fileManager = FileManager.getInstance();
        long lastLoad = QMService.getLastStartTime(), lastScan = QMService.getLastScanCompletedTime();
        long lastScanOnPage = QuasatroApp.getStorage().getLong("last_qcmfile_page_media_scan", -1L);
        // Media is rescanned when the service's last start is no earlier than both its last
        // completed scan and this page's last media scan, or when bit 64 is requested. Bit 128
        // overrides this: scanMode stays loadMode, a disk scan is logged, and 64 is not added.
        // Example: 38 with a stale scan becomes 102, while 138 stays 138.
        boolean scanMedia = (lastLoad >= lastScan && lastLoad >= lastScanOnPage) | hasFlag(loadMode, 64);
        int scanMode;
        if (hasFlag(loadMode, 128)) {
            recentStore.logDiskScan();
            scanMode = loadMode;
        } else if (scanMedia) {
            scanMode = loadMode | 64;
        } else {
            scanMode = loadMode;
        }


        // && binds tighter than ||, so this reads as bits 2 and 16, or refreshCount > 0 together
        // with bits 2, 4 and 32. refreshCount was just raised, so the second part normally holds
        // for any mode containing 38. The cancelable snackbar only appears when rows are already
        // shown; an empty list relies on the dialog or the spinner.
        if (hasFlag(loadMode, 18) || refreshCount > 0 && hasFlag(loadMode, 38)) {
            if (adapter != null && !adapter.isEmpty()) {
                retrySnackbar = Snackbar.make(swipeRefresh, R.string.text_loading_message, Snackbar.LENGTH_INDEFINITE).setAction(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadingPromise != null && loadingPromise.isRunning()) {
                            refreshCount--;
                            loadingPromise.cancel();
                        }
                    }
                });
                retrySnackbar.show();
            }
        }

        // Read from loadMode, not scanMode. The page's media-scan time is later stored only when
        // the caller asked for bit 64, not when scanMedia added it.
        final boolean WAS_SCAN_MEDIA = (loadMode & 64) != 0;
        final int FINAL_LOAD_MODE = scanMode;

        // Under bit 2048 each package is also delivered as it is found. onResult posts to the main
        // thread before touching the adapter, then replaces the package's row in place or appends
        // it when it is absent.
        final ResultCallback<QPackage> resultCallback = hasFlag(scanMode, 2048) ? new ResultCallback<QPackage>() {

            private void updateItem(QPackage qPackage) {
                int index = adapter.indexOfPackage(qPackage);
                if (index >= 0) {
                    adapter.setItem(index, qPackage);
                } else {
                    adapter.addItem(qPackage);
                }
            }

            @Override
            public void onResult(final QPackage qPackage) {
                QcmMaker.postOnMainThread(() -> updateItem(qPackage));
            }
        } : null;

        // The scan receives the resolved scanMode, the current filter and the adapter's current
        // items. The fourth argument is null, and resultCallback is null unless bit 2048 is set.
        this.loadingPromise = fileManager.startWorkspaceScan(
                scanMode,
                getFilter(),
                adapter.getItems(),
                new FileManager.ScanListener() {
                    @Override
                    public void onScanProgress(List lst, boolean initial, int contentSignature) {
                        // Progress can arrive after the fragment has lost its activity; in that
                        // case nothing is touched.
                        if (getActivity() == null) {
                            return;
                        }

                        // Progress reported after the promise has stopped running turns the
                        // spinner off here as well as in onComplete.
                        if (loadingPromise != null && !loadingPromise.isRunning()) {
                            swipeRefresh.setRefreshing(false);
                        }

                        // Repeated progress with the same signature leaves the list alone. A new
                        // signature, or bit 2048 in the final mode, replaces all items and informs
                        // listeners through notifyListeners.
                        if (PackageListFragment.this.contentSignature != contentSignature || hasFlag(FINAL_LOAD_MODE, 2048)) {
                            Log.d("workspace_page", "contentSignature=" + contentSignature + ", oldContentSignature=" + PackageListFragment.this.contentSignature);
                            PackageListFragment.this.contentSignature = contentSignature;
                            getPackageAdapter().replaceItems(lst);
                            notifyListeners(lst);
                        }
                    }
                },
                null,
                resultCallback
        )
                .whenState(new Runnable() {
                    // Runs when the promise reaches state -200, one of the two states onComplete
                    // later handles. Under bit 128 it shows an indefinite snackbar whose OK action
                    // only closes it, and onPause leaves indefinite snackbars up.
                    @Override
                    public void run() {
                        if (getActivity() == null) {
                            return;
                        }

                        if (adapter != null && adapter.getItemCount() > 0) {
                            highlightFirstItem();
                        }

                        if (hasFlag(loadMode, 128)) {
                            errorSnackbar = Snackbar.make(swipeRefresh, R.string.ststrict_access_no_file_management, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.btn_label_ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                        }
                                    });
                            errorSnackbar.show();
                        }
                    }
                }, -200)
                .onError(new Promise.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable arg) {
                        if (arg != null) {
                            arg.printStackTrace();
                        }
                    }
                })
                .onSuccess(new Promise.PromiseCallback<Void>() {
                    @Override
                    public void onPromise(Void arg) {
                        refreshCount = 0;
                    }
                }).onComplete(new Promise.PromiseCallback<Promise>() {
            // On completion, an empty adapter shows the empty state, otherwise the first row is
            // highlighted, and the cancelable loading snackbar is closed in either case.
            @Override
            public void onPromise(Promise arg) {
                if (getActivity() == null) {
                    return;
                }
                if (adapter != null && adapter.isEmpty()) {
                    showEmptyState();
                } else {
                    highlightFirstItem();
                }

                if (retrySnackbar != null) {
                    retrySnackbar.dismiss();
                }

                int state = arg.getState();

                // For states -200 and 255, a requested media scan first records its time. Then
                // either the retry snackbar or, with bit 1024, the error snackbar is shown. The
                // retry path needs all of: bit 2 in this load and in lastLoadFlags (which by now
                // holds the latest loadContent's scanMode), at least two attempts, an active page
                // with all-files access, and no bit 8192. Example: two mode-38 loads in a row
                // ending this way give refreshCount 2 and show it.
                if (state == -200 || state == 255) {
                    if (WAS_SCAN_MEDIA) {
                        QuasatroApp.getStorage().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());
                    }
                    if (autoScanEnabled && isActive() && !QcmMaker.getDataStorage().lacksAllFilesAccess() && hasFlag(loadMode, 2) && hasFlag(lastLoadFlags, 2) && refreshCount >= 2) {
                        if (!hasFlag(loadMode, 8192)) {
                            showRetrySnackbar();
                        }
                    } else if (hasFlag(loadMode, 1024)) {
                        showErrorSnackbar();
                    }
                }

                // Only a finished promise stops the spinner. The dialog is cancelled only for
                // modes with bits 2 and 8, the ones that opened it.
                if (loadingPromise != null && !loadingPromise.isRunning()) {
                    swipeRefresh.setRefreshing(false);
                    if (hasFlag(loadMode, 10) && progressDialog != null) {
                        progressDialog.cancel();
                    }
                }
            }
        });

        // Stored after the scan has started. It is the threshold for the next call's
        // cancel-or-drop test and the second bit-2 check in onComplete.
        lastLoadFlags = scanMode;
    }

    /**
     * Set by onPageShown and onPageHidden. While it is true, onResume reloads even when rows
     * exist, and the retry snackbar requires it.
     */
    boolean active = false;

    /**
     * Logs the screen view with 1 when installed packages are hidden (showInstalled false) and 0
     * otherwise, matching onCheckedChanged's log, then highlights the first row if there is one.
     */
    @Override
    public void onPageShown() {
        active = true;
        if (adapter != null) {
            if (recentStore != null) {
                boolean showInstalled = QuasatroApp.getStorage().getBoolean("showInstalled", true);
                recentStore.logScreenViewDisposition(getActivity(), this, "workspace_page", !showInstalled ? 1 : 0);
            }

            if (adapter.getItemCount() > 0) {
                highlightFirstItem();
            }
        }
    }

    int refreshCount = 0, lastLoadFlags = -1;

    /**
     * Subscribed in onAttach to storage_access_configuration_changed and removed in onDestroy.
     * Rows are rebound only while the fragment is visible and all-files access is missing; it
     * always returns false.
     */
    private EventBus.EventListener storageListener = new EventBus.EventListener() {
        @Override
        public boolean onEvent(String name, Arguments arguments) {
            if (isVisible() && adapter != null && QcmMaker.getDataStorage().lacksAllFilesAccess()) {
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    };

    /**
     * Added to every adapter in setLayoutConfig and called with each row's holder, position and
     * package. The footer shows only when the engine counts more than one URI for the package's
     * summary id: 3 URIs show the footer with 3, and one URI hides it. A missing summary or id
     * hides it without asking the engine. Tapping the footer opens QcmFileActivity for the
     * package, and both paths return false.
     */
    private PackageAdapter.PackageInterceptor badgeListener = new PackageAdapter.PackageInterceptor() {
        @Override
        public boolean intercept(PackageAdapter.PackageViewHolder holder, int position, QPackage item) {

            if (item == null || item.getSummary() == null || StringUtils.isEmpty(item.getSummary().getId())) {
                if (holder.footerView != null) {
                    holder.footerView.setVisibility(View.GONE);
                }
                return false;
            }

            int badgeCount = QuasatroApp.getUserEngine().countUris(item.getSummary().getId());

            if (holder.footerView != null) {
                holder.footerView.setOnClickListener(view -> openSummary(item, view));
                holder.footerView.setVisibility(badgeCount > 1 ? View.VISIBLE : View.GONE);
                if (holder.countView != null) {
                    holder.countView.setText("" + badgeCount);
                }
            }
            return false;
        }

        private void openSummary(QPackage q, View v) {
            QcmFileActivity.start(getActivity(), q);
        }
    };

    /**
     * Registered with the user engine in onAttach and removed in onDestroy. It switches on the
     * event code: 2 refreshes or removes a row, 5 re-reads or reinserts a row, 4 and 3 place a
     * package, and other codes are ignored. synchronized serialises events on this listener. Any
     * exception is printed and stops handling of that event, so the adapter keeps whatever changes
     * were already applied.
     */
    private QEngine.EngineListener packageListener = new QEngine.EngineListener() {

        @Override
        public synchronized void onEvent2(QSystem system, int event, String uriString, Arguments arguments) {
            if (adapter == null) {
                return;
            }

            try {
                // Event 2: if the URI is shown and the engine still lists packages with that
                // summary id, icons are refreshed and the row takes the package that sorts first.
                // With none left, the row is removed. A URI not in the adapter, or a package that
                // indexOfItem can't find, just rebinds everything.
                if (2 == event) {
                    QPackage qPackage = adapter.findPackageByUri(uriString);

                    if (qPackage != null) {
                        String idOfChanged = qPackage.getSummary().getId();
                        List<QPackage> allPackages = QuasatroApp.getUserEngine().getPackagesById(idOfChanged);
                        if (allPackages.size() > 0) {
                            updateIcons(qPackage);

                            int changedPackageIndex = adapter.indexOfItem(qPackage);

                            if (changedPackageIndex >= 0) {
                                // When compareUpdatedAt(a, b) returns 3, a is placed after b; any
                                // other pair of results counts as equal. Collections.sort is
                                // stable, so equal packages keep the engine's order, and index 0
                                // is one that no other package is placed ahead of by this rule.
                                Collections.sort(allPackages, new Comparator<QPackage>() {
                                    @Override
                                    public int compare(QPackage o1, QPackage o2) {
                                        return QPackageManager.compareUpdatedAt(o1, o2) == 3 ? 1 : (QPackageManager.compareUpdatedAt(o2, o1) == 3 ? -1 : 0);
                                    }
                                });

                                QPackage newerPackage = allPackages.get(0);
                                adapter.setItem(changedPackageIndex, newerPackage, true);

                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            adapter.removePackageByUri(uriString);
                            updateIcons(qPackage);
                        }
                    } else {
                        adapter.notifyDataSetChanged();
                    }
                } else if (5 == event) {
                    int position = adapter.indexOfUri(uriString);
                    QPackage deleted = null;
                    if (!arguments.isEmpty()) {
                        deleted = arguments.getVariable(0, QPackage.class, null);
                    }

                    if (position < 0 && deleted != null) {
                        for (QPackage qPackage : QuasatroApp.getUserEngine().getPackagesById(deleted.getSummary().getId())) {
                            position = adapter.indexOfUri(qPackage.getUriString());
                            if (position >= 0) {
                                break;
                            }
                        }
                    }


                    if (position >= 0) {

                        Uri uri = QcmMaker.getDataStorage().resolveUriAlternatives(Uri.parse(uriString)).getAuthorizedUri();

                        QcmFile qFile = QuasatroApp.getUserEngine().readPackageUri(uri != null ? uri.toString() : uriString);
                        QPackage oldPackage = adapter.getItem(position);
                        updateIcons(oldPackage);
                        adapter.setItem(position, qFile, false);
                        adapter.notifyItemChanged(position);
                    } else {
                        if (deleted != null) {
                            adapter.insertItem(0, deleted);
                        }
                        adapter.notifyDataSetChanged();
                    }
                } else { // added or modified
                    // Captured before any change, so event 3 tests the new package against the
                    // filter that was active when the event arrived, even after setFilter(null)
                    // clears it.
                    Predicate predicate = getFilter();
                    // Event 4: an already shown URI is only rebound. Otherwise the file is read,
                    // and every URI stored for its id is ordered with the same compareUpdatedAt
                    // rule, with lookup failures comparing as equal.
                    if (4 == event) {

                        int position = adapter.indexOfUri(uriString);
                        if (position >= 0) {
                            adapter.notifyItemChanged(position);
                            return;
                        }

                        QcmFile qcmFile = system.read(uriString);

                        List<String> all = QuasatroApp.getUserEngine().getUriList(qcmFile.getId());

                        Collections.sort(all, new Comparator<String>() {
                            @Override
                            public int compare(String o1, String o2) {
                                try {
                                    return QPackageManager.compareUpdatedAt(QuasatroApp.getUserEngine().getPackageByUri(o1), QuasatroApp.getUserEngine().getPackageByUri(o2)) == 3 ? 1 : (QPackageManager.compareUpdatedAt(QuasatroApp.getUserEngine().getPackageByUri(o2), QuasatroApp.getUserEngine().getPackageByUri(o1)) == 3 ? -1 : 0);
                                } catch (Exception exception) {
                                    return 0;
                                }
                            }
                        });

                        // When the id has URIs other than this file's, the first of them with a
                        // row in the adapter (looked up by item, then by URI) is overwritten with
                        // the new file. If none has a row, the file goes to the top. With only its
                        // own URI, or none, the file is inserted at the top and the list scrolls
                        // there.
                        if (all != null && (all.size() > 1 || (all.size() == 1 && !Objects.equals(all.get(0), qcmFile.getUriString())))) {
                            for (int i = 0; i < all.size(); i++) {
                                String uri = all.get(i);
                                QFile otherPackage = QuasatroApp.getUserEngine().getPackageByUri(uri);
                                if (otherPackage == null || Objects.equals(otherPackage.getUriString(), qcmFile.getUriString())) {
                                    continue;
                                }

                                int index = adapter.indexOfItem(otherPackage);
                                if (index < 0) {
                                    index = adapter.indexOfUri(uri);
                                }

                                if (index >= 0) {
                                    // The filter is tested against the package being replaced, not
                                    // the new file. If it rejected that package, the row is set
                                    // with false and the filter is cleared through
                                    // setFilter(null), which rebinds the list.
                                    if (getFilter() != null && !getFilter().apply(otherPackage)) {
                                        adapter.setItem(index, qcmFile, false);

                                        setFilter(null);
                                        return;
                                    }
                                    adapter.setItem(index, qcmFile);
                                    return;
                                }
                            }
                            adapter.insertItem(0, qcmFile);
                        } else {
                            // The same filter handling as above, but tested against the new file
                            // itself before it is inserted at the top.
                            if (getFilter() != null && !getFilter().apply(qcmFile)) {
                                adapter.insertItem(0, qcmFile, false);
                                setFilter(null);
                            } else {
                                adapter.insertItem(0, qcmFile);
                            }

                            recyclerView.scrollToPosition(0);
                        }
                    } else if (3 == event) {
                        int position = adapter.indexOfUri(uriString);
                        Uri contentUri = QcmMaker.getDataStorage().resolveUriAlternatives(Uri.parse(uriString)).getAuthorizedUri();
                        QPackageImpl qPackage = QuasatroApp.getUserEngine().readPackageUri(contentUri != null ? contentUri.toString() : uriString);
                        if (position >= 0) {
                            QPackage old = adapter.getItem(position);

                            updateIcons(old);
                            adapter.setItem(position, qPackage, false);

                            if (predicate != null && !predicate.apply(qPackage)) {
                                setFilter(null);
                                return;
                            }

                            if (position > 0) {
                                adapter.getItems().remove(position);
                                adapter.getItems().add(0, qPackage);
                                adapter.notifyItemMoved(position, 0);
                                adapter.notifyItemChanged(0);
                            } else if (position == 0) {
                                adapter.notifyItemChanged(0);
                            }
                        } else {

                            // An empty adapter just receives the package, without the version
                            // search.
                            if (adapter.isEmpty()) {
                                adapter.addItem(qPackage);
                                return;
                            }

                            List<String> versions = QuasatroApp.getUserEngine().getUriList(qPackage.getSummary().getId());

                            // Looks for any stored version of the same summary id that already has
                            // a row; the first one found is replaced by the new package and
                            // handling ends.
                            for (String uri : versions) {
                                position = adapter.indexOfUri(uri);
                                if (position >= 0) {
                                    adapter.setItem(position, qPackage);
                                    return;
                                }

                                if (uri != null && uri.equals(uriString)) {
                                    if (position >= 0) {
                                        // remove the item
                                        adapter.getItems().remove(position);
                                        // and push it at index 0
                                        adapter.getItems().add(0, qPackage);

                                        if (position > 0) {
                                            Collections.swap(adapter.getItems(), position, 0);
                                            adapter.notifyItemMoved(position, 0);
                                        }
                                        return;
                                    }
                                } else if (position >= 0) {
                                    adapter.getItems().remove(position);
                                    adapter.notifyItemRemoved(position);
                                    adapter.insertItem(0, qPackage);
                                }
                            }
                        }
                        // Scrolls to the row's old index when the URI had a row, otherwise to the
                        // top.
                        recyclerView.scrollToPosition(position >= 0 ? position : 0);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Animates the qcm_actions view of row 0 with item_highlight. This needs a bound view holder
     * for row 0, a qcm_actions view in it, and entries in the play settings; if any piece is
     * missing it returns quietly.
     */
    private void highlightFirstItem() {
        if (getItemCount() <= 0) {
            return;
        }

        RecyclerView.ViewHolder viewHolder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (viewHolder == null) {
            return;
        }

        View view = viewHolder.itemView.findViewById(R.id.qcm_actions);
        if (view == null) {
            return;
        }

        if (getPlayConfig().hasEntries()) {
            view.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.item_highlight));
        }
    }

    /**
     * Read only by onResume.
     */
    public void setAutoLoad(boolean enable) {
        autoLoadEnabled = enable;
    }

    /**
     * Read only at scan completion, where false suppresses the retry snackbar; the error snackbar
     * under bit 1024 can still show.
     */
    public void setScanEnabled(boolean enable) {
        this.autoScanEnabled = enable;
    }

    public static PackageListFragment newInstance() {
        return new PackageListFragment();
    }

    /**
     * Registers the options resource with the superclass and opts into the options menu, so
     * onCreateOptionsMenu and onPrepareOptionsMenu run.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(R.layout.qcm_options);
        setHasOptionsMenu(true);
    }

    /**
     * The display item's icon follows the disposition, and no icon is set for values outside 0 to
     * 3. The search view is wired through SearchViewHelper: queries go to the user engine's
     * listPackages. Picking a result opens its preview, shows a toast if that throws, and
     * collapses the search either way.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        switch (disposition) {
            case 0:
                menu.findItem(R.id.menu_item_display).setIcon(R.drawable.ic_view_module_black_24dp);
                break;
            case 1:
                menu.findItem(R.id.menu_item_display).setIcon(R.drawable.ic_format_line_spacing_black_24dp);
                break;
            case 2:
                menu.findItem(R.id.menu_item_display).setIcon(R.drawable.ic_format_align_justify_black_24dp);
                break;
            case 3:
                menu.findItem(R.id.menu_item_display).setIcon(R.drawable.ic_view_column_black_24dp);
                break;
        }

        MenuItem searchItem = menu.findItem(R.id.action_search);

        if (searchItem != null) {
            SearchView searchView = (SearchView) searchItem.getActionView();
            SearchViewHelper.setupWithCallbacks(
                    searchView,
                    new PackageTitleAdapter(getActivity()) {
                        @Override
                        protected List loadResults(String query) {
                            return QuasatroApp.getUserEngine().listPackages(query);
                        }

                        @Override
                        protected boolean applyResult(Object o, int position) {
                            return previewPackage((QPackage) o, position);
                        }

                        protected boolean previewPackage(QPackage item, int position) {
                            try {
                                PreviewLauncher.preview(getActivity(), item);
                            } catch (Exception exception) {
                                ToastHelper.makeToastFromResource(
                                        getActivity(),
                                        R.string.text_unable_to_load_package,
                                        Toast.LENGTH_SHORT
                                ).show();
                                exception.printStackTrace();
                            }
                            searchItem.collapseActionView();
                            return false;
                        }
                    });
        }
    }

    /**
     * Request code 123 is shared by every storage request in this class. A grant calls
     * loadContent(294) directly, with bits 2, 4, 32 and 256, so the spinner shows. A denial shows
     * the permission message and a snackbar whose Grant action asks again with 123, bringing the
     * result back here. grantResults[0] == 0 is PackageManager.PERMISSION_GRANTED.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == 0) {
            if (requestCode == 123) {
                loadContent(294);
            }
        } else if (requestCode == 123) {
            showEmptyMessage(R.string.text_storage_permission_required);
            Snackbar.make(swipeRefresh, HtmlUtils.fromHtml(getString(R.string.text_storage_permission_required)), Snackbar.LENGTH_LONG)
                    .setAction(R.string.text_grant, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                        }
                    })
                    .show();
        }
    }

    /**
     * Falls back to whatever adapter the RecyclerView holds when the field is null, so
     * recyclerView must already be set.
     */
    public PackageAdapter getPackageAdapter() {
        if (adapter == null) {
            return (PackageAdapter) recyclerView.getAdapter();
        }
        return adapter;
    }

    /**
     * Play settings stored under the name also given to the adapter, the previewer extras and
     * PackagePlayer, so all of them read and write the same per-package configuration.
     */
    public PlayModes.PlaySettings getPlayConfig() {
        return QcmMaker.getPlaySettings("play_settings_configurator_storage_latest");
    }

    /**
     * The RecyclerView has no adapter yet, so setDisposition(..., false) still builds the first
     * adapter and layout manager, without reloading or invalidating the menu; loading is left to
     * onResume. Lifecycle listeners receive the view last, once the list exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getContext().getString(R.string.text_captitalized_workspace_page));
        recyclerView = (RecyclerView) findViewById(R.id.root_view);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(this);

        int prefDispos = QuasatroApp.getStorage().getInt("disposition", 0);
        setDisposition(prefDispos, false);

        dispatchViewCreated(view, savedInstanceState);
    }

    /**
     * Runs only when state was saved and the adapter exists. Selected positions are turned back
     * into an action mode 500 ms later through startSelection, and the Integer array is sized to
     * the list so that toArray fills it. A non-empty list saved in savedSelections replaces the
     * adapter's items and is announced to listeners.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null && adapter != null) {
            if (savedInstanceState.containsKey("current_selected_index")) {
                final ArrayList<Integer> selectedPositions = savedInstanceState.getIntegerArrayList("current_selected_index");
                if (selectedPositions != null && !selectedPositions.isEmpty()) {
                    final Integer[] selectedPositionArray = new Integer[selectedPositions.size()];
                    if (recyclerView != null) {
                        recyclerView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startSelection(selectedPositions.toArray(selectedPositionArray));
                            }
                        }, 500L);
                    }
                }
            }

            String stateKey = getStateKey();
            if (stateKey != null) {

                List selections = savedSelections.get(stateKey);
                if (selections != null && !selections.isEmpty()) {
                    getPackageAdapter().replaceItems(selections);
                    notifyListeners(selections);
                }
            }
        }
    }

    /**
     * The selection survives in the Bundle as positions. The items themselves go into the static
     * savedSelections map under getStateKey(), and only when the adapter is not empty, so an empty
     * list never overwrites one saved earlier.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null && adapter != null) {
            if (adapter.hasSelection()) {
                outState.putIntegerArrayList("current_selected_index", new ArrayList<>(adapter.getSelectedPositions()));
            }

            if (!adapter.isEmpty()) {
                savedSelections.put(getStateKey(), adapter.getItems());
            }
        }
    }

    /**
     * Asks both picture caches for the package's bitmaps, the subject icon only when a subject is
     * set. packageListener calls it for the package whose row is about to change or disappear.
     */
    private void updateIcons(QPackage qPackage) {
        if (qPackage == null) {
            return;
        }
        Subject subject = qPackage.getSummary().getSubject();

        if (subject != null) {
            subjectIconLoader.getBitmapFor(qPackage, subject.getIconUri());
        }
        iconLoader.getBitmapFor(qPackage, qPackage.getSummary().getIconUri());
    }

    @Override
    public QPackage getItem(int position) {
        return adapter != null ? adapter.getItem(position) : null;
    }


    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public boolean hasItems() {
        return adapter != null && !adapter.isEmpty();
    }

    /**
     * True only when every bit of flags is set in mode. hasFlag(38, 6) is true because 38 & 6 ==
     * 6, while hasFlag(38, 10) is false because 38 & 10 == 2.
     */
    private boolean hasFlag(int mode, int flags) {
        return (mode & flags) == flags;
    }


    @Override
    protected void hideMessage(Object key) {
        super.hideMessage(key);
    }

    /**
     * With storage access it chooses among three messages: no workspace at all while lacking
     * all-files access; lacking that access with workspaces (singular for zero or one, plural
     * above); or nothing qualifying for display. Without storage access the permission message is
     * shown instead.
     */
    protected void showEmptyState() {
        if (isDetached()) {
            return;
        }

        if (PermissionUtils.hasStorageAccess(getActivity())) {
            WorkspaceStorage storage = QcmMaker.getDataStorage();
            String message = null;
            if (storage.lacksAllFilesAccess() && !storage.hasWorkspaceUri()) {
                message = getString(R.string.text_need_storage_for_no_workspace_this_time);
            } else if (storage.lacksAllFilesAccess()) {
                List<Uri> workspaces = storage.getWorkspaceUris();
                int id = workspaces.size() > 1 ? R.string.text_these_workspaces : R.string.text_this_workspace;
                message = getString(R.string.text_no_qcmfile_lack_of_workspace, getString(id).toLowerCase());
            } else {
                message = getString(R.string.text_no_qcmfile_qualified_for_display);
            }
            showMessage(R.drawable.ic_empty_state, message);
        } else {

            showEmptyMessage(R.string.text_storage_permission_required);
        }
    }

    protected void showEmptyMessage(int message) {
        showMessageResource(R.drawable.ic_empty_state, message);
    }

    /**
     * Reports true when there is no adapter or it is empty, and false as soon as any row exists.
     */
    @Override
    public boolean isReady() {
        return adapter != null ? adapter.isEmpty() : true;
    }

    /**
     * Hands the callback the current items at once when rows exist. Otherwise it joins a running
     * scan and passes that scan's result list, or else starts a load through requestItems. A null
     * callback does nothing.
     */
    public void runWhenLoaded(Callback2 callback) {
        if (callback == null) {
            return;
        }

        if (adapter != null && !adapter.isEmpty()) {
            callback.onComplete(adapter.getItems());
        } else if (loadingPromise != null && loadingPromise.isRunning()) {
            loadingPromise.onComplete(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise arg) {
                    callback.onComplete((List) arg.getResult());
                }
            });
        } else {
            requestItems(callback);
        }
    }

    public void addListener(LifecycleListener listener) {
        CommonUtils.addToQueue(lifecycleListeners, listener, true, -1);
    }

    public boolean removeListener(LifecycleListener listener) {
        return lifecycleListeners.remove(listener);
    }

    private void dispatchAttach(Context context) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onAttach(context);
        }
    }

    /**
     * Called from onDestroy after super.onDestroy, not from onDetach.
     */
    private void dispatchDetach() {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onDetach();
        }
    }

    private void dispatchViewCreated(View view, Bundle savedInstanceState) {
        for (LifecycleListener listener : lifecycleListeners) {
            listener.onViewCreated(view, savedInstanceState);
        }
    }

    /**
     * With storage access the swipe starts mode 1318 (bits 2, 4, 32, 256 and 1024). The spinner
     * shows, bit 256 skips the second permission check, and a failing end can show the bit-1024
     * error snackbar. Without access, a permission dialog with code 123 opens and the spinner
     * stops once it shows.
     */
    @Override
    public void onRefresh() {
        if (PermissionUtils.hasStorageAccess(getActivity())) {
            loadWithPermissionCheck(1318);
        } else {
            QcmDialogs.createFragmentDialog(this, 123)
                    .addShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            swipeRefresh.setRefreshing(false);
                        }
                    });

        }
    }

    /**
     * Rechecks isDetached inside the posted runnable, since the fragment may detach between
     * posting and running.
     */
    public void hideProgressView() {
        if (isDetached()) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    if (statusView != null) {
                        statusView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Returns without a snackbar when the storage prompt can't be shown and no workspace URI is
     * configured. Retry calls loadContent(138), with bits 2, 8 and 128: this gives a blocking
     * dialog, a logged disk scan, no media bit, and the indefinite notice from whenState. If
     * creating the snackbar throws, a long toast is shown instead.
     */
    private void showRetrySnackbar() {
        if (getActivity() == null) {
            return;
        }

        if (!PermissionUtils.shouldPromptStorage(getActivity())) {
            if (!QcmMaker.getDataStorage().hasWorkspaceUri()) {
                return;
            }
        }

        try {
            errorSnackbar = Snackbar.make(swipeRefresh, R.string.qcmfile_loading_error2, Snackbar.LENGTH_LONG)
                    .setAction(R.string.text_retry_now, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadContent(138);
                        }
                    });
            errorSnackbar.setDuration(refreshCount >= 4 ? Snackbar.LENGTH_SHORT : 5000);
            errorSnackbar.show();
        } catch (Exception e) {
            e.printStackTrace();
            ToastHelper.makeToastFromResource(getActivity(), R.string.qcmfile_loading_error2, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * A short notice whose OK action does nothing beyond the dismissal Snackbar gives any action.
     */
    private void showErrorSnackbar() {
        errorSnackbar = Snackbar.make(swipeRefresh, R.string.no_file_management_environment_message, Snackbar.LENGTH_SHORT)
                .setAction(R.string.btn_label_ok, view -> {
                    doNothing(view);
                });
        errorSnackbar.show();

    }

    /**
     * The display item is made visible before the superclass builds the rest of the menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.findItem(R.id.menu_item_display).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Re-applies the current filter, and notifies listeners only if the row count changed. It then
     * persists showInstalled and logs 1 when unchecked, 0 when checked. Without storage access,
     * refreshContent runs with mode 1 or 38, neither holding bit 256, so loadWithPermissionCheck
     * asks for permission.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int previousSize = adapter.getItemCount();
        setFilter(getFilter());

        if (previousSize != adapter.getItemCount()) {
            notifyListeners(adapter.getItems());
        }
        QuasatroApp.getStorage().putBoolean("showInstalled", isChecked);

        if (recentStore != null) {
            recentStore.scheduleDispositionLog("workspace_page", !isChecked ? 1 : 0);
        }

        if (getActivity() != null && !PermissionUtils.hasStorageAccess(getActivity())) {
            refreshContent();
        }
    }

    /**
     * Any dialog button re-applies the current filter.
     */
    @Override
    public void onClick(MessageDialog dialog, int which) {
        setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String link, LinkHandler.LinkInfo type, String value) {
        super.onLinkClicked(link, type, value);
    }

    /**
     * Returns false when it stopped to ask for permission and true when loadContent was called.
     * True does not mean a new scan started, since loadContent may drop the request.
     */
    public boolean loadWithPermissionCheck(int flag) {

        // flag 256 skips the storage permission check
        if (!hasFlag(flag, 256) && !PermissionUtils.hasStorageAccess(getActivity())) {
            swipeRefresh.setRefreshing(false);
            PermissionUtils.requestWriteAccessDirect(this, 123);
            return false;
        } else {
            this.loadContent(flag);
            return true;
        }
    }

    /**
     * Leaving the page clears active and the attempt count and closes both snackbars.
     */
    @Override
    public void onPageHidden() {
        active = false;
        refreshCount = 0;
        if (errorSnackbar != null) {
            errorSnackbar.dismiss();
        }

        if (retrySnackbar != null) {
            retrySnackbar.dismiss();
        }
    }

    /**
     * Pins a shortcut with the icon loader's image and logs the outcome. On success it offers a
     * Minimize action that sends the task to the back if the activity still exists. When pinning
     * fails, an info dialog with a single OK is shown instead.
     */
    private void pinToDesktop(final QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null) {
            return;
        }

        boolean result = UriHelper.pinShortcut(getActivity(), qPackage, iconLoader.getImageLoader());
        recentStore.logDeskShortcut("workspace_page", qPackage, result);

        if (result) {
            Snackbar.make(recyclerView, R.string.text_package_added_to_desktop, Snackbar.LENGTH_LONG)
                    .setAction(R.string.text_minimize, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                getActivity().moveTaskToBack(true);
                            }
                        }
                    })
                    .show();
            return;
        }

        InfoDialog.show(getActivity(), R.drawable.ic_shortcut, getString(R.string.text_package_installed), getString(R.string.select_an_action_to_do, qPackage.getSummary().getTitle()), "", new String[]{getString(R.string.btn_label_ok)}, null);
    }

    /**
     * Routes by the clicked view's id. buttonAction disables the view for 2000 ms before starting
     * the certificate check. The subject icon opens subject details, using UNDEFINED_SUBJECT when
     * the summary has none and an image loader built for this package. Unknown ids do nothing.
     */
    @Override
    public void onPackageAction(View view, final QPackage qPackage, int position) {
        final int viewId = view.getId();
        final QSummary summary = qPackage.getSummary();

        if (viewId == R.id.label_list_item_format_txtview) {
            createItemMenu(view, qPackage);

        } else if (viewId == R.id.imagePlayMode) {
            showPackageMenu(view, qPackage);

        } else if (viewId == R.id.buttonAction) {
            QuasatroViewUtils.disableClickTemporarily(view, 2000);
            showActionChoices(qPackage);

        } else if (viewId == R.id.btn_preview_qpackage) {
            openPreviewer(qPackage);

        } else if (viewId == R.id.btn_remove_qpackage) {
            showPackageDialog(qPackage);

        } else if (viewId == R.id.subject_list_item_icon) {
            Subject subject = summary.getSubject();
            subject = subject == null ? QEngine.SubjectCounts.UNDEFINED_SUBJECT : subject;

            ImageLoader imageLoader = QuasatroApp.getUserEngine().createPackageLoader(qPackage);
            SubjectDetailsDialog.create(getActivity(), imageLoader, subject);
        }

    }

    /**
     * Each call makes a new controller, and its startActionMode does nothing if the activity isn't
     * an AppCompatActivity.
     */
    public SelectionController startSelection(Integer... childAdapterPosition) {
        SelectionController controller = new SelectionController();
        controller.startActionMode(childAdapterPosition);
        return controller;
    }

    /**
     * Steps through 0, 1, 2, 3 and back to 0, then rebuilds the list through applyDisposition,
     * which also saves the value, and logs it.
     */
    public int cycleDisposition() {

        disposition++;

        if (disposition > 3) {
            disposition = 0;
        }

        applyDisposition(disposition);

        if (recentStore != null) {
            recentStore.scheduleDispositionLog("workspace_page", disposition);
        }

        return disposition;
    }


    /**
     * Only the positive button leads to pinToDesktop.
     */
    private void confirmPinToDesktop(QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null) {
            return;
        }
        AlertDialogs.showAlert(getActivity(), R.drawable.ic_shortcut_add, getString(R.string.text_captitalized_package), getString(R.string.text_confirm_add_to_shortcuts, StringUtils.replaceNewlines(qPackage.getSummary().getTitle())), new String[]{getString(R.string.text_add_shortcut), getString(R.string.cancel)}, new Callback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                if (result.intValue() == Dialog.BUTTON_POSITIVE) {
                    pinToDesktop(qPackage);
                }
            }

        });
    }

    /**
     * Running setFilter again with the current filter pushes it into the item list and rebinds;
     * this always reports true.
     */
    @Override
    public boolean reapplyFilter() {
        setFilter(getFilter());
        return true;
    }

    /**
     * Owns one framework ActionMode over the fragment's adapter, captured when the mode starts.
     */
    public class SelectionController {
        ActionMode actionMode;
        PackageAdapter adapter;

        /**
         * Scheduled with ActivityTaskScheduler.PAUSED for the activity's class when the mode is
         * created, and cancelled when it is destroyed. It ends the mode unless the activity is
         * changing configurations, in which case saved positions let onActivityCreated rebuild the
         * selection.
         */
        ActivityTaskScheduler.ActivityCallback callback = new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(Activity activity, int what) {
                if (actionMode != null && !activity.isChangingConfigurations()) {
                    finish();
                }
            }
        };

        /**
         * Returns whether there was a mode to end; onDestroyActionMode then clears the field and
         * the selection.
         */
        public boolean finish() {
            if (actionMode != null) {
                actionMode.finish();
                return true;
            }
            return false;
        }

        /**
         * A second call while a mode is active, or with an activity that isn't an
         * AppCompatActivity, returns the current mode (or null) unchanged. The trailing 0 is
         * ActionMode.TYPE_PRIMARY.
         */
        public ActionMode startActionMode(final Integer... childAdapterPosition) {
            final PackageListFragment fragment = PackageListFragment.this;
            final FragmentActivity activity = fragment.getActivity();
            this.adapter = fragment.adapter;
            if (actionMode == null && activity instanceof AppCompatActivity) {
                actionMode = activity
                        .startActionMode(new ActionMode.Callback() {
                            @Override
                            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                                activity.getMenuInflater().inflate(R.menu.menu_context_popup, menu);
                                adapter.setShowActions(true);

                                // With exactly one position, a valid index is toggled and the mode
                                // is titled with its package. An out-of-range index logs and
                                // returns false, which aborts the mode, so startActionMode returns
                                // null.
                                if (childAdapterPosition != null && childAdapterPosition.length == 1) {
                                    int childPosition = childAdapterPosition[0];
                                    if (childPosition >= 0 && adapter.getItemCount() > childPosition) {
                                        adapter.toggleSelection(childPosition);
                                        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), activity.getClass(), callback, ActivityTaskScheduler.PAUSED);
                                        mode.setTitle(adapter.getItem(childPosition).getSummary().getTitle());
                                        return true;
                                    }
                                    Log.d("workspace_page", "childAdapterPosition=" + childAdapterPosition + ", Adapter.itemCount=" + adapter.getItemCount());
                                    return false;
                                }

                                // Several positions select only those, none selects all, and the
                                // title counts the selection; for example, three positions give
                                // the plural text with 3.
                                ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance(), activity.getClass(), callback, ActivityTaskScheduler.PAUSED);
                                if (childAdapterPosition != null && childAdapterPosition.length != 0) {
                                    adapter.selectOnly(childAdapterPosition);
                                } else {
                                    adapter.selectAll();
                                }

                                int selectedCount = adapter.getSelectedCount();
                                mode.setTitle(activity.getResources().getQuantityString(R.plurals.text_n_exercise_selected, selectedCount, selectedCount));
                                return true;
                            }

                            @Override
                            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                                // With one selected item the menu acts on that package. Delete and
                                // preview end the mode on confirmation or launch, and open_project
                                // does nothing and returns true. The editor and viewer items go
                                // through createEditorPair, and other items use the same handler
                                // as the row popup menu.
                                if (adapter.getSelectedCount() == 1) {
                                    final QPackage qPackage = (QPackage) adapter.getSelectedItem(0);

                                    if (item.getItemId() == R.id.menu_item_delete) {
                                        fragment.showPackageDialog(qPackage).addClickListener(new MessageDialog.ButtonClickListener() {
                                            @Override
                                            public void onClick(MessageDialog dialog, int which) {
                                                // The mode ends only when the deletion is
                                                // confirmed.
                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                    finish();
                                                }
                                            }
                                        });
                                    } else if (item.getItemId() == R.id.menu_item_preview_qcm) {
                                        fragment.openPreviewer(qPackage).addLaunchListener(new QuasatroLauncher.LaunchListener() {
                                            @Override
                                            public boolean onLaunch(QuasatroLauncher.LaunchRequest request) {
                                                finish();
                                                return false;
                                            }
                                        });
                                    } else if (item.getItemId() != R.id.popup_item_qcm_editor && item.getItemId() != R.id.popup_item_qcm_viewer) {
                                        if (item.getItemId() == R.id.menu_item_open_project) {
                                            return true;
                                        }
                                        fragment.createMenuListener(qPackage).onMenuItemClick(item);
                                    } else {
                                        EditorBuilder builder = ((EditorBuilder) fragment.createEditorPair(qPackage, item.getItemId() == R.id.popup_item_qcm_editor ? EditorActivity.class : ProjectViewerActivity.class).first);
                                        builder.addInterceptor(new EditorBuilder.LaunchInterceptor() {
                                            @Override
                                            public boolean intercept(EditorBuilder.EditorLaunch launch) {
                                                finish();
                                                return false;
                                            }
                                        });
                                    }
                                } else { // multi selections
                                    // With more than one item selected: share them all, toggle
                                    // select-all, merge, delete them as a list, or show a grouping
                                    // notice.
                                    if (item.getItemId() == R.id.menu_item_share) {
                                        ShareUtils.shareQcmFiles(adapter.getSelectedItems())
                                                .onError(new PendingResult.PromiseCallback<Throwable>() {
                                                    @Override
                                                    public void onPromise(Throwable arg) {
                                                        ToastHelper.makeToastFromResource(
                                                                activity,
                                                                R.string.text_an_error_occurred,
                                                                Toast.LENGTH_LONG
                                                        ).show();
                                                        DialogHelper.buildMessage(
                                                                activity,
                                                                R.drawable.ic_error,
                                                                activity.getString(R.string.text_unable_to_load_package),
                                                                activity.getString(R.string.message_accessed_qcm_file_not_found)
                                                        );
                                                    }
                                                });
                                    } else if (item.getItemId() == R.id.menu_item_select_all) {// selectAll
                                        // When everything is selected, select-all narrows the
                                        // selection to position 0; otherwise it selects all.
                                        // invalidate reruns onPrepareActionMode, so the title and
                                        // icon follow.
                                        if (adapter.getSelectedCount() == adapter.getItemCount()) {
                                            adapter.selectOnly(0);
                                        } else {
                                            adapter.selectAll();
                                        }
                                        actionMode.invalidate();
                                    } else if (item.getItemId() == R.id.merge_quizzes4) {
                                        DialogHelper.createInputDialogNoValue(
                                                activity,
                                                "Merge quizzes",
                                                "You are about to merge " + adapter.getSelectedCount() + " selected quizzes into a single qcm file. Please enter below the name of your merged creation.",
                                                null,
                                                "Project name",
                                                new String[]{activity.getString(R.string.text_cancel), activity.getString(R.string.text_ok)},
                                                new Callback2<String>() {
                                                    @Override
                                                    public void onComplete(String v) {
                                                        // The merged file is written into the merges cache
                                                        // directory as the entered name plus .qcm, with a
                                                        // fresh summary id. finish runs whether the merge
                                                        // succeeded or raised IOException.
                                                        FileMapper fileMapper = FileCache.forDirectory(activity, "merges");

                                                        try {
                                                            QSummary summary = new QSummary(v);

                                                            summary.setId(ToolKits.generateID(QuasatroApp.getAuthor()));
                                                            QPackage qPackage = QcmFileUtils.mergeQPackages("file://" + (fileMapper.fileFor(v + ".qcm")).getAbsolutePath(), summary, (QPackage[]) adapter.getSelectedItems().toArray(new QPackage[adapter.getSelectedCount()]));

                                                            Runnable r = new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    QcmMaker.getAnalytics().logEvent("merged_quizzes_home_page");
                                                                    QcmMaker.getInstance().createEditorBuilder().setActivityClass(ProjectViewerActivity.class).setPackage(qPackage).launch(activity);
                                                                }
                                                            };

                                                            // If showCheckableDialog returns null, the editor
                                                            // opens immediately; otherwise it opens from the
                                                            // dialog's OK.
                                                            if (DialogHelper.showCheckableDialog(false, "quizzes_merge_dev_caution_dialog", activity, R.drawable.ic_feature_in_coming, "Merged successfully", "Your selected quizzes have been merged successfully. Click on the 'OK' button when you are ready to open your brand new merged quiz.\n\nNb: This feature is not yet completely finalized and may dysfunction. Even if it is free for now for test purpose through the QuizMaker-plus, please be aware that it is part of premium features and may consume premium points on newest updates when completely finalized.", activity.getString(R.string.text_do_not_show_again), new String[]{
                                                                    activity.getString(R.string.btn_label_ok)
                                                            }, new Callback2<Integer>() {
                                                                @Override
                                                                public void onComplete(Integer which) {
                                                                    r.run();
                                                                }
                                                            }) == null) {

                                                                r.run();
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                            ToastHelper.makeToastFromResource(activity, R.string.text_an_error_occurred, Toast.LENGTH_LONG).show();
                                                        }
                                                        finish();
                                                    }
                                                }
                                        );
                                    } else if (item.getItemId() == R.id.menu_item_delete) {
                                        PackageDeleteDialog
                                                .newInstanceForList(
                                                        activity,
                                                        adapter.getSelectedItems()
                                                )
                                                .addClickListener(
                                                        new MessageDialog.ButtonClickListener() {
                                                            @Override
                                                            public void onClick(MessageDialog dialog, int which) {
                                                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                                                    finish();
                                                                }
                                                            }
                                                        });
                                    } else if (item.getItemId() == R.id.menu_item_group_into) {
                                        DialogHelper.buildSimpleMessage(activity, "Not yet implemented", "Once done, it will allow to group multiple quizzes into a single group depending on your preferred characteristics. Such a kind of quiz directory to help to better organize your quizzes.");
                                    }
                                }

                                return false;
                            }

                            // Resets the adapter to normal: clears the selection, gives row
                            // actions back to the fragment, hides the actions, and cancels the
                            // pause callback.
                            @Override
                            public void onDestroyActionMode(ActionMode mode) {
                                actionMode = null;
                                adapter.clearSelection();
                                adapter.setActionListener(fragment); // restore the original ActionListener
                                adapter.setShowActions(false);

                                ActivityTaskScheduler.cancelByCallback(callback);
                            }

                            // Rebuilds the menu from the selection count. Above one it uses
                            // action_menu3 with a counted title and a select-all icon that turns
                            // checked once every row is selected. Exactly one uses the single-item
                            // menu titled with its package. Zero returns false and leaves the menu
                            // as it was.
                            @Override
                            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                                int selected = adapter.getSelectedCount();

                                if (selected > 1) {
                                    menu.clear();

                                    activity
                                            .getMenuInflater()
                                            .inflate(R.menu.action_menu3, menu);

                                    mode.setTitle(activity.getResources().getQuantityString(R.plurals.text_n_exercise_selected, selected, selected));

                                    MenuItem selectAllItem = menu.findItem(R.id.menu_item_select_all);
                                    if (selectAllItem != null) {
                                        selectAllItem.setIcon(selected >= adapter.getItemCount() ? R.drawable.ic_check_circle_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
                                    }
                                    return true;
                                } else if (selected == 1) {
                                    menu.clear();
                                    activity
                                            .getMenuInflater()
                                            .inflate(R.menu.menu_context_popup, menu);

                                    mode.setTitle(((QPackage) adapter.getSelectedItems().get(0)).getSummary().getTitle());
                                    return true;
                                } else {
                                    return false;
                                }
                            }
                        }, 0);
                // While the mode lives, row actions toggle selection instead of opening items.
                // Each change invalidates the menu, and deselecting the last row ends the mode.
                this.adapter.setActionListener(new PackageAdapter.OnPackageActionListener() {
                    @Override
                    public void onPackageAction(View view, QPackage item, int position) {
                        if (actionMode != null) {
                            adapter.toggleSelection(position);
                            if (adapter.hasSelection()) {
                                actionMode.invalidate();
                            } else {
                                finish();
                            }
                        }
                    }
                });
            }
            return actionMode;
        }
    }


    /**
     * Only the display item is handled here: it advances the disposition and consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_item_display) {
            cycleDisposition();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Maps popup and single-selection items to actions by id. menu_item_share calls
     * openPackageWithoutCallback, menu_item_add_desktop opens the file info dialog, and
     * menu_item_use_as_backup asks to pin a shortcut. Unknown ids do nothing, and it always
     * returns false.
     */
    private PopupMenu.OnMenuItemClickListener createMenuListener(final QPackage qPackage) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.menu_item_add) {
                    showActionChoices(qPackage);
                } else if (item.getItemId() == R.id.menu_item_share) {
                    openPackageWithoutCallback(qPackage);
                } else if (item.getItemId() == R.id.menu_item_delete) {
                    showPackageDialog(qPackage);
                } else if (item.getItemId() == R.id.menu_item_add_desktop) {
                    QcmDialogs.createFileInfoDialog(getActivity(), qPackage);
                } else if (item.getItemId() == R.id.menu_item_preview_qcm) {
                    openPreviewer(qPackage);
                } else if (item.getItemId() == R.id.menu_item_open_project) {
                    createEditorPair(qPackage, ProjectViewerActivity.class);
                } else if (item.getItemId() == R.id.menu_item_use_as_backup) {
                    confirmPinToDesktop(qPackage);
                } else if (item.getItemId() == R.id.menu_item_rename) {
                    showRenameDialog(qPackage);
                } else if (item.getItemId() == R.id.menu_item_save_as) {
                    showSaveDialog(qPackage);
                }
                return false;
            }
        };
    }

    public void resetSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Uses mode 1 when rows exist and 38 when the list is empty. A first argument of 0 or more
     * replaces it: refreshContent(138) loads with 138, while -1 keeps the default. Returns false
     * only when there is no activity.
     */
    public boolean refreshContent(Object... arguments) {
        if (getActivity() == null) {
            return false;
        }

        int mode = hasItems() ? 1 : 38;

        if (arguments != null && arguments.length > 0) {
            Arguments args = new Arguments(arguments);
            int requestedMode = args.getIntVariable(0);
            if (requestedMode >= 0) {
                mode = requestedMode;
            }
        }

        loadWithPermissionCheck(mode);
        return true;
    }

    @Override
    public int getItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    /**
     * Returns loadingPromise even when loadContent dropped the request, so the caller may get the
     * scan that was already running.
     */
    @Override
    public PendingResult reload(Object... args) {
        return refreshContent(args) ? loadingPromise : ResultPromise.newFailedPromise(new RuntimeException("Unable to reload the content"));
    }

    /**
     * Used by onViewCreated. For mode 0 the span starts at 2. In landscape, with first and second
     * taken from getScreenSize, it becomes 4 when first >= second / first (float division) and 3
     * otherwise; for example (1920, 1080) gives 0.5625, so 4. A large screen doubles it. These
     * spans differ from the ones applyDisposition uses for the same mode.
     */
    public void setDisposition(int displayMode, boolean forceRefresh) {
        disposition = displayMode;
        switch (disposition) {
            case 0: {
                int span = 2;
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                if (getActivity() != null) {
                    int rotation = wm.getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                        // landscape
                        android.util.Pair pair = QuasatroViewUtils.getScreenSize(getActivity());
                        float first = (Integer) pair.first;
                        span = first >= (Integer) pair.second / first ? 4 : 3;
                    }
                    if (ScreenUtils.isLargeScreen(getActivity())) {
                        span *= 2;
                    }
                }

                setGridLayout(R.layout.qcm_file_list_item_4, span, forceRefresh);
                break;
            }
            case 1:
                setGridLayout(R.layout.qcm_file_list_item_2, 3, forceRefresh);
                break;
            case 2:
                setGridLayout(R.layout.qcm_file_list_item, 1, forceRefresh);
                break;
            case 3:
                setGridLayout(R.layout.qcm_file_list_item_3, 1, forceRefresh);
                break;
        }

    }

    public void setGridLayout(int layoutRes, int span, boolean forceRefresh) {
        setLayoutConfig(new LayoutSpec(layoutRes, span), forceRefresh);
    }

    /**
     * Counts subjects from getAllItems when the adapter's items are a FilterableArrayList, and
     * otherwise asks the user engine.
     */
    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        if (adapter != null && adapter.getItems() instanceof FilterableArrayList) {
            FilterableArrayList arrayList = (FilterableArrayList) adapter.getItems();
            return QEngine.SubjectCounts.fromPackages(arrayList.getAllItems());
        }
        return QuasatroApp.getUserEngine().getSubjectCounts();
    }

    /**
     * If forceRefresh is false and the RecyclerView already has an adapter, that adapter is reused.
     * Otherwise a new one is built carrying over the current items, so a layout change keeps the
     * rows. With forceRefresh true the options menu is refreshed, since its icon follows the
     * disposition, and the content reloads.
     */
    public void setLayoutConfig(LayoutSpec layoutSpec, boolean forceRefresh) {
        this.layoutSpec = layoutSpec;
        // Reuse happens only without forceRefresh; onViewCreated's first call still builds an
        // adapter because none is attached yet.
        if (recyclerView.getAdapter() != null && !forceRefresh) {
            this.adapter = (PackageAdapter) recyclerView.getAdapter();
        } else {
            // The previous adapter's items carry over to the new one, or null is passed on the
            // first build.
            this.adapter = new PackageAdapter(layoutSpec.layoutRes, this.adapter != null ? this.adapter.getItems() : null);
            this.adapter.setPlaceholderRes(R.drawable.ic_package_placeholder);
            this.adapter.setLoaders(iconLoader, subjectIconLoader, QuasatroApp.createImageLoader());
            this.adapter.setCacheUri("play_settings_configurator_storage_latest");
            this.adapter.addItemFilter(badgeListener);
            // GridLayoutManager extends LinearLayoutManager, so one variable holds either; a span
            // of 0 or less gives a plain vertical list.
            LinearLayoutManager layoutManager = layoutSpec.spanCount > 0 ? new GridLayoutManager(getContext(), layoutSpec.spanCount) : new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);

            recyclerView.setItemAnimator(new DefaultItemAnimator());

            recyclerView.setAdapter(adapter);
            // The old touch listener is removed before a new one bound to this list is added, so a
            // long press starts only one selection.
            if (touchListener != null) {
                recyclerView.removeOnItemTouchListener(touchListener);
            }
            touchListener = createTouchListener();
            recyclerView.addOnItemTouchListener(touchListener);
        }

        // The fragment becomes the row action listener again, which also replaces a
        // SelectionController's listener if one was set.
        adapter.setActionListener(this);
        // Keeps the empty-state message in step with the data. A full change or a removal that
        // leaves no rows shows it, while inserts or a non-empty change hide the message keyed by
        // the item list.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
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
                if (adapter.isEmpty()) {
                    showEmptyState();
                }
            }
        });

        if (forceRefresh) {
            getActivity().invalidateOptionsMenu();
            refreshContent();
        }
    }

    /**
     * Spans here are 2 or 4 for mode 0 and 3 or 6 for mode 1, depending only on screen size,
     * without the landscape rule setDisposition applies. The value is saved under disposition,
     * which onViewCreated reads back.
     */
    public void applyDisposition(int displayMode) {
        this.disposition = displayMode;
        boolean isLargeScreen = ScreenUtils.isLargeScreen(getActivity());
        switch (disposition) {
            case 0:
                setLayoutWithSpan(R.layout.qcm_file_list_item_4, isLargeScreen ? 4 : 2);
                break;
            case 1:
                setLayoutWithSpan(R.layout.qcm_file_list_item_2, isLargeScreen ? 6 : 3);
                break;
            case 2:
                setLayoutWithSpan(R.layout.qcm_file_list_item, 1);
                break;
            case 3:
                setLayoutWithSpan(R.layout.qcm_file_list_item_3, 1);
                break;
        }
        QuasatroApp.getStorage().putInt("disposition", displayMode);
    }

    public void setLayoutWithSpan(int id, int span) {
        applyLayoutSpec(new LayoutSpec(id, span));
    }

    /**
     * Always forces a refresh, so every disposition change builds a new adapter, invalidates the
     * menu and reloads.
     */
    public void applyLayoutSpec(LayoutSpec layoutSpec) {
        this.layoutSpec = layoutSpec;
        setLayoutConfig(layoutSpec, true
        );
    }

    /**
     * Shows the editors menu for the package, with clicks handled by createMenuListener.
     */
    public PopupMenu createItemMenu(View target, final QPackage qPackage) {
        PopupMenu menuHelper = new PopupMenu(target.getContext(), target);
        menuHelper.inflate(R.menu.qcm_editors);
        menuHelper.show();
        menuHelper.setOnMenuItemClickListener(createMenuListener(qPackage));
        return menuHelper;
    }

    public PopupMenu showPackageMenu(final View target, final QPackage qPackage) {
        return buildPackageMenu(target, qPackage, null);
    }


    /**
     * PlayModes bit 8 selects the dynamic-variants menu. Mode exactly 8 forces play mode 0 and
     * hides the all-questions item, while bit 1 as well (e.g. 9) forces 1 and hides the
     * mixed-attempt item; other values with bit 8, such as 12, hide nothing. Any other mode uses
     * the variation menu. A choice stores 1 for all-questions and 0 for anything else, then defers
     * to the extra listener, returning false without one.
     */
    public PopupMenu buildPackageMenu(final View target, final QPackage qPackage, final PopupMenu.OnMenuItemClickListener listener) {
        int mode = PlayModes.getPackageMode(qPackage);
        PopupMenu menuHelper = new PopupMenu(getActivity(), target);
        if ((mode & 8) == 8) {
            menuHelper.inflate(R.menu.play_settings_dynamic_variants);
            if (mode == 8) {
                getPlayConfig().setPlayMode(qPackage, 0);
                menuHelper.getMenu().findItem(R.id.playModeAllQuestions).setVisible(false);
            } else if ((mode & 1) == 1) {
                getPlayConfig().setPlayMode(qPackage, 1);
                menuHelper.getMenu().findItem(R.id.playModeAttemptMixedQuestions).setVisible(false);
            }
        } else {
            menuHelper.inflate(R.menu.play_settings_variation);
        }
        menuHelper.show();
        menuHelper.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                QPackageConfig config = getPlayConfig().getConfig(qPackage);
                int mode = item.getItemId() == R.id.playModeAllQuestions ? 1 : 0;
                recentStore.logPlayMode(qPackage, "item", mode);
                config.setPlayMode(mode);
                getPlayConfig().saveConfig(qPackage, config);
                return listener != null ? listener.onMenuItemClick(item) : false;
            }
        });
        return menuHelper;
    }

    /**
     * A long press on a real position starts selection with that single position; a plain click
     * only prints.
     */
    private RecyclerView.OnItemTouchListener createTouchListener() {
        return new RecyclerItemClickListener(recyclerView) {

            @Override
            protected void onItemClick(View view, int childAdapterPosition) {
                System.out.println("clicked");
            }

            @Override
            protected void onItemLongClick(View view, int childAdapterPosition) {

                if (childAdapterPosition >= 0) {
                    startSelection(childAdapterPosition);
                }
            }
        };
    }

    /**
     * Reloads when auto-load is on and either the page is active or the list is empty. An empty
     * list uses 38, which shows the spinner; otherwise 1 shows no dialog or spinner. It calls
     * loadContent directly, with no permission check.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (autoLoadEnabled && (active || !hasItems())) {
            loadContent(!hasItems() ? 38 : 1);
        }
    }


    public boolean isActive() {
        return active;
    }

    /**
     * Timed snackbars are closed on pause, but an indefinite error snackbar, such as the bit-128
     * notice, stays up; the loading snackbar always closes.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (errorSnackbar != null && errorSnackbar.isShown() && errorSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE) {
            errorSnackbar.dismiss();
        }

        if (retrySnackbar != null && retrySnackbar.isShown()) {
            retrySnackbar.dismiss();
        }
    }

    /**
     * Stops the spinner and cancels a running scan as the view goes away.
     */
    @Override
    public void onDestroyView() {
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }

        if (loadingPromise != null && loadingPromise.isRunning()) {
            loadingPromise.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Unregisters both listeners added in onAttach. Saved items are kept across recreation and
     * dropped only when the activity is finishing, and dispatchDetach runs after super.onDestroy.
     */
    @Override
    public void onDestroy() {
        EventBus.getInstance().removeListener(storageListener);
        QuasatroApp.getUserEngine().removeListener(packageListener, true);
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        String stateKey = getStateKey();


        if (stateKey != null) {
            Activity activity = getActivity();
            if (activity != null && activity.isFinishing()) {
                savedSelections.remove(stateKey);
            }
        }
        super.onDestroy();
        dispatchDetach();
    }

    /**
     * Creates both picture caches before the first adapter needs them. The package icon size is
     * account_manager_width in pixels divided by density, which gives dp: 96 px at density 2.0
     * becomes 48. Subject icons use ImageLoader.THUMBNAIL_SIZE and a default drawable while
     * loading or on error. The engine and storage listeners are registered here and removed in
     * onDestroy.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ActivityListener) {
            activityListener = (ActivityListener) context;
        }

        iconLoader = QuasatroApp.getUserEngine().createPictureCache();

        iconLoader.getImageLoader().setSize(
                (int) (getResources().getDimensionPixelSize(R.dimen.account_manager_width) / getResources().getDisplayMetrics().density));

        subjectIconLoader = QuasatroApp.getUserEngine().createPictureCache();
        subjectIconLoader.setLoadingImage(R.drawable.ic_subject_default);
        subjectIconLoader.setErrorImage(R.drawable.ic_subject_default);
        subjectIconLoader.getImageLoader().setSize(ImageLoader.THUMBNAIL_SIZE);

        QuasatroApp.getUserEngine().addListener(packageListener);
        EventBus.getInstance().subscribe(storageListener, "storage_access_configuration_changed");

        dispatchAttach(context);

    }

    public void requestItems(Callback2 callback) {
        requestItemsWithFlags(callback, null);
    }

    /**
     * Without loadFlags the content refreshes with its default mode. The callback is attached to
     * the current loadingPromise, which may be a scan started earlier.
     */
    public void requestItemsWithFlags(Callback2 callback, Integer loadFlags) {
        if (loadFlags != null) {
            loadWithPermissionCheck(loadFlags);
        } else {
            refreshContent();
        }

        // If loadContent dropped the request, this attaches to the scan that was already running,
        // so the callback gets that scan's result.
        if (loadingPromise != null) {
            loadingPromise.onComplete(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise arg) {
                    if (callback != null) {
                        callback.onComplete((List) arg.getResult());
                    }
                }
            });
        }
    }

    /**
     * Builds a previewer launch with the shared play-settings name and live editing allowed, then
     * starts it with getRunner. Returns null, after a toast, when building or starting throws.
     */
    private QuasatroLauncher openPreviewer(QPackage qPackage) {
        QuasatroLauncher launch = null;
        try {
            Bundle bundle = new Bundle();
            bundle.putString("play_setting_configurator_name", "play_settings_configurator_storage_latest");
            bundle.putBoolean("allows_live_edition", true);
            launch = QcmMaker.getInstance()
                    .createExerciseBuilder()
                    .setPackage(qPackage)
                    .addExtras(bundle)
                    .setActivityClass(PreviewerActivity.class)
                    .setMode(QuasatroLauncher.LaunchMode.PREVIEWER);
            launch.getRunner(getActivity());
        } catch (Exception e) {
            ToastHelper.makeToastFromResource(getActivity(), R.string.text_unable_to_load_package, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return launch;
    }

    /**
     * Launches at once with onEditorLaunch as the interceptor, then waits on the launch task
     * behind a non-cancelable base dialog. Returns the builder and a DecodingPromise that maps the
     * waited result's Pair to its Intent.
     */
    private android.util.Pair createEditorPair(QPackage qPackage, Class activityClass) {
        EditorBuilder builder = QcmMaker.getInstance().createEditorBuilder();
        EditorBuilder.LaunchTask launchResult = builder.setPackage(qPackage)
                .setActivityClass(activityClass == null ? ProjectViewerActivity.class : activityClass)
                .addInterceptor(editorLaunch -> onEditorLaunch(editorLaunch))
                .launch(getActivity());
        Promise result = PromiseWaiter.waitForPromise(getActivity(), launchResult, new Triplet(new ConfirmationOptions(DialogHelper.createBaseDialog()).setCancelable(false), null, 5000L));
        return android.util.Pair.create(builder, new DecodingPromise(result, (Decoder<Intent, Pair>) pair -> getIntentFromPair(pair)));
    }

    /**
     * Uses the package directly when it is a QcmFile and otherwise looks it up by URI. A failed
     * rename reloads with mode 1, and an unknown file shows an error toast.
     */
    private void showRenameDialog(QPackage qPackage) {
        QcmFile qcmFile;
        if (qPackage instanceof QcmFile) {
            qcmFile = (QcmFile) qPackage;
        } else {
            qcmFile = QuasatroApp.getUserEngine().findQcmFile(qPackage.getUriString());
        }
        if (qcmFile != null) {
            QcmDialogs.openFileEditor(getActivity(), qcmFile, new QcmRenameDialog.RenameListener() {
                @Override
                public void onRenamed(QcmFile file) {
                }

                @Override
                public void onRenameFailed(Throwable error) {
                    loadWithPermissionCheck(1);
                }
            });
        } else {
            ToastHelper.makeToastFromResource(getActivity(), R.string.text_an_error_occurred, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After the superclass stores the filter, an item list that is a ContentItem receives it too
     * and the list rebinds; otherwise only the stored filter changes.
     */
    @Override
    public void setFilter(Predicate filter) {
        super.setFilter(filter);
        if (adapter != null && adapter.getItems() instanceof ContentItem) {
            Predicate newFilter = getFilter();
            ((ContentItem) adapter.getItems()).setFilter(newFilter);
            getPackageAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Only QcmFile packages can be saved; other packages are ignored.
     */
    private void showSaveDialog(QPackage qPackage) {
        if (qPackage instanceof QcmFile) {
            QcmDialogs.openSaveDialog(getActivity(), (QcmFile) qPackage, null);
        }
    }

    /**
     * The dialog is not cancelable and shows its result. Callers get it back to attach button
     * listeners, as SelectionController does.
     */
    public MessageDialog showPackageDialog(QPackage... qPackages) {
        MessageDialog dialog = PackageDeleteDialog
                .newInstanceFor(getActivity(), qPackages)
                .setShowResult(true);
        dialog.setCancelable(false);
        return dialog;
    }

    /**
     * The play configurator opens only for result codes -1 and 50, or 52 with result 1; other
     * outcomes do nothing here.
     */
    private void showActionChoices(final QPackage qPackage) {
        QcmCertificateUtils.checkCertificate(qPackage, getActivity(), new QcmCertificateUtils.ResultCallback() {
            @Override
            public void onResult(int code, int result) {
                if (code == -1 || code == 50 || (code == 52 && result == 1)) {
                    openPlayConfigurator(qPackage);
                }
            }
        });
    }


    /**
     * Errors while starting play show a toast instead of propagating.
     */
    private void openPlayConfigurator(final QPackage qPackage) {
        try {
            PackagePlayer.playWithMode(getActivity(), qPackage, "workspace_page", "play_settings_configurator_storage_latest");
        } catch (Exception exception) {
            ToastHelper.makeToastFromResource(getActivity(), R.string.text_unable_to_load_package, Toast.LENGTH_SHORT).show();
            exception.printStackTrace();
        }
    }

}
