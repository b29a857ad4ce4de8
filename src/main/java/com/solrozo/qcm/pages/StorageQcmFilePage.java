/*
 * Shows the quiz package files found on device storage as a page whose layout, scanning and
 * per-item actions are all driven from here. Scans start from onStart, pull-to-refresh, update or
 * a granted permission, and every path leads into fetchData. fetchData builds a scan config, runs
 * it as an asynchronous process and pushes the resulting list into the adapter. Bit-flag fetch
 * modes decide which waiting UI is shown and whether a running scan is replaced. The adapter, the
 * scan process, the fetch counters and the snackbars are state shared by these callbacks. Between
 * scans, a reader event listener registered in onAttach and removed in onDetach keeps the adapter
 * in step with file changes.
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
import android.view.animation.Animation;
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
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.FilterableArrayList;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;
import istat.android.base.utils.PayLoad;
import istat.android.freedev.pagers.utils.PageTurner;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Lists the QPM files found on the device storage.
 */
public class StorageQcmFilePage extends QPackageContentPage implements QPackageAdapter.ItemEventListener,
        Dialog.EventClickListener, CompoundButton.OnCheckedChangeListener, SwipeRefreshLayout.OnRefreshListener, ContentSummaryHolder,
        Filterable<QPackage>, Focusable, ItemHolder<QPackage>, Disposable, MySpaceActivity.IdDisposable,
        AutoUpdatable, Scrollable {

    /**
     * Command strings and disposition ids. Ids 0 to 3 are the values switchDisposition cycles
     * through, while id 9 selects no layout in any switch of this class.
     */
    public static final String COMMAND_TOGGLE_CHECKER = ".toggle_checker";
    public static final String COMMAND_REFRESH = "#refresh";
    public static final int DISPOSITION_LITE = 1;
    public static final int DISPOSITION_DETAIL = 0;
    public static final int DISPOSITION_LINEAR = 2;
    public static final int DISPOSITION_LINEAR_SMALL = 3;
    public static final int DISPOSITION_SECONDARY = 9;

    /**
     * Fetch modes are bit sets tested with isModeContain, which requires every bit of the tested
     * flag to be present. BACKGROUND is 1, FOREGROUND is 2, MEDIA_SCAN is 64 and GLOBAL is 128.
     */
    public static final int FETCH_MODE_BACKGROUND = 1;
    public static final int FETCH_MODE_FOREGROUND = 2;
    public static final int FETCH_MODE_MEDIA_SCAN = 1 << 6;
    public static final int FETCH_MODE_GLOBAL = 1 << 7;
    /**
     * FOREGROUND_SIMPLE is 2|4|32 = 38. It contains FOREGROUND (2) and LOADER (6), so it starts
     * the swipe refresher. It does not contain SNACKBAR (18), because 38 & 18 = 2.
     */
    public static final int FETCH_MODE_FOREGROUND_SIMPLE = FETCH_MODE_FOREGROUND | 1 << 2 | 1 << 5;
    /**
     * Fetching should be shown to the user by a dialog that marks the wait.
     */
    public static final int FETCH_MODE_FOREGROUND_DIALOG = FETCH_MODE_FOREGROUND | 1 << 3;

    /**
     * Fetching should be shown to the user by a waiter in a weak consumable space
     */
    public static final int FETCH_MODE_FOREGROUND_SNACKBAR = FETCH_MODE_FOREGROUND | 1 << 4;

    /**
     * LOADER is 2|4 = 6, and FOREGROUND_MEDIA_SCAN is 18|6|64 = 86.
     */
    public static final int FETCH_MODE_FOREGROUND_LOADER = FETCH_MODE_FOREGROUND | 1 << 2;
    public static final int FETCH_MODE_FOREGROUND_MEDIA_SCAN = FETCH_MODE_FOREGROUND_SNACKBAR | FETCH_MODE_FOREGROUND_LOADER | FETCH_MODE_MEDIA_SCAN;
    /**
     * DEFAULT is 32, a bit that FOREGROUND_SIMPLE also carries.
     */
    public static final int FETCH_MODE_DEFAULT = 1 << 5;
    /**
     * Global disk scan shown to the user by a dialog.
     */
    public static final int FETCH_MODE_FOREGROUND_GLOBAL = FETCH_MODE_FOREGROUND_DIALOG | FETCH_MODE_GLOBAL;


    /**
     * Preference keys for the chosen disposition id, the show-installed check state, and the time
     * of the last scan that used the media scanner.
     */
    static final String MEMORY_DISPOSITION = "disposition";
    static final String MEMORY_SHOW_INSTALLED_CHECK_STATE = "showInstalled";

    static final String PREF_KEY_LAST_MEDIA_SCAN = "last_qcmfile_page_media_scan";

    public static final String TAG = "storage_qcm_page";

    /**
     * Every storage permission request in this class uses this code, which lets
     * onRequestPermissionsResult recognise the answers.
     */
    static final int REQUEST_CODE_READ_PACKAGE = 0x7b; //123

    /**
     * Both loaders are created in onAttach. The file icon loader is scaled to the item block
     * height; the subject loader uses a book placeholder at low quality.
     */
    private QPImageLoader fileIconImageLoader;
    private QPImageLoader subjectIconImageLoader;

    /**
     * Holds the host activity when it implements Turnable; startImport uses it to turn the pager
     * before exploring an imported project.
     */
    Turnable mTurnable;
    RecyclerView recyclerView;
    QPackageAdapter mAdapter;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The current scan process. fetchData replaces it, and onDestroyView, cancelUpdate and the
     * cancel snackbar cancel it.
     */
    com.istat.freedev.processor.Process scanProcess;
    /**
     * Indefinite snackbar that lets the user cancel a rescan of a list that already has items.
     */
    Snackbar cancelFetchSnackBar;
    Disposable.Disposition disposition;

    /**
     * Index of the current disposition, 0 to 3 when set by switchDisposition. setDispositionId
     * saves it under MEMORY_DISPOSITION, and onPrepareOptionsMenu picks the toolbar icon from it.
     */
    int dispositionId;

    /**
     * Created only for modes containing FOREGROUND_DIALOG; the finish callback of the scan cancels
     * it.
     */
    ProgressDialog progressDialog;

    static final int COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN = 2; //2 times refresh will trigger the global disk partition search
    /**
     * When false, the finish callback never offers a global scan, whatever the fetch count.
     */
    boolean allowGlobalScan = true;
    /**
     * Counts the fetches since focus was last cleared or a scan was aborted. Reaching 2 lets a
     * finished foreground scan offer a global scan, and 4 or more shortens that offer.
     */
    int successiveFetch = 0;
    /**
     * Mode of the most recent fetch, with MEDIA_SCAN added when the media scanner was chosen. It
     * starts at -1, so any mode of 0 or more passes the replacement check before the first fetch.
     */
    int lastFetchMode = -1;

    /**
     * Holds either the snackbar offering a global scan or the one shown after a global scan ends.
     */
    Snackbar snackbarGlobalScan;

    public static StorageQcmFilePage newPage() {
        return new StorageQcmFilePage();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set here, before onViewCreated looks up the RecyclerView and the refresh
        // layout inside it.
        setContentView(R.layout.content_page_qcm_file_scan_result);
        setHasOptionsMenu(true);
    }

    public void setAllowGlobalScan(boolean allowGlobalScan) {
        this.allowGlobalScan = allowGlobalScan;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    protected void notifyEmptyContent() {
        // Returns early when detached, because the permission check and the resources need the
        // activity. The message then depends on whether read permission is granted.
        if (isDetached()) return;
        if (ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            notifyEmptyContent(R.drawable.empty_docs, R.string.empty_storage_qcm_file);
        else
            notifyEmptyContent(R.string.empty_storage_scan_qcm_file_need_permission);
    }

    /**
     * Shows the given message with the default empty-documents image.
     */
    protected void notifyEmptyContent(int resId) {
        notifyEmptyContent(R.drawable.empty_docs, resId);
    }

    @Override
    protected void notifyHasContent(Object content) {
        super.notifyHasContent(content);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Makes the layout toggle visible on this page. onOptionsItemSelected handles it, and
        // onPrepareOptionsMenu sets its icon.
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


        // Restores the saved layout without refresh, so the adapter is built once and no scan
        // starts from here. With nothing saved, the grid (DISPOSITION_DETAIL) is used.
        dispose(QcmMaker.getPreferences().loadInt(MEMORY_DISPOSITION, DISPOSITION_DETAIL), false);

    }

    /**
     * Blinks the play-mode icon of the first list item, and only while the shared play-settings
     * configurator holds no settings. It does nothing for an empty list or when row 0 has no bound
     * view holder on screen.
     */
    private void drawsAttentionOnPlayModeSelector() {
        if (getItemCount() <= 0) return;
        RecyclerView.ViewHolder holder = getRecyclerView().findViewHolderForAdapterPosition(0);
        if (holder == null) return;

        View playModeView = holder.itemView.findViewById(R.id.imageViewPlayMode);
        if (playModeView == null) return;


        QPackagePlaySettingsManager.Configurator configurator = getPlaySettingConfigurator();

        if (!configurator.hasConfigs()) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.blink_look_at_me);
            playModeView.setAnimation(animation);
        }
    }


    @Override
    public void setDisposition(Disposable.Disposition disposition) {

        // Stores the layout and applies it with refresh, which rebuilds the adapter, redraws the
        // menu and starts a new scan through update().
        this.disposition = disposition;
        dispose(disposition, true);
    }

    @Override
    public int switchDisposition() {
        // Cycles through 0, 1, 2, 3 and back to 0. For example, from 3 the increment gives 4,
        // which wraps to 0. DISPOSITION_SECONDARY is never reached this way.
        ++dispositionId;

        if (dispositionId > 3)
            dispositionId = 0;

        setDispositionId(dispositionId);

        // Logs the new id only when an analytics instance is set.
        if (analytics != null)
            analytics.logPageDispositionChanged(TAG, dispositionId);

        return dispositionId;
    }

    @Override
    public int getDispositionId() {
        return dispositionId;
    }

    /**
     * Applies a layout description. The LayoutManager choice follows the column count: a positive
     * count gives a grid with that many columns, and anything else gives a vertical list.
     */
    public void dispose(Disposable.Disposition disposition, boolean refresh) {
        this.disposition = disposition;

        // Reuse the existing adapter unless a refresh is requested
        final boolean adapterCreated = recyclerView.getAdapter() == null || refresh;
        // A new adapter is built when the RecyclerView has none or a refresh is requested.
        // Otherwise the attached one is reused.
        if (adapterCreated) {
            int layout = disposition.layout;
            // The new adapter takes over the previous adapter's item list, so switching layout
            // keeps the loaded files without a rescan. This is null on the first build.
            List list = mAdapter != null ? mAdapter.getItems() : null;
            mAdapter = new QPackageAdapter(layout, list);
            mAdapter.setEmptyIconResource(R.drawable.ic_action_white_alphabet_q_comic_sans_ms);

            mAdapter.setImageLoaders(fileIconImageLoader, subjectIconImageLoader);
            // The interceptor adds the duplicate-count badge to each bound item.
            mAdapter.addViewHolderBindInterceptor(itemBadgeViewHolderBindInterceptor);
            // The adapter uses the same configurator key that explore, play and
            // getPlaySettingConfigurator use, so play settings stay consistent across them.
            mAdapter.setPlaySettingConfigurator("play_settings_configurator_storage_latest");

            RecyclerView.LayoutManager layoutManager = disposition.columnCount > 0 ?
                    new GridLayoutManager(getContext(), disposition.columnCount) :
                    new LinearLayoutManager(getContext());

            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(createOnItemClickListener());
        } else {
            mAdapter = (QPackageAdapter) recyclerView.getAdapter();
        }

        // The item event listener is set in both branches, so a reused adapter still routes clicks
        // to onItemEventClicked.
        mAdapter.setItemEventListener(this);
        // The observer is registered only on a newly built adapter, so a reused adapter never gets
        // a second copy. It keeps the page's empty or has-content state in step with the list.
        if (adapterCreated)
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.isEmpty()) {
                    notifyEmptyContent();
                } else {
                    notifyHasContent(mAdapter.getItems());
                }
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                notifyHasContent(mAdapter.getItems());
            }

            // After removals only the empty case is reported; a list that still has items keeps
            // its current state.
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                if (mAdapter.isEmpty()) {
                    notifyEmptyContent();
                }
            }
        });

        // The menu is redrawn because its icon depends on the disposition; update() then rescans
        // with a mode chosen from whether content exists.
        if (refresh) {
            getActivity().invalidateOptionsMenu();
            update();
        }
    }

    /**
     * Maps an id to a layout without saving it. DISPOSITION_SECONDARY and unknown ids leave the
     * layout unchanged.
     */
    public void dispose(int dispositionId, boolean refresh) {
        this.dispositionId = dispositionId;

        switch (dispositionId) {
            case DISPOSITION_DETAIL:
                // In landscape (rotation 90 or 270) the grid gets 3 columns; any other rotation
                // gives 2.
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                int columnCount = 2;
                if (getActivity() != null) {
                    int rotation = wm.getDefaultDisplay().getRotation();
                    columnCount = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ? 3 : 2;
                }
                dispose(R.layout.layout_item_qsummary_grid, columnCount, refresh);
                break;
            case DISPOSITION_LITE:
                dispose(R.layout.layout_item_qsummary_block_2, 3, refresh);
                break;
            case DISPOSITION_LINEAR:
                dispose(R.layout.layout_item_qpm_linear, 1, refresh);
                break;
            case DISPOSITION_LINEAR_SMALL:
                dispose(R.layout.layout_item_qcmfile_linear_small, 1, refresh);
                break;
            case DISPOSITION_SECONDARY:
                break;
        }
    }

    /**
     * Wraps the layout and column count into a Disposition and hands it to the main dispose.
     */
    public void dispose(int layout, int columnCount, boolean refresh) {
        dispose(new Disposition(layout, columnCount), refresh);
    }

    @Override
    public Disposable.Disposition getDisposition() {
        return disposition;
    }

    /**
     * Unlike dispose, this path always refreshes, because it goes through
     * setDisposition(Disposition).
     */
    public void setDisposition(int layout, int columnCount) {
        setDisposition(new Disposable.Disposition(layout, columnCount));
    }

    @Override
    public void setDispositionId(int dispositionId) {
        // Applies the id and then saves it, even for DISPOSITION_SECONDARY or an unknown id, which
        // change no layout. In this path the detail grid always gets 2 columns, whatever the
        // rotation.
        this.dispositionId = dispositionId;

        switch (dispositionId) {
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
            case DISPOSITION_SECONDARY:
                break;
        }

        QcmMaker.getPreferences().save(MEMORY_DISPOSITION, dispositionId);
    }

    @Override
    public void onLinkClicked(String link, LinkMovementMethod.LinkType type, String originalLink) {
        super.onLinkClicked(link, type, originalLink);
    }

    /**
     * Both touch handlers are empty; item actions arrive through onItemEventClicked from the
     * adapter instead.
     */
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

    /**
     * Only a false outcome is handled. It shows an error that names the file title and its
     * location, and the error is skipped when the page is detached.
     */
    private void showDeletionDialog(final QPackage qp) {

        DeleteQcmFileDialog.show(getActivity(), qp, new CompletionStateListener() {
            @Override
            public void onComplete(Boolean data) {
                if (!data) {
                    if (!isDetached()) {
                        MessageDialog.show(getActivity(), R.drawable.ic_action_white_info, getString(R.string.title_error),
                                String.format(getString(R.string.message_error_delete_file), qp.getSummary().getTitle(), ToolKit.getHumanFileLocation(getActivity(), qp))
                        );
                    }
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored only when the host can turn pages; otherwise startImport explores directly.
        if (context instanceof Turnable)
            mTurnable = (Turnable) context;

        fileIconImageLoader = QcmMaker.reader().newQPackageImageLoader();

        // Converts the block height from pixels to density-independent units and uses the result
        // as the icon quality. For example, 96 px at density 2.0 gives 48.
        int iconSize = (int) ((float) getResources().getDimensionPixelSize(R.dimen.qpackage_item_block_height) / getResources().getDisplayMetrics().density);
        fileIconImageLoader.getImageLoader().setImageQuality(iconSize);

        //Subject image loader
        subjectIconImageLoader = QcmMaker.reader().newQPackageImageLoader();
        subjectIconImageLoader.setProgressIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.setErrorIcon(R.drawable.ic_action_dark_hard_bound_book);
        subjectIconImageLoader.getImageLoader().setImageQuality(ImageLoader.QUALITY_LOW);

        // Pairs with the unregistration in onDetach, so reader events reach this page only while
        // it is attached.
        QcmMaker.reader().registerQpackageEventListener(qReaderQpackageEventListener);
    }

    @Override
    public void onDetach() {
        // Stops reader events for the detached page and stops any spinning refresher.
        QcmMaker.reader().unRegisterContentChangeListener(qReaderQpackageEventListener, true);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
        // Cancels a running scan so its callbacks do not touch a destroyed view.
        if (scanProcess != null && scanProcess.isRunning()) {
            scanProcess.cancel();
        }
        super.onDestroyView();
    }

    /**
     * Set by requestFocus and cleared by clearFocus. It gates the fetch in onStart and the global
     * scan offer.
     */
    boolean focused = false;

    @Override
    public void onStart() {
        super.onStart();
        // Fetches when the page is focused or has nothing to show. An empty list gets the visible
        // SIMPLE mode (38); a filled one gets a quiet BACKGROUND scan (1).
        if (focused || !hasContent()) {
            int mode = !hasContent() ? FETCH_MODE_FOREGROUND_SIMPLE : FETCH_MODE_BACKGROUND;
            fetchData(mode);
        }
    }

    public boolean hasContent() {
        return mAdapter != null && !mAdapter.isEmpty();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Indefinite snackbars are kept when the page stops
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && snackbarGlobalScan.getDuration() != Snackbar.LENGTH_INDEFINITE)
            snackbarGlobalScan.dismiss();

        // The cancel snackbar is always dismissed on stop, unlike an indefinite global-scan
        // snackbar.
        if (cancelFetchSnackBar != null && cancelFetchSnackBar.isShown())
            cancelFetchSnackBar.dismiss();
    }

    public boolean isScanProcessing() {
        return scanProcess != null && scanProcess.isRunning();
    }

    /**
     * Scan the storage to find .qpm files
     *
     * @param mode a combination of FETCH_MODE_* flags telling how the fetching is shown to the user
     * @see com.istat.freedev.processor.Process
     */


    private synchronized void fetchData(final int mode) {

        if (scanProcess != null && scanProcess.isRunning()) { //the process is already running
            /* A new fetch only replaces the running one when its mode is higher than the last fetch mode.
             */

            if (mode <= lastFetchMode)
                return;

            // Example: a running SIMPLE scan that chose the media scanner stored 38|64 = 102. A
            // later SIMPLE request (38) returns above, while a global request (138) reaches this
            // line and cancels the old scan.
            scanProcess.cancel();

        }

        // Clears a leftover global-scan snackbar unless the new mode shows its own snackbar.
        if (snackbarGlobalScan != null && snackbarGlobalScan.isShown() && !isModeContain(mode, FETCH_MODE_FOREGROUND_SNACKBAR))
            snackbarGlobalScan.dismiss();

        // The dialog takes precedence over the loader. FOREGROUND_GLOBAL (138) contains DIALOG
        // (10) and gets the dialog, while SIMPLE (38) gets only the swipe refresher.
        if (isModeContain(mode, FETCH_MODE_FOREGROUND_DIALOG)) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMessage(getActivity().getString(R.string.message_global_scan_processing));

            progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Keeps the screen on while the progress dialog is visible.
                    if (progressDialog.getWindow().getDecorView() != null)
                        progressDialog.getWindow().getDecorView().setKeepScreenOn(true);
                }
            });

            progressDialog.show();

        } else if (isModeContain(mode, FETCH_MODE_FOREGROUND_LOADER)) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Incremented before the scan starts, so the finish callback counts this fetch.
        successiveFetch++;

        final QcmFileManager manager = QcmFileManager.getInstance();
        long lastServiceStarting = QMService.getLastStartTime();
        long lastServiceFinishing = QMService.getLastScanCompletedTime();
        // Reads -1 when no media scan has been recorded, so any service start time of 0 or more
        // counts as newer.
        long lastMediaScan = QcmMaker.getPreferences().loadLong(PREF_KEY_LAST_MEDIA_SCAN, -1);
        /*
        Use the media scanner when the service started after its last completed scan and after the last media scan,
        or when the mode asks for it.
         */
        boolean useMediaScanner = lastServiceStarting >= lastServiceFinishing && lastServiceStarting >= lastMediaScan;
        // Example: service started at 1000, last completed at 900 and last media scan at 800 gives
        // true. If the last media scan was at 1100, the result is false unless the mode carries
        // MEDIA_SCAN.
        useMediaScanner |= isModeContain(mode, FETCH_MODE_MEDIA_SCAN);

        QcmFileManager.ScanConfig config = new QcmFileManager.ScanConfig();
        int newMode = mode;
        // A global scan adds every storage root the reader lists. Otherwise, when the media
        // scanner is chosen, only the downloads and Bluetooth folders are added and the stored
        // mode gains MEDIA_SCAN. With neither, the config gets no extra paths.
        if (isModeContain(mode, FETCH_MODE_GLOBAL)) {
            List<File> fileList = QcmMaker.reader().getStorageList();
            for (File file : fileList) {
                config.appendToScanner(file.getAbsolutePath());
            }
            analytics.logDiskGlobalScan();
        } else if (useMediaScanner) {

            // Scan the download and bluetooth directories
            config.appendToScanner(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()); //download directory
            config.appendToScanner(Environment.getExternalStoragePublicDirectory("Bluetooth").getAbsolutePath()); // bluetooth files directory
            newMode |= FETCH_MODE_MEDIA_SCAN;
        }

        // The cancel snackbar appears only when the list already has items, so a first scan of an
        // empty page shows just the loader or the dialog.
        if (
                (isModeContain(mode, FETCH_MODE_FOREGROUND_SNACKBAR) || (successiveFetch > 0 && isModeContain(mode, FETCH_MODE_FOREGROUND_SIMPLE))
                ) && mAdapter != null && !mAdapter.isEmpty()) {
            cancelFetchSnackBar = Snackbar.make(swipeRefreshLayout, R.string.message_content_refresh_processing, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (scanProcess != null && scanProcess.isRunning()) {
                        // A user cancel lowers the counter, so that fetch does not count toward
                        // the global scan offer.
                        --successiveFetch;
                        scanProcess.cancel();
                    }

                }
            });
            cancelFetchSnackBar.show();
        }

        // Scans with the current filter and the current items, then chains the callbacks below on
        // the returned process. mAdapter must exist at this point because its items are read.
        scanProcess = manager.scanDisk(getFilter(), config, mAdapter.getItems(), null).then(new com.istat.freedev.processor.Process.PromiseCallback<List<QPackage>>() {
            @Override
            public void onPromise(List<QPackage> data) {

                // Each callback returns when the page is no longer attached to an activity.
                if (getActivity() == null) return;

                // Replacing the items fires the data observer, which updates the empty or
                // has-content state.
                getAdapter().setItems(data);

                // Launches the background service only when it is not already running.
                if (!QMService.isRunning()) {
                    QMService.launch(getActivity());
                }

                if (data.isEmpty())
                    notifyEmptyContent();
                else {
                    drawsAttentionOnPlayModeSelector();
                }


            }
        }).promise(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null)
                    return;

                if (mAdapter != null && mAdapter.getItemCount() > 0) {
                    drawsAttentionOnPlayModeSelector();
                }

                // Shows an indefinite snackbar after a global scan; its OK action does nothing
                // beyond the snackbar's own dismissal.
                if (isModeContain(mode, FETCH_MODE_GLOBAL)) {
                    snackbarGlobalScan = Snackbar.make(swipeRefreshLayout, R.string.message_global_scan_no_news, Snackbar.LENGTH_INDEFINITE).setAction(R.string.action_ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                    snackbarGlobalScan.show();
                }

            }
        }, -200).catchException(new com.istat.freedev.processor.Process.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(Throwable data) {
                if (data != null)
                    data.printStackTrace();
            }
        }).abortion(new com.istat.freedev.processor.Process.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void data) {
                // An aborted scan resets the counter, so the global scan offer needs two fresh
                // fetches.
                successiveFetch = 0;
            }
        })
                .finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                    @Override
                    public void onPromise(com.istat.freedev.processor.Process data) {
                        if (getActivity() == null) return;

                        // The cancel snackbar is dismissed whatever the outcome.
                        if (cancelFetchSnackBar != null)
                            cancelFetchSnackBar.dismiss();

                        int state = data.getState();

                        // Only for state -200 or 255 is the media-scan time recorded and a global
                        // scan possibly offered.
                        if (state == -200 || state == 255) {

                            if (config.shouldUseMediaScanner())
                                QcmMaker.getPreferences().save(PREF_KEY_LAST_MEDIA_SCAN, System.currentTimeMillis());

                            // Every condition must hold. For example, two SIMPLE pull-to-refresh
                            // fetches in a row while focused and with read permission give
                            // successiveFetch 2, and both modes contain FOREGROUND, so the offer
                            // appears. A BACKGROUND fetch (1) never triggers it.
                            boolean askUserForGlobalScan = allowGlobalScan && hasFocus() && ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) && isModeContain(mode, FETCH_MODE_FOREGROUND) && isModeContain(lastFetchMode, FETCH_MODE_FOREGROUND) && successiveFetch >= COUNT_REFRESH_TO_REQUEST_FOR_GLOBAL_SCAN;

                            if (askUserForGlobalScan)
                                askForGlobalScan();
                        }
                        // The waiting UI is cleared only when the field holds a stopped process.
                        // If a newer fetch has replaced it and is still running, that fetch's own
                        // finish callback clears the UI later.
                        if (scanProcess != null && !scanProcess.isRunning()) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (isModeContain(mode, FETCH_MODE_FOREGROUND_DIALOG) && progressDialog != null) {
                                progressDialog.cancel();
                            }

                        }
                    }
                });
        // Saved after the process starts, with MEDIA_SCAN folded in when chosen, for the
        // replacement check at the top of the next call.
        lastFetchMode = newMode;
    }

    /**
     * Offers a global scan. Accepting runs FOREGROUND_GLOBAL (138), which is higher than the other
     * foreground modes and so replaces a running scan. If building the snackbar throws, a toast
     * shows the same message.
     */
    private void askForGlobalScan() {
        if (getActivity() == null) return;

        try {

            snackbarGlobalScan = Snackbar.make(swipeRefreshLayout,
                    R.string.message_qcm_file_not_found_start_global_scan, Snackbar.LENGTH_LONG)
                    .setAction(R.string.action_launch, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            fetchData(FETCH_MODE_FOREGROUND_GLOBAL);
                        }
                    });
            // After four or more fetches the offer uses the short duration; before that it stays
            // up for 5000 ms.
            int snackbarDuration = successiveFetch >= 4 ? Snackbar.LENGTH_SHORT : 5000;
            snackbarGlobalScan.setDuration(snackbarDuration);
            snackbarGlobalScan.show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), R.string.message_qcm_file_not_found_start_global_scan, Toast.LENGTH_LONG).show();
        }
    }

    public QPackageAdapter getAdapter() {
        // Falls back to the RecyclerView's adapter while the field is unset.
        return mAdapter == null ? (QPackageAdapter) recyclerView.getAdapter() : mAdapter;
    }

    public void showItemPopupMenu(View view, final QPackage qPackage) {

        // The menu is shown before its listener is set, and each entry maps to one private helper.
        // The listener always returns false.
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.menu_popup_qcmfile);
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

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
                    startImport(qPackage);
                } else if (item.getItemId() == R.id.action_create_shortcut) {
                    showCreateShortcutDialog(qPackage);
                }
                return false;
            }
        });

    }

    private void showCreateShortcutDialog(final QPackage qp) {
        // Does nothing for a package without a summary. Otherwise it asks for confirmation and
        // creates the shortcut only on the positive button.
        if (qp == null || qp.getSummary() == null)
            return;

        com.android.qmaker.core.uis.dialogs.MessageDialog.show(getActivity(), R.drawable.ic_action_white_home,
                getString(R.string.action_create_shortcut),
                getString(R.string.message_create_shortcut, TextUtils.linearized(qp.getSummary().getTitle())),
                new String[]{getString(R.string.action_continue),
                        getString(R.string.action_cancel)},

                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer data) {
                        if (data == android.app.Dialog.BUTTON_POSITIVE) {
                            createShortcut(qp);
                        }
                    }
                }
        );

    }

    private void createShortcut(final QPackage qp) {
        if (qp == null || qp.getSummary() == null)
            return;
        // Uses the file icon loader to build the shortcut, logs the outcome, and on success shows
        // a snackbar whose action moves the task to the back.
        boolean created = ToolKit.addShortcut(getActivity(), qp, fileIconImageLoader.getImageLoader());
        analytics.logShortcutAdded(TAG, qp, created);
        if (created)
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
            ErrorTraceDialog.show(getActivity(), R.drawable.ic_action_white_warning,
                    getString(R.string.title_error),
                    getString(R.string.error_shortcut_unexpected_error_happened, qp.getSummary().getTitle()),
                    "",
                    new String[]{
                            getString(R.string.action_ok)
                    },
                    null
            );

    }

    private void startImport(final QPackage qp) {
        // Once the import completes, a Turnable host turns the pager right and the project is
        // explored when the turn finishes. Without one, the project is explored at once.
        ImportToEditorUtility.startImport(TAG, getActivity(), qp, new CompletionListener<QProject>() {
            @Override
            public void onComplete(QProject project) {
                if (mTurnable != null) {
                    mTurnable.turn(PageTurner.DIRECTION_RIGHT, new PageTurner.TurnCallBack() {
                        @Override
                        public void onTurnComplete(ViewPager pager, int page, int reason, int unit) {
                            exploreQPackage(project);
                        }
                    });

                } else {
                    exploreQPackage(project);
                }
            }
        });
    }

    private void exploreQPackage(QPackage qPackage) {
        try {
            // Errors while exploring become a short toast instead of propagating.
            QPackageViewer.explore(getActivity(), qPackage, "play_settings_configurator_storage_latest");
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /*Checks the build tools before playing the questionnaire*/
    private void playQuestionnaire(final QPackage qPackage) {

        Interpreter.checkUpBuildTools(qPackage, getActivity(), new Interpreter.CheckupCallback() {
            @Override
            public void onComplete(int errorType, int flags) {
                // Playing starts only for error types -1 and 50, or 52 with flags equal to 1. Any
                // other result ends the callback without action.
                if (errorType == -1 || errorType == 50 || (errorType == 52 && flags == 1)) {
                    startPlaying(qPackage);
                }
            }
        });
    }


    private void startPlaying(final QPackage qPackage) {
        try {
            // Uses the same configurator key as the adapter, so the play settings chosen in the
            // list apply here.
            QPackagePLayer.play(getActivity(), qPackage, TAG, "play_settings_configurator_storage_latest");
        } catch (Exception e) {
            Toast.makeText(getActivity(), R.string.message_unexpected_error, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    @Override
    public void onItemEventClicked(View view, QPackage qPackage, int position) {

        // Dispatches on the clicked view's id; ids not listed are ignored.
        int idView = view.getId();
        QSummary summary = qPackage.getSummary();

        if (idView == R.id.imageViewMenu) {
            showItemPopupMenu(view, qPackage);
        } else if (idView == R.id.imageViewPlayMode) {
            showPlayModePopupMenu(view, qPackage);
        } else if (idView == R.id.textViewAction) {
            playQuestionnaire(qPackage);
        } else if (idView == R.id.linearLayoutClickable) {
            exploreQPackage(qPackage);
        } else if (idView == R.id.action_cancel) {
            showDeletionDialog(qPackage);
        } else if (idView == R.id.layoutSubject) {
            Subject subject = summary.getSubject();
            if (subject == null) {
                // A missing subject is replaced by the undefined placeholder, so the dialog always
                // receives a subject.
                subject = QContentHandler.ContentSummary.SUBJECT_UNDEFINED;
            }
            ImageLoader imageLoader = QcmMaker.reader().newResImageLoader(qPackage);
            SubjectDialog.show(getActivity(), imageLoader, subject);
        }

    }

    @Override
    public boolean update(Object... args) {
        if (getActivity() == null)
            return false;


        // Without arguments, or with a negative first argument, the mode is BACKGROUND when
        // content exists and SIMPLE otherwise. It returns false only when there is no activity.
        int defaultFetchMode = hasContent() ? FETCH_MODE_BACKGROUND : FETCH_MODE_FOREGROUND_SIMPLE;

        int mode = -1;

        if (args != null && args.length > 0) {
            PayLoad payLoad = new PayLoad(args);
            // The first argument is read as an int mode, for example
            // update(FETCH_MODE_FOREGROUND_GLOBAL).
            mode = payLoad.getIntVariable(0);
        }

        if (mode < 0)
            mode = defaultFetchMode;

        update(mode);
        return true;
    }

    public void update(final CompletionListener<List<QPackage>> callback) {
        // Starts an update, then attaches the callback to the finish of whichever process the
        // field holds and passes it the resulting package list. The cast requires that process to
        // be a ScanProcess.
        update();
        if (scanProcess != null) {
            ((QcmFileManager.ScanProcess) scanProcess).finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                @Override
                public void onPromise(com.istat.freedev.processor.Process data) {

                    if (callback != null)
                        callback.onComplete((List<QPackage>) data.getResult());
                }
            });
        }
    }

    public boolean update(int mode) {
        // Fetches only with write-storage permission granted. Otherwise it stops the refresher,
        // requests the permission and returns false; the answer arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            fetchData(mode);
            return true;
        }
        swipeRefreshLayout.setRefreshing(false);
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_READ_PACKAGE);
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // On a grant it starts the service and a visible scan. On a denial it shows the
        // need-permission empty state and a snackbar that asks again.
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
        // Let the refresher continues to roll until the scan finishes
        update(FETCH_MODE_FOREGROUND_SIMPLE);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_disposition) {
            // The toggle both applies and saves the next layout, and a refresh redraws this icon.
            switchDisposition();
            return true;
        } else
            return super.onOptionsItemSelected(item);

    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Picks the toolbar icon for the current layout; SECONDARY keeps the existing icon.
        switch (dispositionId) {
            case DISPOSITION_DETAIL:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category);
                break;
            case DISPOSITION_LITE:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_category_2);
                break;
            case DISPOSITION_LINEAR:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear);
                break;
            case DISPOSITION_LINEAR_SMALL:
                menu.findItem(R.id.action_disposition).setIcon(R.drawable.ic_action_white_disposition_linear_small);
                break;
            case DISPOSITION_SECONDARY:
                break;
        }

        // The search view is rewired each time the menu is prepared. A suggestion click explores
        // that package and collapses the search, and queries go to the reader's search instead of
        // this page's list.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null)
            SearchHelper.makeAlive((SearchView) searchItem.getActionView(), new QPSearchHandler(getActivity()) {
                @Override
                protected boolean onSuggestionClick(QPackage item, int position) {

                    try {

                        QPackageViewer.explore(getActivity(), item);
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

    @Override
    public QContentHandler.ContentSummary getContentSummary() {

        // When the list is a FilterableArrayList, the summary covers its full unfiltered content;
        // otherwise it falls back to the reader's summary.
        if (mAdapter != null && mAdapter.getItems() instanceof FilterableArrayList) {
            FilterableArrayList<QPackage> items = (FilterableArrayList<QPackage>) mAdapter.getItems();
            return QContentHandler.ContentSummary.from(items.getFullContent());
        }
        return QcmMaker.reader().getContentSummary();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Filter initialFilter = getFilter();
        // The count is taken before filtering, so a change, for example 12 items shrinking to 7,
        // triggers the content-changed notice.
        int itemCount = mAdapter.getItemCount();

        apply(initialFilter);

        if (itemCount != mAdapter.getItemCount())
            notifyContentChanged(mAdapter.getItems());

        // Saves the check state and logs 0 when checked or 1 otherwise.
        QcmMaker.getPreferences().save(MEMORY_SHOW_INSTALLED_CHECK_STATE, isChecked);

        if (analytics != null)
            analytics.logPageDispositionChanged(TAG, isChecked ? 0 : 1);

        // Without read permission, update() leads to the permission request.
        if (getActivity() != null && !ToolKits.Software.hasPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE))
            update();
    }

    @Override
    public void onClick(Dialog dialog, int which) {
        // Any dialog button re-applies the page filter.
        apply(getFilter());
    }

    public void refresh() {
        apply(getFilter());
    }

    @Override
    public void apply(Filter<QPackage> initialFilter) {

        // After the parent's handling, the list is filtered with getFilter(), not with the
        // argument. As a result apply(null) re-filters with the current page filter.
        super.apply(initialFilter);

        if (mAdapter != null && mAdapter.getItems() instanceof Filterable) {
            Filter filter = getFilter();
            ((Filterable<QPackage>) mAdapter.getItems()).apply(filter);
            getAdapter().notifyDataSetChanged();

        }
    }

    public PopupMenu showPlayModePopupMenu(View v, QPackage qPackage) {
        return showPlayModePopupMenu(v, qPackage, null);
    }


    public PopupMenu showPlayModePopupMenu(View v, final QPackage qPackage, final PopupMenu.OnMenuItemClickListener menuItemClickListener) {
        // Reads the package's default play mode as bits, and the menu and stored setting depend on
        // them. For example, 8 gives the simple menu, applies setting 0 and hides the challenge
        // entry. 9 (8|1) applies 1 and hides the exam entry. 12 (8|4) shows both entries, and 0
        // shows the full menu.
        int defaultMode = QPackagePlaySettingsManager.getDefaultMode(qPackage);

        PopupMenu popupMenu = new PopupMenu(getActivity(), v);

        if ((defaultMode & 8) == 8) {
            popupMenu.inflate(R.menu.menu_simple_play_mode_only);
            if (defaultMode == 8) {
                getPlaySettingConfigurator().apply(qPackage, 0);
                popupMenu.getMenu().findItem(R.id.action_play_as_challenge).setVisible(false);
            } else if ((defaultMode & 1) == 1) {
                getPlaySettingConfigurator().apply(qPackage, 1);
                popupMenu.getMenu().findItem(R.id.action_play_as_exam).setVisible(false);
            }

        } else
            popupMenu.inflate(R.menu.menu_simple_play_mode);
        popupMenu.show();


        // The challenge entry maps to play mode 1 and any other entry to 0. The mode is saved
        // through the shared configurator and the reader's entry is invalidated. The result comes
        // from the optional listener, or is false without one.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                QPackageConfig conf = getPlaySettingConfigurator().getConfig(qPackage);

                int playMode = item.getItemId() == R.id.action_play_as_challenge ? 1 : 0;

                analytics.logChangePlayMode(qPackage, "item", playMode);
                conf.setPlayMode(playMode);
                getPlaySettingConfigurator().apply(qPackage, conf);

                QcmMaker.reader().invalidate(qPackage);
                return menuItemClickListener == null ? false : menuItemClickListener.onMenuItemClick(item);
            }
        });

        return popupMenu;
    }

    /**
     * Drops the cached subject and file icons of the package so the next bind reloads them.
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
     * Also invalidates the reader's entry for the file, on top of its cached icons.
     */
    private void invalidate(QcmFile qPackage) {
        invalidMediaResource(qPackage);
        QcmMaker.reader().invalidate(qPackage);
    }

    /**
     * Reacts to reader events with codes 2, 5, 4 and 3; other codes change nothing in the list. It
     * is synchronized so events are applied one at a time.
     */
    private QContentHandler.QpackageEventListener qReaderQpackageEventListener = new QContentHandler.QpackageEventListener() {


        @Override
        public synchronized void onEvent(QSystem system, int event, String qPackageId, PayLoad payLoad) {

            if (mAdapter == null) return;
            // Event 2: a listed package is replaced in place by the first package sharing its
            // summary id, or removed when there is none. An unlisted id redraws the whole list.
            if (2 == event) {
                QPackage qPackage = mAdapter.getItem(qPackageId);
                if (qPackage != null) {
                    String qCaseId = qPackage.getSummary().getId();
                    List<QPackage> candidates = QcmMaker.reader().listById(qCaseId);
                    if (candidates.size() > 0) {
                        invalidMediaResource(qPackage);
                        int index = mAdapter.indexOf(qPackage);
                        mAdapter.setItem(index, candidates.get(0));
                    } else {
                        mAdapter.remove(qPackageId);
                        invalidMediaResource(qPackage);
                    }
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (5 == event) {
                // Event 5: a listed file is re-synced, its icons are dropped and its row is
                // redrawn.
                int index = mAdapter.getItemIndex(qPackageId);
                if (index >= 0) {
                    QcmFile qcmFile = mAdapter.getItem(index, QcmFile.class);
                    qcmFile.sync();
                    invalidMediaResource(qcmFile);
                    mAdapter.notifyItemChanged(index);
                }
            } else {
                final Filter filter = getFilter();
                try {
                    // Event 4: a listed file's row is redrawn. An unlisted file is read and put at
                    // the top, silently followed by re-filtering when the filter rejects it, or
                    // with notification otherwise.
                    if (4 == event) {

                        int index = mAdapter.getItemIndex(qPackageId);
                        if (index >= 0) {
                            mAdapter.notifyItemChanged(index);
                        } else {

                            QcmFile file = system.read(qPackageId);

                            if (getFilter() != null && !getFilter().apply(file)) {
                                mAdapter.addItem(0, file, false);
                                apply(null);
                            } else {
                                // Add the file at the top of the list
                                mAdapter.addItem(0, file);
                            }
                        }

                    } else if (3 == event) {
                        // Event 3: a listed file is synced and moved to the top, while an unlisted
                        // one is read and merged by summary id.
                        QcmFile file;
                        int index = mAdapter.getItemIndex(qPackageId);

                        if (index >= 0) {


                            file = mAdapter.getItem(index, QcmFile.class);
                            file.sync();

                            // A file the filter now rejects triggers re-filtering and an early
                            // return, which skips the invalidate at the end.
                            if (!filter.apply(file)) {
                                apply(null);
                                return;
                            }
                            if (index > 0) {
                                // Move the file to the top of the list
                                mAdapter.getItems().add(0, mAdapter.getItems().remove(index));
                                // The move notice matches the remove-and-insert just made on the
                                // backing list.
                                mAdapter.notifyItemMoved(index, 0);
                            }


                        } else {

                            file = system.read(qPackageId);

                            // The first file of an empty list is added directly, and the return
                            // skips the invalidate below.
                            if (mAdapter.isEmpty()) {
                                mAdapter.addItem(file);
                                return;
                            }

                            // Lists the ids of every package sharing this summary id. The first of
                            // them already listed is replaced in place by the new file, and the
                            // handler returns.
                            List<String> duplicates = QcmMaker.reader().getQpUriListByQId(file.getSummary().getId());

                            for (String id : duplicates) {
                                index = mAdapter.getItemIndex(id);
                                if (index >= 0) {
                                    mAdapter.setItem(index, file);
                                    return;
                                }

                                if (id != null && id.equals(qPackageId)) {

                                    if (index >= 0) {
                                        mAdapter.getItems().remove(index);
                                        mAdapter.getItems().add(0, file);
                                        if (index > 0) {
                                            // Move the file to the top of the list
                                            Collections.swap(mAdapter.getItems(), index, 0);
                                            mAdapter.notifyItemMoved(index, 0);
                                        }

                                        return;
                                    }


                                } else {
                                    if (index >= 0) {
                                        mAdapter.getItems().remove(index);
                                        mAdapter.notifyItemRemoved(index);
                                        mAdapter.addItem(0, file);
                                    }
                                }
                            }
                            // When no listed duplicate was found, the file goes to the top only if
                            // the filter accepts it.
                            if (filter.apply(file))
                                mAdapter.addItem(0, file);


                        }
                        // Drops the file's cached icons and the reader's entry, so views rebind
                        // with fresh data.
                        invalidate(file);
                    }

                } catch (Exception e) {
                    // Failures while reading or merging a file are only printed, and the list
                    // keeps its prior state.
                    e.printStackTrace();
                }

            }


        }
    };

    /**
     * Shows a badge with the number of packages sharing a summary id, and only when there is more
     * than one; for example three copies show "3". Tapping the badge opens QcmFileActivity for the
     * package. Items without a summary id leave the badge as it was.
     */
    private QPackageAdapter.ViewHolderBindInterceptor itemBadgeViewHolderBindInterceptor = new QPackageAdapter.ViewHolderBindInterceptor() {
        @Override
        public boolean onInterceptViewHolderBinding(final QPackageAdapter.QPackageViewHolder holder, int position, final QPackage qPackage) {

            if (qPackage != null && qPackage.getSummary() != null && !TextUtils.isEmpty(qPackage.getSummary().getId())) {
                int count = QcmMaker.reader().countById(qPackage.getSummary().getId());


                if (holder.viewItemCount != null) {

                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            QcmFileActivity.start(getActivity(), qPackage);
                        }
                    };

                    holder.viewItemCount.setOnClickListener(onClickListener);

                    boolean visible = count > 1;

                    holder.viewItemCount.setVisibility(visible ? View.VISIBLE : View.GONE);

                    if (holder.textViewItemCount != null) {
                        holder.textViewItemCount.setText("" + count);
                    }
                }
            }

            return false;
        }
    };

    @Override
    public void requestFocus() {
        // Marks the page focused, logs the saved check state (checked by default, logged as 0) and
        // points at the play-mode icon when there are items.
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
        // Resetting the counter means a global scan offer needs two new fetches after focus
        // returns.
        focused = false;
        successiveFetch = 0;
        if (snackbarGlobalScan != null)
            snackbarGlobalScan.dismiss();
        if (cancelFetchSnackBar != null)
            cancelFetchSnackBar.dismiss();
    }

    @Override
    protected boolean cancelUpdate() {
        // Returns true only when a process exists and its cancel call reports true.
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
    public QPackage getItem(int index) {
        return mAdapter != null ? mAdapter.getItem(index) : null;
    }

    @Override
    public void scroll(int arg, int index) {
        // Only the index is used; arg is ignored.
        if (recyclerView != null) {
            recyclerView.smoothScrollToPosition(index);
        }
    }

    public QPackagePlaySettingsManager.Configurator getPlaySettingConfigurator() {
        // Every configurator lookup in this page uses the same key as the adapter, explore and
        // play calls.
        return QPackagePlaySettingsManager.use("play_settings_configurator_storage_latest");
    }

    public void notifyPendingContent() {
        if (isDetached()) return;

        // Posts the hide through the handler, and detachment is checked again when the runnable
        // runs.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!isDetached() && layoutEmptySpace != null) {
                    layoutEmptySpace.setVisibility(View.GONE);
                }
            }
        });
    }

    private boolean isModeContain(int mode, int what) {
        // True only when every bit of what is set. For example, isModeContain(38, 6) is true while
        // isModeContain(38, 18) is false.
        return (mode & what) == what;
    }

}
