/*
 * Shows the user's own quiz projects in a three-column grid and keeps that grid in step with the
 * editor's package events. Attaching the page creates the icon loader and registers the event
 * listener. View creation builds or reuses the adapter, and starting the page loads the editor's
 * project list, wrapped with the current filter, whenever the adapter is empty. Item clicks open a
 * viewer, and each card's popup menu routes to play, share, delete, build, rename, copy or edit
 * actions. Editor events then remove, refresh or insert single items and clear their cached icon
 * bitmaps, and detaching unregisters the listener.
 */
package com.solrozo.qcm.pages;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.QContentHandler;
import com.android.quasatro.core.interfaces.AutoUpdatable;
import com.android.quasatro.core.interfaces.Callback;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.android.quasatro.core.interfaces.ContentSummaryHolder;
import com.android.quasatro.core.interfaces.Focusable;
import com.android.quasatro.core.interfaces.ItemHolder;
import com.android.quasatro.core.interfaces.TitleHolder;
import com.android.qmaker.core.uis.utils.RecyclerClickListener;
import com.android.qmaker.core.uis.utils.SearchHelper;
import com.android.qmaker.core.utils.QPImageLoader;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.adapters.QProjectAdapter;
import com.solrozo.qcm.dialogs.CopyProjectDialog;
import com.solrozo.qcm.dialogs.DeleteProjectDialog;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.ErrorTraceDialog;
import com.solrozo.qcm.dialogs.ExportProjectDialog;
import com.solrozo.qcm.dialogs.RenameProjectDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.QPSearchHandler;
import com.solrozo.qcm.utils.QPackagePLayer;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import istat.android.base.interfaces.Filter;
import istat.android.base.interfaces.Filterable;
import istat.android.base.tools.TextUtils;
import istat.android.base.utils.FilterableArrayList;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.PayLoad;

import java.util.List;

public class ProjectQcmPage extends QPackageContentPage implements TitleHolder, QProjectAdapter.ItemEventListener, AutoUpdatable, ContentSummaryHolder, Filterable<QPackage>, Focusable, ItemHolder<QPackage> {

    public static final String TAG = "projectPage";
    private QPImageLoader imageLoader;

    public static ProjectQcmPage newPage() {
        return new ProjectQcmPage();
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The options menu is enabled so that onPrepareOptionsMenu gets called and can wire up the
        // search action.
        setContentView(R.layout.content_page_creation);
        setHasOptionsMenu(true);


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setTitle(getContext().getString(R.string.txt_my_creation));
        recyclerView = findViewById(R.id.recycleView);

        // True when the RecyclerView has no adapter yet. In that case a new adapter, layout
        // manager, animator and touch listener are installed; otherwise the existing adapter is
        // reused.
        final boolean adapterCreated = recyclerView.getAdapter() == null;
        if (adapterCreated) {
            mAdapter = new QProjectAdapter();
            mAdapter.setEmptyIconResource(0);
            // imageLoader is set in onAttach, which runs before onViewCreated, so it is already
            // built here.
            mAdapter.setImageLoader(imageLoader);
            final GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(manager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(mAdapter);
            recyclerView.addOnItemTouchListener(createOnItemClickListener());
        } else
            mAdapter = (QProjectAdapter) recyclerView.getAdapter();

        // The listener is set on both paths so that a reused adapter reports to this page
        // instance.
        mAdapter.setItemEventListener(this);

        // The data observer is registered only with a fresh adapter, so a reused adapter does not
        // collect a second observer.
        if (adapterCreated)
            mAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (mAdapter.isEmpty())
                    notifyEmptyContent(R.drawable.empty_docs, R.string.empty_project_qcm);
                else
                    notifyHasContent(mAdapter.getItems());
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                // Any insertion means the list is non-empty, so no emptiness check is needed here.
                notifyHasContent(mAdapter.getItems());
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                // Removals only switch to the empty state; when items remain, the content view is
                // already showing.
                if (mAdapter.isEmpty())
                    notifyEmptyContent();

            }
        });
    }

    @Override
    protected void notifyEmptyContent() {
        // Supplies this page's own empty-state drawable and message to the superclass's
        // empty-state display.
        notifyEmptyContent(R.drawable.empty_docs, R.string.empty_project_qcm);
    }

    private RecyclerView.OnItemTouchListener createOnItemClickListener() {

        return new RecyclerClickListener(recyclerView) {
            @Override
            protected void onClick(View view, int index) {

            }

            @Override
            protected void onLongClick(View view, int index) {

            }
        };
    }

    @Override
    public void onStart() {
        super.onStart();
        // Data is fetched only when the adapter exists and holds nothing, so returning to the page
        // keeps the loaded list and its position.
        if (mAdapter != null && mAdapter.isEmpty())
            fetchData();
    }

    private void fetchData() {
        // The raw list from the editor is wrapped in a FilterableArrayList together with the
        // page's current filter. getContentSummary and apply later depend on the adapter's items
        // being of that type.
        final List content = QcmMaker.editor().list();

        final Filter<QPackage> filter = getFilter();

        final FilterableArrayList<QPackage> arrayList = new FilterableArrayList<>(content, filter);

        getAdapter().setItems((List) arrayList);
    }

    public QProjectAdapter getAdapter() {
        // Falls back to the RecyclerView's adapter while the field is still unset.
        return mAdapter == null ? (QProjectAdapter) recyclerView.getAdapter() : mAdapter;
    }

    @Override
    public void onItemMenuClicked(View view, final QProject project, int index) {
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.menu_popup_qproject);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (item.getItemId() == R.id.action_play)
                    playQuestionnaire(project);
                else if (item.getItemId() == R.id.action_share)
                    startShare(project);
                else if (item.getItemId() == R.id.action_delete)
                    deleteProject(project);
                else if (item.getItemId() == R.id.action_build)
                    buildProject(project);
                else if (item.getItemId() == R.id.action_rename)
                    renameProject(project);
                else if (item.getItemId() == R.id.action_make_copy)
                    copyProject(project);
                else if (item.getItemId() == R.id.action_edit)
                    editProject(project);
                return false;
            }
        });

    }

    @Override
    protected void startShare(final QPackage qpackage) {

        // Sharing goes ahead at once when a user is registered. Otherwise the caution dialog is
        // requested: if it reports that it was not shown, sharing proceeds directly; if it is
        // shown, sharing happens only after the positive button.
        if (QcmMaker.hasRegisteredUser() || !DialogFactory.showShareAuthorNotDefinedCautionDialog(getActivity(), new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer event) {
                if (event == DialogInterface.BUTTON_POSITIVE) {
                    proceedShare(qpackage);
                }
            }
        }))
            proceedShare(qpackage);
    }

    protected void proceedShare(QPackage qpackage) {
        super.startShare(qpackage, new Callback<QPackage>() {
            @Override
            public void onSuccess(QPackage object) {

            }

            @Override
            public void onError(Throwable e) {
                final FragmentActivity activity = getActivity();

                // An error dialog is shown only while the fragment is attached and still has an
                // activity. The package is cast to QProject for that dialog.
                if (!isDetached() && activity != null) {
                    ErrorTraceDialog.showQProjectErrorDialog(activity, R.drawable.ic_action_white_share, getString(R.string.title_error_sharing), (QProject) qpackage, e, true);
                }
            }

            @Override
            public void onComplete(boolean success) {

            }
        });
    }


    private void editProject(QProject project) {
        QcmMaker.getInstance()
                .newEditorLauncher()
                .setQPackage(project)
                .start(getActivity());
        // Edits are logged to analytics under this page's TAG after the editor launch is started.
        analytics.logQuestionEdition(TAG, project);
    }


    private void deleteProject(QProject project) {
        DeleteProjectDialog.show(getActivity(), project, new CompletionStateListener() {
            @Override
            public void onComplete(Boolean success) {
                // A successful delete reloads the whole list from the editor through update().
                if (success)
                    update();
            }
        });
    }

    private void buildProject(QProject project) {
        ExportProjectDialog
                .show(getActivity(), project, new CompletionStateListener() {
                    @Override
                    public void onComplete(Boolean success) {

                    }
                })
                .setVerboseEnable(false);
    }

    private void renameProject(QProject project) {
        RenameProjectDialog.show(getActivity(), project, new RenameProjectDialog.ProjectRenameCallback() {
            @Override
            public void onProjectRenamed(QProject qProject) {

            }

            @Override
            public void onRenameError(Throwable e) {

            }
        });
    }

    private void copyProject(QProject project) {

        CopyProjectDialog.show(getActivity(), project, new CopyProjectDialog.ProjectCopyCallback() {
            @Override
            public void onProjectCopied(QProject copiedProject) {

            }

            @Override
            public void onCopyError(Throwable e) {

            }
        });
    }

    private void openQuestionnaire(QProject project) {


        // Launches the viewer activity in place of the default editor that editProject opens.
        QcmMaker.getInstance()
                .newEditorLauncher()
                .setEditorClass(ProjectViewerActivity.class)
                .setQPackage(project)
                .start(getActivity());
    }


    private void playQuestionnaire(final QProject project) {

        // A project with zero questions gets a caution dialog instead of the player.
        if (project.getQuestionCount() == 0)
            DialogFactory.showQProjectCautionEmptyQuestion(getActivity(), project, TAG);
        else
            QPackagePLayer.play(getContext(), project, TAG, "play_settings_configurator_editor");


    }

    @Override
    public void onItemClicked(View view, QProject project, int index) {
        openQuestionnaire(project);
    }

    /**
     * Package-private fields set in onViewCreated; most other methods check mAdapter for null
     * because editor events and lifecycle calls can arrive before the view exists.
     */
    RecyclerView recyclerView;
    QProjectAdapter mAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        imageLoader = QcmMaker.editor().newQPackageImageLoader();
        // Converts the block height from pixels to density-independent units before it is used as
        // the image quality. For example, a 120 px dimension at density 2.0 gives 60.
        int dip = (int) (getResources().getDimensionPixelSize(R.dimen.qpackage_item_block_height) / getResources().getDisplayMetrics().density);
        imageLoader.getImageLoader().setImageQuality(dip);

        // The listener is registered here and removed in onDetach, so events reach the page only
        // while it is attached.
        QcmMaker.editor().registerQpackageEventListener(editorQpackageEventListener, 0);
    }

    @Override
    public void onDetach() {
        QcmMaker.editor().unRegisterQpackageEventListener(editorQpackageEventListener);
        super.onDetach();
    }

    /**
     * Each event handler looks items up by package id in the adapter. After a matched item is
     * synced, or a new item is added, its cached icon is dropped so that the card reloads the
     * image instead of showing the old bitmap.
     */
    private QContentHandler.QpackageEventListener editorQpackageEventListener = new QContentHandler.QpackageEventListener() {

        // type is the editor's event code for the package identified by id
        @Override
        public void onEvent(QSystem system, int type, String id, PayLoad payload) {
            // Events that arrive before the adapter exists are ignored. The list is fetched fresh
            // in onStart anyway.
            if (mAdapter == null)
                return;
            // Type 2 removes the item by id. A cache entry is cleared only when the removed object
            // is a QProject, so an id that is not in the list does nothing further.
            if (2 == type) {
                QPackage qPackage = mAdapter.remove(id);
                if (qPackage instanceof QProject)
                    clearImageCache((QProject) qPackage);
            } else if (5 == type) {
                int index = mAdapter.getItemIndex(id);
                if (index >= 0) {
                    QProject qProject = mAdapter.getItem(index);
                    qProject.sync();
                    clearImageCache(qProject);
                    mAdapter.notifyItemChanged(index);
                }
            } else  try {
                if (4 == type) {
                    QProject project = (QProject) system.edit(id, QcmMaker.getCurrentAuthor());
                    // When the active filter rejects the new project, it is added at position 0
                    // with false as the third argument. Then apply(null) passes a null filter to
                    // the superclass and the list and notifies a full data change.
                    if (getFilter() != null && !getFilter().apply(project)) {
                        mAdapter.addItem(0, project, false);
                        apply(null);
                    } else
                        mAdapter.addItem(0, project);
                } else if (3 == type) {
                    int index = mAdapter.getItemIndex(id);
                    if (index >= 0) {
                        QProject qProject = mAdapter.getItem(index);
                        qProject.sync();
                        clearImageCache(qProject);
                        mAdapter.notifyItemChanged(index);
                    } else {
                        QProject project = (QProject) system.edit(id, QcmMaker.getCurrentAuthor());
                        clearImageCache(project);
                        mAdapter.addItem(0, project);
                    }

                }
            }catch (Exception e){e.printStackTrace();}
        }
    };


    @Override
    public boolean update(Object... args) {
        // Any arguments are ignored. The list is always reloaded and true is returned.
        fetchData();

        return true;
    }

    public void refresh() {
        // Redraws every bound item without reloading the data from the editor.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);


        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            // Suggestions come from the editor's search, not from the adapter, so they can include
            // projects that the current filter hides.
            SearchHelper.makeAlive((SearchView) searchItem.getActionView(), new QPSearchHandler(getActivity()) {
                @Override
                protected boolean onSuggestionClick(QPackage qPackage, int position) {
                    ProjectViewerActivity.start(ProjectQcmPage.this.getActivity(), qPackage);
                    // The search view is collapsed after the viewer starts, so the page returns to
                    // its unsearched state.
                    searchItem.collapseActionView();
                    return false;
                }

                @Override
                protected List<QPackage> onSearch(String query) {

                    return QcmMaker.editor().search(query);
                }
            });
        }

    }

    @Override
    public QContentHandler.ContentSummary getContentSummary() {

        // When the adapter holds a FilterableArrayList, the summary is built from its full content
        // and so counts items hidden by the filter. Otherwise the editor's own summary is used.
        if (mAdapter != null && mAdapter.getItems() instanceof FilterableArrayList)
            return QContentHandler.ContentSummary.from(((FilterableArrayList) mAdapter.getItems()).getFullContent());
        else
            return QcmMaker.editor().getContentSummary();

    }


    @Override
    public void apply(Filter<QPackage> filter) {
        super.apply(filter);
        // The filter is pushed into the adapter's list only when that list supports filtering, and
        // a full data change is then notified. The superclass still receives the filter even when
        // the adapter is null.
        if (mAdapter != null && mAdapter.getItems() instanceof Filterable) {
            ((Filterable<QPackage>) mAdapter.getItems()).apply(filter);
            getAdapter().notifyDataSetChanged();
        }


    }

    private void clearImageCache(QProject qProject) {
        if (imageLoader != null && qProject != null) {
            ImageLoader loader = imageLoader.getImageLoader();
            // A cache entry exists only for projects that have an icon. Its key is the icon
            // entry's URI string, which is what gets removed from the loader's memory cache.
            if (!TextUtils.isEmpty(qProject.getIconUri())) {

                String cacheKey = qProject.getResource().getIconEntry().getUriString();
                Bitmap bitmap = loader.getMemoryCache().remove(cacheKey);
                Log.d("onEditorEvent", "bitmap:removed" + bitmap);

            }
        }
    }

    private void clearImageCache(String cacheKey) {
        // Clears by raw key; null or empty keys and a missing loader are skipped.
        if (imageLoader != null && !TextUtils.isEmpty(cacheKey)) {
            ImageLoader loader = imageLoader.getImageLoader();
            Bitmap bitmap = loader.getMemoryCache().remove(cacheKey);
            Log.d("onEditorEvent", "bitmap:removed" + bitmap);

        }
    }

    boolean focused = false;

    @Override
    public void requestFocus() {
        // The flag is set even when no analytics event is logged; logging needs both an adapter
        // and an analytics instance.
        focused = true;
        if (mAdapter != null && analytics != null) {
            analytics.logPageRequestFocus(getActivity(), this, TAG);

        }

    }

    @Override
    public void clearFocus() {
        this.focused = false;
    }

    @Override
    public boolean hasFocus() {
        return focused;
    }

    @Override
    public int getItemCount() {
        // Returns 0 before the view is created rather than failing.
        return mAdapter != null ? mAdapter.getItemCount() : 0;
    }

    @Override
    public QPackage getItem(int index) {
        // Returns null instead of throwing when no adapter exists yet.
        return mAdapter != null ? mAdapter.getItem(index) : null;
    }
}
