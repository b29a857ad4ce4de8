package app.dialogs;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.interfaces.Callback;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.MigrationManager;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.solrozo.qcm.utils.UriHelper;

import app.callbacks.BooleanCallback;
import tuple.Pair2;
import app.dialog.AlertDialogs;
import app.dialog.ChoiceDialog;
import app.dialog.DialogHelper;
import app.dialog.LoadingDialog;
import app.dialog.MessageDialog;
import app.events2.ImageLoader;
import app.licence.MigrateTask;
import app.util.PermissionUtils;
import app.util.Triplet;
import app.util2.StringUtils;
import promise.Promise;

/**
 * Opens the app's dialogs about quiz files: passwords, storage access, details, sharing, copies,
 * exports and the editor entry points.
 */
public abstract class QcmDialogs {

    static final String[] NO_BUTTONS = null;

    static String[] ok(FragmentActivity activity) {
        return new String[]{activity.getString(R.string.action_ok)};
    }

    static void complete(Callback callback, Object value) {
        if (callback != null)
            callback.onComplete(value);
    }

    /**
     * An empty message dialog with the default icon, already showing; the caller fills it in.
     */
    public static MessageDialog create(FragmentActivity activity) {
        return AlertDialogs.create(activity, null, null, null, NO_BUTTONS, null);
    }

    // ---- passwords

    /**
     * Asks the user password of an encrypted package; the callback gets Pair2(password, opened).
     */
    public static ChoiceDialog createUnlockDialog(FragmentActivity activity, QPackage qPackage, Callback callback) {
        return DialogHelper.createUnlockDialog(activity, qPackage, result -> complete(callback, result));
    }

    /**
     * Asks the owner password of a protected package; the callback gets Pair2(password, granted).
     */
    public static ChoiceDialog openPackageDialog(FragmentActivity activity, QPackage qPackage, Callback callback) {
        return createPermissionDialog(activity, qPackage, null, true, callback);
    }

    /**
     * A null prompt uses the default owner-password message. With retry, a wrong password offers
     * another try.
     */
    public static ChoiceDialog createPermissionDialog(FragmentActivity activity, QPackage qPackage, String prompt, boolean retry, Callback callback) {
        return DialogHelper.createPermissionDialog(activity, qPackage,
                prompt != null ? prompt : activity.getString(R.string.permission_protection_message), retry,
                result -> complete(callback, result));
    }

    public static ChoiceDialog createEditDialogWithCallback(FragmentActivity activity, QPackage qPackage, String prompt, boolean retry, Callback callback) {
        ChoiceDialog dialog = createPermissionDialog(activity, qPackage,
                prompt != null ? prompt : activity.getString(R.string.message_dialog_edit_protected), retry, callback);
        dialog.setTitle3(activity.getString(R.string.title_dialog_edit_protected));
        return dialog;
    }

    /**
     * The message may hold HTML.
     */
    public static ChoiceDialog createUnlockPasswordDialog(FragmentActivity activity, QPackage qPackage, String title, String message, Callback callback) {
        ChoiceDialog dialog = createPermissionDialog(activity, qPackage, message, true, callback);
        dialog.setTitle3(title);
        dialog.setMessageHtml(true);
        return dialog;
    }

    /**
     * Building a package that the access policy refuses needs its owner password; the callback
     * gets androidx Pair(password, granted).
     */
    public static ChoiceDialog confirmPremiumFeature(FragmentActivity activity, QPackage qPackage, Callback callback) {
        return createPermissionDialog(activity, qPackage, null, true, result -> {
            Pair2 pair = (Pair2) result;
            complete(callback, androidx.core.util.Pair.create(pair.first, pair.second));
        });
    }

    // ---- connection

    public static AlertDialogs createUpdateDialog(FragmentActivity activity) {
        return createUpdateDialogWithAction(activity, null);
    }

    /**
     * Tells that an internet connection is needed; the positive button runs the action (a retry,
     * or the step that needed the connection).
     */
    public static AlertDialogs createUpdateDialogWithAction(final FragmentActivity activity, final Runnable action) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_connection_required),
                activity.getString(R.string.message_connection_required),
                new String[]{activity.getString(R.string.action_retry), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE && action != null)
                        action.run();
                });
    }

    // ---- storage access

    public static AlertDialogs createStorageDialog(FragmentActivity activity) {
        return createStorageDialogWithCallback(activity, null);
    }

    /**
     * Explains why a workspace folder is needed, then opens the folder picker. The chosen folder
     * becomes the workspace and its uri goes to the callback; giving up reports null.
     */
    public static AlertDialogs createStorageDialogWithCallback(final FragmentActivity activity, final Callback callback) {
        AlertDialogs dialog = AlertDialogs.create(activity, R.drawable.dialog_storage,
                activity.getString(R.string.grant_storage_access),
                activity.getString(R.string.app_need_storage_access_message),
                new String[]{activity.getString(R.string.select_directory), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE)
                        pickWorkspace(activity, callback);
                    else
                        complete(callback, null);
                });
        dialog.addCancelListener(d -> complete(callback, null));
        return dialog;
    }

    static MessageDialog pickWorkspace(final FragmentActivity activity, final Callback callback) {
        return DialogHelper.pickDocumentWithFlag(activity, result -> {
            Uri uri = (Uri) ((Triplet) result).first;
            if (uri != null)
                QcmMaker.getDataStorage().setWorkspaceUri(uri);
            complete(callback, uri);
        }, null, true);
    }

    public static AlertDialogs createStorageUnlockDialog(FragmentActivity activity) {
        return createStorageDialogWithCallback(activity, null);
    }

    /**
     * Runs the action once a workspace folder was granted.
     */
    public static AlertDialogs requestStorageAccess(FragmentActivity activity, final Runnable onGranted) {
        return createStorageDialogWithCallback(activity, uri -> {
            if (uri != null && onGranted != null)
                onGranted.run();
        });
    }

    /**
     * A storage dialog with the given texts whose continue button runs onContinue.
     */
    static AlertDialogs createStorageDialog(FragmentActivity activity, int title, int message, Runnable onContinue) {
        return AlertDialogs.create(activity, R.drawable.dialog_storage,
                activity.getString(title),
                activity.getString(message),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE)
                        onContinue.run();
                });
    }

    /**
     * Explains the all-files access, then opens its settings page; the result returns to the
     * activity under the request code.
     */
    public static AlertDialogs createMessageDialog(final FragmentActivity activity, final int requestCode) {
        return createStorageDialog(activity, R.string.permission_info_title, R.string.permission_info_message,
                () -> PermissionUtils.openAllFilesSettings(activity, requestCode));
    }

    /**
     * Like createMessageDialog, with the result returning to the fragment.
     */
    public static AlertDialogs createFragmentDialog(final Fragment fragment, final int requestCode) {
        FragmentActivity activity = fragment.requireActivity();
        return createStorageDialog(activity, R.string.permission_info_title, R.string.permission_info_message,
                () -> PermissionUtils.openAllFilesSettingsForFragment(fragment, requestCode));
    }

    /**
     * Explains the storage permission, then asks for it on behalf of the fragment.
     */
    public static AlertDialogs showPermissionRequest(final Fragment fragment, final int requestCode) {
        FragmentActivity activity = fragment.requireActivity();
        return createStorageDialog(activity, R.string.text_storage_permission_required, R.string.message_storage_permission,
                () -> PermissionUtils.requestWriteAccessDirect(fragment, requestCode));
    }

    /**
     * Asks for a lasting grant on the package's document; the callback gets whether one was
     * persisted.
     */
    public static MessageDialog createPersistPermissionDialog(final FragmentActivity activity, QPackage qPackage, final Callback callback) {
        Uri uri = Uri.parse(qPackage.getUriString());
        return DialogHelper.pickDocuments(activity, result -> complete(callback,
                ((Triplet) result).third == PermissionUtils.PersistResult.PERSISTED), uri, "application/octet-stream");
    }

    /**
     * Picks the folder where the package goes; the callback gets Triplet(uri, flags, persist result).
     */
    public static MessageDialog createFilePickerDialog(FragmentActivity activity, QPackage qPackage, final Callback callback) {
        return DialogHelper.pickDocumentWithFlag(activity, result -> complete(callback, result), null, true);
    }

    /**
     * Asks to choose the workspace folder again through the storage access framework.
     */
    public static AlertDialogs showSafRebaseRequest(final FragmentActivity activity, final Callback callback) {
        return AlertDialogs.create(activity, R.drawable.dialog_storage,
                activity.getString(R.string.grant_storage_access),
                activity.getString(R.string.msg_it_has_been_required_to_rebase_workspace_for_saf_compliance_alt),
                new String[]{activity.getString(R.string.select_directory), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE)
                        pickWorkspace(activity, callback);
                });
    }

    /**
     * Tells which file to choose in the picker that opens next.
     */
    public static void showSettingsHint(FragmentActivity activity, String fileName) {
        Toast.makeText(activity, activity.getString(R.string.pickQcmHint) + (TextUtils.isEmpty(fileName) ? "" : " : " + fileName), Toast.LENGTH_LONG).show();
    }

    /**
     * On Android 13 and later asks the notification permission; the callback gets whether it is
     * granted.
     */
    public static MessageDialog createNotificationPermissionDialog(FragmentActivity activity, final Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            complete(callback, true);
            return null;
        }
        final LoadingDialog dialog = DialogHelper.createLoadingDialog(activity);
        dialog.addShowListener(d -> dialog.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 47));
        dialog.addPermissionListener((code, permissions, results) -> {
            dialog.dismiss();
            complete(callback, results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED);
        });
        return dialog;
    }

    // ---- package details

    public static AlertDialogs createDatesDialog(FragmentActivity activity, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        String message = activity.getString(R.string.txt_created_at) + ":\n" + summary.getCreatedAt()
                + "\n\n" + activity.getString(R.string.txt_updated_at) + ":\n" + summary.getUpdatedAt();
        return AlertDialogs.create(activity, R.drawable.ic_action_white_date, activity.getString(R.string.title_qp_date_details), message, ok(activity), null);
    }

    /**
     * Size, name, folder and last change of the package's file.
     */
    public static AlertDialogs createFileInfoDialog(FragmentActivity activity, QPackage qPackage) {
        String location = UriHelper.getPackageResolvedPath(activity, qPackage);
        String message = activity.getString(R.string.txt_file_property_size) + ":\n" + android.text.format.Formatter.formatFileSize(activity, qPackage.length())
                + "\n\n" + activity.getString(R.string.txt_file_property_name) + ":\n" + StringUtils.replaceNewlines(qPackage.getName())
                + "\n\n" + activity.getString(R.string.txt_file_property_dir) + ":\n" + location
                + "\n\n" + activity.getString(R.string.txt_file_property_las_modified) + ":\n" + java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(qPackage.lastModifiedAt()));
        return AlertDialogs.create(activity, R.drawable.ic_action_white_sd_storage_20, activity.getString(R.string.action_property), message, ok(activity), null);
    }

    /**
     * Title, description and dates of the package.
     */
    public static AlertDialogs showPackageDetails(FragmentActivity activity, QPackage qPackage) {
        QSummary summary = qPackage.getSummary();
        String message = (TextUtils.isEmpty(summary.getDescription()) ? "" : summary.getDescription() + "\n\n")
                + activity.getString(R.string.txt_created_at) + ":\n" + summary.getCreatedAt()
                + "\n\n" + activity.getString(R.string.txt_updated_at) + ":\n" + summary.getUpdatedAt();
        return AlertDialogs.create(activity, R.drawable.ic_action_white_info, StringUtils.replaceNewlines(summary.getTitle()), message, ok(activity), null);
    }

    public static MessageDialog createItemDetailsDialog(FragmentActivity activity, QPackage qPackage) {
        return showPackageDetails(activity, qPackage);
    }

    /**
     * Compatibility and build details of the package.
     */
    public static VersionInfoDialog showStatus(FragmentActivity activity, QPackage qPackage) {
        return VersionInfoDialog.newInstance(activity, qPackage, 0, null);
    }

    /**
     * The file could not be opened.
     */
    public static AlertDialogs createErrorDialog(FragmentActivity activity) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_warning, activity.getString(R.string.title_error),
                activity.getString(R.string.message_something_gone_wrong), ok(activity), null);
    }

    /**
     * Counts of a migration: how many files moved and how many failed.
     */
    public static AlertDialogs createResultDialog(FragmentActivity activity, MigrateTask.MigrationResult result, MessageDialog.ButtonClickListener listener) {
        String message = result.getSuccessCount() + "/" + result.getTotalCount()
                + (result.hasErrors() ? "\n" + activity.getString(R.string.error_details_message) + " : " + result.getErrorCount() : "");
        AlertDialogs dialog = AlertDialogs.create(activity, result.allFailed() ? R.drawable.ic_action_white_warning : R.drawable.ic_action_white_info,
                activity.getString(R.string.info_title), message, ok(activity), null);
        dialog.addClickListener(listener);
        return dialog;
    }

    // ---- authors and sharing

    public static AlertDialogs showNoAuthorDialog(FragmentActivity activity) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_person,
                activity.getString(R.string.txt_anonymous_author),
                activity.getString(R.string.message_author_undefined), ok(activity), null);
    }

    /**
     * Contributors first, else the single author, else the anonymous-author notice.
     */
    public static MessageDialog showContributorsDialog(Fragment fragment, ImageLoader imageLoader, QPackage qPackage) {
        FragmentActivity activity = fragment.getActivity();
        if (activity == null)
            return null;
        QSummary summary = qPackage.getSummary();
        if (summary.getContributorCount() > 0)
            return AuthorContributionDialog.newInstance(activity, imageLoader, qPackage);
        if (summary.getAuthor() != null)
            return AuthorDialog.newInstanceForPackage(activity, imageLoader, qPackage);
        return showNoAuthorDialog(activity);
    }

    /**
     * Warns that the packages to share name no author, unless the user asked not to be warned
     * again. Returns true when the warning shows; the callback then gets the pressed button. On
     * false nothing is called back and the caller goes on by itself.
     */
    public static boolean confirmShareNoAuthor(FragmentActivity activity, Callback callback, QPackage... packages) {
        return confirmNoAuthor(activity, "share_no_author_defined_caution", activity.getString(R.string.message_caution_share_author_not_defined), callback);
    }

    public static boolean createNoAuthorDialog(FragmentActivity activity, Callback callback) {
        return confirmNoAuthor(activity, "build_no_author_defined_caution", activity.getString(R.string.message_caution_build_author_not_defined), callback);
    }

    static boolean confirmNoAuthor(FragmentActivity activity, String dialogId, String message, Callback callback) {
        return DialogHelper.showCheckableDialog(false, dialogId, activity, R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_warning), message,
                activity.getString(R.string.message_do_not_display_this_message_anymore),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_edit_profile)},
                which -> complete(callback, which)) != null;
    }

    /**
     * A quiz without questions can't be played: offers to open it in the editor.
     */
    public static AlertDialogs createShareDialog(final FragmentActivity activity, final QPackage qPackage, String tag) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_error_test),
                activity.getString(R.string.message_error_no_qcm_def_found),
                new String[]{activity.getString(R.string.action_edit), activity.getString(R.string.action_abandon)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE)
                        QcmMaker.createEditorBuilder().setPackageFile(qPackage).launch(activity);
                });
    }

    /**
     * Asks before adding a home screen shortcut to the package, then reports the outcome on the
     * view (or in a toast without one).
     */
    public static AlertDialogs createShortcut(final String tag, final FragmentActivity activity, final ImageLoader imageLoader, final View view, final QPackage qPackage) {
        if (activity == null || qPackage == null || qPackage.getSummary() == null)
            return null;
        return AlertDialogs.create(activity, R.drawable.ic_action_white_home, activity.getString(R.string.action_create_shortcut),
                activity.getString(R.string.message_create_shortcut, StringUtils.replaceNewlines(qPackage.getSummary().getTitle())),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) != DialogInterface.BUTTON_POSITIVE)
                        return;
                    UriHelper.addHomeShortcut(activity, qPackage, imageLoader, success -> {
                        if (!success)
                            createErrorDialog(activity);
                        else if (view != null)
                            Snackbar.make(view, R.string.message_desktop_shortcut_created, Snackbar.LENGTH_LONG).show();
                        else
                            Toast.makeText(activity, R.string.message_desktop_shortcut_created, Toast.LENGTH_LONG).show();
                    });
                });
    }

    public static AlertDialogs showEmailAppNotFound(FragmentActivity activity) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_warning_15, activity.getString(R.string.title_error_opening),
                activity.getString(R.string.msg_email_app_not_found), ok(activity), null);
    }

    /**
     * The action runs on OK.
     */
    public static AlertDialogs showNetworkRequired(FragmentActivity activity, final Runnable onOk) {
        return AlertDialogs.create(activity, R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_error_no_connection),
                activity.getString(R.string.message_error_connection_needed), ok(activity),
                which -> {
                    if (onOk != null)
                        onOk.run();
                });
    }

    /**
     * A message sent as a command: [0] icon ("R.drawable.name" or a drawable id), [1] title,
     * [2] message, [3..5] button labels, [6..8] the uris routed by the positive, negative and
     * neutral buttons. Every slot is optional.
     */
    public static AlertDialogs showMessages(final FragmentActivity activity, String[] lines) {
        Object icon = lines != null && lines.length > 0 ? lines[0] : null;
        String title = lines != null && lines.length > 1 ? lines[1] : null;
        String message = lines != null && lines.length > 2 ? lines[2] : null;
        java.util.List<String> buttons = new java.util.ArrayList<>();
        for (int i = 3; lines != null && i < Math.min(6, lines.length); i++)
            if (lines[i] != null)
                buttons.add(lines[i]);
        final String[] uris = new String[3];
        for (int i = 6; lines != null && i < Math.min(9, lines.length); i++)
            uris[i - 6] = lines[i];
        if (icon != null && String.valueOf(icon).matches("(.+\\.)?R\\.drawable\\..+")) {
            String name = String.valueOf(icon);
            int resId = activity.getResources().getIdentifier(name.substring(name.lastIndexOf('.') + 1), "drawable", activity.getPackageName());
            icon = resId != 0 ? resId : null;
        }
        AlertDialogs dialog = AlertDialogs.create(activity, icon, title, message, buttons.toArray(new String[0]), which -> {
            int button = (Integer) which;
            String uri = button == DialogInterface.BUTTON_POSITIVE ? uris[0]
                    : button == DialogInterface.BUTTON_NEGATIVE ? uris[1] : uris[2];
            if (!TextUtils.isEmpty(uri))
                QcmMaker.buildUriRouter().open(activity, uri);
        });
        dialog.setCanceledOnTouchOutside2(false);
        return dialog;
    }

    // ---- editing, copies and exports

    public static QcmRenameDialog openFileEditor(FragmentActivity activity, QcmFile file, QcmRenameDialog.RenameListener listener) {
        return QcmRenameDialog.create(activity, file, listener);
    }

    /**
     * Saves a copy of the file into the workspace.
     */
    public static CopyDialog openSaveDialog(FragmentActivity activity, QcmFile file, FileDialogBase.ResultListener2 listener) {
        return CopyDialog.newInstance(activity, file, listener);
    }

    /**
     * Copies the package into the workspace; the callback gets the copy.
     */
    public static CopyDialog importQPackage(FragmentActivity activity, QPackage qPackage, boolean open, final Callback callback) {
        return importQPackageWithProvider(activity, (QcmFile) qPackage, open, callback);
    }

    public static CopyDialog importQPackageWithProvider(FragmentActivity activity, QcmFile file, boolean open, final Callback callback) {
        return CopyDialog.newInstance(activity, file, new FileDialogBase.ResultListener2() {
            @Override
            public void onSuccess(QcmFile newFile, String newName, boolean checked) {
                complete(callback, newFile);
            }

            @Override
            public void onFailure(Throwable e) {
            }
        });
    }

    public static QcmExportDialog showExportDialog(FragmentActivity activity, QcmFile file, BooleanCallback callback) {
        return QcmExportDialog.newInstance(activity, file, callback);
    }

    /**
     * Opens the package in the project viewer, where it is only read.
     */
    public static void openReadonlyEditor(FragmentActivity activity, QPackage qPackage) {
        QcmMaker.createEditorBuilder().setPackageFile(qPackage).setEditorClass(ProjectViewerActivity.class).launch(activity);
    }

    /**
     * Creates a new quiz file (name and location); the listener gets the new package.
     */
    public static QcmLocationDialog createEditorDialogFor(FragmentActivity activity, BaseIconDialog.PackageListener listener) {
        return QcmLocationDialog.newInstance(activity, listener);
    }

    /**
     * The file can't be written where it is: offers to edit a copy of it in the workspace.
     */
    public static AlertDialogs createEditorDialog(final FragmentActivity activity, final EditorBuilder.UnsupportedWriteException error, final EditorBuilder.EditorSession session, final boolean awaitResult) {
        final QPackage qPackage = error.packageFile;
        return AlertDialogs.create(activity, R.drawable.ic_action_white_lock_closed,
                activity.getString(R.string.title_dialog_edit_protected),
                activity.getString(R.string.message_dialog_copy_protected),
                new String[]{activity.getString(R.string.action_make_copy), activity.getString(R.string.action_cancel)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE && qPackage instanceof QcmFile)
                        new EditCopyTask(activity, (QcmFile) qPackage, session, awaitResult).run();
                });
    }

    /**
     * Offers to remove the compatibility patch of an old file. Once the removal process ends, the
     * callback gets its state; declining or cancelling reports 95.
     */
    public static AlertDialogs createDeleteFileDialog(final FragmentActivity activity, final QcmFile file, final Callback callback) {
        AlertDialogs dialog = AlertDialogs.create(activity, R.drawable.ic_vector_action_white_bandage,
                activity.getString(R.string.title_remove_limitations) + "?",
                activity.getString(R.string.message_dialog_warning_patch_old_version) + "<br/><br/>" + activity.getString(R.string.message_edit_old_version_remove_limitation),
                new String[]{activity.getString(R.string.action_remove_limitation), activity.getString(R.string.action_close)},
                which -> {
                    if (((Integer) which) == DialogInterface.BUTTON_POSITIVE)
                        MigrationManager.getInstance().proceedQuiziEstMigration(QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY, file)
                                .finish(process -> {
                                    Toast.makeText(activity, R.string.message_v3_patch_removed, Toast.LENGTH_LONG).show();
                                    complete(callback, process.getState());
                                });
                    else
                        complete(callback, 95);
                });
        dialog.addCancelListener(d -> complete(callback, 95));
        dialog.setMessageHtml(true);
        return dialog;
    }

    // ---- waiting

    /**
     * The wait screen shown while a task runs; it closes when the task completes or after the
     * timeout (none when 0 or less).
     */
    public static LoadingDialog createSplashDialog(FragmentActivity activity, String message, long timeout, Promise task) {
        final LoadingDialog dialog = DialogHelper.createLoadingDialog(activity);
        if (message != null)
            dialog.setMessage(message);
        if (timeout > 0)
            new Handler(Looper.getMainLooper()).postDelayed(() -> dismiss(dialog), timeout);
        if (task != null)
            task.onFinally(p -> dismiss(dialog));
        return dialog;
    }

    /**
     * Shows the wait screen only if the task is still running after the delay, and closes it when
     * the task completes or the timeout passes.
     */
    public static void showProgressUntil(final FragmentActivity activity, long delay, final long timeout, final Promise task) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (task.isCompleted() || activity.isFinishing())
                return;
            createSplashDialog(activity, null, timeout, task);
        }, delay);
    }

    static void dismiss(MessageDialog dialog) {
        if (dialog.isAdded())
            dialog.dismissAllowingStateLoss();
    }
}
