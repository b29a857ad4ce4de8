/*
 * Lists question packages found on device storage in a RecyclerView, lets the user act on each
 * one, and keeps the list current by rescanning storage and by reacting to package events from the
 * shared reader. fetchData drives each scan: it picks folders by fetch mode, starts a process
 * through QcmFileManager.scanDisk, and that process's promise callbacks fill the adapter, report
 * to the FetchListener and may offer a scan of all storage. The dispose overloads rebuild the
 * adapter and layout manager for a chosen item layout and column count, while switchDisposition
 * and setDispositionId cycle layouts and save the choice. The fields scanProcess, lastFetchMode,
 * successiveFetch and focused are shared between fetches, focus changes and snackbars. onAttach
 * must run before the adapter is built, because it creates the image loaders that each new adapter
 * receives.
 */
package com.solrozo.qcm.pages;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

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
import com.solrozo.qcm.interfaces.ResultInterceptor;
import com.solrozo.qcm.managers.QPackagePlaySettingsManager;
import com.solrozo.qcm.managers.QcmFileManager;
import com.solrozo.qcm.utils.ImportToEditorUtility;
import com.solrozo.qcm.utils.Interpreter;
import com.solrozo.qcm.utils.QPSearchHandler;
import com.solrozo.qcm.utils.QPackagePLayer;
import com.solrozo.qcm.utils.QPackageViewer;
import com.solrozo.qcm.utils.ToolKit;
import com.solrozo.qcm.workers.QMService;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Subject;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import istat.android.base.interfaces.Filter;
import istat.android.base.interfaces.Filterable;
import istat.android.base.security.MD5;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.FilterableArrayList;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.base.utils.PayLoad;
import istat.android.freedev.pagers.utils.PageTurner;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class QcmFilePage extends QPackageContentPage implements QPackageAdapter.ItemEventListener, Dialog.EventClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, ContentSummaryHolder, Filterable<QPackage>, Focusable, ItemHolder<QPackage>, Disposable, MySpaceActivity.IdDisposable, AutoUpdatable, Scrollable {

    /**
     * Preferences key for the time this page last finished a scan with the media scanner.
     * fetchData compares it with QMService times to decide whether the media scanner is used.
     */
    static final String PREF_KEY_LAST_MEDIA_SCAN = "last_qcmfile_page_media_scan";
    /**
     * Fetch modes are ordered. fetchData lets a new request replace a running scan only when its
     * value is higher than lastFetchMode, so global and media scans are not interrupted by lighter
     * requests.
     */
    public static final int FETCH_MODE_BACKGROUND = 0;
    public static final int FETCH_MODE_FOREGROUND_SIMPLE = 1;
    public static final int FETCH_MODE_FOREGROUND_GLOBAL = 2;
    public static final int FETCH_MODE_FOREGROUND_MEDIA_SCAN = 3;

    /**
     * Number of successive fetches needed before an empty list can lead to the offer of a scan
     * over all storage.
     */
    static final int COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN = 2;

    public static final String TAG = "qcm_file_page";
    /**
     * Layout ids. switchDisposition only cycles through 0 to 3. DISPOSITION_BIG_DETAILS is applied
     * once, by onViewCreated.
     */
    public static final int DISPOSITION_DETAIL = 0;
    public static final int DISPOSITION_LITE = 1;
    public static final int DISPOSITION_LINEAR = 2;
    public static final int DISPOSITION_LINEAR_SMALL = 3;
    public static final int DISPOSITION_BIG_DETAILS = 4;
    public static final int DISPOSITION_SECONDARY = 9;

    /**
     * Request code for the storage permission request. onRequestPermissionsResult reacts only when
     * it sees this code.
     */
    static final int REQUEST_CODE_READ_PACKAGE = 123;

    public static final String COMMAND_REFRESH = "#refresh";
    public static final String COMMAND_TOGGLE_CHECKER = ".toggle_checker";

    /**
     * Preference keys for the state of the check box and for the last chosen layout id.
     */
    static final String MEMORY_SHOW_INSTALLED_CHECK_STATE = "showInstalled";
    static final String MEMORY_DISPOSITION = "disposition";
    /**
     * When false, a finished fetch never offers a scan over all storage.
     */
    boolean allowGlobalScan = true;
    RecyclerView recyclerView;
    QPackageAdapter mAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    Snackbar snackbarGlobalScan;
    Snackbar cancelFetchSnackBar;
    /**
     * The layout and column count currently applied. dispositionId is the id they were built from.
     */
    Disposable.Disposition disposition;
    Turnable mTurnable;
    int dispositionId;
    /**
     * The fetch that ran most recently. It is read to skip or cancel a new fetch, to stop the
     * refresh spinner and by cancelUpdate.
     */
    com.istat.freedev.processor.Process scanProcess;
    ProgressDialog progressDialog;
    FetchListener fetchListener;
    /**
     * Optional hooks. The first one receives the item list after content changes, and the second
     * receives each scan process when it starts.
     */
    ResultInterceptor<List<QPackage>> itemChangeInterceptor;
    ResultInterceptor<com.istat.freedev.processor.Process> processStartInterceptor;

    /**
     * Counts fetchData calls since focus was last cleared. It goes down by one when the user
     * cancels a fetch from the snackbar. It is read both for the global-scan offer and for that
     * snackbar's duration.
     */
    int successiveFetch = 0;
    /**
     * Effective mode of the latest fetch. A request that is switched to the media scanner is
     * stored as FETCH_MODE_FOREGROUND_MEDIA_SCAN. The value is -1 before any fetch.
     */
    int lastFetchMode = -1;
    boolean focused = false;
    /**
     * Created in onAttach and handed to every adapter that dispose builds. One loader is for
     * package icons and one is for subject icons.
     */
    private QPImageLoader fileIconImageLoader;
    private QPImageLoader subjectIconImageLoader;

    public QcmFilePage() {
    }

    public static QcmFilePage newPage() {
        return new QcmFilePage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_page_qcm_file_scan_result);
        setHasOptionsMenu(true);
    }

    public void setAllowGlobalScan(boolean allowGlobalScan) {
        this.allowGlobalScan = allowGlobalScan;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * Runs when the list becomes empty. It does nothing if the page is detached, if items remain,
     * or if there is no host activity. Otherwise it finishes the host activity and shows a short
     * toast.
     */
    @Override
    protected void notifyEmptyContent() {
        if (isDetached())
            return;

        if (!mAdapter.isEmpty() || getActivity() == null)
            return;

        getActivity().finish();
        Toast.makeText(getActivity(), "La liste est d\u00e9sormais vide...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the empty-state document image together with the given message.
     */
    protected void notifyEmptyContent(int messageRes) {
        notifyEmptyContent(R.drawable.empty_docs, messageRes);
    }

    /**
     * Also forwards the content to notifyContentChanged, so the item-change interceptor sees every
     * list that is shown.
     */
    @Override
    protected void notifyHasContent(Object content) {
        super.notifyHasContent(content);
        notifyContentChanged((List<QPackage>) content);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The layout switcher is made visible before the superclass adds its own items.
        MenuItem dispositionSwitcher = menu.findItem(R.id.action_disposition);
        if (dispositionSwitcher != null)
            dispositionSwitcher.setVisible(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Finds the views and applies the big-details layout without setItem. Because of that, no menu
     * refresh and no fetch happen here. The first fetch comes from onStart.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(getContext().getString(R.string.txt_my_qcm));
        recyclerView = findViewById(R.id.recycleView);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);

        dispose(4, false);
    }

    /**
     * Makes the play-mode icon of the first row blink when no play settings have been saved yet.
     * It gives up when the list is empty or when row 0 has no bound view holder, for example
     * before layout.
     */
    private void drawsAttentionOnPlayModeSelector() {
        if (getItemCount() <= 0) return;

        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (holder == null)
            return;

        View playModeSelector = holder.itemView.findViewById(R.id.imageViewPlayMode);
        if (playModeSelector == null)
            return;

        if (!getPlaySettingConfigurator().hasConfigs()) {
            playModeSelector.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.blink_look_at_me));
        }
    }

    @Override
    public void setDisposition(Disposable.Disposition disposition) {
        this.disposition = disposition;
        dispose(disposition, true);
    }

    /**
     * Moves to the next layout id and wraps past 3 to 0. For example, 2 becomes 3, and 3 becomes
     * 4, which is above 3 and so becomes 0. The initial id 4 becomes 5 and also wraps to 0.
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
     * Stores the disposition. It then builds a new adapter when the RecyclerView has none or when
     * setItem is true, and otherwise reuses the attached one. Before the view exists, only the
     * field is stored.
     */
    public void dispose(Disposable.Disposition disposition, boolean setItem) {
        this.disposition = disposition;
        if (recyclerView == null)
            return;

        final boolean adapterCreated = recyclerView.getAdapter() == null || setItem;
        if (adapterCreated) {
            // Items are carried over from the old adapter, so a layout change keeps the list
            // without waiting for a scan.
            List<QPackage> currentItems = null;
            if (mAdapter != null)
                currentItems = mAdapter.getItems();

            mAdapter = new QPackageAdapter(disposition.layout, currentItems) {
                @Override
                public QPackageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                    // View type 1 gets the big linear detail layout whatever layout the
                    // disposition names.
                    if (viewType == 0)
                        return super.onCreateViewHolder(parent, viewType);
                    else {
                        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                        View root = inflater.inflate(R.layout.layout_item_qp_big_linear_block_details, parent, false);
                        return new QPackageViewHolder(root);
                    }
                }

                @Override
                public int getItemViewType(int position) {
                    // Only the first item can get type 1, and only when it has a summary without
                    // an icon URI. Every later position gets type 0.
                    if (position == 0) {
                        QPackage item = getItem(position);
                        return item != null && item.getSummary() != null && TextUtils.isEmpty(item.getSummary().getIconUri()) ? 1 : 0;
                    }
                    return 0;
                }
            };
            mAdapter.setEmptyIconResource(R.drawable.ic_action_white_alphabet_q_comic_sans_ms);
            mAdapter.setImageLoaders(fileIconImageLoader, subjectIconImageLoader);
            mAdapter.addViewHolderBindInterceptor(itemBadgeViewHolderBindInterceptor);
            // A grid is used when columnCount is above zero, and a linear list otherwise.
            RecyclerView.LayoutManager layoutManager;
            if (disposition.columnCount > 0)
                layoutManager = new GridLayoutManager(getContext(), disposition.columnCount);
            else layoutManager = new LinearLayoutManager(getContext());

            // In landscape, a two-column staggered grid replaces the manager chosen above,
            // whatever column count was asked for.
            int rotationValue = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            if (rotationValue == Surface.ROTATION_90 || rotationValue == Surface.ROTATION_270) {
                layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
                ((StaggeredGridLayoutManager) layoutManager).setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
            }

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(createOnItemClickListener());
        } else {
            mAdapter = (QPackageAdapter) recyclerView.getAdapter();
        }
        mAdapter.setItemEventListener(this);

        // The observer is added only to a newly built adapter, so a reused adapter does not
        // collect duplicate observers. A change that leaves the list empty goes through
        // notifyEmptyContent, which may finish the activity.
        if (adapterCreated)
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.isEmpty()) {
                    notifyEmptyContent();
                } else notifyHasContent(mAdapter.getItems());
            }

            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyHasContent(mAdapter.getItems());
            }

            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (mAdapter.isEmpty()) {
                    notifyEmptyContent();
                } else notifyContentChanged(mAdapter.getItems());
            }
        });

        // An explicit layout change refreshes the menu icon and starts a fetch through update.
        if (setItem) {
            getActivity().invalidateOptionsMenu();
            update();
        }
    }

    /**
     * Does nothing until an adapter exists.
     */
    @Override
    protected void notifyContentChanged() {
        if (mAdapter != null)
            notifyContentChanged(mAdapter.getItems());
    }

    /**
     * Interceptor errors are printed and swallowed, so a failing hook cannot break the adapter
     * observer or the scan callbacks that call this method.
     */
    @Override
    protected void notifyContentChanged(List<QPackage> items) {
        try {
            if (itemChangeInterceptor != null) {
                itemChangeInterceptor.onIntercept(items);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a layout id to an item layout and a column count, taking rotation into account. DETAIL
     * uses 2 columns, or 3 in landscape. BIG_DETAILS uses 1 column, or 2 in landscape. LITE uses
     * 3, and both linear layouts use 1. An unknown id is stored but changes nothing.
     */
    public void dispose(int dispositionId, boolean setItem) {
        this.dispositionId = dispositionId;

        switch (dispositionId) {
            case DISPOSITION_DETAIL:
                int spanCount = 2;
                if (getActivity() != null) {
                    int rotationValue = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotationValue == Surface.ROTATION_90 || rotationValue == Surface.ROTATION_270)
                        spanCount = 3;
                }
                dispose(R.layout.layout_item_qsummary_grid, spanCount, setItem);
                break;

            case DISPOSITION_LITE:
                spanCount = 3;
                dispose(R.layout.layout_item_qsummary_block_2, spanCount, setItem);
                break;
            case DISPOSITION_LINEAR:
                dispose(R.layout.layout_item_qpm_linear, 1, setItem);
                break;

            case DISPOSITION_LINEAR_SMALL:
                dispose(R.layout.layout_item_qcmfile_linear_small, 1, setItem);
                break;

            case DISPOSITION_BIG_DETAILS:
                spanCount = 2;
                if (getActivity() != null) {
                    int rotationValue = ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    if (rotationValue != Surface.ROTATION_90 && rotationValue != Surface.ROTATION_270)
                        spanCount = 1;
                }
                dispose(R.layout.layout_item_qp_big_block_details, spanCount, setItem);
                break;
        }
    }

    /**
     * Wraps the layout and column count in a Disposition and applies it.
     */
    public void dispose(int view, int colSpan, boolean setItem) {
        Disposable.Disposition defaultDispose = new Disposable.Disposition(view, colSpan);
        dispose(defaultDispose, setItem);
    }

    @Override
    public Disposable.Disposition getDisposition() {
        return disposition;
    }

    /**
     * Always passes setItem as true, so the adapter is rebuilt and a fetch follows.
     */
    public void setDisposition(int view, int colSpan) {
        Disposable.Disposition disposition = new Disposable.Disposition(view, colSpan);
        setDisposition(disposition);
    }

    /**
     * Unlike dispose(int, boolean), this uses fixed column counts whatever the rotation, and it
     * rebuilds through setDisposition. Ids outside 0 to 3 change no layout, but they are still
     * kept and saved to preferences.
     */
    @Override
    public void setDispositionId(int disposition) {
        this.dispositionId = disposition;
        switch (disposition) {
            case DISPOSITION_DETAIL:
                setDisposition(R.layout.layout_item_qsummary_grid, 2);
                break;

            case DISPOSITION_LITE:
                setDisposition(R.layout.layout_item_qsummary_block_2, 3);
                break;
            case DISPOSITION_LINEAR:
                setDisposition(R.layout.layout_item_qpm_linear, 1);
                break;

            case DISPOSITION_LINEAR_SMALL:
                setDisposition(R.layout.layout_item_qcmfile_linear_small, 1);
                break;
        }

        QcmMaker.getPreferences().save(MEMORY_DISPOSITION, disposition);
    }

    @Override
    public void onLinkClicked(String url, LinkMovementMethod.LinkType type, String contentType) {
        super.onLinkClicked(url, type, contentType);
    }

    private RecyclerView.OnItemTouchListener createOnItemClickListener() {
        return new RecyclerClickListener(recyclerView) {
            @Override
            protected void onClick(View view, int postition) {

            }

            @Override
            protected void onLongClick(View view, int postition) {

            }
        };
    }

    /**
     * Asks for confirmation through DeleteQcmFileDialog. When the deletion reports false and the
     * page is still attached, it shows an error naming the package title and its readable
     * location.
     */
    private void showDeletionDialog(final QPackage qcmFile) {
        DeleteQcmFileDialog.show(getActivity(), qcmFile, new CompletionStateListener() {
            @Override
            public void onComplete(Boolean finalState) {
                if (!finalState && !isDetached())
                    MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.title_error), String.format(getString(R.string.message_error_delete_file), qcmFile.getSummary().getTitle(), ToolKit.getHumanFileLocation(getActivity(), qcmFile)));
            }
        });
    }

    /**
     * Keeps the host as a Turnable when it is one, so imports can turn the pager. The file icon
     * quality is the item block height in density-independent pixels. For example, 250 px at
     * density 1.5 gives 166.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Turnable)
            mTurnable = (Turnable) context;

        fileIconImageLoader = QcmMaker.reader().newQPackageImageLoader();
        int qualityIndex = (int) (getResources().getDimensionPixelSize(R.dimen.qpackage_item_block_height) / getResources().getDisplayMetrics().density);
        fileIconImageLoader.getImageLoader().setImageQuality(qualityIndex);
        subjectIconImageLoader = QcmMaker.reader().newQPackageImageLoader();
        subjectIconImageLoader.setProgressIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.setErrorIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.getImageLoader().setImageQuality(ImageLoader.QUALITY_LOW);

        // From here on, the reader's package events update the list through
        // qReaderQpackageEventListener.
        QcmMaker.reader().registerQpackageEventListener(qReaderQpackageEventListener);
    }

    /**
     * The fetch listener is cleared first, so scan callbacks that finish after detaching report to
     * nobody.
     */
    @Override
    public void onDetach() {
        fetchListener = null;
        QcmMaker.reader().unRegisterContentChangeListener(qReaderQpackageEventListener, true);
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        super.onDetach();
    }

    /**
     * A running scan is cancelled, so its callbacks do not work on views that are being destroyed.
     */
    @Override
    public void onDestroyView() {
        if (swipeRefreshLayout != null)
            swipeRefreshLayout.setRefreshing(false);

        if (scanProcess != null && scanProcess.isRunning()) {
            scanProcess.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Fetches on start when the page has focus or shows nothing. An empty list gets a visible
     * foreground fetch with the spinner, and a filled list gets a quiet background one.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (focused || !hasContent())
            fetchData(!hasContent() ? FETCH_MODE_FOREGROUND_SIMPLE : FETCH_MODE_BACKGROUND);
    }

    public boolean hasContent() {
        return mAdapter != null && !mAdapter.isEmpty();
    }

    /**
     * An offer snackbar with a fixed duration is dismissed. An indefinite one, such as the message
     * shown after a global scan, is left showing.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && snackbarGlobalScan.getDuration() != Snackbar.LENGTH_INDEFINITE) {
            snackbarGlobalScan.dismiss();
        }

        if (cancelFetchSnackBar != null && cancelFetchSnackBar.isShown())
            cancelFetchSnackBar.dismiss();
    }

    public boolean isScanProcessing() {
        return scanProcess != null && scanProcess.isRunning();
    }

    /**
     * Starts one scan and connects its callbacks. While a scan runs, a request whose mode is not
     * above lastFetchMode is dropped. For example, a background request (0) during a media scan
     * (3) returns at once, while a global request (2) during a simple one (1) cancels it and
     * starts over.
     */
    private synchronized void fetchData(final int mode) {

        if (scanProcess != null && scanProcess.isRunning()) {
            if (mode <= lastFetchMode)
                return;
            scanProcess.cancel();
        }

        // Any foreground request hides a pending offer of a global scan.
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && mode != FETCH_MODE_BACKGROUND) {
            snackbarGlobalScan.dismiss();
        }

        // Feedback depends on the mode. Simple and media scans show the pull-to-refresh spinner. A
        // global scan shows a modal progress dialog that keeps the screen on. A background fetch
        // shows nothing.
        if (FETCH_MODE_FOREGROUND_MEDIA_SCAN == mode || FETCH_MODE_FOREGROUND_SIMPLE == mode) {
            swipeRefreshLayout.setRefreshing(true);
        } else if (FETCH_MODE_FOREGROUND_GLOBAL == mode) {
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
        }

        successiveFetch++;

        QcmFileManager qcmFileManager = QcmFileManager.getInstance();
        long serviceStarted = QMService.getLastStartTime();
        long lastMediaScan = QMService.getLastScanCompletedTime();
        long lastQcmFilePageScan = QcmMaker.getPreferences().loadLong(PREF_KEY_LAST_MEDIA_SCAN, -1L);
        // The media scanner is used when the service started at or after both its own last
        // finished scan and this page's last media scan. For example, with the service started at
        // 1000, its scan finished at 900 and the page scan at 800, the result is true. If the page
        // had scanned at 1200, it would be false. The stored default of -1 never blocks this.
        boolean hasRecentMediaScanner = serviceStarted >= lastMediaScan && serviceStarted >= lastQcmFilePageScan;
        boolean useMediaScanner = hasRecentMediaScanner || mode == FETCH_MODE_FOREGROUND_MEDIA_SCAN;

        // fetchMode is the effective mode stored in lastFetchMode at the end. It differs from mode
        // when the media scanner is chosen.
        int fetchMode = mode;

        QcmFileManager.ScanConfig scanConfig = new QcmFileManager.ScanConfig();
        scanConfig.setFetchUnique(false);
        // A global scan adds every storage root the reader lists. A media-scanner fetch adds the
        // public Downloads and Bluetooth folders. Other fetches add no folders.
        if (mode == FETCH_MODE_FOREGROUND_GLOBAL) {
            for (File file : QcmMaker.reader().getStorageList()) {
                scanConfig.appendToScanner(file.getAbsolutePath());
            }
            analytics.logDiskGlobalScan();
        } else if (useMediaScanner) {
            fetchMode = FETCH_MODE_FOREGROUND_MEDIA_SCAN;
            scanConfig.appendToScanner(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());
            scanConfig.appendToScanner(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath());
        }

        // The cancel snackbar appears only for visible fetches over a list that already has items.
        // Cancelling lowers successiveFetch, so an aborted refresh does not count toward the
        // global-scan offer.
        if ((FETCH_MODE_FOREGROUND_MEDIA_SCAN == mode || FETCH_MODE_FOREGROUND_SIMPLE == mode) && mAdapter != null && !mAdapter.isEmpty()) {
            cancelFetchSnackBar = Snackbar.make(swipeRefreshLayout, R.string.message_content_refresh_processing, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanProcess != null && scanProcess.isRunning()) {
                        successiveFetch--;
                        scanProcess.cancel();
                    }
                }
            });
            cancelFetchSnackBar.show();
        }

        // The scan gets the current filter, the current items, and mFetchProcessedInterceptor,
        // which sorts the results before they are delivered. Depending on the outcome, the
        // callbacks below report FINISH_DATA_CHANGED, FINISH_DATA_NOT_CHANGED or FINISH_CANCELED.
        scanProcess = qcmFileManager.scanDisk(getFilter(), scanConfig, mAdapter.getItems(), mFetchProcessedInterceptor)
                .then(new com.istat.freedev.processor.Process.PromiseCallback<List<QPackage>>() {
                    @Override
                    public void onPromise(List<QPackage> result) {
                        // The result replaces the adapter items and starts QMService if it is not
                        // running. An empty result goes through notifyEmptyContent, which may
                        // finish the activity.
                        if (getActivity() == null) return;

                        getAdapter().setItems(result);
                        if (!QMService.isRunning()) {
                            QMService.launch(getActivity());
                        }
                        if (result.isEmpty()) {
                            notifyEmptyContent();
                        } else drawsAttentionOnPlayModeSelector();
                        notifyFetchCompleted(FetchListener.FINISH_DATA_CHANGED);
                    }
                }).promise(new Runnable() {
                    @Override
                    public void run() {
                        // This runnable is registered for process state -200. It redraws existing
                        // rows and, after a global scan, leaves an indefinite snackbar whose OK
                        // action only closes it.
                        if (getActivity() == null) return;

                        if (mAdapter != null && mAdapter.getItemCount() > 0) {
                            mAdapter.notifyDataSetChanged();
                            drawsAttentionOnPlayModeSelector();
                        }

                        if (mode == FETCH_MODE_FOREGROUND_GLOBAL) {
                            snackbarGlobalScan = Snackbar.make(swipeRefreshLayout, R.string.message_global_scan_no_news, Snackbar.LENGTH_INDEFINITE);
                            snackbarGlobalScan.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).show();
                        }
                        notifyFetchCompleted(FetchListener.FINISH_DATA_NOT_CHANGED);
                    }
                }, -200).catchException(new com.istat.freedev.processor.Process.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable result) {
                        // Failures are printed and reported as cancelled. The list is left as it
                        // was.
                        if (result != null)
                            result.printStackTrace();
                        notifyFetchCompleted(FetchListener.FINISH_CANCELED);
                    }
                }).finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                    @Override
                    public void onPromise(com.istat.freedev.processor.Process result) {
                        // Nothing is reset when the activity is gone, including the spinner.
                        if (getActivity() == null) return;

                        if (cancelFetchSnackBar != null)
                            cancelFetchSnackBar.dismiss();

                        int state = result.getState();
                        // On state -200 or 255, the media-scan time is saved when the media
                        // scanner was used. A global scan is offered only if all of these hold:
                        // global scans are allowed, read permission is granted, the requested mode
                        // and lastFetchMode are both simple or media, the page has focus, and
                        // either the list has content or this is at least the second successive
                        // fetch. A simple request switched to the media scanner (mode 1,
                        // lastFetchMode 3) passes the mode test.
                        if (state == -200 || state == 255) {
                            if (scanConfig.shouldUseMediaScanner()) {
                                QcmMaker.getPreferences().save(PREF_KEY_LAST_MEDIA_SCAN, System.currentTimeMillis());
                            }

                            boolean askForGlobalScan = allowGlobalScan && ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) &&
                                    (FETCH_MODE_FOREGROUND_MEDIA_SCAN == mode || FETCH_MODE_FOREGROUND_SIMPLE == mode) &&
                                    (FETCH_MODE_FOREGROUND_MEDIA_SCAN == lastFetchMode || FETCH_MODE_FOREGROUND_SIMPLE == lastFetchMode) && hasFocus() && (hasContent() || successiveFetch >= COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN);

                            if (askForGlobalScan) {
                                askForGlobalScan();
                            }
                        }
                        // The spinner stops only if the stored process is not running. If a newer
                        // scan has replaced this one and is still running, its spinner stays on.
                        if (scanProcess != null && !scanProcess.isRunning()) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (FETCH_MODE_FOREGROUND_GLOBAL == mode && progressDialog != null) {
                                progressDialog.cancel();
                            }
                        }
                    }
                });
        // Each new process is handed to the start interceptor, with errors swallowed. When an
        // item-change interceptor is set, it also receives the scan result.
        if (scanProcess != null) {
            if (processStartInterceptor != null) {
                try {
                    processStartInterceptor.onIntercept(scanProcess);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (itemChangeInterceptor != null) {
                scanProcess.then(new com.istat.freedev.processor.Process.PromiseCallback<List<QPackage>>() {
                    @Override
                    public void onPromise(List<QPackage> result) {
                        notifyContentChanged(result);
                    }
                });
            }
        }

        lastFetchMode = fetchMode;
    }

    /**
     * Offers a global scan through a snackbar whose action runs fetchData with
     * FETCH_MODE_FOREGROUND_GLOBAL. The snackbar shows for 5000 ms, or for Snackbar.LENGTH_SHORT
     * once four or more successive fetches have run. If showing it throws, a plain toast with the
     * same message and no action is shown instead.
     */
    private void askForGlobalScan() {
        if (getActivity() == null)
            return;

        try {
            snackbarGlobalScan = Snackbar.make(swipeRefreshLayout, R.string.message_qcm_file_not_found_start_global_scan, Snackbar.LENGTH_LONG).setAction(R.string.action_launch, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    fetchData(FETCH_MODE_FOREGROUND_GLOBAL);
                }
            });

            int duration = successiveFetch >= 4 ? Snackbar.LENGTH_SHORT : 5000;
            snackbarGlobalScan.setDuration(duration);
            snackbarGlobalScan.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.message_qcm_file_not_found_start_global_scan, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Runs on each scan result before delivery. It sorts the list in place, then compares MD5
     * checksums of every icon with the first non-null one.
     */
    private ResultInterceptor<List<QPackage>> mFetchProcessedInterceptor = new ResultInterceptor<List<QPackage>>() {
        @Override
        public boolean onIntercept(List<QPackage> fetched) {
            // Newest updated first. Equal timestamps compare as equal.
            Collections.sort(fetched, new Comparator<QPackage>() {
                @Override
                public int compare(QPackage q1, QPackage q2) {
                    return Long.compare(q2.getSummary().getUpdatedAtTimeStamp(), q1.getSummary().getUpdatedAtTimeStamp());
                }
            });

            // A null checksum is skipped. The flag becomes true only when every non-null checksum
            // matches, and an empty list also gives true. The first mismatch sets false and stops
            // the loop, and any exception also sets false. The method returns false on every path.
            String refChecksum = null;
            try {
                String tempChecksum;
                for (QPackage qPackage : fetched) {
                    tempChecksum = MD5.getMD5Checksum(qPackage.getResource().getIconEntry().openInputStream());
                    if (refChecksum == null) {
                        refChecksum = tempChecksum;
                    }

                    if (tempChecksum != null && !tempChecksum.equals(refChecksum)) {
                        isAllQpackageIconAsSame = false;
                        return false;
                    }
                }
                isAllQpackageIconAsSame = true;
            } catch (Exception e) {
                e.printStackTrace();
                isAllQpackageIconAsSame = false;
            }
            return false;
        }
    };

    boolean isAllQpackageIconAsSame = false;

    /**
     * Runs while each row is bound, for packages that have a summary id. The variant badge appears
     * only when the reader counts more than one package with that id, and tapping it opens
     * QcmFileActivity for the package. The picture is shown only when the summary has an icon URI.
     */
    private QPackageAdapter.ViewHolderBindInterceptor itemBadgeViewHolderBindInterceptor = new QPackageAdapter.ViewHolderBindInterceptor() {
        @Override
        public boolean onInterceptViewHolderBinding(QPackageAdapter.QPackageViewHolder holder, int position, final QPackage qPackage) {
            if (qPackage == null || qPackage.getSummary() == null || TextUtils.isEmpty(qPackage.getSummary().getId()))
                return false;

            int variantCount = QcmMaker.reader().countById(qPackage.getSummary().getId());
            if (holder.viewItemCount != null) {
                View.OnClickListener variantClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        QcmFileActivity.start(getActivity(), qPackage);
                    }
                };

                holder.viewItemCount.setOnClickListener(variantClickListener);
                int visibility = variantCount <= 1 ? View.GONE : View.VISIBLE;
                holder.viewItemCount.setVisibility(visibility);
                if (holder.textViewItemCount != null)
                    holder.textViewItemCount.setText("" + variantCount);
            }
            holder.imageViewPicture.setVisibility(!TextUtils.isEmpty(qPackage.getSummary().getIconUri()) ? View.VISIBLE : View.GONE);
            return false;
        }
    };

    /**
     * Falls back to the RecyclerView's own adapter while mAdapter is not yet set.
     */
    public QPackageAdapter getAdapter() {
        return mAdapter == null ? (QPackageAdapter) recyclerView.getAdapter() : mAdapter;
    }

    /**
     * Opens the row's overflow menu and routes each item id to play, share, delete, properties,
     * details, editor import or shortcut creation.
     */
    public void showItemPopupMenu(View anchorView, final QPackage qPackage, int pos) {
        PopupMenu menu = new PopupMenu(anchorView.getContext(), anchorView);
        menu.inflate(R.menu.menu_popup_qcmfile);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_play) {
                    playQuestionnaire(qPackage);
                } else if (menuItem.getItemId() == R.id.action_share) {
                    startShare(qPackage);
                } else if (menuItem.getItemId() == R.id.action_delete) {
                    showDeletionDialog(qPackage);
                } else if (menuItem.getItemId() == R.id.action_property) {
                    DialogFactory.showFileProperties(getActivity(), qPackage);
                } else if (menuItem.getItemId() == R.id.action_details) {
                    exploreQPackage(qPackage);
                } else if (menuItem.getItemId() == R.id.action_edit) {
                    startImportToEditor(qPackage);
                } else if (menuItem.getItemId() == R.id.action_create_shortcut) {
                    showCreateShortcutDialog(qPackage);
                }
                return false;
            }
        });
    }

    /**
     * Asks for confirmation with the linearized package title. Only the positive button goes on to
     * createShortcut.
     */
    private void showCreateShortcutDialog(final QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;

        com.android.qmaker.core.uis.dialogs.MessageDialog.show(getActivity(), Integer.valueOf(R.drawable.ic_action_white_home), getString(R.string.action_create_shortcut), getString(R.string.message_create_shortcut, TextUtils.linearized(qPackage.getSummary().getTitle())), new String[]{getString(R.string.action_continue), getString(R.string.action_cancel)}, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer result) {
                if (result.intValue() == DialogInterface.BUTTON_POSITIVE) {
                    createShortcut(qPackage);
                }
            }
        });
    }

    /**
     * Adds a launcher shortcut that uses the file icon loader, and logs whether it worked. On
     * success, the snackbar action moves the task to the back so the home screen shows. On
     * failure, an error dialog names the package.
     */
    private void createShortcut(QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return;

        boolean created = ToolKit.addShortcut(getActivity(), qPackage, fileIconImageLoader.getImageLoader());
        analytics.logShortcutAdded(TAG, qPackage, created);
        if (created) {
            Snackbar.make(recyclerView, R.string.message_desktop_shortcut_created, Snackbar.LENGTH_LONG).setAction(R.string.action_visualise, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getActivity() != null)
                        getActivity().moveTaskToBack(true);
                }
            }).show();
        } else {
            ErrorTraceDialog.show(getActivity(), Integer.valueOf(R.drawable.ic_action_white_warning), getString(R.string.title_error), getString(R.string.error_shortcut_unexpected_error_happened, qPackage.getSummary().getTitle()), "", new String[]{getString(R.string.action_ok)}, null);
        }
    }

    /**
     * After the import finishes, a host that is a Turnable first turns one page to the right and
     * opens the new project once the turn completes. Any other host opens the project straight
     * away.
     */
    private void startImportToEditor(QPackage qPackage) {
        ImportToEditorUtility.startImport(TAG, getActivity(), qPackage, new CompletionListener<QProject>() {
            @Override
            public void onComplete(final QProject qProject) {
                if (mTurnable != null) {
                    mTurnable.turn(PageTurner.DIRECTION_RIGHT, new PageTurner.TurnCallBack() {
                        @Override
                        public void onTurnComplete(ViewPager viewPager, int position, int direction, int mode) {
                            exploreQPackage(qProject);
                        }
                    });
                } else exploreQPackage(qProject);
            }
        });
    }

    /**
     * Opens the package viewer with the "default" argument. Any failure becomes a short toast.
     */
    private void exploreQPackage(QPackage qPackage) {
        try {
            QPackageViewer.explore(getActivity(), qPackage, "default");
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Playing starts only when the build-tool check ends with code -1 or 50, or with code 52 and
     * impact 1. Every other outcome does nothing here.
     */
    private void playQuestionnaire(final QPackage qPackage) {
        Interpreter.checkUpBuildTools(qPackage, getActivity(), new Interpreter.CheckupCallback() {
            @Override
            public void onComplete(int code, int impact) {
                if (code == -1 || code == 50 || (code == 52 && impact == 1)) {
                    startPlaying(qPackage);
                }
            }
        });
    }

    private void startPlaying(QPackage qPackage) {
        try {
            QPackagePLayer.play(getActivity(), qPackage, TAG);
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }


    /**
     * Dispatches row clicks by the id of the view that was clicked. The subject area falls back to
     * SUBJECT_UNDEFINED when the summary has no subject.
     */
    @Override
    public void onItemEventClicked(View view, final QPackage item, int position) {
        int id = view.getId();
        QSummary summary = item.getSummary();
        if (id == R.id.imageViewMenu) {
            showItemPopupMenu(view, item, position);
        } else if (id == R.id.imageViewPlayMode) {
            showPlayModePopupMenu(view, item, position);
        } else if (id == R.id.textViewAction) {
            playQuestionnaire(item);
        } else if (id == R.id.linearLayoutClickable) {
            exploreQPackage(item);
        } else if (id == R.id.action_cancel) {
            showDeletionDialog(item);
        } else if (id == R.id.layoutSubject) {
            Subject subject = summary.getSubject();
            if (subject == null)
                subject = QContentHandler.ContentSummary.SUBJECT_UNDEFINED;
            ImageLoader loader = QcmMaker.reader().newResImageLoader(item);
            SubjectDialog.show(getActivity(), loader, subject);
        } else if (id == R.id.textViewLocation) {
            DialogFactory.showFileProperties(getActivity(), item);
        } else if (id == R.id.textViewDate) {
            DialogFactory.showQPackageDateDetails(getActivity(), item);
        }
    }

    /**
     * Returns false without starting anything when there is no host activity. Otherwise it fetches
     * quietly if items are shown, or visibly if the list is empty.
     */
    @Override
    public boolean update(Object... params) {
        if (getActivity() == null) {
            return false;
        }
        update(hasContent() ? FETCH_MODE_BACKGROUND : FETCH_MODE_FOREGROUND_SIMPLE);
        return true;
    }

    /**
     * Starts an update and gives the listener the process result, cast to a package list, when the
     * stored scan process finishes.
     */
    public void update(final CompletionListener<List<QPackage>> listener) {
        update();
        if (scanProcess != null) {
            ((QcmFileManager.ScanProcess) scanProcess).finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                @Override
                public void onPromise(com.istat.freedev.processor.Process result) {
                    if (listener != null)
                        listener.onComplete((List<QPackage>) result.getResult());
                }
            });
        }
    }

    /**
     * Scanning needs WRITE_EXTERNAL_STORAGE. Without it, the spinner is stopped, the permission is
     * requested, and false is returned. onRequestPermissionsResult resumes the fetch after a
     * grant.
     */
    public boolean update(int fetchMode) {
        boolean hasPermission = ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!hasPermission) {
            swipeRefreshLayout.setRefreshing(false);
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_READ_PACKAGE);
            return false;
        }
        fetchData(fetchMode);
        return true;
    }

    /**
     * A denial, or an empty result, shows the permission empty state and a snackbar that asks
     * again. A grant for REQUEST_CODE_READ_PACKAGE starts QMService and a visible simple fetch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_CODE_READ_PACKAGE) {
                notifyEmptyContent(R.string.empty_storage_scan_qcm_file_need_permission);
                Snackbar.make(swipeRefreshLayout, R.string.empty_storage_scan_qcm_file_need_permission, Snackbar.LENGTH_LONG).setAction(R.string.action_agree, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_READ_PACKAGE);
                    }
                }).show();
            }
            return;
        } else if (requestCode == REQUEST_CODE_READ_PACKAGE) {
            QMService.launch(getActivity());
            fetchData(FETCH_MODE_FOREGROUND_SIMPLE);
        }
    }

    /**
     * A swipe-to-refresh always asks for a visible simple fetch, which still passes the permission
     * check.
     */
    @Override
    public void onRefresh() {
        update(FETCH_MODE_FOREGROUND_SIMPLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_disposition) {
            switchDisposition();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the switcher icon for the current layout, with no case for BIG_DETAILS. It also wires
     * the search view so queries go to the reader and a chosen suggestion opens its package and
     * collapses the search.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (menu.findItem(R.id.action_disposition) != null) {
            switch (dispositionId) {
                case DISPOSITION_DETAIL:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category);
                    break;
                case DISPOSITION_LINEAR:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear);
                    break;
                case DISPOSITION_LITE:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category_2);
                    break;
                case DISPOSITION_LINEAR_SMALL:
                    menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear_small);
                    break;

            }
        }
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            SearchHelper.makeAlive((SearchView) searchItem.getActionView(), new QPSearchHandler(getActivity()) {
                @Override
                protected boolean onSuggestionClick(QPackage qPackage, int position) {
                    try {
                        QPackageViewer.explore(getActivity(), qPackage);
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                    searchItem.collapseActionView();
                    return false;
                }

                @Override
                protected List<QPackage> onSearch(String query) {
                    return QcmMaker.reader().search(query);
                }
            });
        }
    }

    /**
     * For a filterable list, summarizes its full content, ignoring the current filter. Otherwise
     * it asks the reader for its summary.
     */
    @Override
    public QContentHandler.ContentSummary getContentSummary() {
        if (mAdapter != null && mAdapter.getItems() instanceof FilterableArrayList) {
            return QContentHandler.ContentSummary.from(((FilterableArrayList) mAdapter.getItems()).getFullContent());
        }
        return QcmMaker.reader().getContentSummary();
    }

    /**
     * Re-applies the filter and reports a content change only when the number of visible items
     * changed. The checked state is saved, and analytics logs 0 for checked and 1 for unchecked.
     * Without read permission, update is called, which leads to a permission request.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int oldItemCount = mAdapter.getItemCount();
        apply(getFilter());
        if (oldItemCount != mAdapter.getItemCount()) {
            notifyContentChanged();
        }
        QcmMaker.getPreferences().save(MEMORY_SHOW_INSTALLED_CHECK_STATE, isChecked);
        if (analytics != null)
            analytics.logPageDispositionChanged(TAG, isChecked ? 0 : 1);

        if (getActivity() != null && !ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            update();
        }
    }

    /**
     * Closing a dialog re-applies the current filter.
     */
    @Override
    public void onClick(Dialog dialog, int k) {
        apply(getFilter());
    }

    public void refresh() {
        apply(getFilter());
    }

    /**
     * After the superclass handles the argument, the list is filtered with whatever getFilter
     * returns and then redrawn. The event listener relies on this to call apply(null).
     */
    @Override
    public void apply(Filter<QPackage> filter) {
        super.apply(filter);
        if (mAdapter != null && mAdapter.getItems() instanceof Filterable) {
            Filter<QPackage> lastFilter = getFilter();
            ((Filterable<QPackage>) mAdapter.getItems()).apply(lastFilter);
            getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Chooses the play-mode menu from bit flags. Without bit 8, the full menu is shown. Exactly 8
     * saves mode 0 and hides the challenge item. Bit 8 together with bit 1, for example 9, saves
     * mode 1 and hides the exam item.
     */
    private void showPlayModePopupMenu(View anchorView, final QPackage qPackage, int pos) {
        int localMode = QPackagePlaySettingsManager.getDefaultMode(qPackage);
        PopupMenu menu = new PopupMenu(getActivity(), anchorView);
        if ((localMode & 8) == 8) {
            menu.inflate(R.menu.menu_simple_play_mode_only);
            if (localMode == 8) {
                getPlaySettingConfigurator().apply(qPackage, 0);
                menu.getMenu().findItem(R.id.action_play_as_challenge).setVisible(false);
            } else if ((localMode & 1) == 1) {
                getPlaySettingConfigurator().apply(qPackage, 1);
                menu.getMenu().findItem(R.id.action_play_as_exam).setVisible(false);
            }

        } else menu.inflate(R.menu.menu_simple_play_mode);
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // The challenge item selects mode 1 and anything else selects 0. The config is
                // saved, and the reader's cache for the package is invalidated so the row reflects
                // the change.
                QPackageConfig config = getPlaySettingConfigurator().getConfig(qPackage);
                int mode = 0;
                if (menuItem.getItemId() == R.id.action_play_as_challenge) {
                    mode = 1;
                }
                analytics.logChangePlayMode(qPackage, "item", mode);
                config.setPlayMode(mode);
                getPlaySettingConfigurator().apply(qPackage, config);
                QcmMaker.reader().invalidate(qPackage);
                return false;
            }
        });
    }

    private QContentHandler.QpackageEventListener qReaderQpackageEventListener = new QContentHandler.QpackageEventListener() {
        @Override
        public void onEvent(QSystem qReader, int event, String path, PayLoad payload) {
            if (mAdapter == null)
                return;

            // 2: removed, 5: resource updated, 4: added, 3: changed
            if (2 == event) {
                // Removal drops the row and frees its cached icons.
                QPackage qcmFile = mAdapter.getItem(path);
                if (qcmFile != null) {
                    mAdapter.remove(path);
                    invalidMediaResource(qcmFile);
                }
            } else if (5 == event) {
                // A resource update re-syncs the listed file, frees its cached icons and rebinds
                // only that row.
                int pos = mAdapter.getItemIndex(path);
                if (pos >= 0) {
                    QcmFile qPackage = mAdapter.getItem(pos, QcmFile.class);
                    qPackage.sync();
                    invalidMediaResource(qPackage);
                    mAdapter.notifyItemChanged(pos);
                }
            } else {
                Filter<QPackage> filter = getFilter();
                try {
                    if (4 == event) {
                        // An added path that is already listed is just rebound. A new one is read
                        // and inserted at the top. When the filter rejects it, it is inserted with
                        // the false flag and the filter is re-applied.
                        int pos = mAdapter.getItemIndex(path);
                        if (pos >= 0) {
                            mAdapter.notifyItemChanged(pos);
                            return;
                        }
                        QcmFile qPackage = qReader.read(path);
                        if (getFilter() != null && !getFilter().apply(qPackage)) {
                            mAdapter.addItem(0, qPackage, false);
                            apply(null);
                        } else mAdapter.addItem(0, qPackage);
                    } else if (3 == event) {

                        // Changed: a listed package is re-synced. If the filter now rejects it,
                        // the list is re-filtered and nothing moves. Otherwise it is moved to
                        // the first row.
                        int location = mAdapter.getItemIndex(path);
                        QcmFile qPackage;
                        if (location >= 0) {
                            qPackage = mAdapter.getItem(location, QcmFile.class);
                            qPackage.sync();
                            if (!filter.apply(qPackage)) {
                                apply(null);
                                return;
                            } else if (location > 0) {
                                mAdapter.getItems().add(0, mAdapter.getItems().remove(location));
                                mAdapter.notifyItemMoved(location, 0);
                            }
                        } else {
                            // An unlisted changed file is read, and the listed packages sharing
                            // its id are visited in the reader's order. A variant below the first
                            // row with checkState 1 is rebound and handling stops. Reaching the
                            // changed path itself also stops handling. Any other listed variant is
                            // removed, and the read package is added at the top.
                            qPackage = qReader.read(path);
                            int checkState = QcmMaker.reader().checkState(qPackage);
                            for (String uri : QcmMaker.reader().getQpUriListByQId(qPackage.getSummary().getId())) {
                                location = mAdapter.getItemIndex(uri);
                                if (location > 0 && checkState == 1) {
                                    mAdapter.notifyItemChanged(location);
                                    return;
                                } else if (uri.equals(path)) {
                                    if (location >= 0) {
                                        mAdapter.getItems().remove(location);
                                        mAdapter.getItems().add(0, qPackage);
                                        if (location > 0) {
                                            Collections.swap(mAdapter.getItems(), location, 0);
                                            mAdapter.notifyItemMoved(location, 0);
                                        }
                                    }
                                    return;
                                } else if (location >= 0) {
                                    mAdapter.getItems().remove(location);
                                    mAdapter.notifyItemRemoved(location);
                                    mAdapter.addItem(0, qPackage);
                                }
                            }
                        }
                        // Reached after a listed package moved or after the loop ends. It frees
                        // the package's cached icons and invalidates the reader's cache for it.
                        invalidate(qPackage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Fetches the default configurator on every call instead of keeping one.
     */
    private QPackagePlaySettingsManager.Configurator getPlaySettingConfigurator() {
        return QPackagePlaySettingsManager.useDefault();
    }

    /**
     * Drops cached images for the subject icon, when there is a subject, and for the package icon,
     * so the next bind reloads them.
     */
    private void invalidMediaResource(QPackage qPackage) {
        if (qPackage == null)
            return;

        Subject subject = qPackage.getSummary().getSubject();
        if (subject != null) {
            subjectIconImageLoader.garbage(qPackage, subject.getIconUri());
        }
        fileIconImageLoader.garbage(qPackage, qPackage.getSummary().getIconUri());
    }

    private void invalidate(QcmFile qPackage) {
        invalidMediaResource(qPackage);
        QcmMaker.reader().invalidate(qPackage);
    }

    /**
     * Marks the page as focused and logs focus with the saved check state, where true or unset
     * logs 0. When rows exist, it also points the user at the play-mode selector.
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

    /**
     * Resetting successiveFetch makes the global-scan threshold count again from zero on each new
     * focus. Open snackbars are dismissed.
     */
    @Override
    public void clearFocus() {
        focused = false;
        successiveFetch = 0;
        if (snackbarGlobalScan != null)
            snackbarGlobalScan.dismiss();

        if (cancelFetchSnackBar != null)
            cancelFetchSnackBar.dismiss();
    }

    /**
     * Returns false when no scan exists. Otherwise it returns what cancel reports.
     */
    @Override
    protected boolean cancelUpdate() {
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

    public boolean isEmpty() {
        return mAdapter == null || mAdapter.isEmpty();
    }

    @Override
    public QPackage getItem(int position) {
        return mAdapter != null ? mAdapter.getItem(position) : null;
    }

    /**
     * Scrolls smoothly to the index and ignores scrollId.
     */
    @Override
    public void scroll(int scrollId, int index) {
        if (recyclerView != null)
            recyclerView.smoothScrollToPosition(index);
    }

    public void setOnContentChangeInterceptor(ResultInterceptor<List<QPackage>> itemChangeInterceptor) {
        this.itemChangeInterceptor = itemChangeInterceptor;
    }

    public void setOnProcessStartInterceptor(ResultInterceptor<com.istat.freedev.processor.Process> processStartInterceptor) {
        this.processStartInterceptor = processStartInterceptor;
    }

    private void notifyFetchStarting(int fetchMode) {
        if (fetchListener != null)
            fetchListener.onFetchStarting(fetchMode);
    }

    /**
     * Reports the adapter's current items, or null before an adapter exists.
     */
    private void notifyFetchCompleted(int result) {
        List<QPackage> items = null;
        if (mAdapter != null)
            items = mAdapter.getItems();
        notifyFetchCompleted(items, result);
    }

    private void notifyFetchCompleted(List<QPackage> items, int result) {
        if (fetchListener != null)
            fetchListener.onFetchCompleted(items, result);
    }

    public void setFetchListener(FetchListener fetchListener) {
        this.fetchListener = fetchListener;
    }

    /**
     * Receives fetch results. FINISH_DATA_CHANGED comes with a new result, FINISH_DATA_NOT_CHANGED
     * comes from the state -200 callback, and FINISH_CANCELED comes after an exception.
     */
    public interface FetchListener {
        int FINISH_DATA_CHANGED = 1;
        int FINISH_DATA_NOT_CHANGED = 2;
        int FINISH_CANCELED = -1;

        void onFetchStarting(int fetchMode);

        void onFetchCompleted(List<QPackage> fetched, int finishState);
    }
}
