/*
 * Deprecated grid page that lists the user's projects three to a row, with search, per-item popup
 * actions and a status panel for the empty state. The adapter is filled from the app directory
 * engine's project list, filtered by the current predicate, when the page starts with an empty
 * list or when projects change. Between onAttach and onDetach, a listener added at index 0 of the
 * engine's listeners keeps the adapter in step with engine events: it removes, inserts, replaces
 * or redraws single items and evicts stale icon bitmaps from the memory cache. Sharing passes an
 * author check and a storage permission check before the inherited openPackage runs.
 */
package app.zalmerel;

import app.callbacks.BooleanCallback;
import app.callback.Callback2;
import app.callbacks.ContentPage;
import common.ExerciseClickListener;
import app.callbacks.LoadListener;
import app.callbacks.Resumable;

import app.core.QEngine;
import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialogs.FileDialogBase;
import app.dialogs.InfoDialog;
import app.dialogs.NewQcmDialog;
import app.dialogs.ProjectSaveDialog;
import app.dialogs.QcmDialogs;
import app.dialogs.QcmExportDialog;
import app.dialogs.RenameDialog2;
import app.events2.Arguments;
import app.events2.FilterableArrayList;
import app.events2.ImageLoader;
import app.filter.ContentItem;
import functions.Predicate;
import app.resid.BoolIds;
import app.resid.DrawableIds;
import app.resid.Icons;
import app.resid.MenuIds;
import app.resid.StringIds;
import app.resid.Texts;
import ui.decor.RecyclerItemClickListener;
import ui.decor.SearchViewHelper;
import app.util.PermissionUtils;
import app.util.PictureCache;
import app.util2.StringUtils;
import ui.lists.ProjectAdapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.QuasatroViewUtils;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.PackagePlayer;
import com.solrozo.qcm.utils.PackageTitleAdapter;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;

import java.util.List;

/**
 * The fragment itself implements the adapter-action and page interfaces, so adapter, menu and
 * pager callbacks all land here.
 */
@Deprecated
public class ProjectListFragment extends RecentPackageFragment implements ProjectAdapter.OnProjectActionListener, Resumable, ContentItem, ExerciseClickListener, ContentPage {


    /**
     * Either created in onViewCreated or taken from the RecyclerView when it already has one; null
     * before the view exists.
     */
    ProjectAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Picture cache from the app directory engine, set in onAttach; thumbnail loading and icon
     * eviction go through its image loader.
     */
    private PictureCache engine;

    /**
     * Dispatches on the event code in what; events that arrive before the adapter exists are
     * dropped.
     */
    private QEngine.EngineListener systemListener = new QEngine.EngineListener() {
        @Override
        public void onEvent2(QSystem system, int what, String uri, Arguments arguments) {


            if (adapter == null) {
                return;
            }
            // Removes the item for uri and evicts its cached icon when the removed item is a
            // project.
            if (2 == what) {

                QPackage qProject = adapter.removeProjectByUri(uri);
                if (qProject instanceof QProject) {
                    refreshProjectIcon((QProject) qProject);
                }

            } else if (5 == what) {

                // Handles only an item that is already listed: syncs it with false and redraws its
                // position. An unknown uri is ignored.
                int position = adapter.indexOfUri(uri);
                if (position >= 0) {
                    QProject qProject = (QProject) adapter.getItem(position);
                    Quasatro.syncAsync(qProject, false);
                    refreshProjectIcon(qProject);
                    adapter.notifyItemChanged(position);
                }

            } else {
                try {
                    // Reads the project through system.readProject and puts it at the top. If the
                    // active filter rejects it, it is inserted with false and the filter is then
                    // cleared through setFilter(null).
                    if (4 == what) {
                        QProject qProject = system.readProject(uri, QuasatroApp.getAuthor());
                        if (getFilter() == null || getFilter().apply(qProject)) {
                            adapter.insertItem(0, qProject);
                        } else {
                            adapter.insertItem(0, qProject, false);
                            setFilter(null);
                        }

                    } else if (3 == what) {

                        // When uri is already listed, the item is synced with true and redrawn in
                        // place.
                        int index = adapter.indexOfUri(uri);

                        if (index >= 0) {
                            QProject qProject = (QProject) adapter.getItem(index);
                            Quasatro.syncAsync(qProject, true);
                            refreshProjectIcon(qProject);

                            adapter.notifyItemChanged(index);

                        } else {
                            // Otherwise, a second argument, when present and non-empty, is looked
                            // up as an earlier uri; a match is replaced by the newly read project,
                            // and with no match the project is inserted at the top.
                            if (arguments.length() >= 2) {
                                String oldUri = arguments.getStringVariable(1);
                                if (!TextUtils.isEmpty(oldUri)) {
                                    index = adapter.indexOfUri(oldUri);
                                }
                            }

                            QProject qProject = system.readProject(uri, QuasatroApp.getAuthor());
                            refreshProjectIcon(qProject);

                            if (index < 0) {
                                adapter.insertItem(0, qProject);
                            } else {
                                adapter.setItem(index, qProject);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

    };

    private void sendProject(QProject qPackage) {

        QcmExportDialog.newInstance(getActivity(), qPackage, new BooleanCallback<Boolean>() {
            @Override
            public void onComplete(Boolean result) {

            }
        }).setShowSuccessMessage(false);
    }


    /**
     * Removes the project's icon bitmap from the loader's memory cache so that the next bind
     * reloads it. Does nothing without a cache, a project or an icon uri. The cache key is the
     * icon entry's uri string; getIconUri is only tested for emptiness.
     */
    private void refreshProjectIcon(QProject project) {
        if (engine == null || project == null) return;
        ImageLoader mLoader = engine.getImageLoader();

        if (!StringUtils.isEmpty(project.getIconUri())) {
            String iconUri = project.getResource().getIconEntry().getUriString();
            Bitmap b = mLoader.getMemoryCache().remove(iconUri);
            Log.d("onEditorEvent", "bitmap:removed" + b);
        }
    }

    private void exportProjectFile(final QProject qPackage) {

        NewQcmDialog.newInstance(getActivity(), qPackage, new FileDialogBase.ResultListener2() {
            @Override
            public void onSuccess(QcmFile result, String path, boolean clearArtifacts) {

            }

            @Override
            public void onFailure(Throwable err) {

            }
        });

    }

    private RecyclerView.OnItemTouchListener createItemTouchListener() {
        return new RecyclerItemClickListener(recyclerView) {
            @Override
            protected void onItemClick(View view, int position) {

            }

            @Override
            protected void onItemLongClick(View view, int position) {

            }
        };
    }


    /**
     * The whole list is rebuilt only when the dialog reports true.
     */
    private void deleteProject(final QProject qProject) {

        ProjectSaveDialog.newInstance(getActivity(), qProject, new BooleanCallback<Boolean>() {
            @Override
            public void onComplete(Boolean result) {
                if (result) {
                    onProjectsChanged();
                }
            }
        });
    }

    private void openProjectEditor(final QProject qProject) {
        QcmMaker.createEditorBuilder().setPackage(qProject).start(getActivity());
        // The edit is logged under projectPage after the editor has started.
        recentStore.logQProjectEdition("projectPage", qProject);
    }

    /**
     * Wraps the engine's full project list in a FilterableArrayList with the current filter and
     * gives it to the adapter; a null filter is passed on as it is.
     */
    private void updateAdapterData() {

        List projects = QuasatroApp.getAppDirEngine().getProjects();
        Predicate filter = getFilter();
        FilterableArrayList filteredProjects = new FilterableArrayList(projects, filter);
        getAdapter2().setItems(filteredProjects);
    }

    public static ProjectListFragment newInstance() {
        return new ProjectListFragment();
    }

    private void openProjectViewer(QProject qProject) {
        QcmMaker.createEditorBuilder().setActivityClass(ProjectViewerActivity.class).setPackage(qProject).start(getActivity());
    }

    /**
     * A project with no questions opens the share dialog instead of the player.
     */
    private void startPlay(QProject qProject) {
        if (qProject.getQuestionCount() == 0) {
            QcmDialogs.createShareDialog(getActivity(), qProject, "projectPage");
        } else {
            PackagePlayer.playWithMode(getContext(), qProject, "projectPage", "play_settings_configurator_editor");
        }
    }

    private void prepareProjectFile(QProject qPackage) {
        RenameDialog2.newInstance(getActivity(), qPackage, new RenameDialog2.RenameListener() {
            @Override
            public void onRenamed(QcmFile qcmFile) {

            }

            @Override
            public void onError(Throwable err) {

            }
        });

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The search action is optional. When it is present, results come from the engine's
        // search, and picking one opens the project viewer and collapses the search view.
        final MenuItem mnuSearch = menu.findItem(StringIds.action_search);
        if (mnuSearch != null) {
            final SearchView searchView = (SearchView) mnuSearch.getActionView();
            SearchViewHelper.setupWithCallbacks(searchView, new PackageTitleAdapter(getActivity()) {

                @Override
                protected List loadResults(String queryText) {
                    return QuasatroApp.getAppDirEngine().search(queryText);
                }

                @Override
                protected boolean applyResult(Object result, int position) {
                    return onPackageSelected((QPackage) result, position);
                }

                protected boolean onPackageSelected(QPackage qPackage, int position) {
                    QcmMaker.createEditorBuilder().setActivityClass(ProjectViewerActivity.class).setPackage(qPackage).start(ProjectListFragment.this.getActivity());
                    mnuSearch.collapseActionView();
                    return false;
                }
            });
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Only an empty adapter is reloaded, so coming back to the page keeps the items already
        // shown.
        if (adapter != null
                && adapter.isEmpty()) {
            updateAdapterData();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle(getContext().getString(Texts.liste_projets_title));
        recyclerView = (RecyclerView) findView(StringIds.rv);

        // An adapter the RecyclerView already holds is reused rather than replaced.
        if (recyclerView.getAdapter() == null) {
            adapter = new ProjectAdapter();
            adapter.setPlaceholderRes(0);
            // engine is already set, because onAttach runs before onViewCreated.
            adapter.setImageLoader(engine);
            GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 3);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);
            recyclerView.addOnItemTouchListener(createItemTouchListener());
        } else {
            adapter = (ProjectAdapter) recyclerView.getAdapter();
        }

        adapter.setListener(this);
        // The observer keeps the status panel in step with the data: a full change shows or hides
        // the empty message, an insertion hides it, and a removal that empties the list shows it.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter.isEmpty()) {
                    showMessageResource(Icons.empty_list, Texts.empty_project_list);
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
                    showEmptyMessage();
                }
            }
        });
    }


    @Override
    public void onProjectClick(View view, QProject qPackage, int position) {
        // Clicks on the view are disabled temporarily, with 2000 as the period, so a quick second
        // tap doesn't open the viewer again.
        QuasatroViewUtils.disableClickTemporarily(view, 2000);
        openProjectViewer(qPackage);
    }


    @Override
    public void setFilter(Predicate predicate) {
        super.setFilter(predicate);

        // The predicate reaches the list only when the adapter's items implement ContentItem, and
        // the whole adapter is then redrawn.
        if (adapter != null && adapter.getItems() instanceof ContentItem) {
            ((ContentItem) adapter.getItems()).setFilter(predicate);
            getAdapter2().notifyDataSetChanged();
        }
    }

    @Override
    protected void openPackageWithoutCallback(final QPackage qPackage) {
        // With no signed-in user, confirmShareNoAuthor decides what happens. If it returns true,
        // the share waits for the dialog and goes on only on the positive button; if it returns
        // false, the share goes ahead at once.
        if (!QuasatroApp.hasUser() && QcmDialogs.confirmShareNoAuthor(getActivity(), new Callback2<Integer>() {
            @Override
            public void onComplete(Integer result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    openPackageChecked(qPackage);
                }
            }
        })) {
            return;
        }
        openPackageChecked(qPackage);

    }

    @Override
    public boolean isReady() {
        // Ready while there is no adapter or nothing is listed.
        return adapter == null || adapter.isEmpty();
    }

    @Override
    public QPackage getItem(int position) {
        return adapter != null ? (QPackage) adapter.getItem(position) : null;
    }

    @Override
    public int getCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        engine = QuasatroApp.getAppDirEngine().getPictureCache();


        // Divides the thumbnail size in pixels by the screen density before handing it to the
        // loader. For example, 144 px at density 3.0 gives 48; the cast drops any fraction.
        int thumbSize = (int) (getResources().getDimensionPixelSize(DrawableIds.thumbnail_size)
                / getResources().getDisplayMetrics().density);
        engine.getImageLoader().setImageSize(thumbSize);

        // Paired with removeListener in onDetach.
        QuasatroApp.getAppDirEngine().addEventListenerAt(systemListener, 0);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(MenuIds.fragment_project_list);
        setHasOptionsMenu(true);

        // Shares started from this page run with forceUpdate set to true.
        setForceUpdate(true);
    }

    @Override
    public void onProjectMenuClick(final View view, final QProject project, int position) {

        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(BoolIds.project_item_menu);


        popupMenu.show();

        // The listener is set after show(), but both happen in this call, so it is in place before
        // any item can be tapped.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == StringIds.action_play) {
                    startPlay(project);
                } else if (item.getItemId() == StringIds.action_share) {
                    openPackageWithoutCallback(project);
                } else if (item.getItemId() == StringIds.action_delete) {
                    deleteProject(project);
                } else if (item.getItemId() == StringIds.action_send) {
                    sendProject(project);
                } else if (item.getItemId() == StringIds.action_rename) {
                    prepareProjectFile(project);
                } else if (item.getItemId() == StringIds.action_export) {
                    exportProjectFile(project);
                } else if (item.getItemId() == StringIds.action_edit) {
                    openProjectEditor(project);
                } else {
                    item.getItemId();
                }
                // Each branch returns false, whether or not an action ran.
                return false;
            }
        });
    }

    /**
     * When adapter is null, this needs recyclerView to be set, which happens in onViewCreated.
     */
    public ProjectAdapter getAdapter2() {
        return adapter != null ? adapter : (ProjectAdapter) recyclerView.getAdapter();
    }

    /**
     * Follows the pager's onPageResumed and onPagePaused calls, not the fragment lifecycle.
     */
    private boolean resumed = false;

    @Override
    public boolean isPageResumed() {
        return resumed;
    }

    @Override
    public void onPageResumed() {
        resumed = true;

        // The screen view is logged only once the adapter exists and recentStore is available.
        if (adapter != null && recentStore != null) {
            recentStore.logScreenView(getActivity(), this, "projectPage");
        }


    }

    @Override
    public void onDetach() {
        // Removed before super.onDetach, which pairs with the registration in onAttach, so no
        // engine event reaches this fragment after detach.
        QuasatroApp.getAppDirEngine().removeListener(systemListener);
        super.onDetach();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }


    protected void showEmptyMessage() {

        showMessageResource(Icons.empty_list, Texts.empty_project_list);
    }

    @Override
    public void onPagePaused() {
        resumed = false;

    }

    protected void openPackageChecked(final QPackage qPackage) {
        // Without storage access, a dialog is shown whose button requests the permission with code
        // 12.
        if (!PermissionUtils.hasStorageAccess(getActivity())) {
            String title = "Permission required";
            String message = "We need this permission";
            DialogHelper.buildDialog(getActivity(), Icons.permission, title,
                    message,
                    new String[]{getString(Texts.permission_button)},
                    new MessageDialog.ButtonClickListener() {
                        @Override
                        public void onClick(MessageDialog dialog, int which) {
                            PermissionUtils.requestWriteAccessDirect(ProjectListFragment.this, 12);
                        }
                    }


            );

        } else {
            // Only errors are surfaced, as an error dialog, and only when isDetached() is false and getActivity()
            // is not null.
            super.openPackage(qPackage, new LoadListener<QPackage>() {

                @Override
                public void onCompleted(boolean result) {

                }

                @Override
                public void onSuccess(QPackage result) {

                }

                @Override
                public void onError(Throwable error) {
                    FragmentActivity a = getActivity();
                    if (!isDetached() && a != null) {
                        // The package is cast to QProject for the error dialog.
                        InfoDialog.createForError(a, Icons.error, getString(Texts.share_failed), (QProject) qPackage, error, true);
                    }
                }
            });

        }

    }

    @Override
    public QEngine.SubjectCounts getSubjectCounts() {
        // When the items are a FilterableArrayList, the counts come from its getAllItems;
        // otherwise the engine's own counts are returned.
        if (adapter != null && adapter.getItems() instanceof FilterableArrayList) {
            List coll = ((FilterableArrayList) adapter.getItems()).getAllItems();
            return QEngine.SubjectCounts.fromPackages(coll);
        }

        return QuasatroApp.getAppDirEngine().getSubjectCounts();
    }

    /**
     * Rebuilds the adapter from the engine whatever arguments are passed, and returns true.
     */
    public boolean onProjectsChanged(Object... objects) {
        updateAdapterData();
        return true;
    }
}
