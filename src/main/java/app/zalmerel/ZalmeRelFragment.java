/*
 * Shows scanned packages (QPackage, often QcmFile) in a RecyclerView and keeps that list in step
 * with disk scans and engine events. startScan runs a FileManager scan through a Promise whose
 * callbacks replace the adapter items, drive the pull-to-refresh spinner, snackbars and progress
 * dialog, and report states to ListUpdateListener and the optional callbacks. packageEventListener
 * patches single rows when the engine reports a change. onAttach must run before the view is
 * built, because rebuildAdapter hands each new PackageAdapter the two PictureCache loaders that
 * onAttach creates. Row taps go to onPackageAction and popup menus, while a long press opens a
 * SelectionModeHelper action mode that temporarily takes over the adapter's action listener.
 */
package app.zalmerel;

import app.callback.Callback2;
import app.callbacks.ContentPage;
import callbacks.EditorCallbacks;
import app.api.EmptyStateSource;
import common.ExerciseClickListener;
import app.api.PageHost;
import promise.Promise;
import app.api.ReloadableSource;

import app.adapter.BaseListAdapter;
import app.adapter.SelectionAdapter;

import tasks.Task;

import com.android.quasatro.core.memories.FileCache;

import app.core.QEngine;
import app.core.QuasatroApp;

import app.dialog.AlertDialogs;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.dialogs.FileDialogBase;
import app.dialogs.InfoDialog;
import app.dialogs.PlayDialogs;
import app.dialogs.QcmDialogs;
import app.dialogs.SubjectDetailsDialog;

import app.events2.ActivityTaskScheduler;
import app.events2.Arguments;
import app.events2.FilterableArrayList;
import app.events2.ImageLoader;
import app.events2.LinkHandler;
import app.events2.TextFormatter;

import app.filter.ContentItem;
import functions.Predicate;

import crypto.HashUtils;

import app.resid.AnimIds;
import app.resid.DimenIds;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.PluralIds;
import app.resid.StringIds;
import app.resid.ViewIds;

import app.engine.FileManager;
import app.engine.PlayModes;


import app.storage.FileMapper;

import app.util2.StringUtils;

import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util.ResultPromise;
import app.util.TaskPromise;

import quasatro.launch.QuasatroLauncher;

import ui.decor.RecyclerItemClickListener;
import ui.decor.SearchViewHelper;

import ui.lists.PackageAdapter;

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
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmFileUtils;
import com.quasatro.core.utils.ToolKits;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

/**
 * Besides showing the list, the fragment is the adapter's row-action listener, the refresh
 * listener of the swipe layout, and the reload, empty-state and filter source for its host. Most
 * list reads go through the listAdapter field and treat a null adapter as an empty list.
 */
public class ZalmeRelFragment extends RecentPackageFragment implements PackageAdapter.OnPackageActionListener,
        MessageDialog.ButtonListener,
        CompoundButton.OnCheckedChangeListener,
                SwipeRefreshLayout.OnRefreshListener,
                ReloadableSource,
                ContentItem,
                ExerciseClickListener,
                ContentPage,
                EditorCallbacks,
                EmptyStateSource {


    /**
     * Gets the current adapter items, or null when no adapter exists, with a state code: 1 after a
     * successful scan has replaced the items, 2 when the scan task reaches state -200, and -1 when
     * the scan fails.
     */
    public interface ListUpdateListener{
        void onListState(List list, int listLoadState);
    }

    RecyclerView recyclerView;

    PackageAdapter listAdapter;

    SwipeRefreshLayout swipeRefreshLayout;

    private PictureCache primaryLoader, fallbackLoader;

    PageHost pageHost;

    LayoutSpec layoutSpec;

    /**
     * Values 0 to 3 come from setDisposition and cycleDisposition, and 4 from
     * applyLayoutForOrientation, which onViewCreated calls with 4. onPrepareOptionsMenu picks the
     * toolbar icon from this value.
     */
    int dispositionMode;

    /**
     * Promise of the most recent scan started by startScan. A new scan checks it to decide whether
     * to drop or cancel, onFinish checks it before stopping the spinner, onDestroyView cancels it,
     * and reloadData returns it.
     */
    Promise refreshTask;

    ProgressDialog progressDialog;

    private RecyclerView.OnItemTouchListener itemTouchListener;

    Snackbar refreshSnackbar, reloadSnackbar;

    /**
     * listLoadedCallback receives the item list after a successful scan and whenever the list
     * changes through dispatchListChanged. refreshStartedCallback receives the scan Promise right
     * after startScan creates it. Exceptions thrown by either are printed and swallowed.
     */
    Predicate listLoadedCallback, refreshStartedCallback;

    ListUpdateListener updateListener;

    /**
     * When false, the retry snackbar is never offered after a finished scan. No shown code sets it
     * to false.
     */
    boolean reloadOnVisible = true;
    /**
     * Incremented by every startScan call, decremented when the user cancels through the refresh
     * snackbar, and reset to 0 by onPageHidden. It feeds the retry-snackbar rule (at least 2) and
     * the retry duration (at least 4 gives a short snackbar).
     */
    int refreshCount = 0;
    /**
     * Effective mode of the last started scan, or -1 before any scan. A cached 38 scan is stored
     * as 86, so later requests compare against 86.
     */
    int lastRefreshMode = -1;

    /**
     * Tracks page visibility from onPageShown and onPageHidden, not the fragment's own resume
     * state. onStart and isReloadPending read it.
     */
    boolean isResumed = false;

    /**
     * Falls back to the RecyclerView's adapter while the field is still null, so recyclerView must
     * already be set in that case.
     */
    public PackageAdapter getListAdapter() {
        return listAdapter == null ? (PackageAdapter) recyclerView.getAdapter() : listAdapter;
    }

    /**
     * Engine callback keyed by the event code in what. Every branch first requires an adapter, and
     * codes 2 and 5 are handled without the try block. Codes other than 2 and 5 go to the last
     * branch, which acts only on 3 and 4.
     */
    private QEngine.EngineListener packageEventListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem sender, int what, String uri, Arguments arguments) {
            PackageAdapter packageAdapter = ZalmeRelFragment.this.listAdapter;
            if(packageAdapter == null)
                return;

            // For code 2, removePackageByUri returns the matching package when one is found. The
            // row reported by indexOfUri for the same uri is then rebound and the package's icons
            // are updated.
            if(2 == what){
                QPackage qPackage = packageAdapter.removePackageByUri(uri);
                if(qPackage != null){
                    ZalmeRelFragment.this.listAdapter.notifyItemChanged(packageAdapter.indexOfUri(uri));
                    ZalmeRelFragment.this.updateItemIcons(qPackage);
                }

            }
            else if(5 == what){
                // For code 5, a listed package is synced in the background when it is a QcmFile,
                // its icons are updated and its row is rebound.
                int index = packageAdapter.indexOfUri(uri);
                if(index >= 0){

                    QPackage qPackage = ZalmeRelFragment.this.listAdapter.getItem(index);
                    if(qPackage != null && qPackage instanceof QcmFile){
                        QcmFile qcmFile = (QcmFile) qPackage;
                        Quasatro.syncAsync(qcmFile, false);
                    }

                    ZalmeRelFragment.this.updateItemIcons(qPackage);

                    ZalmeRelFragment.this.listAdapter.notifyItemChanged(index);
                }
                else {
                    // For code 5 with a uri that is not listed, the first event argument, if
                    // present and non-null, is inserted at the top. The whole list is rebound in
                    // either case.
                    if(!arguments.isEmpty()){
                        QPackage qPackage = arguments.getVariable(0);
                        if(qPackage != null)
                            ZalmeRelFragment.this.listAdapter.insertItem(0, qPackage);
                    }
                    ZalmeRelFragment.this.listAdapter.notifyDataSetChanged();
                }
            }
            else {


                // The filter is read once here, so the code 3 branch tests the item against the
                // filter that was active when the event arrived, even if the code 4 branch would
                // change it.
                Predicate itemPredicate = getFilter();

                // The code 3 and 4 paths read packages from the sender and can throw. Any
                // exception is printed and leaves the list as it was.
                try {
                    // For code 4, an already listed uri only has its row rebound.
                    if (4 == what) {

                        int index = ZalmeRelFragment.this.listAdapter.indexOfUri(uri);
                        if (index >= 0) {
                            ZalmeRelFragment.this.listAdapter.notifyItemChanged(index);
                            return;
                        }

                        // When the package is not listed, it is read from the sender and inserted
                        // at position 0.
                        QcmFile qcmFile = sender.read(uri);

                        // If the active filter would hide the new package, it is inserted with the
                        // extra false flag and the filter is then cleared through setFilter(null).
                        // For example, with a filter that rejects the new file, the list ends up
                        // unfiltered with the file on top.
                        if (ZalmeRelFragment.this.getFilter() != null && !ZalmeRelFragment.this.getFilter().apply(qcmFile)) {
                            ZalmeRelFragment.this.listAdapter.insertItem(0, qcmFile, false);
                            ZalmeRelFragment.this.setFilter(null);
                        } else
                            ZalmeRelFragment.this.listAdapter.insertItem(0, qcmFile);
                    } else if (3 == what) {
                        // Put the moved item to the start of the list

                        int index = ZalmeRelFragment.this.listAdapter.indexOfUri(uri);
                        QPackage qPackage;
                        if (index >= 0) {
                            // getItemAs asks for the row as a QcmFile. A QcmFile gets a background
                            // sync before the move.
                            qPackage = (QPackage) ZalmeRelFragment.this.listAdapter.getItemAs(index, QcmFile.class);
                            if(qPackage != null && qPackage instanceof QcmFile){
                                QcmFile qcmFile = (QcmFile)qPackage;
                                Quasatro.syncAsync(qcmFile, false);
                            }

                            // A moved item that the snapshot filter rejects is neither moved nor
                            // refreshed. The filter is cleared instead, and setFilter then rebinds
                            // the whole list.
                            if (itemPredicate != null && !itemPredicate.apply(qPackage)) {
                                ZalmeRelFragment.this.setFilter(null);
                                return;
                            }

                            // Index 0 needs no move. Otherwise the entry is moved to the top of
                            // the backing list first and the adapter told afterwards, so both
                            // agree on positions.
                            if (index > 0) {
                                ZalmeRelFragment.this.listAdapter.getItems().add(0, ZalmeRelFragment.this.listAdapter.getItems().remove(index));
                                ZalmeRelFragment.this.listAdapter.notifyItemMoved(index, 0);
                            }

                        } else {
                            // For code 3 with an unlisted uri, the package is read from the
                            // sender. The ids related to its summary id are then walked in the
                            // order the engine returns them.
                            qPackage = sender.read(uri);
                            int moveCount = QuasatroApp.getEngine().countOf(qPackage);
                            for (String subid : (List<String>) QuasatroApp.getEngine().getRelatedIds(qPackage.getSummary().getId())) {
                                int existingSubIndex = ZalmeRelFragment.this.listAdapter.indexOfUri(subid);
                                // A related id listed below the top row while the engine counts
                                // exactly one copy of the package only has that row rebound, and
                                // the handler stops there.
                                if(existingSubIndex > 0 && moveCount == 1) {
                                    ZalmeRelFragment.this.listAdapter.notifyItemChanged(existingSubIndex);
                                    return;
                                }
                                // Reaching the event's own uri ends the walk. Each return inside
                                // this loop skips the icon refresh after the loop.
                                if(subid.equals(uri)){
                                    if(existingSubIndex >= 0){
                                        ZalmeRelFragment.this.listAdapter.getItems().remove(existingSubIndex);
                                        ZalmeRelFragment.this.listAdapter.getItems().add(0, qPackage);
                                        if(existingSubIndex > 0){
                                            Collections.swap(ZalmeRelFragment.this.listAdapter.getItems(), existingSubIndex, 0);
                                            ZalmeRelFragment.this.listAdapter.notifyItemMoved(existingSubIndex, 0);
                                        }
                                    }
                                    return;
                                }
                                // Each other related id that is listed is removed from the backing
                                // list and its removal announced, and the read package is inserted
                                // at the top each time.
                                if (existingSubIndex >= 0) {
                                    ZalmeRelFragment.this.listAdapter.getItems().remove(existingSubIndex);
                                    ZalmeRelFragment.this.listAdapter.notifyItemRemoved(existingSubIndex);
                                    ZalmeRelFragment.this.listAdapter.insertItem(0, qPackage);
                                }
                            }
                        }
                        // Reached after a move at a listed index, or after the related-id walk
                        // finishes without returning.
                        refreshItemIcons(qPackage);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }


        }
    };

    /**
     * Runs for every row bind and returns false on every path. It does nothing for items without a
     * summary id.
     */
    private PackageAdapter.PackageInterceptor itemInterceptor = new PackageAdapter.PackageInterceptor() {
        @Override
        public boolean intercept(PackageAdapter.PackageViewHolder viewHolder, int index, final QPackage item) {
            if(item == null || item.getSummary() == null || StringUtils.isEmpty(item.getSummary().getId()))
                return false;

            // The engine's count of packages sharing this summary id decides the footer. For
            // example, a count of 3 shows the footer with "3" in countView, while a count of 1
            // hides it. A footer click opens QcmFileActivity for this item.
            int copyCount = QuasatroApp.getEngine().countOfId(item.getSummary().getId());
            if(viewHolder.footerView != null){
                viewHolder.footerView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QcmFileActivity.start(getActivity(), item);

                    }
                });
                final boolean showFooter = copyCount > 1;
                viewHolder.footerView.setVisibility(showFooter ? View.VISIBLE  : View.GONE );
                if(viewHolder.countView != null)
                    viewHolder.countView.setText(""+copyCount);
            }
            // The cover view is shown only when the summary has a non-empty icon uri.
            viewHolder.coverView.setVisibility(!StringUtils.isEmpty(item.getSummary().getIconUri()) ? View.VISIBLE : View.GONE);
            return false;
        }
    };

    /**
     * Animates the first row's more-menu only when play settings have no entries. It does nothing
     * if the first row has no holder from findViewHolderForAdapterPosition(0) yet.
     */
    private void scrollToFirstItemAnimation(){

        if(getItemCount() <= 0)
            return;

        // Position 0 has no holder until RecyclerView has laid it out, for example right after
        // setItems, so the animation is skipped in that case.
        RecyclerView.ViewHolder vh = getRecyclerView().findViewHolderForAdapterPosition(0);
        if(vh == null)
            return;

        View swipeWrapper = vh.itemView.findViewById(ViewIds.package_details_menu_more);
        if(swipeWrapper == null)
            return;
        if(!getPlaySettings().hasEntries()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), AnimIds.item_appear);
            swipeWrapper.setAnimation(animation);
        }
    }

    /**
     * Written by sortingCallback during scans. It is true only when every non-null icon hash
     * matches the first non-null one, and false when any icon cannot be hashed.
     */
    boolean allSameIcon = false;
    /**
     * Handed to scanWithOptions as a method reference. It sorts the list passed in, in place, and
     * returns false on every path.
     */
    private Predicate sortingCallback = new Predicate() {
        @Override
        public boolean apply(Object arg) {
            return checkSameIcon((List)arg);
        }

        public boolean checkSameIcon(List packages){

            Collections.sort(packages, new Comparator(){

                public int compareUpdated(QPackage f1, QPackage f2){
                    // Arguments are swapped, giving newest first. For example, with timestamps 100
                    // and 200, compare(f1 = 100, f2 = 200) yields Long.compare(200, 100) = 1, so
                    // the 200 package sorts before the 100 one.
                    return  Long.compare(f2.getSummary().getUpdatedAtTimeStamp(), f1.getSummary().getUpdatedAtTimeStamp());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareUpdated((QPackage) o1, (QPackage) o2);
                }
            });

                // An empty list leaves allSameIcon true. A package whose resource or icon entry is
                // missing throws, and the catch sets allSameIcon to false.
                try{
                    String hashRef = null;
                for(Object obj:packages){
                    QPackage p = (QPackage) obj;
                    // Hashes each package's icon stream in list order. A null hash is skipped, and
                    // the first non-null hash becomes the reference for the rest.
                    String etag = HashUtils.hashStream(p.getResource().getIconEntry().openInputStream());
                    if(hashRef == null)
                        hashRef = etag;

                    if(etag != null && (!etag.equals(hashRef))){
                        allSameIcon = false;
                        return false;
                    }
                }
                allSameIcon = true;

                }catch (Exception e){
                    e.printStackTrace();
                    allSameIcon = false;
                }

            return false;
        }
    };

    /**
     * Builds a previewer launcher with live edition enabled and the latest storage-based play
     * settings, then calls getRunner for this activity. On an exception it shows an error toast.
     * The return value is null when building fails but is the built launcher when only getRunner
     * fails, so callers must check for null.
     */
    private QuasatroLauncher launchPreview(QPackage qPackage){
        QuasatroLauncher launcher = null;
        try{

            Bundle extras = new Bundle();
            extras.putString("play_setting_configurator_name", "play_settings_configurator_storage_latest");
            extras.putBoolean("allows_live_edition", true);

            launcher = QcmMaker.getInstance2().createExerciseBuilder().setPackage(qPackage).addExtras(extras).setActivityClass(PreviewerActivity.class).setMode(QuasatroLauncher.LaunchMode.PREVIEWER);
            launcher.getRunner(ZalmeRelFragment.this.getActivity());

        }catch (Exception e){
            ToastHelper.makeText(getActivity(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return launcher;
    }

    // mode 38: default scan, 86: scan of the download folders, 138: scan of the configured directories
    private synchronized void startScan(final int mode){

         // Scans are ranked by their mode number. A running scan is kept when the request is not
         // higher than lastRefreshMode, and a higher request cancels it. For example, a mode 1
         // reload during a 38 scan returns at once, while a 138 request cancels it. The method is
         // synchronized, so two callers cannot both pass this check at once.
         if(refreshTask != null && refreshTask.isRunning()){
             if(mode <= lastRefreshMode){
                 return;
             }
             else
                 refreshTask.cancel();
         }

        // Only mode 1 leaves a visible reload snackbar on screen.
        if(reloadSnackbar != null && reloadSnackbar.isShown() && mode != 1)
            reloadSnackbar.dismiss();

        // Modes 38 and 86 show the swipe spinner, and 138 shows a progress dialog that an outside
        // touch cannot dismiss and that keeps the screen on while visible. Mode 1 shows nothing.
        if(38 == mode || 86 == mode)
            swipeRefreshLayout.setRefreshing(true);
        else if(138 == mode){
             progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getActivity().getString(StringIds.pinned_scan_progress_message));

                    progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            if(progressDialog.getWindow().getDecorView() != null)
                                progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                        }
                    });
                    progressDialog.show();
        }
        refreshCount++;
        FileManager manager = FileManager.getInstance();

        // The cached path applies to mode 86, or when the service's last start is at or after both
        // its last completed scan and the stored media-scan time. For example, start 500, finish
        // 400 and media 300 select the cache, while a finish of 600 does not. The stored value
        // defaults to -1 before the first recorded scan.
        long startTime = QMService.getLastStartTime();
        long finishTime = QMService.getLastScanCompletedTime();
        long mediaScanTime = QuasatroApp.getPreferences().getLong("last_qcmfile_page_media_scan", -1L);
        boolean useCache = (86 == mode || ((startTime >= finishTime) && (startTime >= mediaScanTime)));

        final FileManager.ScanOptions scanOptions = new FileManager.ScanOptions();
        // Builds the path list. Mode 138 scans every configured directory and logs a full scan.
        // The cached path scans the public Downloads and Bluetooth folders and is recorded as 86.
        // Any other case adds no path and keeps its own mode number. Whether paths were added
        // later decides if the media-scan time is stored.
        scanOptions.setFullScan(false);

        final int lastMode;

        if(138 == mode) {
            List<File> pinnedDirList = QuasatroApp.getEngine().getScanDirs();
            for(File dir:pinnedDirList) {
                scanOptions.addPath(dir.getAbsolutePath());
            }
            recentStore.logFullScan();
            lastMode = 138;
        }
        else if(useCache){
            scanOptions.addPath(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            scanOptions.addPath(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            lastMode = 86;
        }
        else
            lastMode = mode;

        // The cancel snackbar appears only for 38 and 86 scans over a list that already has rows.
        // It is indefinite and is dismissed in onFinish, onStop or onPageHidden. Its cancel action
        // lowers refreshCount so a cancelled scan does not count toward the retry rules.
        if (86 == mode || 38 == mode) {
            BaseListAdapter pAdapter = listAdapter;
            if (pAdapter != null && !pAdapter.isEmpty()) {
                refreshSnackbar = Snackbar.make(swipeRefreshLayout, StringIds.in_background_pinning_message, Snackbar.LENGTH_INDEFINITE)
                        .setAction(StringIds.cancel_cmd, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(refreshTask != null && refreshTask.isRunning()){
                                    refreshCount--;
                                    refreshTask.cancel();
                                }
                            }
                        });
                        refreshSnackbar.show();
            }
        }

        // Needs listAdapter to exist, because the current items are handed to the scan together
        // with the active filter and the sorting callback.
        Promise promise = manager.scanWithOptions(getFilter(), scanOptions, listAdapter.getItems(), sortingCallback::apply)
                .onSuccess(new Task.Callback() {
                    // Skips all work once detached. Otherwise it replaces the adapter items,
                    // starts QMService if needed and reports state 1. An empty result goes to
                    // showEmptyState, which finishes the host activity.
                    public void onResult(List packages){

                        // Skip all UI work when getActivity() returns null.
                        if(getActivity() == null)
                            return;

                        ZalmeRelFragment.this.getListAdapter().setItems(packages);

                        if (!QMService.isRunning())
                            QMService.launch(getActivity());

                        if(packages.isEmpty())
                            ZalmeRelFragment.this.showEmptyState();
                        else scrollToFirstItemAnimation();

                        notifyListState(1);

                    }

                    @Override
                    public void onPromise(Object arg) {
                        onResult((List) arg);
                    }

        }).whenState(new Runnable(){

            // Runs when the task reaches state -200. It rebinds and animates a non-empty list and
            // reports state 2. After a 138 scan it also shows an indefinite done snackbar whose OK
            // action does nothing beyond Snackbar's own dismiss.
            @Override
            public void run() {
                if(getActivity() == null)
                    return;

                BaseListAdapter pAdapter = listAdapter;
                if(pAdapter != null && pAdapter.getItemCount() > 0){
                    listAdapter.notifyDataSetChanged();
                    scrollToFirstItemAnimation();
                }

                if(138 == mode){
                    reloadSnackbar = Snackbar.make(swipeRefreshLayout, StringIds.pinning_done_message, Snackbar.LENGTH_INDEFINITE)
                            .setAction(StringIds.ok_cmd, new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                }
                            });
                    reloadSnackbar.show();
                }

                notifyListState(2);
            }
        }, -200).onError(new Task.Callback() {
            // Reports state -1 without checking the activity, so ListUpdateListener must cope with
            // being called after detach.
            public void onResult(Throwable e) {
                if(e != null)
                    e.printStackTrace();
                notifyListState(-1);
            }

            @Override
            public void onPromise(Object arg) {
                onResult((Throwable) arg);
            }
        }).onFinish(new Task.Callback() {
            // Runs on every end of the task. It dismisses the cancel snackbar, and for end states
            // -200 and 255 it stores the scan time when paths were scanned.
            public void onResult(Task arg){

                if (getActivity() == null)
                    return;

                if(refreshSnackbar != null)
                    refreshSnackbar.dismiss();

                final int state = arg.getState();

                if(state == -200 || state == 255) {

                    if(scanOptions.hasPaths())
                        QuasatroApp.getPreferences().putLong("last_qcmfile_page_media_scan", System.currentTimeMillis());

                    // Offers a retry only for a 38 or 86 scan whose recorded mode is also 38 or
                    // 86, while the page is shown, with storage access, and when the list has
                    // items or at least two refreshes have run. For example, a first scan of an
                    // empty list (refreshCount 1) shows nothing, and the second one does.
                    if (reloadOnVisible && PermissionUtils.hasStorageAccess(getActivity())) {
                        if ((86 == mode || 38 == mode)
                                && (86 == lastRefreshMode || 38 == lastRefreshMode)
                                && isReloadPending()
                                && (ZalmeRelFragment.this.hasItems() || refreshCount >= 2)) {

                            showRetrySnackbar();
                        }
                    }
                }

                // refreshTask may already point to a newer scan, so the spinner and the 138
                // progress dialog are stopped only when that latest task is no longer running.
                if(refreshTask != null && !refreshTask.isRunning()) {
                    swipeRefreshLayout.setRefreshing(false);
                    if(138 == mode && progressDialog != null)
                        progressDialog.cancel();
                }
            }

            @Override
            public void onPromise(Object arg) {
                onResult((Task) arg);
            }
        });

        // The field is set only after all callbacks are chained, so a callback that runs
        // synchronously during chaining sees the previous task here.
        refreshTask = promise;
        if(promise != null) {
            if (refreshStartedCallback != null) {
                try {
                    refreshStartedCallback.apply(promise);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // An extra success handler forwards the result list to listLoadedCallback through
            // dispatchListChanged.
            if(listLoadedCallback != null) {
                refreshTask.onSuccess(new Task.Callback() {
                    public void onResult(List list) {
                        dispatchListChanged(list);
                    }

                    @Override
                    public void onPromise(Object arg) {
                        onResult((List) arg);
                    }
                });
            }
        }
        // Recorded last, so the priority check at the top of the next call compares against this
        // scan's effective mode.
        lastRefreshMode = lastMode;
    }


    /**
     * Fetched anew on each call, and all play-mode reads and writes in this fragment go through
     * it.
     */
    private PlayModes.PlaySettings getPlaySettings(){
        return QcmMaker.getDefaultPlaySettingConfigurator();
    }


    /**
     * Subject icons load through fallbackLoader, which uses the subject placeholder, and package
     * icons through primaryLoader. Both loaders come from onAttach, and the package needs a
     * non-null summary.
     */
    private void updateItemIcons(QPackage qPackage){
        if(qPackage == null)
            return;

        Subject subject = qPackage.getSummary().getSubject();
        if(subject != null)
        fallbackLoader.updateIcon(qPackage, subject.getIconUri());
        primaryLoader.updateIcon(qPackage, qPackage.getSummary().getIconUri());
    }
    /**
     * Updates the loaders, then tells the engine this package changed.
     */
    private void refreshItemIcons(QPackage qPackage) {


        updateItemIcons(qPackage);
        QuasatroApp.getEngine().notifyPackageChanged(qPackage);

    }

    /**
     * Passes null for the items when no adapter exists.
     */
    private void notifyListState(int state){
        BaseListAdapter pAdapter = listAdapter;
        dispatchListState(pAdapter != null ? pAdapter.getItems() : null, state);
    }

    private void dispatchListState(List items, int state){
        if(updateListener != null)
            updateListener.onListState(items, state);
    }

    /**
     * Uses ProjectViewerActivity when no editor class is given. The interceptor calls
     * takeCachedPackage with the launch intent's data string and returns false. The editor
     * launches before the builder is returned.
     */
    private EditorBuilder openEditor(QPackage packageForReading, Class editorClass){

        EditorBuilder b = QcmMaker.getInstance2().createEditorBuilder()
                .setPackageFile(packageForReading)
                .setEditorClass(editorClass == null ? ProjectViewerActivity.class : editorClass)
                .addInterceptor(new EditorBuilder.LaunchInterceptor() {
                    @Override
                    public boolean intercept(EditorBuilder.EditorLaunch launch) {
                        AbstractPreviewActivity.takeCachedPackage(launch.getIntent().getDataString());
                        return false;
                    }
                });
        b.launch(getActivity());

        return b;
    }



    /**
     * Runs the certificate check and then starts default play through shareQcmFile. Because &&
     * binds tighter than ||, the result value matters only for event 52: events -1 and 50 proceed
     * with any result, while 52 needs result 1.
     */
    private void confirmDelete(final QPackage qPackage){

        QcmCertificateUtils.verifyCertificate(qPackage, getActivity(), new QcmCertificateUtils.ResultCallback() {
            @Override
            public void onResult(int certificateEvent, int certificateResult) {
                if(certificateEvent == -1 || certificateEvent == 50 || certificateEvent == 52 && certificateResult == 1)
                    shareQcmFile(qPackage);
            }
        });

    }

    /**
     * Asks for confirmation with the package title, newlines replaced, in the message. Only the
     * positive button calls pinToDesktop, and a package without a summary is ignored.
     */
    private void confirmPinToDesktop(final QPackage qPackage){
        if(qPackage == null || qPackage.getSummary() == null)
            return;
        AlertDialogs.showConfirm(getActivity(), DrawableIds.ic_footprint, getString(StringIds.please_confirm_title),
                getString(StringIds.msg_warn_footprint_fp, StringUtils.replaceNewlines(qPackage.getSummary().getTitle())),
                new String[]{
                        getString(StringIds.ok_cmd),
                        getString(StringIds.cancel_cmd)
                }, new Callback2() {
                    @Override
                    public void onComplete(Object result) {
                        Integer which = (Integer) result;

                        if(which.intValue() == DialogInterface.BUTTON_POSITIVE){
                            pinToDesktop(qPackage);
                        }

                    }
                });
    }

    /**
     * Returns the dialog so that action-mode callers can attach button listeners.
     */
    private MessageDialog openPlayer(QPackage qPackage){
        return PlayDialogs.showForPackage(getActivity(), qPackage);
    }

    private void showItemMenu(final View v, final QPackage qPackage, final int pos){

        // Builds the play-mode popup from the package's mode bits.
        int playMode = PlayModes.getPackageMode(qPackage);
        PopupMenu popup = new PopupMenu(getActivity(), v);

        // bit 8 marks a package that supports both play modes
        if((playMode & 8) == 8){

            popup.inflate(MenuIds.cls_mode_menu);

            // A mode of exactly 8 stores play mode 0 and hides the exam item. A mode with bits 8
            // and 1, such as 9, stores 1 and hides the preview item. Other values with bit 8, such
            // as 12, show both items and store nothing. The stored mode changes as soon as the
            // popup opens.
            if (playMode == 8) {
                getPlaySettings().setPlayMode(qPackage, 0);
                popup.getMenu().findItem(ViewIds.use_exam_mode).setVisible(false);
            }
            else if ((playMode & 1) == 1) {
                getPlaySettings().setPlayMode(qPackage, 1);
                popup.getMenu().findItem(ViewIds.use_preview_mode).setVisible(false);
            }
        }
        else popup.inflate(MenuIds.play_menu);


        popup.show();

        // A choice saves mode 1 for the exam item and 0 for any other item into the package
        // config, after logging the change.
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem menuItem){
                QPackageConfig config = getPlaySettings().getConfig(qPackage);
                int playMode = menuItem.getItemId() == ViewIds.use_exam_mode ? 1 : 0;

                recentStore.logPlayModeChange(qPackage, "item", playMode);
                config.setPlayMode(playMode);

                getPlaySettings().saveConfig(qPackage, config);
                return false;
            }
        });


    }

    /**
     * Acts only on QcmFile packages. If the save succeeds with the dialog checkbox ticked, the
     * host activity is finished. The checkbox is reset to unchecked each time the dialog is shown.
     */
    private void showQcmFileDialog(final QPackage packageForReading){
        if(packageForReading instanceof QcmFile) {

           final  MessageDialog saveDialog = QcmDialogs.openSaveDialog(getActivity(), (QcmFile) packageForReading, new FileDialogBase.ResultListener2(){
                @Override public void onSuccess(QcmFile qcmFile, String preferredFolder, boolean checked){
                    if(checked)
                        getActivity().finish();
                }

                @Override public void onFailure(Throwable error){

                }
            });
            saveDialog.setShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    saveDialog.getCheckBox().setChecked(false);
                }
            });
        }
    }

    /**
     * Starts default play through PackagePlayer. Any exception shows an error toast.
     */
    private void shareQcmFile(QPackage qPackage){
        try{
           PackagePlayer.playDefault(getActivity(), qPackage, "qcm_file_page");
        }catch (Exception e){
            ToastHelper.makeText(getActivity(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Acts only on QcmFile packages and passes no result listener.
     */
    private void exportQcmFile(QPackage qPackage){
        if(qPackage instanceof QcmFile) {

            QcmDialogs.showExportDialog(getActivity(), (QcmFile) qPackage, null);
        }
    }

    /**
     * The retry action starts a 138 scan of the configured directories. The snackbar lasts 5000 ms
     * until refreshCount reaches 4 and is short from then on: a count of 2 gives 5000 ms, and a
     * count of 4 gives LENGTH_SHORT. If building or showing fails, a long toast with the same
     * message is shown instead.
     */
    private void showRetrySnackbar(){

        if(getActivity() == null)
            return;


        try {

            reloadSnackbar = Snackbar.make(swipeRefreshLayout, StringIds.media_scan_missed_message_failed, Snackbar.LENGTH_LONG)
                    .setAction(StringIds.retry, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            startScan(138);
                        }
                    });
            reloadSnackbar.setDuration(refreshCount >= 4 ? Snackbar.LENGTH_SHORT : 5000);
            reloadSnackbar.show();
        }catch (Exception e){
                                        e.printStackTrace();
                                        ToastHelper.makeText(getActivity(), StringIds.media_scan_missed_message_failed, Toast.LENGTH_LONG).show();
                                    }
    }

    /**
     * A plain tap does nothing here, because row actions arrive through onPackageAction. A long
     * press on a valid position opens selection mode with that single row.
     */
    private RecyclerView.OnItemTouchListener createItemTouchListener(){
        return new RecyclerItemClickListener(recyclerView){

            @Override
            protected void onItemClick(View view, int position) {

            }

            @Override protected void onItemLongClick(View view, int position){
                if(position >= 0)
                    createSelection(position);
            }
        };
    }

    /**
     * Maps popup item ids to actions. menu_play goes to confirmDelete, which checks the
     * certificate and then plays, and share_all goes to openPackageWithoutCallback. The action
     * mode also uses this listener for single-selection items it does not handle itself. It
     * returns false for every item.
     */
    private PopupMenu.OnMenuItemClickListener createItemMenuListener(final QPackage qPackage){
        return new PopupMenu.OnMenuItemClickListener(){

            @Override
            public boolean onMenuItemClick(MenuItem menuItem){
                if(menuItem.getItemId() == ViewIds.menu_play)
                    confirmDelete(qPackage);
                else if(menuItem.getItemId() == ViewIds.share_all)
                    openPackageWithoutCallback(qPackage);
                else if(menuItem.getItemId() == ViewIds.open_with_player)
                    openPlayer(qPackage);
                else if(menuItem.getItemId() == ViewIds.open_readonly_item)
                    QcmDialogs.openReadonlyEditor(ZalmeRelFragment.this.getActivity(), qPackage);
                else if(menuItem.getItemId() == ViewIds.preview_elem )
                    launchPreview(qPackage);
                else if(menuItem.getItemId() == ViewIds.open_project_viewer)
                    openEditor(qPackage, ProjectViewerActivity.class);
                else if(menuItem.getItemId() == ViewIds.footprint)
                    confirmPinToDesktop(qPackage);
                else if(menuItem.getItemId() == ViewIds.export_to_file)
                    exportQcmFile(qPackage);
                else if(menuItem.getItemId() == ViewIds.save_as)
                    showQcmFileDialog(qPackage);
                return false;
            }
        };

    }

    /**
     * Pins a launcher shortcut using primaryLoader's image loader and logs whether it worked. On
     * success a snackbar offers to move the task to the back, and on failure an info dialog shows
     * the package title.
     */
    private void pinToDesktop(QPackage qPackage){
        if(qPackage == null || qPackage.getSummary() == null)
            return;
        boolean success = UriHelper.pinShortcut(getActivity(), qPackage, primaryLoader.getImageLoader());
        recentStore.logShortcutPinned("qcm_file_page", qPackage, success);
        if(success){

            Snackbar.make(recyclerView, StringIds.content_added_message, Snackbar.LENGTH_LONG)
                    .setAction(StringIds.move_to_back_cmd, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null)
                                getActivity().moveTaskToBack(true);
                        }
                    })
                    .show();
        }
        else{
            InfoDialog.show(getActivity(), DrawableIds.ic_info,
                    getString(StringIds.done_counted_title), getString(StringIds.msg_done_counted_alredy_present, qPackage.getSummary().getTitle()), "", new String[]{
                    getString(StringIds.ok_cmd)
            }, null) ;
        }
    }

    /**
     * Only absoluteIndex is used, as an adapter position.
     */
    public void scrollToItem(int qIndex, int absoluteIndex){
        if(recyclerView != null)
            recyclerView.scrollToPosition(absoluteIndex);
    }


    /**
     * Sets the disposition icon for modes 0 to 3. Mode 4 leaves whatever icon the menu already
     * has.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu){
        super.onPrepareOptionsMenu(menu);
        if(menu.findItem(ViewIds.disposition) != null) {
            switch (dispositionMode) {
                case 0:
                    menu.findItem(ViewIds.disposition).setIcon(DrawableIds.ic_view_move_white);
                    break;
                case 1:
                    menu.findItem(ViewIds.disposition).setIcon(DrawableIds.ic_stack_white);
                    break;
                case 2:
                    menu.findItem(ViewIds.disposition).setIcon(DrawableIds.ic_list_white);
                    break;
                case 3: {
                    menu.findItem(ViewIds.disposition).setIcon(DrawableIds.ic_trending_right_white);
                    break;
                }
            }
        }

        // The search view suggests packages from the engine's search. Picking one opens its
        // preview and collapses the search item, with an error toast if the preview throws.
        MenuItem search = menu.findItem(ViewIds.searchLists);
        if(search != null ){

            final MenuItem finalSearch = search;
            SearchViewHelper.setupWithCallbacks((SearchView) search.getActionView(), new PackageTitleAdapter(getActivity()){
                @Override
                protected List loadResults(String text) {

                    return QuasatroApp.getEngine().searchPackages(text);
                }

                @Override
                protected boolean applyResult(Object item, int viewType){
                    return previewResult((QPackage) item, viewType);
                }
                protected boolean previewResult(final QPackage qPackage, int viewType){
                    try {
                        PreviewLauncher.preview(ZalmeRelFragment.this.getActivity(), qPackage);
                    } catch (Exception e) {
                        ToastHelper.makeText(getActivity(), StringIds.error_occurred, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }

                    finalSearch.collapseActionView();
                    return false;
                }
            });
        }

    }

    /**
     * Request code 123 is the one refreshList uses. A grant starts a 38 scan. A denial, or an
     * empty result array, shows the message and a snackbar that asks for write access again. Other
     * request codes are left to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(grantResults.length > 0 && grantResults[0]  == PackageManager.PERMISSION_GRANTED){
            if(requestCode == 123)
                startScan(38);
        }
        else if(requestCode == 123){
            showMessage(StringIds.app_need_storage_access_message);

            Snackbar.make(swipeRefreshLayout, TextFormatter.format(getString(StringIds.app_need_storage_access_message)), Snackbar.LENGTH_LONG)
                    .setAction(StringIds.allow_cmd, new View.OnClickListener(){
                        @Override public void onClick(View v){
                            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 123);
                        }
                    }).show();
        }
    }


    /**
     * Returns null when there is no adapter.
     */
    @Override
    public QPackage getItem(int pos) {
        BaseListAdapter pAdapter = listAdapter;
        return pAdapter != null ? (QPackage) pAdapter.getItem(pos) : null;
    }

    /**
     * Selected positions are saved only while a selection exists. onViewStateRestored restores them.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(outState != null){
            // Only written when a selection exists. The positions are copied into an ArrayList
            // because Bundle.putIntegerArrayList takes that type.
            SelectionAdapter selection = listAdapter;
            if(selection != null && selection.hasSelection())
                outState.putIntegerArrayList("current_selected_index", new ArrayList<>(listAdapter.getSelectedPositions()));
        }
    }

    public RecyclerView getRecyclerView(){
        return recyclerView;
    }

    /**
     * Scans when the page is shown or the list is empty: mode 38 for an empty list, mode 1
     * otherwise. A hidden page that already has rows does not scan.
     */
    @Override
    public void onStart(){
        super.onStart();
        if(isResumed || !hasItems())
            startScan(!hasItems() ? 38 : 1);
    }

    public boolean hasItems(){
        BaseListAdapter pAdapter = listAdapter;
        return pAdapter != null && !pAdapter.isEmpty();
    }

    /**
     * True while the page is shown. The retry rule in startScan depends on this.
     */
    public boolean isReloadPending(){
        return isResumed;
    }

    @Override
    public void onStop(){
        super.onStop();

        // The reload snackbar is dismissed unless getDuration() reports Snackbar.LENGTH_INDEFINITE.
        // Indefinite ones are left up.
        if(reloadSnackbar != null && reloadSnackbar.isShown() && reloadSnackbar.getDuration() != Snackbar.LENGTH_INDEFINITE)
            reloadSnackbar.dismiss();
        if(refreshSnackbar != null && refreshSnackbar.isShown())
            refreshSnackbar.dismiss();

    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Sets the title, finds the list and swipe views, and builds the first adapter with layout
        // type 4 without forcing a reload. This works only because onAttach has already created
        // the picture loaders.
        super.onViewCreated(view, savedInstanceState);

        setTitle(getContext().getString(StringIds.qcm_files_title));
        recyclerView = (RecyclerView) findView(ViewIds.success);
        swipeRefreshLayout = (SwipeRefreshLayout) findView(ViewIds.swipeContainer);

        swipeRefreshLayout.setOnRefreshListener(this);
        applyLayoutForOrientation(4, false);

    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState){
        super.onViewStateRestored(savedInstanceState);
        // Needs an adapter at restore time, otherwise the saved selection is dropped.
        if(savedInstanceState != null && listAdapter != null && savedInstanceState.containsKey("current_selected_index")){
            final ArrayList selectedIndexes = savedInstanceState.getIntegerArrayList("current_selected_index");
            if(selectedIndexes == null || selectedIndexes.isEmpty())return;
            // The array has the list's size, so toArray fills it in place. One saved position
            // toggles that row, and several are passed to setSelected.
            final Integer[] positions = new Integer[selectedIndexes.size()];
            // Restoring the selection waits 500 ms and requires an adapter when onViewStateRestored runs. Positions
            // refer to whatever list is loaded by then.
            if(recyclerView != null)
                recyclerView.postDelayed(new Runnable(){

                    @Override
                    public void run() {
                        createSelection((Integer[]) selectedIndexes.toArray(positions));
                    }
                }, 500L);
        }

    }


    protected void notifyListChanged(){
        BaseListAdapter pAdapter = listAdapter;
        if(pAdapter != null)
            dispatchListChanged(pAdapter.getItems());
    }

    /**
     * Exceptions from the callback are printed and not rethrown, so a faulty listener cannot break
     * scan or adapter callbacks.
     */
    protected void dispatchListChanged(List changed){
        try {
            if (listLoadedCallback != null)
                listLoadedCallback.apply(changed);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Does nothing once detached. An empty list finishes the host activity and shows a short
     * toast.
     */
    protected void showEmptyState(){

        if(isDetached())
            return;
        if(listAdapter.isEmpty() && getActivity() != null) {
            getActivity().finish();
            ToastHelper.makeRawText(getActivity(), "La liste est d\u00e9sormais vide...", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showMessage(int messageId){
        showMessageResource(DrawableIds.ic_message, messageId);
    }

    /**
     * After the base class stores the filter, a backing list that implements ContentItem gets the
     * filter returned by getFilter() and the whole list is rebound. Other list types keep only the
     * stored filter.
     */
    @Override
    public void setFilter(Predicate filter){
        super.setFilter(filter);
        BaseListAdapter pAdapter = listAdapter;
        if(pAdapter != null && pAdapter.getItems() instanceof ContentItem){
           Predicate currentFilter = getFilter();
           ((ContentItem) listAdapter.getItems()).setFilter(currentFilter);
           this.getListAdapter().notifyDataSetChanged();



        }
    }

    /**
     * Also reports the list through dispatchListChanged. The adapter observer calls this after
     * changes and insertions.
     */
    @Override
    protected void hideMessage(Object data) {
        super.hideMessage(data);
        dispatchListChanged((List) data);
    }

    /**
     * Goes through applyLayoutSpec, which always forces a rebuild, so the adapter is replaced and
     * a reload starts.
     */
    public void setLayoutWithSpan(int layoutRes, int spanCount){

        applyLayoutSpec(new LayoutSpec(layoutRes, spanCount));

    }

    public void applyLayoutSpec(LayoutSpec layoutSpec){
        this.layoutSpec = layoutSpec;
        rebuildAdapter(layoutSpec, true);

    }


    /**
     * Maps modes 0 to 3 to a layout and span: for example, 1 gives the small layout with 3
     * columns. The preference is stored for any value, including ones with no layout.
     */
    public void setDisposition(int disposition){
        this.dispositionMode = disposition;
        switch (disposition) {
            case 0:
                setLayoutWithSpan(LayoutIds.package_item_card, 2);
                break;
            case 1:
                setLayoutWithSpan(LayoutIds.package_item_small, 3);
                break;
            case 2:
                setLayoutWithSpan(LayoutIds.package_item_list, 1);
                break;
            case 3:
                setLayoutWithSpan(LayoutIds.package_item_detailed , 1);
                break;

        }

        QuasatroApp.getPreferences().putInt("disposition", disposition);

    }

    public void setUpdateListener(ListUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setListLoadedCallback(Predicate listLoadedCallback) {
        this.listLoadedCallback = listLoadedCallback;
    }

    public void setRefreshStartedCallback(Predicate refreshStartedCallback) {
        this.refreshStartedCallback = refreshStartedCallback;
    }

    /**
     * A pull-to-refresh runs a 38 scan, or a permission request when storage access is missing.
     */
    @Override
    public void onRefresh() {
        refreshList(38);
    }

    public void showPopupMenu(View moreBtn, final QPackage qPackage, final int pos){

        // A DUAL workspace gets the full package menu, and any other mode gets the student menu.
        QcmMaker.WorkspaceMode variant = QcmMaker.getWorkspaceMode();
        PopupMenu menu =  new PopupMenu(moreBtn.getContext(), moreBtn);

        menu.inflate(variant == QcmMaker.WorkspaceMode.DUAL ? MenuIds.pck_more_menu : MenuIds.student_more_menu);

        menu.show();

        menu.setOnMenuItemClickListener(createItemMenuListener(qPackage));

    }

    @Override
    public boolean isEmptyContent(){
        BaseListAdapter pAdapter = listAdapter;
        return pAdapter == null || pAdapter.isEmpty();
    }

    @Override
    public boolean isReady(){
        return isEmptyContent();
    }

    @Override
    public int getItemCount(){
        BaseListAdapter pAdapter = listAdapter;
        return pAdapter != null ? pAdapter.getItemCount() : 0;
    }

    /**
     * Steps through 0 to 3 and wraps. For example, 3 becomes 4, which is above 3, so it wraps to
     * 0. Starting from 4 (the onViewCreated layout), 5 also wraps to 0.
     */
    public int cycleDisposition(){
        dispositionMode++;
        if(dispositionMode > 3)
            dispositionMode = 0;

        setDisposition(dispositionMode);
        if(this.recentStore != null)
            this.recentStore.scheduleDispositionLog("qcm_file_page", dispositionMode);

        return dispositionMode;
    }

    /**
     * Takes the context as PageHost when it implements that interface.
     */
    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
        if (ctx instanceof PageHost){
            pageHost = (PageHost) ctx;
        }

        primaryLoader = QuasatroApp.getEngine().createPictureCache();
        // Converts the cover dimension from pixels to dp for the loader. For example, 96 px at
        // density 2.0 gives 48.
        final int size = (int)(getResources().getDimensionPixelSize(DimenIds.cover_size_2) / getResources().getDisplayMetrics().density);
        primaryLoader.getImageLoader().setSize(size);

        // Subject icons fall back to the subject placeholder both while loading and on error.
        fallbackLoader = QuasatroApp.getEngine().createPictureCache();
        fallbackLoader.setPlaceholderDrawable(DrawableIds.ic_subject_placeholder);
        fallbackLoader.setErrorDrawable(DrawableIds.ic_subject_placeholder);
        fallbackLoader.getImageLoader().setSize(ImageLoader.DEFAULT_SIZE);

        // Registered on every attach. onDetach removes the same listener instance.
        QuasatroApp.getEngine().addListener(packageEventListener);

    }

    /**
     * Returns true when a scan was requested. Without storage access it stops the spinner, asks
     * for write access with code 123, and returns false. onRequestPermissionsResult later starts
     * the scan.
     */
    public boolean refreshList(int mode){
        if(PermissionUtils.hasStorageAccess(getActivity())){
            startScan(mode);
            return true;
        }
        swipeRefreshLayout.setRefreshing(false);
        PermissionUtils.requestWriteAccessDirect(this, 123);
        return false;
    }

    /**
     * The arguments are ignored. It returns true whenever an activity is attached, even if
     * refreshList only asked for permission. The mode is 1 for a list with rows and 38 for an
     * empty one.
     */
    public boolean reloadIfAttached(Object... args){
        if(getActivity() == null)
            return false;

        refreshList(hasItems() ? 1 : 38);
        return  true;
    }

    @Override public void onCreate(Bundle savedInstanceState){
        // setHasOptionsMenu(true) is needed for the prepare, create and select menu callbacks
        // below to run.
        super.onCreate(savedInstanceState);
        setMenuId(LayoutIds.fragment_qcm_list);
        setHasOptionsMenu(true);

    }


    @Override
    public void onPackageAction(View view, QPackage qPackage, int pos){

        // Dispatches on the id of the tapped view. qPackage must be non-null because its summary
        // is read first.
        int viewId = view.getId();
        QSummary summary = qPackage.getSummary();

        if(viewId == ViewIds.action_more)
            showPopupMenu(view, qPackage, pos);
        else if(viewId == StringIds.imagePlayMode)
            showItemMenu(view, qPackage, pos);
        else if(viewId == ViewIds.action_share){
            QuasatroViewUtils.disableClickTemporarily(view, 2000);
            confirmDelete(qPackage);
        }
        else if(viewId == ViewIds.action_preview)
            launchPreview(qPackage);
        else if(viewId == ViewIds.action_start) {
            openPlayer(qPackage);
        }
        else if(viewId == ViewIds.subject) {
            // A package without a subject shows the undefined-subject details instead.
            Subject sbj = summary.getSubject();
            if(sbj == null)
                sbj = QEngine.SubjectCounts.UNDEFINED_SUBJECT;
            final ImageLoader loader = QuasatroApp.getEngine().createPackageLoader(qPackage);
            SubjectDetailsDialog.create(getActivity(), loader, sbj);
        }
        else if(viewId == ViewIds.open_readonly_editor){
            QcmDialogs.openReadonlyEditor(getActivity(), qPackage);
        }
        else if(viewId == ViewIds.quiz_status)
            QcmDialogs.showStatus(getActivity(), qPackage);

    }


    /**
     * Each createSelection call builds a new helper. It owns one action mode and the adapter it
     * drives while selecting.
     */
    public class SelectionModeHelper {

        ActionMode actionMode;
        PackageAdapter selectionAdapter;

        /**
         * Scheduled for the activity's paused state. It ends the action mode on a pause that is
         * not a configuration change. onDestroyActionMode cancels it.
         */
        ActivityTaskScheduler.ActivityCallback actionModeCallbackListener = new ActivityTaskScheduler.ActivityCallback() {
            @Override
            public void onRun(Activity activity, int taskId) {
                if(actionMode != null && !activity.isChangingConfigurations())
                    finishActionMode();
            }
        };

        public boolean finishActionMode(){
            if(actionMode != null){
                actionMode.finish();
                return true;
            }
            return false;
        }

        /**
         * Returns the current action mode, or null when the activity is not an AppCompatActivity.
         * The guard stops only repeat calls on the same helper, since a new helper starts with no
         * action mode.
         */
        public ActionMode startActionMode(final Integer... selected) {
            final ZalmeRelFragment fragment = ZalmeRelFragment.this;
            final FragmentActivity activity = fragment.getActivity();
            selectionAdapter = fragment.listAdapter;
            if(actionMode != null || !(activity instanceof AppCompatActivity)) {
                return actionMode;
            }

            actionMode = activity.startActionMode(new ActionMode.Callback() {


                @Override
                public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
                    MenuInflater inflater = activity.getMenuInflater();
                    inflater.inflate(MenuIds.selection_menu, menu);

                    selectionAdapter.setShowActions(true);
                    // One valid index toggles that row, and the mode title becomes its package
                    // title. One index outside the list makes this return false, which ends the
                    // action mode. No indexes selects all rows, and several indexes are selected
                    // as given, with the title showing the selected count.
                    if (selected != null && selected.length == 1) {
                        int index = selected[0];
                        if (index >= 0 && selectionAdapter.getItemCount() > index) {
                            selectionAdapter.toggleSelection(index);
                            ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), activity.getClass(), actionModeCallbackListener, ActivityTaskScheduler.PAUSED);

                            actionMode.setTitle(selectionAdapter.getItem(index).getSummary().getTitle());
                            return true;
                        }
                    } else {
                        ActivityTaskScheduler.scheduleCallback(QcmMaker.getInstance2(), activity.getClass(), actionModeCallbackListener, ActivityTaskScheduler.PAUSED);

                        if(selected == null || selected.length == 0)
                            selectionAdapter.selectAll();
                        else selectionAdapter.setSelected(selected);
                        actionMode.setTitle(activity.getResources().getQuantityString(PluralIds.selected_count, selectionAdapter.getSelectedCount(), selectionAdapter.getSelectedCount()));
                        return true;
                    }


                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode actionModeArg, MenuItem menuItem) {

                        // With exactly one selected item, the single-item actions apply. Ids not
                        // handled here go to createItemMenuListener, so share_all with one item
                        // runs openPackageWithoutCallback, while with three items it reaches the
                        // ShareUtils branch below.
                        if(selectionAdapter.getSelectedCount() == 1) {
                            final QPackage qPackage = (QPackage) selectionAdapter.getSelectedItem(0);
                            if (menuItem.getItemId() == ViewIds.open_with_player) {
                                MessageDialog md = fragment.openPlayer(qPackage);
                                md.addClickListener(new MessageDialog.ButtonListener() {
                                    @Override
                                    public void onClick(MessageDialog d, int button) {
                                       if(button == DialogInterface.BUTTON_POSITIVE){
                                           finishActionMode();
                                        }
                                    }
                                });
                            } else if (menuItem.getItemId() == ViewIds.preview_elem) {
                                // The action mode ends when the preview launch listener fires, and
                                // stays open if launchPreview returned null.
                                QuasatroLauncher launcher = fragment.launchPreview(qPackage);
                                if (launcher != null) launcher.addLaunchListener(new QuasatroLauncher.LaunchListener() {
                                    @Override public boolean onLaunch(QuasatroLauncher.LaunchRequest launchRequest){
                                        finishActionMode();
                                        return false;
                                    }
                                });
                            }
                            else if(menuItem.getItemId() == ViewIds.open_in_editor_view || menuItem.getItemId() == ViewIds.open_in_editor) {
                                // The editor launches inside openEditor, with EditorActivity for
                                // open_in_editor and ProjectViewerActivity otherwise. The action
                                // mode is ended right after.
                                boolean inEditor = menuItem.getItemId() == ViewIds.open_in_editor;
                                EditorBuilder builder = fragment.openEditor(qPackage, inEditor ? EditorActivity.class : ProjectViewerActivity.class);
                                finishActionMode();
                                builder.addInterceptor(new EditorBuilder.LaunchInterceptor(){
                                    @Override
                                    public boolean intercept(EditorBuilder.EditorLaunch launch){
                                        finishActionMode();
                                        return false;
                                    }
                                });
                            }
                            else if(menuItem.getItemId() == ViewIds.open_project_viewer)
                                return true;
                            else {
                                final PopupMenu.OnMenuItemClickListener listener = fragment.createItemMenuListener(qPackage);
                                listener.onMenuItemClick(menuItem);
                            }
                        }
                        else if (menuItem.getItemId() == ViewIds.share_all) {
                            // On failure it shows a toast and builds an error message for the
                            // activity.
                            ShareUtils.shareQcmFiles(selectionAdapter.getSelectedItems()).onFailure(new Promise.Callback() {
                                public void onResult(Throwable e) {
                                    ToastHelper.makeText(activity, StringIds.unexpected_plugin_error_message_2, Toast.LENGTH_LONG).show();
                                    DialogHelper.buildMessage(activity, DrawableIds.ic_error, activity.getString(StringIds.error_occurred), activity.getString(StringIds.error_details_message));
                                }

                                @Override
                                public void onPromise(Object arg) {
                                    onResult((Throwable) arg);
                                }
                            });
                        }
                        else if(menuItem.getItemId() == ViewIds.action_select_all){
                            // Acts as a toggle: when every row is selected, only the first row
                            // stays selected. invalidate then runs onPrepareActionMode, which
                            // rebuilds the menu and title.
                            if(selectionAdapter.getSelectedCount() == selectionAdapter.getItemCount())
                                selectionAdapter.selectOnly(0);
                            else selectionAdapter.selectAll();
                            actionMode.invalidate();
                        }
                        else if(menuItem.getItemId() == ViewIds.action_merge_qcm) {
                            // Asks for a project name, then merges the selected packages into that
                            // name plus ".qcm" in the "merges" cache folder, under a new summary
                            // with a generated id.
                            final FragmentActivity context = activity;
                            DialogHelper.createInputDialogNoValue(context, "Merge quizzes", "You are about to merge "+selectionAdapter.getSelectedCount()+" selected quizzes into a single qcm file. Please enter below" +
                                            " the name of your merged creation.", null, "Project name", new String[]{
                                            context.getString(StringIds.close_cmd),
                                            context.getString(StringIds.OK)
                                    },
                                    new Callback2() {
                                        @Override
                                        public void onComplete(Object result) {
                                            String returnValue = (String) result;
                                            FileMapper fileMapper = FileCache.forDirectory(context, "merges");
                                            try {

                                                QSummary qSummary = new QSummary(returnValue);
                                                qSummary.setId(ToolKits.generateID(QuasatroApp.getAppContext()));
                                                String outputURI = "file://"+fileMapper.getFile(returnValue+".qcm").getAbsolutePath();

                                                final QPackage mergedPackage = QcmFileUtils.mergeQPackages(outputURI, qSummary, (QPackage[]) selectionAdapter.getSelectedItems().toArray(new QPackage[selectionAdapter.getSelectedCount()]));

                                                // Logs the event, opens the merged package in
                                                // ProjectViewerActivity and finishes the host
                                                // activity.
                                                final Runnable launchMerge = new Runnable(){
                                                    @Override public void run(){
                                                        QcmMaker.getAnalytics().logSystemEventName("merged_quizzes_file_page");
                                                        QcmMaker.getInstance2().createEditorBuilder()
                                                                .setEditorClass(ProjectViewerActivity.class)
                                                                .setPackageFile(mergedPackage)
                                                                .launch(context);
                                                        activity.finish();
                                                    }
                                                };
                                                Object evt = DialogHelper.showCheckableDialog(false, "quizzes_merge_dev_caution_dialog", activity,
                                                        DrawableIds.ic_warning,
                                                        "Merged successfully", "Your selected quizzes has been merged successfully. Click on the 'OK' button when you are ready to open your brand " +
                                                                "new merged quiz.\n\n" + "Nb: This feature is not yet completely finalized and may dysfunction. Even if it is free for now " +
                                                                "for test purpose through the QuizMaker-plus, please be aware that it is part of premium features and may consume premium points on newest" +
                                                                " updates when completely finalized.",
                                                        activity.getString(StringIds.do_not_display_again),
                                                        new String[]{activity.getString(StringIds.ok_cmd)},
                                                        new Callback2() {
                                                            @Override
                                                            public void onComplete(Object which) {
                                                                launchMerge.run();

                                                            }
                                                        });

                                                // no dialog shown (already dismissed for good): launch right away
                                                if (evt == null) {
                                                    launchMerge.run();
                                                }

                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                ToastHelper.makeText(activity, StringIds.unexpected_plugin_error_message_2, Toast.LENGTH_LONG).show();
                                            }
                                            // Runs after success and after a failed merge alike,
                                            // so the selection always closes once a name is
                                            // entered.
                                            finishActionMode();
                                        }
                                    });
                        }
                        else if(menuItem.getItemId() == ViewIds.open_with_player){
                            // Offers play for every selected package, and the action mode ends on
                            // the positive button.
                            PlayDialogs.showForPackages(activity, selectionAdapter.getSelectedItems())
                                    .addClickListener(new MessageDialog.ButtonListener(){
                                        @Override
                                        public void onClick(MessageDialog dialog, int id) {
                                            if(id == DialogInterface.BUTTON_POSITIVE)
                                                finishActionMode();
                                        }
                                    });
                        }
                        else if(menuItem.getItemId() == ViewIds.create_group){
                            DialogHelper.buildSimpleMessage(activity, "Not yet implemented", "Once done, it will allow to group multiple quizzes into a single" +
                                    " group depending on your preferred characteristics. Such a kind of quiz directory to help to better organize your quizzes.");
                        }

                    return false;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {

                    // The field is cleared first, so any finishActionMode call made during
                    // teardown does nothing. The selection is cleared, the fragment is restored as
                    // the row listener, row actions are hidden and the pause callback is
                    // cancelled.
                    SelectionModeHelper.this.actionMode = null;
                    selectionAdapter.clearSelection();
                    selectionAdapter.setActionListener(fragment);
                    selectionAdapter.setShowActions(false);
                    ActivityTaskScheduler.cancelByCallback(actionModeCallbackListener);
                }

                @Override
                public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
                    // More than one selected item shows the multi-selection menu. The select-all
                    // item switches to its deselect form when the count reaches the item count: 5
                    // of 5 shows deselect-all, and 4 of 5 shows select-all. One item shows the
                    // single-selection menu with its title. Zero returns false and leaves the menu
                    // unchanged.
                    int count = selectionAdapter.getSelectedCount();
                    if(count > 1) {
                        menu.clear();
                        MenuInflater inflater = activity.getMenuInflater();
                        inflater.inflate(MenuIds.multi_selection_menu, menu);

                        actionMode.setTitle(activity.getResources().getQuantityString(PluralIds.selected_count, count, count));

                        MenuItem selectAllMenuItem = menu.findItem(ViewIds.action_select_all);
                        if(selectAllMenuItem != null){
                            boolean allSelected = count >= selectionAdapter.getItemCount();
                            selectAllMenuItem.setTitle(allSelected ? StringIds.deselect_all : StringIds.select_all_cmd);
                            selectAllMenuItem.setIcon(allSelected ? DrawableIds.ic_deselect_all_white : DrawableIds.ic_select_all_white);
                        }
                        return true;
                    }
                    else if(count == 1){
                        menu.clear();
                        MenuInflater inflater = activity.getMenuInflater();
                        inflater.inflate(MenuIds.selection_menu, menu);

                        actionMode.setTitle(((QPackage) selectionAdapter.getSelectedItems().get(0)).getSummary().getTitle());

                        return true;
                    }
                    return false;
                }
            }, 0);

            // While selecting, a row action toggles that row instead of running it. The mode ends
            // when the last row is deselected, and onDestroyActionMode puts the fragment back as
            // listener.
            selectionAdapter.setActionListener(new PackageAdapter.OnPackageActionListener() {
                @Override
                public void onPackageAction(View view, QPackage item, int pos) {
                    if (actionMode != null) {
                        selectionAdapter.toggleSelection(pos);
                        if (selectionAdapter.hasSelection())
                            actionMode.invalidate();
                        else finishActionMode();
                    }
                }
            });

            return actionMode;
        }

    }

    /**
     * The helper is returned so that callers can end the mode later.
     */
    public SelectionModeHelper createSelection(Integer... selected){
        SelectionModeHelper mode = new SelectionModeHelper();
        mode.startActionMode(selected);
        return mode;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){

        // Makes the disposition item visible when the menu already contains it, before the base
        // class inflates its own items.
        final MenuItem cycleMenuItem = menu.findItem(ViewIds.disposition);

        if(cycleMenuItem != null)
            cycleMenuItem.setVisible(true);

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Reapplies the current filter and reports the list when the row count changed. It stores
        // the showInstalled choice and logs it as 0 when checked and 1 when unchecked. A reload is
        // attempted only without storage access, which then takes the permission path of
        // refreshList.
        int count = listAdapter.getItemCount();
        this.setFilter(getFilter());

        if(count != listAdapter.getItemCount())
            notifyListChanged();

        QuasatroApp.getPreferences().putBoolean("showInstalled", isChecked);

        if(this.recentStore != null)
            this.recentStore.scheduleDispositionLog("qcm_file_page", isChecked == true ? 0 : 1);

        if(getActivity() != null && !PermissionUtils.hasStorageAccess(getActivity()))
        this.reloadIfAttached();
    }

    @Override
    public void onClick(MessageDialog dialog, int button) {
        // Any button of a message dialog reapplies the current filter.
        this.setFilter(getFilter());
    }

    @Override
    public void onLinkClicked(String url, LinkHandler.LinkInfo linkInfo, String data){
        super.onLinkClicked(url, linkInfo, data);
    }

    @Override
    public void onPageShown(){

        // Marking the page as shown allows onStart to rescan and allows the retry snackbar. With
        // an adapter, it logs the view with showInstalled (default true, giving 0) and animates
        // the first row.
        isResumed = true;

        if(listAdapter != null) {

            if(recentStore != null)
                this.recentStore.logScreenViewDisposition(getActivity(), this, "qcm_file_page", QuasatroApp.getPreferences().getBoolean("showInstalled", true) ? 0 : 1);

            if(listAdapter.getItemCount() > 0)
                scrollToFirstItemAnimation();
        }


    }

    @Override
    public void onDestroyView() {
        // Stops the spinner and cancels a running scan before the view goes away. The scan
        // callbacks check getActivity before touching views.
        if(swipeRefreshLayout != null)
        swipeRefreshLayout.setRefreshing(false);
        if(refreshTask != null && refreshTask.isRunning()){
            refreshTask.cancel();
        }

        super.onDestroyView();
    }

    @Override
    public void onDetach(){
        // Unregisters the same listener instance that onAttach added, so events stop once
        // detached. The update listener is cleared first.
        updateListener = null;
        QuasatroApp.getEngine().removeListener(packageEventListener, true);

        if(swipeRefreshLayout != null)
        swipeRefreshLayout.setRefreshing(false);
        super.onDetach();
    }

    @Override
    public void onPageHidden(){

        // Resetting refreshCount means a later visit starts the retry counts from zero.
        isResumed = false;
        refreshCount = 0;

        if(reloadSnackbar != null)
            reloadSnackbar.dismiss();

        if(refreshSnackbar != null)
            refreshSnackbar.dismiss();


    }


    public void applyLayout(int layoutRes, int spanCount, boolean forceRefresh){


        // Unlike applyLayoutSpec, this leaves the layoutSpec field to rebuildAdapter and can skip
        // the reload.
        rebuildAdapter(new LayoutSpec(layoutRes, spanCount), forceRefresh);

    }

    @Override
    public Promise reloadData(Object... options) {
        // Gives a failed promise only when no activity is attached. Otherwise it returns
        // refreshTask, which is an earlier scan's promise when refreshList could not start one.
        return reloadIfAttached(options) ? refreshTask : ResultPromise.newFailedPromise(new RuntimeException("Unable to reload the content"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The disposition item cycles the layout and consumes the click.
        if(item.getItemId() == ViewIds.disposition) {
            cycleDisposition();
            return true;
        }
        else
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets dispositionMode to layoutType, including 4, which setDisposition and the disposition
     * icon switch do not handle. Mode 0 uses 2 columns in portrait and 3 in landscape. Mode 4 uses
     * 1 in portrait and 2 in landscape. When getActivity() is null both keep 2.
     */
    public void applyLayoutForOrientation(int layoutType, boolean forceRefresh) {

        this.dispositionMode = layoutType;

        // Modes 0 and 4 choose columns from the display rotation, and the other modes use fixed
        // spans. Unlike setDisposition, the preference is not stored.
        switch (layoutType){
            case 0:{
                int numberOfColumns = 2;
                if(getActivity() != null){
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = wm.getDefaultDisplay().getRotation();
                    switch (rotation){

                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            numberOfColumns = 3;
                            break;


                    }
                }
                applyLayout(LayoutIds.package_item_card, numberOfColumns, forceRefresh);

                break;
            }
            case 1:
                applyLayout(LayoutIds.package_item_small, 3, forceRefresh);
                break;
            case 2:
                applyLayout(LayoutIds.package_item_list, 1, forceRefresh);
                break;
            case 3:
                applyLayout(LayoutIds.package_item_detailed, 1, forceRefresh);
                break;
            case 4:{

                int numberOfColumns = 2;
                if(getActivity() != null){
                    WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    int rotation = wm.getDefaultDisplay().getRotation();
                    if(rotation != Surface.ROTATION_90 && rotation != Surface.ROTATION_270)
                        numberOfColumns = 1;
                }
                // Case 4 is the last one, so no break is needed.
                applyLayout(LayoutIds.new_preview_project_mini_1, numberOfColumns, forceRefresh);

            }
        }
    }

    @Override public QEngine.SubjectCounts getSubjectCounts(){
        BaseListAdapter pAdapter = listAdapter;
        // A filterable backing list yields counts over all its items through getAllItems.
        // Otherwise the engine's system-wide counts are used.
        if(pAdapter != null && pAdapter.getItems() instanceof FilterableArrayList)
            return QEngine.SubjectCounts.fromPackages(((FilterableArrayList)listAdapter.getItems()).getAllItems());
        else return QuasatroApp.getEngine().getSystemCounts();
    }

    public void rebuildAdapter(LayoutSpec layoutSpec, boolean forceRefresh) {

        // The spec is stored even when there is no view yet, so a later rebuild can use it.
        this.layoutSpec = layoutSpec;

        if(this.recyclerView == null)
            return;

        // Without forceRefresh an existing adapter is reused, and only the listener and observer
        // below are attached.
        if(this.recyclerView.getAdapter() != null && !forceRefresh){
            listAdapter = (PackageAdapter) recyclerView.getAdapter();
        }
        else {

            // A new adapter takes over the previous adapter's item list, so rows survive a layout
            // change.
            listAdapter = new PackageAdapter(layoutSpec.layoutRes, listAdapter != null ? listAdapter.getItems() : null){
                @Override
                public int getItemViewType(int position){
                    // Only row 0 can use the chosen layout, and only when its package has a
                    // summary with an icon uri: type 0 then inflates layoutSpec.layoutRes. Every
                    // other row, and a first row without an icon, is type 1 and uses
                    // content_item_1.
                    if(position == 0){
                        QPackage qPackage = getItem(position);
                        return qPackage != null && qPackage.getSummary() != null && StringUtils.isEmpty(qPackage.getSummary().getIconUri()) ? 1 : 0;
                    }
                    return 1;
                }

                @Override
                public PackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
                    if(viewType == 0)
                        return super.onCreateViewHolder(parent, viewType);

                    View v = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.content_item_1, parent, false);
                    return new PackageViewHolder(v);
                }
            };
            listAdapter.setPlaceholderRes(DrawableIds.ic_package_placeholder);
            listAdapter.setLoaders(primaryLoader, fallbackLoader, QuasatroApp.getIconResolver());
            listAdapter.addItemFilter(itemInterceptor);

            // A positive span gives a grid with that many columns, and any other value gives a
            // single list. In 90 or 270 degree rotation both are replaced by a 2-column vertical
            // staggered grid, so disposition 2 (span 1) in landscape shows two columns.
            // getActivity must be non-null here.
            RecyclerView.LayoutManager layoutManager = layoutSpec.spanCount > 0 ? new GridLayoutManager(getContext(), layoutSpec.spanCount) : new LinearLayoutManager(getContext());
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            switch (rotation){

                case Surface.ROTATION_90:
                case Surface.ROTATION_270:
                    StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                    staggeredGridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                    layoutManager = staggeredGridLayoutManager;
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(listAdapter);

            // The previous long-press listener is removed before a new one is added, so exactly
            // one stays attached to the list.
            if(itemTouchListener != null)
                recyclerView.removeOnItemTouchListener(itemTouchListener);
            itemTouchListener = createItemTouchListener();
            recyclerView.addOnItemTouchListener(itemTouchListener);
        }
        listAdapter.setActionListener(this);
        // A change to an empty list finishes the activity through showEmptyState, and a change to
        // a non-empty list reaches listeners through hideMessage. Insertions always reach
        // hideMessage, and removals either empty the list or dispatch the new list. Moves and
        // single-item changes are not observed. Each call registers a new observer.
        listAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (listAdapter.isEmpty()) {
                    ZalmeRelFragment.this.showEmptyState();
                } else {
                    ZalmeRelFragment.this.hideMessage(ZalmeRelFragment.this.listAdapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                ZalmeRelFragment.this.hideMessage(ZalmeRelFragment.this.listAdapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (listAdapter.isEmpty()) {
                    ZalmeRelFragment.this.showEmptyState();
                } else
                    ZalmeRelFragment.this.dispatchListChanged(ZalmeRelFragment.this.listAdapter.getItems());
            }
        });

        // A forced rebuild refreshes the options menu, so onPrepareOptionsMenu updates the
        // disposition icon. It then reloads with mode 1, or 38 when the list is empty.
        if (forceRefresh) {
            getActivity().invalidateOptionsMenu();
            this.reloadIfAttached();

        }
    }
}
