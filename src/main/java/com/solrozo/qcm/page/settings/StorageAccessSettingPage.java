/*
 * Settings screen for storage access: the user can grant storage permission or switch SAF mode,
 * pick the main working directory, and add or remove extra working directories shown in a
 * RecyclerView. onCreate builds the adapter, onViewCreated binds the views and click listeners,
 * and refresh redraws the request label, path labels and list from QcmMaker.getStorageConfig().
 * onClick sends clicks to the two document pickers or to requestStorageAccess, whose permission
 * callbacks write the SAF flag back to the config and refresh again. A removed directory leaves
 * the list at once, but the config only drops it when the undo snackbar closes without its action
 * being pressed. Each change to the config sets workingDirChanged, which onDetach reads.
 */
package com.solrozo.qcm.page.settings;

import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialogs.QcmDialogs;
import app.adapter.BaseListAdapter;
import app.events2.EventBus;
import res.Dimens;
import res.Drawables;
import res.Ids;
import res.Layouts;
import res.Strings;
import app.util.DocumentFileUtils;
import app.util.PermissionUtils;
import app.util.Triplet;

import fragments.ProductPageBase;

import app.callback.Callback2;
import common.Refreshable;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import ui.decor.DividerDecoration;

import java.util.List;

/**
 * Page that grants storage access, picks the main working directory and manages extra working
 * directories. Any change made here is recorded in workingDirChanged. When the page leaves, onDetach
 * publishes "storage_access_configuration_changed".
 */
public class StorageAccessSettingPage extends ProductPageBase implements View.OnClickListener, Refreshable {


    /**
     * Snackbar that offers undo for the last removal. removeLocation sets it, its dismiss callback
     * clears it to null, and onDetach dismisses it if it is still shown so that the pending
     * removal is applied.
     */
    Snackbar undoSnackbar;

    TextView workingDirText;
    TextView addDirButton;
    TextView requestAccessButton;
    TextView statusText;
    RecyclerView recyclerView;
    TextView emptyView;

    /**
     * Created in onCreate and kept for the fragment's life, so a recreated view reattaches the
     * same adapter. It holds the extra directories, minus the default working directory.
     */
    FileLocationAdapter adapter;

    // True if the working directories have changed
    boolean workingDirChanged = false;

    /**
     * The page serves the storage model of scoped storage (Android 10 and later).
     */
    public static boolean isAvailable() {
        return PermissionUtils.supportsScopedStorage();
    }

    /**
     * Shown only while SAF is enabled (see reloadLocations).
     */
    View safContainer;
    /**
     * A boxed Boolean so that null can mean "not computed yet". isScopedStorage fills it on first
     * use and caches it.
     */
    Boolean scopedStorage;

    /**
     * When PermissionUtils.isLegacyStorage is true: with the permission held, it either offers to
     * turn SAF off (SAF on) or asks for all-files access (SAF off); without the permission, it
     * requests one, showing a caution dialog first on Android 11+ when storage is scoped.
     * Otherwise only the storage unlock dialog is shown.
     */
    private void requestStorageAccess() {

        FragmentActivity activity = getActivity();
        if (PermissionUtils.isLegacyStorage(activity)) {
            if (PermissionUtils.hasStoragePermission(activity)) {
                if (QcmMaker.getStorageConfig().isSafEnabled()) {
                    Runnable applyIgnoreSaf = () -> applyIgnoreSaf(activity);
                    // The callback logs the pressed button and then disables SAF. Both caution
                    // dialogs in this method use the same key, "full_storage_access_caution".
                    MessageDialog dialog = DialogHelper.showCheckableDialog(false, "full_storage_access_caution",
                            activity, Drawables.ic_warning, activity.getString(Strings.storage_caution_title),
                            activity.getString(Strings.storage_caution_message),
                            activity.getString(Strings.do_not_show_again),
                            new String[]{
                                    activity.getString(Strings.storage_caution_action),
                            },
                            result -> logIgnoreSafRequest(applyIgnoreSaf, (Integer) result)
                    );
                    // A null dialog means nothing was shown, so the action runs at once instead of
                    // waiting for a button.
                    if (dialog == null) {
                        applyIgnoreSaf.run();
                    } else {
                        dialog.setMessageTextSize(getResources().getDimension(Dimens.message_text_size))
                                .setLineSpacing(1f, 1.1f).setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
                                .setForceStackButtons(true);
                        // Logged only when the dialog was actually shown. The button choice is
                        // logged later by logIgnoreSafRequest.
                        QcmMaker.getAnalytics().logEvent("request_ignore_saf_4");
                    }
                } else {
                    // The granted flag is written to setSafEnabled unchanged, so a true result
                    // turns SAF on. refresh then redraws the label and the list.
                    PermissionUtils.requestAllFilesAccessWithCallback(getActivity(), 34, new Callback2() {
                        public void onResult(Boolean o) {
                            QcmMaker.getAnalytics().logEvent("opt_in_saf_" + o + "_" + Build.VERSION.SDK_INT);
                            QcmMaker.getStorageConfig().setSafEnabled(o);
                            refresh();
                        }

                        @Override
                        public void onComplete(Object result) {
                            // The callback result must be a Boolean; any other type throws
                            // ClassCastException here.
                            onResult((Boolean) result);
                        }
                    });
                }
            } else {
                Runnable requestStoragePermission = this::requestStoragePermission;
                // Below Android 11 the permission is requested directly, with no caution dialog.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                    QcmMaker.getAnalytics().logEvent("request_storage_permission_1");
                    requestStoragePermission.run();
                } else {
                    if (isScopedStorage()) {
                        MessageDialog dialog = DialogHelper.showCheckableDialog(false, "full_storage_access_caution",
                                activity, Drawables.ic_warning, activity.getString(Strings.storage_caution_title),
                                activity.getString(Strings.storage_caution_message),
                                activity.getString(Strings.do_not_show_again),
                                new String[]{
                                        activity.getString(Strings.storage_caution_action),
                                },
                                result -> logStoragePermissionRequest(requestStoragePermission, (Integer) result)
                        );
                        if (dialog == null) {
                            requestStoragePermission.run();
                        } else {
                            dialog.setMessageTextSize(getResources().getDimension(Dimens.message_text_size))
                                    .setLineSpacing(1f, 1.1f).setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD)
                                    .setForceStackButtons(true);
                            QcmMaker.getAnalytics().logEvent("request_storage_permission_4");
                        }
                    } else requestStoragePermission.run();
                }
            }
        } else {
            QcmDialogs.createStorageUnlockDialog(activity);
        }

    }

    /**
     * Static, so it is shared by every instance. While it is true, canShowSafCaution returns false
     * whatever the config says.
     */
    static boolean skipSafCaution;

    /**
     * WorkspaceSettingPage uses this to decide whether to show its workspace_settings entry or its
     * main directory entry.
     */
    public static boolean canShowSafCaution() {
        return !skipSafCaution && QcmMaker.getStorageConfig().isSafAvailable();
    }

    private void applyIgnoreSaf(FragmentActivity activity) {
        // Only the toast depends on the activity still running. SAF is disabled and refresh runs
        // either way, and refresh does nothing once the view is gone.
        if (!activity.isFinishing()) {
            ToastHelper.makeToastFromResource(activity, Strings.saf_disabled,
                    Toast.LENGTH_LONG).show();
        }
        QcmMaker.getAnalytics().logEvent("apply_ignore_saf");
        QcmMaker.getStorageConfig().setSafEnabled(false);
        refresh();
    }

    /**
     * The button index is added to the event name, so a result of 2 logs "request_ignore_saf_2".
     * The request runs whatever button was pressed.
     */
    private static void logIgnoreSafRequest(Runnable request, Integer which) {
        QcmMaker.getAnalytics().logEvent("request_ignore_saf_" + which);
        request.run();
    }

    /**
     * The request goes through the fragment itself rather than the activity, with request code 34.
     */
    private void requestStoragePermission() {
        PermissionUtils.requestStorageAccessWithCallback(this, 34, new Callback2() {
            public void onResult(Boolean granted) {
                QcmMaker.getAnalytics().logEvent("grant_storage_permission_" + granted +
                        ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy()) ? "_legacy" : ""));

                // SAF follows the inverse of the grant: a grant turns SAF off and a denial turns
                // it on. A grant on Android 10+ with legacy external storage logs
                // "grant_storage_permission_true_legacy".
                QcmMaker.getStorageConfig().setSafEnabled(!granted);
                refresh();
            }

            @Override
            public void onComplete(Object result) {
                onResult((Boolean) result);
            }
        });
    }

    /**
     * Same as logIgnoreSafRequest: the button index is logged, then the permission request runs
     * unconditionally.
     */
    private static void logStoragePermissionRequest(Runnable request, Integer which) {
        QcmMaker.getAnalytics().logEvent("request_storage_permission_" + which);
        request.run();
    }

    /**
     * triplet.first holds the picked Uri. After the config is updated, the user engine is
     * invalidated and the labels and list are rebuilt, because reloadLocations filters the list
     * against the default working directory.
     */
    private void onMainWorkingDirPicked(Triplet triplet) {


        QcmMaker.getAnalytics().logEvent("main_working_dir");
        QcmMaker.getStorageConfig().setMainWorkingDir((Uri) triplet.first);
        this.workingDirChanged = true;
        QuasatroApp.getUserEngine().invalidate();
        updatePathLabels();
        reloadLocations();

    }

    private void onWorkingDirAdded(FragmentActivity activity, Triplet triplet) {

        // Only a directory whose permission was persisted is added. Any other PersistResult shows
        // a toast and changes nothing.
        if (triplet.third != PermissionUtils.PersistResult.PERSISTED) {
            ToastHelper.makeToastFromResource(activity, Strings.working_dir_not_persisted, Toast.LENGTH_LONG).show();
        } else {
            QcmMaker.getAnalytics().logEventWithSource("add_working_dir", "settings");
            this.workingDirChanged = true;
            QuasatroApp.getUserEngine().invalidate();
            adapter.addItem((Uri) triplet.first);
            setListVisible(true);
        }

    }

    /**
     * The list and the empty view are always shown one at a time, never both.
     */
    private void setListVisible(boolean visible) {
        if (visible) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    static class FileLocationViewHolder extends RecyclerView.ViewHolder {

        TextView pathText;
        TextView indexText;
        View removeButton;
        View infoButton;
        View rootView;

        public FileLocationViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            this.pathText = itemView.findViewById(Ids.path);
            this.indexText = itemView.findViewById(Ids.index);
            this.removeButton = itemView.findViewById(Ids.remove);
            this.infoButton = itemView.findViewById(Ids.info);

        }

        /**
         * The index label is 1-based: position 0 shows "1". The path comes from
         * UriHelper.getResolvedPath.
         */
        public void bind(Uri uri, int position) {

            Context context = this.pathText.getContext();
            String path = UriHelper.getResolvedPath(context, uri);
            this.pathText.setText(path);
            indexText.setText((position + 1) + "");

        }

    }

    /**
     * The clicked child view is passed along so the listener can tell the remove button from the
     * info button by its id.
     */
    public interface ItemViewClickListener {
        void onItemClick(View v, Uri uri, int position);
    }

    static class FileLocationAdapter extends BaseListAdapter {

        ItemViewClickListener itemClickListener;

        @Override
        public FileLocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View inflate = layoutInflater.inflate(Layouts.item_file_location, parent, false);
            return new FileLocationViewHolder(inflate);
        }

        public void setItemClickListener(ItemViewClickListener itemClickListener) {
            this.itemClickListener = itemClickListener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((FileLocationViewHolder) holder, position);
        }

        /**
         * Both buttons share one listener. It reads holder.getAdapterPosition() when clicked, not
         * the position bound here, so rows that have shifted since binding still report where they
         * are now.
         */
        public void bindItem(FileLocationViewHolder holder, int position) {

            Uri uri = (Uri) getItem(position);
            holder.bind(uri, position);

            final View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks are ignored until onViewCreated has set a listener.
                    if (itemClickListener != null)
                        itemClickListener.onItemClick(v, (Uri) getItem(holder.getAdapterPosition()), holder.getAdapterPosition());
                }
            };

            holder.removeButton.setOnClickListener(clickListener);
            holder.infoButton.setOnClickListener(clickListener);

        }


    }


    /**
     * The status gains the SAF suffix only while SAF is enabled. With no main directory set, the
     * path label shows the "select directory..." placeholder.
     */
    private void updatePathLabels() {
        FragmentActivity activity = getActivity();

        if (QcmMaker.getStorageConfig().isSafEnabled())
            statusText.setText(getString(Strings.storage_status) + " " + getString(Strings.storage_status_saf));
        else statusText.setText(getString(Strings.storage_status));

        Uri uri = QcmMaker.getStorageConfig().getMainWorkingDir();
        if (uri != null) {
            String path = UriHelper.getResolvedPath(activity, uri);
            workingDirText.setText(path);
        } else workingDirText.setText(getString(Strings.select_directory) + "...");

    }

    /**
     * Rebuilds the list from config.getWorkingDirs(). A null or empty config list only switches to
     * the empty view and returns before the adapter is cleared.
     */
    private void reloadLocations() {

        safContainer.setVisibility(QcmMaker.getStorageConfig().isSafEnabled() ? View.VISIBLE : View.GONE);
        List<Uri> locations = QcmMaker.getStorageConfig().getWorkingDirs();
        Uri workingDir = QcmMaker.getStorageConfig().getDefaultWorkingDir();
        if (locations == null || locations.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }

        adapter.clearItems();
        // The default working directory is left out by file identity, not by Uri equality.
        // Example: config [A, B] with default A lists only B; config [A] leaves the adapter empty,
        // so the empty view shows. A null default keeps every entry.
        for (Uri uri : locations) {
            if (workingDir == null || !DocumentFileUtils.isSameFile(uri, workingDir))
                adapter.addItem(uri, false);
        }

        if (!adapter.isEmpty()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * The label reads enable_saf only when the permission is held and SAF is off; every other case
     * reads grant_storage_access.
     */
    private void updateRequestLabel() {
        FragmentActivity activity = getActivity();
        requestAccessButton.setText((PermissionUtils.hasStoragePermission(activity) && !QcmMaker.getStorageConfig().isSafEnabled()) ? Strings.enable_saf : Strings.grant_storage_access);
    }

    /**
     * Removes the row from the adapter right away. The config removal waits for the snackbar
     * callback, and undo puts the Uri back at its original position.
     */
    private void removeLocation(Uri uri, int position) {
        FragmentActivity activity = getActivity();

        adapter.removeItem(uri);
        setListVisible(!adapter.isEmpty());

        undoSnackbar = Snackbar.make(recyclerView, Strings.location_removed, BaseTransientBottomBar.LENGTH_LONG)
                .setAction(Strings.undo, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        updatePathLabels();
                        setListVisible(true);
                        adapter.insertItem(position, uri);
                    }
                })
                .addCallback(new BaseTransientBottomBar.BaseCallback() {

                    @Override
                    public void onDismissed(Object snackbar, int event) {
                        onSnackbarDismissed((Snackbar) snackbar, event);
                    }

                    public void onSnackbarDismissed(Snackbar snackbar, int event) {
                        undoSnackbar = null;
                        if (isViewCreated()) {
                            // Any dismissal other than pressing the undo action (timeout, swipe,
                            // being replaced, or dismiss() from onDetach) applies the removal.
                            if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                // On success the change is recorded and the method returns. On
                                // failure the labels are redrawn, and the row comes back only
                                // while its permission is still persisted.
                                if (!QcmMaker.getStorageConfig().removeWorkingDir(uri))
                                    updatePathLabels();
                                else {
                                    workingDirChanged = true;
                                    QuasatroApp.getUserEngine().invalidate();
                                    updatePathLabels();
                                    QcmMaker.getAnalytics().logEvent("remove_working_dir");
                                    return;
                                }
                                if (PermissionUtils.isPersisted(activity, uri)) {
                                    setListVisible(true);
                                    adapter.insertItem(position, uri);
                                    ToastHelper.makeToastFromResource(activity, Strings.location_restored, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (QcmMaker.getStorageConfig().removeWorkingDir(uri))
                            EventBus.getInstance().publish("storage_access_configuration_changed");

                    }
                });
        undoSnackbar.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the config so that changes made while the page was paused are seen. It does not
        // redraw the view itself.
        QcmMaker.getStorageConfig().reload();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) findViewById(Ids.location_list);
        workingDirText = (TextView) findViewById(Ids.main_directory_path);
        addDirButton = (TextView) findViewById(Ids.add_directory);
        requestAccessButton = (TextView) findViewById(Ids.request_access);
        statusText = (TextView) findViewById(Ids.storage_status);
        safContainer = findViewById(Ids.saf_container);
        emptyView = (TextView) findViewById(Ids.empty_view);

        requestAccessButton.setOnClickListener(this);
        workingDirText.setOnClickListener(this);
        addDirButton.setOnClickListener(this);

        // The adapter was created in onCreate, so its click listener can be set here before it is
        // attached to the list.
        adapter.setItemClickListener(new ItemViewClickListener() {

            // Only the positive button removes the directory, and it also resets the main path
            // label to the placeholder. Any other button shows a "removal cancelled" toast.
            private void onRemoveResult(Uri uri, int position, FragmentActivity activity, MessageDialog dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    workingDirText.setText(getString(Strings.select_directory) + "...");
                    removeLocation(uri, position);
                } else ToastHelper.makeToastFromResource(activity, Strings.removal_cancelled,
                        Toast.LENGTH_SHORT).show();
            }

            // The second parameter is unused; it exists to match the show-listener signature.
            private static void applyLineSpacing(MessageDialog dialog, DialogInterface dialog1) {
                dialog.getMessageView().setLineSpacing(1f, 1.1f);
            }

            @Override
            public void onItemClick(View v, Uri uri, int position) {
                if (v.getId() == Ids.remove) {
                    FragmentActivity activity = getActivity();

                    // When the default working directory's permission is persisted, the row is
                    // removed without a prompt. Otherwise a confirmation is asked for only when
                    // the row lies inside the main working directory.
                    if (PermissionUtils.isPersisted(activity, QcmMaker.getStorageConfig().getDefaultWorkingDir())) {
                        removeLocation(uri, position);
                    } else {

                        boolean isChild;
                        try {
                            isChild = DocumentFileUtils.isChild(activity, DocumentFileUtils.resolveUri(activity, uri), QcmMaker.getStorageConfig().getMainWorkingDir());
                        } catch (Exception e) {
                            // A failure to resolve the Uri or to check it counts as "not a child",
                            // so the row is removed without confirmation.
                            e.printStackTrace();
                            isChild = false;
                        }
                        if (isChild) {
                            MessageDialog dialog = DialogHelper.buildDialog(activity, Drawables.ic_warning,
                                    activity.getString(Strings.remove_location_title),
                                    activity.getString(Strings.remove_location_message),
                                    new String[]{
                                            activity.getString(Strings.remove),
                                            activity.getString(Strings.undo)
                                    },
                                    (dialog2, which) -> onRemoveResult(uri, position, activity, dialog2, which));
                            dialog.addShowListener(dialog1 -> applyLineSpacing(dialog, dialog1));
                        } else removeLocation(uri, position);
                    }
                } else if (v.getId() == Ids.info) {
                    FragmentActivity activity = getActivity();
                    String text;
                    // The path is shown only if the folder Uri can still be opened; otherwise the
                    // toast reports the location as unavailable.
                    if (UriHelper.canOpenFolderUri(activity, uri))
                        text = getString(Strings.location_path, UriHelper.getResolvedPath(activity, uri));
                    else text = getString(Strings.location_unavailable);
                    ToastHelper.makeToast(getActivity(), text, Toast.LENGTH_SHORT).show();
                }
            }
        });

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), Drawables.divider, 1));
        recyclerView.setAdapter(adapter);
        // The first refresh fills the labels and the list once the adapter is attached.
        refresh();

    }

    /**
     * These getters return null before onViewCreated has run.
     */
    public TextView getRequestAccessButton() {
        return requestAccessButton;
    }

    public TextView getAddDirButton() {
        return addDirButton;
    }

    public TextView getWorkingDirText() {
        return workingDirText;
    }

    @Override
    public boolean refresh() {
        // Returns false and changes nothing until the view exists. The request label, path labels
        // and list are updated in that order.
        if (!isViewCreated()) return false;
        updateRequestLabel();
        updatePathLabels();
        reloadLocations();
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuId(Layouts.page_storage_access);
        // Created here rather than in onViewCreated so that the listener set there has an adapter
        // to attach to.
        adapter = new FileLocationAdapter();
    }


    public boolean isScopedStorage() {

        // Before Android 10 storage always counts as scoped. From Android 10 on, it counts as
        // scoped unless Environment.isExternalStorageLegacy() is true.
        if (scopedStorage == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                scopedStorage = !Environment.isExternalStorageLegacy();
            else scopedStorage = true;
        }
        return scopedStorage;

    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by view identity. The main directory picker opens at the current main
        // directory, which may be null.
        if (workingDirText == v) {
            final Uri uri = QcmMaker.getStorageConfig().getMainWorkingDir();
            DialogHelper.pickDocumentWithFlag(getActivity(), result -> onMainWorkingDirPicked((Triplet) result), uri, true);
        } else if (v == addDirButton) {
            FragmentActivity activity = getActivity();
            DialogHelper.pickDocument(activity, result -> onWorkingDirAdded(activity, (Triplet) result));
        } else if (v == requestAccessButton) requestStorageAccess();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dismissing triggers the snackbar callback, so a pending removal is either applied or
        // undone before the page leaves.
        if (undoSnackbar != null && undoSnackbar.isShown())
            undoSnackbar.dismiss();
        if (workingDirChanged)
            EventBus.getInstance().publish("storage_access_configuration_changed");
    }


}
