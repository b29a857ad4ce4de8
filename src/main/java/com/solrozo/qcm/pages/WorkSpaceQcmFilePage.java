/*
 * Lists the questionnaire packages found on device storage in a RecyclerView and keeps the list
 * current. It does this through disk scans started by fetchData and through package events pushed
 * by the shared reader. The layout comes from a stored disposition id: dispose rebuilds the
 * adapter and layout manager, and setDisposition also triggers a new scan. Fetch modes are bit
 * sets, and a running scan is only replaced by a request with a higher numeric mode. Each item's
 * menu, badge and play-mode controls lead to playing, previewing, editing, deleting or shortcut
 * creation.
 */
package com.solrozo.qcm.pages;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.interfaces.AutoUpdatable;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.android.quasatro.core.interfaces.ContentSummaryHolder;
import com.android.quasatro.core.interfaces.Focusable;
import com.android.quasatro.core.interfaces.ItemHolder;
import com.android.quasatro.core.interfaces.Scrollable;
import com.android.quasatro.core.interfaces.Turnable;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.utils.RecyclerClickListener;
import com.android.qmaker.core.uis.utils.SearchHelper;
import com.android.qmaker.core.utils.QPImageLoader;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.MySpaceActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.activities.QcmFileActivity;
import com.solrozo.qcm.adapters.QPackageAdapter;
import com.solrozo.qcm.dialogs.DeleteQcmFileDialog;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.ErrorTraceDialog;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.dialogs.SubjectDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.entities.QPackageConfig;
import com.solrozo.qcm.interfaces.Disposable;
import com.solrozo.qcm.managers.QPackagePlaySettingsManager;
import com.solrozo.qcm.managers.QcmFileManager;
import com.solrozo.qcm.utils.Interpreter;
import com.solrozo.qcm.utils.QPSearchHandler;
import com.solrozo.qcm.utils.QPackagePLayer;
import com.solrozo.qcm.utils.QPackageViewer;
import com.solrozo.qcm.utils.ToolKit;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.istat.freedev.processor.Process;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import istat.android.base.interfaces.Filter;
import istat.android.base.interfaces.Filterable;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.FilterableArrayList;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.base.utils.PayLoad;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * The page holds one adapter at a time in mAdapter; every interface method here reads from or acts
 * on that adapter, so any of them may meet a null adapter before onViewCreated has run.
 */
public class WorkSpaceQcmFilePage extends QPackageContentPage implements QPackageAdapter.ItemEventListener, Dialog.EventClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, ContentSummaryHolder, Filterable<QPackage>, Focusable, ItemHolder<QPackage>, Disposable, MySpaceActivity.IdDisposable, AutoUpdatable, Scrollable {
    public static final String TAG = "storage_qcm_page";

    /**
     * Layout ids stored under MEMORY_DISPOSITION; switchDisposition cycles only through 0 to 3,
     * and dispose(int, boolean) maps only those four values to a layout and column count.
     */
    public static final int DISPOSITION_DETAIL = 0;
    public static final int DISPOSITION_LITE = 1;
    public static final int DISPOSITION_LINEAR = 2;
    public static final int DISPOSITION_LINEAR_SMALL = 3;
    public static final int DISPOSITION_SECONDARY = 9;

    /**
     * Composite modes built from the base bits below and tested with isModeContain, which requires
     * every bit of the second value. For example, SIMPLE 0x26 contains LOADER 0x06, so it shows
     * the swipe spinner; GLOBAL 0x8A contains DIALOG 0x0A; MEDIA_SCAN 0x56 contains both LOADER
     * and SNACKBAR 0x12.
     */
    public static final int FETCH_MODE_FOREGROUND_DIALOG = 0x0A;
    public static final int FETCH_MODE_FOREGROUND_LOADER = 0x06;
    public static final int FETCH_MODE_FOREGROUND_SNACKBAR = 0x012;
    public static final int FETCH_MODE_FOREGROUND_SIMPLE = 0x26;
    public static final int FETCH_MODE_FOREGROUND_MEDIA_SCAN = 0x56;
    public static final int FETCH_MODE_FOREGROUND_GLOBAL = 0x8A;

    /**
     * Single-bit flags combined into the composite modes above; BACKGROUND 0x1 shares no bit with
     * any foreground mode, so a background fetch shows no dialog, spinner or snackbar.
     */
    public static final int FETCH_MODE_DEFAULT = 0x20;
    public static final int FETCH_MODE_BACKGROUND = 0x1;
    public static final int FETCH_MODE_FOREGROUND = 0x2;
    public static final int FETCH_MODE_MEDIA_SCAN = 0x40;
    public static final int FETCH_MODE_GLOBAL = 0x80;

    /**
     * Preference keys, one for the chosen disposition id and one for the check state that
     * requestFocus reports to analytics.
     */
    static final String MEMORY_DISPOSITION = "disposition";
    static final String MEMORY_SHOW_INSTALLED_CHECK_STATE = "showInstalled";

    /**
     * Holds the wall-clock time of the last completed fetch that used the media scanner; fetchData
     * compares it with the service's scan times to decide whether to scan the download folders
     * again.
     */
    static final String PREF_KEY_LAST_MEDIA_SCAN = "last_qcmfile_page_media_scan";
    public static final String COMMAND_REFRESH = "#refresh";
    /**
     * Number of successive foreground fetches in one focus period needed before the page offers a
     * global scan; askForGlobalScan shortens the prompt once twice this count is reached.
     */
    static final int COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN = 2;
    /**
     * Request code shared by the permission request and onRequestPermissionsResult; only results
     * carrying this code start a fetch or show the denial message.
     */
    static final int REQUEST_CODE_READ_PACKAGE = 0x7B;
    public static final String COMMAND_TOGGLE_CHECKER = ".toggle_checker";
    Turnable mTurnable;


    QPackageAdapter mAdapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout swipeRefreshLayout;
    Snackbar cancelFetchSnackBar;

    ProgressDialog progressDialog;

    /**
     * Read only when a scan finishes; when false the page never proposes a global scan.
     */
    boolean allowGlobalScan = true;

    /**
     * The scan currently or most recently started by fetchData; onDestroyView, cancelUpdate and
     * the cancel snackbar act on it, and update(listener) attaches to it.
     */
    Process scanProcess;
    /**
     * Counts fetches since focus was last cleared or a scan was aborted; the cancel action
     * decrements it so a cancelled refresh does not count toward the global-scan prompt.
     */
    int successiveFetch = 0;
    /**
     * Mode of the latest fetch, including any MEDIA_SCAN bit added for it; -1 means no fetch yet.
     * It is compared numerically with new requests and tested for FOREGROUND when a scan finishes.
     */
    int lastFetchMode = -1;

    Snackbar snackbarGlobalScan;
    /**
     * Created in onAttach and handed to every new adapter, so they must exist before dispose runs;
     * invalidMediaResource clears their cached icons when a package changes.
     */
    private QPImageLoader fileIconImageLoader;
    private QPImageLoader subjectIconImageLoader;

    /**
     * Current layout and the id it was chosen from; dispose(int, boolean) and setDispositionId
     * keep both in step.
     */
    Disposable.Disposition disposition;
    int dispositionId;


    /**
     * Reacts to package events from the reader registered in onAttach, by event code: 2 replaces
     * or removes an existing row, 5 resyncs a row, 4 and 3 refresh or insert a row. Codes other
     * than these change nothing.
     */
    private QContentHandler.QpackageEventListener qReaderQpackageEventListener = new QContentHandler.QpackageEventListener() {
        @Override
        public synchronized void onEvent(QSystem provider, int event, String contentUri, PayLoad flag) {
            // Events can arrive before onViewCreated has built an adapter; they are dropped then,
            // and the next fetch rebuilds the list.
            if (mAdapter == null)
                return;
            // For a row already shown, the replacement is looked up by the package's summary id,
            // not by its URI, so another file sharing that id can take the row's place.
            if (2 == event) {
                QPackage qPackage = (mAdapter.getItem(contentUri));
                if (qPackage != null) {
                    String contentId = qPackage.getSummary().getId();
                    // A list of size zero means no file with this id is left, so the row is
                    // removed; either way the old cached icons are cleared before the row changes.
                    List<QPackage> packages = QcmMaker.reader().listById(contentId);
                    if (packages.size() > 0) {
                        invalidMediaResource(qPackage);
                        int i = mAdapter.indexOf(qPackage);
                        mAdapter.setItem(i, packages.get(0));
                    } else {
                        mAdapter.remove(contentUri);
                        invalidMediaResource(qPackage);
                    }
                } else {
                    // URI not shown, for example because the filter hides it, so the whole list is
                    // redrawn instead of one row.
                    mAdapter.notifyDataSetChanged();
                }
            } else if (5 == event) {
                int index = mAdapter.getItemIndex(contentUri);
                if (index >= 0) {
                    QcmFile qcmFile = mAdapter.getItem(index, QcmFile.class);
                    qcmFile.sync();
                    invalidMediaResource(qcmFile);
                    mAdapter.notifyItemChanged(index);
                }
            } else {
                // Both remaining branches read the package through the provider and test it
                // against the current filter; any exception from them is caught below and only
                // printed.
                Filter<QPackage> qPackageFilter = getFilter();
                try {
                    // Unknown URI: the file is read and put first. A file the filter rejects is
                    // still added at position 0 without notification, then apply(null) refilters
                    // and redraws the list so it stays hidden.
                    if (4 == event) {
                        int index = mAdapter.getItemIndex(contentUri);
                        if (index >= 0) {
                            mAdapter.notifyItemChanged(index);
                        } else {
                            QcmFile file = provider.read(contentUri);
                            // getFilter() is called again here and null-checked, so with no filter
                            // every new file is shown.
                            if (getFilter() == null || getFilter().apply(file)) {
                                mAdapter.addItem(0, file);
                            } else {
                                mAdapter.addItem(0, file, false);
                                apply(null);
                            }
                        }
                    } else if (3 == event) {
                        int index = mAdapter.getItemIndex(contentUri);
                        QcmFile cloudInstallQPackage;
                        if (index >= 0) {
                            cloudInstallQPackage = mAdapter.getItem(index, QcmFile.class);
                            cloudInstallQPackage.sync();
                            // The filter now rejects the resynced row, so the list is refiltered
                            // and the method returns before invalidate runs.
                            if (!qPackageFilter.apply(cloudInstallQPackage)) {
                                apply(null);
                                return;
                            } else {
                                // Swapping exchanges two rows rather than shifting them, so the
                                // former first row lands at the old index; both positions are
                                // redrawn.
                                if (index > 0) {
                                    Collections.swap(mAdapter.getItems(), index, 0);
                                    mAdapter.notifyItemChanged(index);
                                    mAdapter.notifyItemChanged(0);
                                }
                            }
                        } else {
                            // With an empty list there is nothing to match against, so the new
                            // file is simply added and the method returns.
                            cloudInstallQPackage = provider.read(contentUri);
                            if (mAdapter.isEmpty()) {
                                mAdapter.addItem(cloudInstallQPackage);
                                return;
                            }
                            // Every URI the reader knows for this summary id is tried; the first
                            // one already shown has its row overwritten by the new file, and the
                            // method returns there.
                            List<String> uriList = QcmMaker.reader().getQpUriListByQId(cloudInstallQPackage.getSummary().getId());
                            for (String uri : uriList) {
                                index = mAdapter.getItemIndex(uri);
                                if (index >= 0) {
                                    mAdapter.setItem(index, cloudInstallQPackage);
                                    return;
                                } else if (uri != null && uri.equals(contentUri)) {
                                    if (index >= 0) {
                                        mAdapter.getItems().remove(index);
                                        mAdapter.getItems().add(0, cloudInstallQPackage);
                                        if (index > 0) {
                                            Collections.swap(mAdapter.getItems(), index, 0);
                                            mAdapter.notifyItemMoved(index, 0);
                                        }
                                        return;
                                    }
                                } else {
                                    if (index >= 0) {
                                        mAdapter.getItems().remove(index);
                                        mAdapter.notifyItemRemoved(index);
                                        mAdapter.addItem(0, cloudInstallQPackage);
                                    }
                                }

                            }
                            // No row for this id was found, so the file is inserted at the top
                            // only if the current filter accepts it; otherwise it is not added.
                            if (qPackageFilter.apply(cloudInstallQPackage))
                                mAdapter.addItem(0, cloudInstallQPackage);
                        }
                        // Reached only when no earlier return fired; clears this file's cached
                        // icons and tells the reader to invalidate it.
                        invalidate(cloudInstallQPackage);
                    }

                } catch (Exception e) {
                    // Failures in the read or filter steps end the event here; the list keeps its
                    // previous state.
                    e.printStackTrace();
                }

            }
        }
    };

    /**
     * Set by requestFocus and cleared by clearFocus; onStart uses it to decide whether to fetch
     * when content is already shown, and a finished scan needs it to propose a global scan.
     */
    boolean focused = false;

    /**
     * Adds a count badge while each row is bound: the badge shows how many packages share the
     * row's summary id and opens QcmFileActivity for that package when tapped.
     */
    private QPackageAdapter.ViewHolderBindInterceptor itemBadgeViewHolderBindInterceptor = new QPackageAdapter.ViewHolderBindInterceptor() {
        @Override
        public boolean onInterceptViewHolderBinding(QPackageAdapter.QPackageViewHolder holder, int position, final QPackage qPackage) {
            // Rows without a summary or id are left undecorated; the interceptor returns false on
            // every path.
            if (qPackage == null || qPackage.getSummary() == null)
                return false;

            if (TextUtils.isEmpty(qPackage.getSummary().getId()))
                return false;

            // The count is queried from the reader on every bind, so it follows installs and
            // deletions without any state kept in the page.
            int count = QcmMaker.reader().countById(qPackage.getSummary().getId());
            if (holder.viewItemCount != null) {
                View.OnClickListener badgeClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        QcmFileActivity.start(getActivity(), qPackage);
                    }
                };

                holder.viewItemCount.setOnClickListener(badgeClickListener);
                // A package found once (count 1) hides the badge; with count 3 it is shown with
                // the text "3".
                holder.viewItemCount.setVisibility(count > 1 ? View.VISIBLE : View.GONE);
                if (holder.textViewItemCount != null)
                    holder.textViewItemCount.setText(count + "");
            }

            return false;
        }
    };

    public static WorkSpaceQcmFilePage newPage() {
        return new WorkSpaceQcmFilePage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_page_qcm_file_workspace);
        setHasOptionsMenu(true);
    }

    /**
     * Read only when a scan finishes; setting it to false stops the global-scan snackbar from
     * being proposed.
     */
    public void setAllowGlobalScan(boolean allowGlobalScan) {
        this.allowGlobalScan = allowGlobalScan;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Chooses the empty-list message by permission: with READ_EXTERNAL_STORAGE the plain empty
     * message, without it a message saying the scan needs permission.
     */
    @Override
    protected void notifyEmptyContent() {
        if (isDetached())
            return;

        if (ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            notifyEmptyContent(R.drawable.empty_docs, R.string.empty_storage_qcm_file);
        else {
            notifyEmptyContent(R.string.empty_storage_scan_qcm_file_need_permission);
        }
    }

    protected void notifyEmptyContent(int messageRes) {
        notifyEmptyContent(R.drawable.empty_docs, messageRes);
    }


    @Override
    protected void notifyHasContent(Object content) {
        super.notifyHasContent(content);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The disposition action is shown before the parent builds the rest of the menu;
        // onPrepareOptionsMenu later sets its icon to match dispositionId.
        menu.findItem(R.id.action_disposition).setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getContext().getString(R.string.txt_my_qcm));
        recyclerView = findViewById(R.id.recycleView);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The stored disposition id defaults to DISPOSITION_DETAIL; passing false keeps an adapter
        // the RecyclerView already has and starts no fetch, which onStart does instead.
        int disposition = QcmMaker.getPreferences().loadInt(MEMORY_DISPOSITION, DISPOSITION_DETAIL);
        dispose(disposition, false);
    }

    /**
     * Blinks the play-mode icon of the first row, only while that row is laid out and the storage
     * configurator holds no saved configs.
     */
    private void drawsAttentionOnPlayModeSelector() {

        if (getItemCount() <= 0)
            return;

        // The view holder for position 0 is null when that row is not currently laid out, for
        // example before the first layout pass, so nothing animates then.
        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (holder == null)
            return;

        View v = holder.itemView.findViewById(R.id.imageViewPlayMode);
        if (v == null)
            return;

        if (!getPlaySettingConfigurator().hasConfigs())
            v.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.blink_look_at_me));
    }

    /**
     * Applying a disposition always rebuilds the adapter (andUpdate true), refreshes the options
     * menu and starts a fetch through update().
     */
    @Override
    public void setDisposition(Disposable.Disposition disposition) {
        this.disposition = disposition;
        dispose(disposition, true);
    }


    /**
     * Cycles the layout id 0, 1, 2, 3, then back to 0; from 3 the increment gives 4, which wraps
     * to 0. setDispositionId saves the new id.
     */
    @Override
    public int switchDisposition() {
        dispositionId++;
        if (dispositionId > 3)
            dispositionId = 0;
        setDispositionId(dispositionId);
        if (analytics != null)
            analytics.logPageDispositionChanged(TAG, dispositionId);
        return dispositionId;
    }

    @Override
    public int getDispositionId() {
        return dispositionId;
    }

    /**
     * Installs the adapter and layout manager for a disposition. Without andUpdate an adapter
     * already set on the RecyclerView is kept as it is; otherwise a new adapter is built around
     * the previous adapter's item list, so the rows survive a layout change.
     */
    public void dispose(Disposable.Disposition disposition, boolean andUpdate) {
        this.disposition = disposition;
        // Reuse only happens when andUpdate is false, as on the first view creation; any explicit
        // disposition change builds a new adapter with the new item layout.
        final boolean adapterReused = recyclerView.getAdapter() != null && !andUpdate;
        if (adapterReused)
            mAdapter = (QPackageAdapter) recyclerView.getAdapter();
        else {
            int layoutId = disposition.layout;
            List<QPackage> qPackages = null;
            if (mAdapter != null) {
                qPackages = mAdapter.getItems();
            }
            mAdapter = new QPackageAdapter(layoutId, qPackages);
            mAdapter.setEmptyIconResource(R.drawable.ic_action_white_alphabet_q_comic_sans_ms);
            mAdapter.setImageLoaders(fileIconImageLoader, subjectIconImageLoader);
            mAdapter.addViewHolderBindInterceptor(itemBadgeViewHolderBindInterceptor);
            mAdapter.setPlaySettingConfigurator("play_settings_configurator_storage_latest");
            LinearLayoutManager layoutManager;
            // A positive column count gives a grid with that many columns; zero or less gives a
            // single-column list.
            if (disposition.columnCount > 0) {
                layoutManager = new GridLayoutManager(getContext(), disposition.columnCount);
            } else {
                layoutManager = new LinearLayoutManager(getContext());
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(createOnItemClickListener());
        }
        // Set on both paths, so a reused adapter also reports item clicks to this page.
        mAdapter.setItemEventListener(this);
        // The observer is registered only on newly built adapters, so a reused adapter keeps its
        // single observer. It maps data changes to the empty or has-content state of the page.
        if (!adapterReused)
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.isEmpty())
                    notifyEmptyContent();
                else {
                    notifyHasContent(mAdapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyHasContent(mAdapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (mAdapter.isEmpty())
                    notifyEmptyContent();
            }
        });
        // Only explicit disposition changes refresh the menu icon and rescan; the view-creation
        // path leaves this to onStart.
        if (andUpdate) {
            getActivity().invalidateOptionsMenu();
            update();
        }
    }

    /**
     * Maps a disposition id to a layout and column count. The detail grid uses 3 columns when the
     * display is rotated 90 or 270 degrees and 2 otherwise; an id outside 0 to 3 only sets
     * dispositionId.
     */
    public void dispose(int disposition, boolean andUpdate) {
        dispositionId = disposition;
        switch (disposition) {
            case DISPOSITION_LITE:
                dispose(R.layout.layout_item_qsummary_block_2, 3, andUpdate);
                break;
            case DISPOSITION_LINEAR:
                dispose(R.layout.layout_item_qpm_linear, 1, andUpdate);
                break;
            case DISPOSITION_LINEAR_SMALL:
                dispose(R.layout.layout_item_qcmfile_linear_small, 1, andUpdate);
                break;
            case DISPOSITION_DETAIL: {
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                int displayOrientation = Surface.ROTATION_0;
                if (getActivity() != null) {
                    displayOrientation = wm.getDefaultDisplay().getRotation();
                }

                int cellCount;
                if (displayOrientation == Surface.ROTATION_90 || displayOrientation == Surface.ROTATION_270) {
                    cellCount = 3;
                } else cellCount = 2;
                dispose(R.layout.layout_item_qsummary_grid, cellCount, andUpdate);
                break;
            }
        }
    }

    /**
     * Wraps the layout and column count in a Disposition and forwards the andUpdate flag
     * unchanged.
     */
    public void dispose(int layoutId, int columnCount, boolean andUpdate) {
        this.dispose(new Disposable.Disposition(layoutId, columnCount), andUpdate);
    }

    @Override
    public Disposable.Disposition getDisposition() {
        return disposition;
    }

    /**
     * Always rebuilds and rescans, because setDisposition passes andUpdate as true.
     */
    public void setDisposition(int layoutId, int columnCount) {
        setDisposition(new Disposable.Disposition(layoutId, columnCount));
    }

    /**
     * Same mapping as dispose(int, boolean), except the detail layout always gets 2 columns
     * whatever the rotation. The id is saved to preferences even when it matches no case.
     */
    @Override
    public void setDispositionId(int disposition) {
        dispositionId = disposition;
        switch (disposition) {
            case DISPOSITION_LITE:
                setDisposition(R.layout.layout_item_qsummary_block_2, 3);
                break;
            case DISPOSITION_LINEAR:
                setDisposition(R.layout.layout_item_qpm_linear, 1);
                break;
            case DISPOSITION_LINEAR_SMALL:
                setDisposition(R.layout.layout_item_qcmfile_linear_small, 1);
                break;
            case DISPOSITION_DETAIL:
                setDisposition(R.layout.layout_item_qsummary_grid, 2);
                break;
        }
        QcmMaker.getPreferences().save(MEMORY_DISPOSITION, disposition);
    }

    @Override
    public void onLinkClicked(String url, LinkMovementMethod.LinkType type, String rawLink) {
        super.onLinkClicked(url, type, rawLink);

    }


    private RecyclerView.OnItemTouchListener createOnItemClickListener() {
        return new RecyclerClickListener(recyclerView) {
            @Override
            protected void onClick(View view, int position) {
            }

            @Override
            protected void onLongClick(View view, int position) {
            }
        };

    }

    private void startCopyQpackage(final QPackage qPackage) {


    }

    private void startRenameQPackage(final QPackage qPackage) {

    }

    /**
     * A false completion state means the deletion failed; the error names the package title and
     * its location, and is skipped once the page is detached.
     */
    private void showDeletionDialog(final QPackage qPackage) {

        DeleteQcmFileDialog.show(getActivity(), qPackage, new CompletionStateListener() {
            @Override
            public void onComplete(Boolean state) {
                if (!state) {
                    if (!isDetached())
                        MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.title_error), String.format(getString(R.string.message_error_delete_file), qPackage.getSummary().getTitle(), ToolKit.getHumanFileLocation(getActivity(), qPackage)));
                }
            }
        });
    }


    /**
     * Builds the two image loaders and registers the reader event listener; onDetach unregisters
     * the same listener instance.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Turnable) {
            mTurnable = (Turnable) context;
        }

        fileIconImageLoader = QcmMaker.reader().newQPackageImageLoader();
        int dimenPixel = getResources().getDimensionPixelSize(R.dimen.qpackage_item_block_height);
        float density = getResources().getDisplayMetrics().density;
        // Converts the item block height from pixels to density-independent units before using it
        // as image quality; 240 px at density 2.0 gives 120.
        int imgDimen = (int) (dimenPixel / density);
        fileIconImageLoader.getImageLoader().setImageQuality(imgDimen);

        subjectIconImageLoader = QcmMaker.reader().newQPackageImageLoader();
        subjectIconImageLoader.setProgressIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.setErrorIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.getImageLoader().setImageQuality(ImageLoader.QUALITY_LOW);

        // From here on, reader events reach qReaderQpackageEventListener, even before the view and
        // adapter exist.
        QcmMaker.reader().registerQpackageEventListener(qReaderQpackageEventListener);
    }
    
    @Override
    public void onDetach() {

        // Unregisters the listener added in onAttach so later reader events no longer touch this
        // page's adapter.
        QcmMaker.reader().unRegisterContentChangeListener(qReaderQpackageEventListener, true);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);
        super.onDetach();
    }

    @Override
    public void onDestroyView() {

        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        // A scan still running would deliver results into views that are going away, so it is
        // cancelled before the view is destroyed.
        if (scanProcess != null && scanProcess.isRunning()) {
            scanProcess.cancel();
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // An empty page always fetches, with a visible spinner; a page with content fetches
        // silently and only while focused.
        if (focused || !hasContent())
            fetchData(!hasContent() ? FETCH_MODE_FOREGROUND_SIMPLE : FETCH_MODE_BACKGROUND);

    }

    /**
     * Empty means no rows in the adapter, which can include rows hidden by the current filter.
     */
    public boolean hasContent() {
        return mAdapter != null && !mAdapter.isEmpty();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The global-scan snackbar is left in place when its duration is indefinite, as it is
        // after a global scan reports no new files.
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && snackbarGlobalScan.getDuration() != Snackbar.LENGTH_INDEFINITE)
            snackbarGlobalScan.dismiss();
        if (cancelFetchSnackBar != null && cancelFetchSnackBar.isShown())
            cancelFetchSnackBar.dismiss();
    }

    /**
     * True only while the latest scan process reports itself as running.
     */
    public boolean isScanProcessing() {
        return scanProcess != null && scanProcess.isRunning();
    }

    /**
     * Starts a disk scan whose mode bits choose the feedback: a progress dialog, the swipe
     * spinner, or a cancel snackbar. A finished foreground scan updates the adapter and may offer
     * a global scan.
     */
    private synchronized void fetchData(final int fetchMode) {
        if (scanProcess != null && scanProcess.isRunning()) {

            // Numeric comparison: a running scan is kept unless the new mode is larger. With
            // lastFetchMode 0x41 (BACKGROUND plus the added MEDIA_SCAN bit), a SIMPLE request 0x26
            // is ignored, while GLOBAL 0x8A cancels the running scan and replaces it.
            if (fetchMode <= lastFetchMode) {
                return;
            } else {
                scanProcess.cancel();
            }
        }

        // A leftover global-scan prompt is dismissed unless the new mode itself carries the
        // snackbar bits.
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && !isModeContain(fetchMode, FETCH_MODE_FOREGROUND_SNACKBAR))
            snackbarGlobalScan.dismiss();

        // The dialog check comes first, so GLOBAL, which contains the dialog bits, shows a dialog
        // that keeps the screen on instead of the spinner.
        if (isModeContain(fetchMode, FETCH_MODE_FOREGROUND_DIALOG)) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getActivity().getString(R.string.message_global_scan_processing));
            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                }
            });
            progressDialog.show();
        } else if (isModeContain(fetchMode, FETCH_MODE_FOREGROUND_LOADER)) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Incremented before the cancel-snackbar condition and the finish callback read it, so the
        // current fetch is already counted.
        successiveFetch++;
        QcmFileManager manager = QcmFileManager.getInstance();

        long lastFullScanStartTime = com.solrozo.qcm.workers.QMService.getLastStartTime();
        long lastScanCompletedTime = com.solrozo.qcm.workers.QMService.getLastScanCompletedTime();
        long lastMediaScan = QcmMaker.getPreferences().loadLong(PREF_KEY_LAST_MEDIA_SCAN, -1L);

        // The download folders are scanned when no service scan has completed since the last
        // service start and no media scan has happened since then either, or when the mode asks
        // for it. With start time 100, completion 90 and last media scan 80, the scan runs.
        boolean scanUsingMediaStore = (lastFullScanStartTime >= lastScanCompletedTime
                && lastFullScanStartTime >= lastMediaScan) | isModeContain(fetchMode, FETCH_MODE_MEDIA_SCAN);

        final QcmFileManager.ScanConfig scanConfig = new QcmFileManager.ScanConfig();
        int customMode = fetchMode;
        // A global scan adds every storage root from the reader and skips the narrower media-store
        // folders.
        if (isModeContain(customMode, FETCH_MODE_GLOBAL)) {
            List<File> storageList = QcmMaker.reader().getStorageList();
            for (File storage : storageList)
                scanConfig.appendToScanner(storage.getAbsolutePath());
            analytics.logDiskGlobalScan();
        } else if (scanUsingMediaStore) {
            // Only the public downloads folder and a public folder named Bluetooth are added. The
            // MEDIA_SCAN bit is then recorded in lastFetchMode, which raises the mode that a later
            // request must exceed.
            scanConfig.appendToScanner(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            scanConfig.appendToScanner(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
            customMode |= FETCH_MODE_MEDIA_SCAN;
        }

        // The cancel snackbar appears only when rows are already shown; an empty page relies on
        // the spinner or dialog instead.
        if ((isModeContain(fetchMode, FETCH_MODE_FOREGROUND_SNACKBAR)
                || (successiveFetch > 0 && isModeContain(fetchMode, FETCH_MODE_FOREGROUND_SIMPLE))) && mAdapter != null && !mAdapter.isEmpty()) {
            cancelFetchSnackBar = Snackbar.make(swipeRefreshLayout, R.string.message_content_refresh_processing, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.action_cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (scanProcess != null && scanProcess.isRunning()) {
                                // A user cancel takes this fetch back out of the count toward the
                                // global-scan prompt.
                                successiveFetch--;
                                scanProcess.cancel();
                            }
                        }
                    });
            cancelFetchSnackBar.show();
        }

        // The scan receives the current filter and the adapter's item list; mAdapter must already
        // exist here, since its items are read without a null check.
        scanProcess = manager.scanDisk(getFilter(), scanConfig, mAdapter.getItems(), null)
                .then(new Process.PromiseCallback<List<QPackage>>() {
                    @Override
                    public void onPromise(List<QPackage> QPackages) {
                        if (getActivity() == null)
                            return;

                        // The scan result replaces the adapter's rows as a whole.
                        getAdapter().setItems(QPackages);

                        // The background service is started after each successful scan when it is
                        // not already running, which feeds the scan times used by the next fetch.
                        if (!QMService.isRunning())
                            QMService.launch(getActivity());

                        if (QPackages.isEmpty())
                            notifyEmptyContent();
                        else
                            drawsAttentionOnPlayModeSelector();

                    }
                })
                .promise(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;

                        // This callback is registered with the code -200, the same code the finish
                        // callback accepts along with 255. After a global scan it leaves an
                        // indefinite snackbar that onStop does not dismiss.
                        if (mAdapter != null && mAdapter.getItemCount() > 0) {
                            drawsAttentionOnPlayModeSelector();
                        }

                        if (isModeContain(fetchMode, FETCH_MODE_GLOBAL)) {
                            snackbarGlobalScan = Snackbar.make(swipeRefreshLayout, R.string.message_global_scan_no_news, Snackbar.LENGTH_INDEFINITE)
                                    .setAction(R.string.action_ok, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                            snackbarGlobalScan.show();
                        }
                    }
                }, -200)
                .catchException(new Process.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable error) {

                        if (error != null)
                            error.printStackTrace();
                    }
                })
                .abortion(new Process.PromiseCallback<Void>() {
                    @Override
                    public void onPromise(Void o) {
                        // An aborted scan resets the count, so the global-scan prompt needs two
                        // new foreground fetches.
                        successiveFetch = 0;
                    }
                })
                .finish(new Process.PromiseCallback<Process>() {
                    @Override
                    public void onPromise(Process compatProcess) {
                        if (getActivity() == null)
                            return;

                        if (cancelFetchSnackBar != null)
                            cancelFetchSnackBar.dismiss();
                        // Only states -200 and 255 record the media-scan time and may lead to the
                        // global-scan prompt; other end states go straight to hiding the progress
                        // feedback.
                        int state = compatProcess.getState();

                        if (state == -200 || state == 255) {

                            if (scanConfig.shouldUseMediaScanner()) {
                                QcmMaker.getPreferences().save(PREF_KEY_LAST_MEDIA_SCAN, System.currentTimeMillis());
                            }
                            // Every condition must hold. The FOREGROUND test on lastFetchMode sees
                            // the latest fetch started, which may be newer than the one finishing.
                            // successiveFetch must reach COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN,
                            // for example on the second pull-to-refresh.
                            boolean proposeGlobalScan = allowGlobalScan
                                    && hasFocus()
                                    && ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                                    && isModeContain(fetchMode, FETCH_MODE_FOREGROUND)
                                    && isModeContain(lastFetchMode, FETCH_MODE_FOREGROUND)
                                    && successiveFetch >= COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN;
                            if (proposeGlobalScan) {
                                askForGlobalScan();
                            }
                        }

                        // A newer scan may already have replaced scanProcess; then the spinner and
                        // dialog stay until that scan finishes.
                        if (scanProcess != null && !scanProcess.isRunning()) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (isModeContain(fetchMode, FETCH_MODE_FOREGROUND_DIALOG) && progressDialog != null) {
                                progressDialog.cancel();
                            }
                        }
                    }
                });


        // Set after the scan chain is built, so the running-scan comparison at the top of the next
        // call sees this mode, including any MEDIA_SCAN bit added above.
        lastFetchMode = customMode;
    }

    /**
     * Offers a global scan through a snackbar whose action starts FOREGROUND_GLOBAL; a toast with
     * the same message is used if the snackbar cannot be built.
     */
    private void askForGlobalScan() {
        if (getActivity() == null)
            return;

        try {
            snackbarGlobalScan = Snackbar.make(swipeRefreshLayout, R.string.message_qcm_file_not_found_start_global_scan, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_launch, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchData(FETCH_MODE_FOREGROUND_GLOBAL);

                        }
                    });
            // From twice the threshold onward (4 successive fetches) the prompt uses the short
            // length; before that it stays 5000 ms.
            int duration = successiveFetch >= COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN * 2 ? Snackbar.LENGTH_SHORT : 5000;
            snackbarGlobalScan.setDuration(duration);
            snackbarGlobalScan.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.message_qcm_file_not_found_start_global_scan, Toast.LENGTH_LONG).show();
        }

    }


    public QPackageAdapter getAdapter() {
        // Falls back to the RecyclerView's adapter when mAdapter has not been set.
        return mAdapter == null ? (QPackageAdapter) recyclerView.getAdapter() : mAdapter;
    }


    /**
     * The popup is shown before its listener is attached; every handled action returns false from
     * the click callback.
     */
    public void showItemPopupMenu(final View view, final QPackage qPackage) {

        PopupMenu menu = new PopupMenu(view.getContext(), view);
        menu.inflate(R.menu.menu_popup_qcmfile_workspace);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_play) {
                    playQuestionnaire(qPackage);
                } else if (item.getItemId() == R.id.action_share) {
                    startShare(qPackage);
                } else if (item.getItemId() == R.id.action_delete) {
                    showDeletionDialog(qPackage);
                } else if (item.getItemId() == R.id.action_property) {
                    DialogFactory.showFileProperties(getActivity(), qPackage);
                } else if (item.getItemId() == R.id.action_details) {
                    exploreQPackage(qPackage);
                } else if (item.getItemId() == R.id.action_edit) {
                    QcmMaker.getInstance().newEditorLauncher().setQPackage(qPackage).setEditorClass(ProjectViewerActivity.class).start(getActivity());
                } else if (item.getItemId() == R.id.action_create_shortcut) {
                    showCreateShortcutDialog(qPackage);
                } else if (item.getItemId() == R.id.action_rename) {
                    startRenameQPackage(qPackage);
                } else if (item.getItemId() == R.id.action_make_copy) {
                    startCopyQpackage(qPackage);
                }
                return false;
            }
        });
    }


    /**
     * Asks for confirmation before creating a home-screen shortcut; the package title is
     * linearized before being placed in the message.
     */
    private void showCreateShortcutDialog(final QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;

        com.android.qmaker.core.uis.dialogs.MessageDialog.
                show(getActivity(),
                        R.drawable.ic_action_white_home, getString(R.string.action_create_shortcut),
                        getString(R.string.message_create_shortcut, TextUtils.linearized(qPackage.getSummary().getTitle())),
                        new String[]{getString(R.string.action_continue), getString(R.string.action_cancel)},
                        new CompletionListener<Integer>() {
                            @Override
                            public void onComplete(Integer result) {
                                // Only the positive button creates the shortcut; any other result,
                                // including cancel, does nothing.
                                if (result == DialogInterface.BUTTON_POSITIVE)
                                    createShortcut(qPackage);
                            }
                        });
    }

    private void createShortcut(QPackage qp) {
        if (qp == null || qp.getSummary() == null)
            return;

        // The result is logged whether or not creation succeeded. Success shows a snackbar whose
        // action moves the task to the back; failure shows an error dialog naming the package.
        boolean result = ToolKit.addShortcut(getActivity(), qp, fileIconImageLoader.getImageLoader());
        analytics.logShortcutAdded(TAG, qp, result);
        if (result)
            Snackbar.make(recyclerView, R.string.message_desktop_shortcut_created, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_visualise, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() != null) {
                                getActivity().moveTaskToBack(true);
                            }
                        }
                    })
                    .show();

        else
            ErrorTraceDialog.show(getActivity(), Integer.valueOf(R.drawable.ic_action_white_warning),
                    getString(R.string.title_error),
                    getString(R.string.error_shortcut_unexpected_error_happened, qp.getSummary().getTitle()), "",
                    new String[]{getString(R.string.action_ok)}, null);
    }


    /**
     * Opens the package in PreviewerActivity with the storage play-settings configurator name and
     * live editing allowed; any failure becomes a short toast.
     */
    private void exploreQPackage(QPackage qPackage) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("play_setting_configurator_name", "play_settings_configurator_storage_latest");
            bundle.putBoolean("allows_live_edition", true);
            QcmMaker.getInstance().newReaderLauncher().setPackage(qPackage).addExtras(bundle).setActivityClass(PreviewerActivity.class).getRunner(getActivity());
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Playing starts only after the build-tools check calls back with an accepted result.
     */
    private void playQuestionnaire(final QPackage qPackage) {

        Interpreter.checkUpBuildTools(qPackage, getActivity(), new Interpreter.CheckupCallback() {
            @Override
            public void onComplete(int whatToDo, int messageHolder) {
                // The && binds tighter than ||, so play starts for -1, for 50, or for 52 only when
                // messageHolder is 1; 52 with any other messageHolder does not play.
                if (whatToDo == -1
                        || whatToDo == 50
                        || whatToDo == 52 && messageHolder == 1)
                    startPlaying(qPackage);
            }
        });
    }

    /**
     * Uses the same storage configurator name as the adapter, so play-mode choices made from the
     * row apply here; errors are reported by toast.
     */
    private void startPlaying(QPackage qPackage) {

        try {
            QPackagePLayer.play(getActivity(), qPackage, TAG, "play_settings_configurator_storage_latest");
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

    }

    /**
     * Dispatches row clicks by the id of the tapped child view; the cancel-action view opens the
     * deletion dialog.
     */
    @Override
    public void onItemEventClicked(View view, QPackage item, int position) {
        int id = view.getId();
        final QPackage qPackage = item;
        QSummary qPackageSummary = qPackage.getSummary();
        if (id == R.id.imageViewMenu) {
            showItemPopupMenu(view, qPackage);
        } else if (id == R.id.imageViewPlayMode) {
            showPlayModePopupMenu(view, qPackage);
        } else if (id == R.id.textViewAction) {
            playQuestionnaire(qPackage);
        } else if (id == R.id.linearLayoutClickable) {
            exploreQPackage(qPackage);
        } else if (id == R.id.action_cancel) {
            showDeletionDialog(qPackage);
        } else if (id == R.id.layoutSubject) {
            // A package without a subject shows the undefined subject, with images loaded from the
            // package's own resources.
            Subject subject = qPackageSummary.getSubject();
            if (subject == null)
                subject = QContentHandler.ContentSummary.SUBJECT_UNDEFINED;
            ImageLoader loader = QcmMaker.reader().newResImageLoader(qPackage);
            SubjectDialog.show(getActivity(), loader, subject);
        }


    }

    /**
     * Returns false only without an activity; a run that ends in a permission request still
     * returns true.
     */
    @Override
    public boolean update(Object... args) {

        if (getActivity() == null)
            return false;

        // Default mode: silent background refresh when rows exist, spinner refresh when the page
        // is empty.
        int fetchMode = hasContent() ? FETCH_MODE_BACKGROUND : FETCH_MODE_FOREGROUND_SIMPLE;
        if (args != null && args.length > 0) {
            PayLoad payLoad = new PayLoad(args);
            int mod;
            // A non-negative first argument overrides the default mode, so callers can pass any
            // FETCH_MODE value, for example FETCH_MODE_FOREGROUND_GLOBAL.
            if ((mod = payLoad.getIntVariable(0)) >= 0)
                fetchMode = mod;
        }

        update(fetchMode);

        return true;
    }

    
    /**
     * Attaches the listener to whichever scan is current after update(): a new scan, or the
     * already running one when a lower mode was ignored.
     */
    public void update(final CompletionListener<List<QPackage>> listener) {
        update();
        // If no scan was ever started, for example when permission is missing, the listener is
        // never called.
        if (scanProcess != null)
            ((QcmFileManager.ScanProcess) scanProcess).finish(new Process.PromiseCallback<Process>() {
                @Override
                public void onPromise(Process process) {
                    if (listener != null)
                        listener.onComplete((List<QPackage>) process.getResult());
                }
            });
    }


    /**
     * A fetch starts only when WRITE_EXTERNAL_STORAGE is granted; otherwise the spinner is stopped
     * and the permission is requested, and the fetch resumes in onRequestPermissionsResult.
     */
    public boolean update(int fetchMode) {

        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            fetchData(fetchMode);
            return true;
        } else {
            swipeRefreshLayout.setRefreshing(false);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_READ_PACKAGE);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, matching the single permission requested.
        // Granting starts the service and a spinner fetch; denial shows the permission message and
        // a snackbar to ask again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == REQUEST_CODE_READ_PACKAGE) {
                QMService.launch(getActivity());
                fetchData(FETCH_MODE_FOREGROUND_SIMPLE);
            }
        } else {
            if (requestCode == REQUEST_CODE_READ_PACKAGE) {
                notifyEmptyContent(R.string.empty_storage_scan_qcm_file_need_permission);
                Snackbar.make(swipeRefreshLayout, R.string.empty_storage_scan_qcm_file_need_permission, Snackbar.LENGTH_LONG).setAction(R.string.action_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_READ_PACKAGE);
                    }
                }).show();
            }

        }
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh always uses the spinner mode and counts toward the global-scan prompt
        // when the page has focus.
        update(FETCH_MODE_FOREGROUND_SIMPLE);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled here so the parent never sees the disposition action.
        if (item.getItemId() == R.id.action_disposition) {
            switchDisposition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The icon shows the current layout, refreshed when dispose rebuilds with andUpdate and
        // invalidates the menu.
        switch (dispositionId) {
            case DISPOSITION_LITE:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category_2);
                break;
            case DISPOSITION_LINEAR:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear);
                break;
            case DISPOSITION_LINEAR_SMALL:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear_small);
                break;
            case DISPOSITION_DETAIL:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category);
                break;
        }

        final MenuItem searchAction = menu.findItem(R.id.action_search);
        if (searchAction != null) {
            // Search queries go through the reader rather than the adapter rows, so results are
            // not limited by the page filter. A chosen suggestion is opened and the search view
            // collapsed.
            SearchHelper.makeAlive((SearchView) searchAction.getActionView(), new QPSearchHandler(getActivity()) {
                @Override
                protected boolean onSuggestionClick(QPackage qPackage, int position) {
                    try {
                        QPackageViewer.explore(getActivity(), qPackage);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    searchAction.collapseActionView();
                    return false;
                }

                @Override
                protected List<QPackage> onSearch(String query) {
                    return QcmMaker.reader().search(query);
                }
            });
        }
    }


    @Override
    public QContentHandler.ContentSummary getContentSummary() {
        // When the adapter list is filterable, the summary covers its full content, rows hidden by
        // the filter included; otherwise the reader's own summary is used.
        if (mAdapter != null && mAdapter.getItems() instanceof FilterableArrayList) {
            return QContentHandler.ContentSummary.from(((FilterableArrayList) mAdapter.getItems()).getFullContent());
        }
        return QcmMaker.reader().getContentSummary();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The count before refiltering shows whether the checkbox changed the visible rows;
        // listeners are told only on a change.
        int previousAdapterItemCount = mAdapter.getItemCount();
        apply(getFilter());
        if (previousAdapterItemCount != mAdapter.getItemCount())
            this.notifyContentChanged(mAdapter.getItems());

        QcmMaker.getPreferences().save(MEMORY_SHOW_INSTALLED_CHECK_STATE, isChecked);
        if (analytics != null)
            analytics.logPageDispositionChanged(TAG, isChecked ? 0 : 1);

        // Without read permission the list may be stale or empty, so a fetch (or a permission
        // request) is started.
        if (getActivity() != null && !ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            update();
    }

    @Override
    public void onClick(Dialog dialog, int which) {
        apply(getFilter());
    }


    public void refresh() {
        apply(getFilter());
    }

    @Override
    public void apply(Filter<QPackage> filter) {
        super.apply(filter);
        // After the parent stores the filter, it is read back and applied to the adapter's list
        // itself, so calling apply(null) refilters with the current filter. The whole list is then
        // redrawn.
        if (mAdapter != null && mAdapter.getItems() instanceof Filterable) {
            Filter<QPackage> qPackageFilter = getFilter();
            ((Filterable<QPackage>) mAdapter.getItems()).apply(qPackageFilter);
            getAdapter().notifyDataSetChanged();
        }
    }

    public PopupMenu showPlayModePopupMenu(View view, final QPackage qPackage) {
        return showPlayModePopupMenu(view, qPackage, null);
    }

    /**
     * Picks the popup from the default mode bits. With bit 8 set the reduced menu is used: exactly
     * 8 stores mode 0 and hides the challenge item; 9 (bits 8 and 1) stores mode 1 and hides the
     * exam item.
     */
    public PopupMenu showPlayModePopupMenu(View view, final QPackage qPackage, final PopupMenu.OnMenuItemClickListener onMenuItemClickListener) {
        final int defMode = QPackagePlaySettingsManager.getDefaultMode(qPackage);

        final PopupMenu popupMenu = new PopupMenu(getActivity(), view);
        // Any other value with bit 8, such as 12, gets the reduced menu with both items visible
        // and nothing stored.
        if ((defMode & 8) == 8) {
            popupMenu.inflate(R.menu.menu_simple_play_mode_only);

            if (defMode == 8) {
                getPlaySettingConfigurator().apply(qPackage, 0);
                popupMenu.getMenu().findItem(R.id.action_play_as_challenge).setVisible(false);
            } else if ((defMode & 1) == 1) {
                getPlaySettingConfigurator().apply(qPackage, 1);
                popupMenu.getMenu().findItem(R.id.action_play_as_exam).setVisible(false);
            }
        } else {
            popupMenu.inflate(R.menu.menu_simple_play_mode);

        }
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                QPackageConfig configs = getPlaySettingConfigurator().getConfig(qPackage);
                // The challenge item selects mode 1; every other item selects mode 0.
                int mode = item.getItemId() == R.id.action_play_as_challenge ? 1 : 0;
                analytics.logChangePlayMode(qPackage, "item", mode);
                configs.setPlayMode(mode);
                getPlaySettingConfigurator().apply(qPackage, configs);
                // Invalidating the package in the reader makes the new play mode visible to
                // anything showing it.
                QcmMaker.reader().invalidate(qPackage);

                // The extra listener decides the return value; without one the click reports
                // false.
                return onMenuItemClickListener != null && onMenuItemClickListener.onMenuItemClick(item);
            }
        });
        return popupMenu;
    }


    /**
     * Drops cached subject and file icons for the package so the next bind loads them again; the
     * subject icon is skipped when there is no subject.
     */
    private void invalidMediaResource(QPackage qPackage) {
        if (qPackage == null)
            return;

        Subject subject = qPackage.getSummary().getSubject();
        if (subject != null)
            subjectIconImageLoader.garbage(qPackage, subject.getIconUri());
        fileIconImageLoader.garbage(qPackage, qPackage.getSummary().getIconUri());
    }

    /**
     * Clears the icons first and then invalidates the file in the reader.
     */
    private void invalidate(QcmFile qcmFile) {
        invalidMediaResource(qcmFile);
        QcmMaker.reader().invalidate(qcmFile);
    }


    /**
     * Marks the page focused so onStart and finished scans behave as foreground. Analytics
     * receives 0 when the stored check state is true (its default) and 1 otherwise.
     */
    @Override
    public void requestFocus() {

        focused = true;
        if (mAdapter != null) {
            if (analytics != null)
                analytics.logPageRequestFocus(getActivity(), this, TAG, QcmMaker.getPreferences().loadBoolean(MEMORY_SHOW_INSTALLED_CHECK_STATE, true) ? 0 : 1);
            if (mAdapter.getItemCount() > 0)
                drawsAttentionOnPlayModeSelector();

        }
    }

    @Override
    public void clearFocus() {
        focused = false;
        // Restarts the count toward the global-scan prompt each time the page loses focus, and
        // drops both snackbars.
        successiveFetch = 0;
        if (snackbarGlobalScan != null)
            snackbarGlobalScan.dismiss();
        if (cancelFetchSnackBar != null)
            cancelFetchSnackBar.dismiss();
    }

    @Override
    protected boolean cancelUpdate() {

        // False when no scan was ever started; otherwise the result of the process's own cancel.
        return scanProcess != null && scanProcess.cancel();
    }

    @Override
    public boolean hasFocus() {
        return focused;
    }

    @Override
    public int getItemCount() {
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    public QPackage getItem(int position) {
        return mAdapter != null ? mAdapter.getItem(position) : null;
    }


    @Override
    public void scroll(int direction, int position) {
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(position);
    }


    public QPackagePlaySettingsManager.Configurator getPlaySettingConfigurator() {
        return QPackagePlaySettingsManager.use("play_settings_configurator_storage_latest");
    }

    /**
     * Hides the empty-state layout through mHandler; detachment is checked again inside the
     * runnable because the page may detach before it runs.
     */
    public void notifyPendingContent() {
        if (isDetached())
            return;

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetached()) {
                    if (layoutEmptySpace != null)
                        layoutEmptySpace.setVisibility(View.GONE);
                }
            }
        });
    }


    /**
     * True only when every bit of value is set in mode: isModeContain(0x26, 0x06) is true,
     * isModeContain(0x06, 0x26) is false.
     */
    private boolean isModeContain(int mode, int value) {
        return (mode & value) == value;
    }
}
