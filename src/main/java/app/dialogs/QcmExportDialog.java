/*
 * Confirms and runs the export of a QcmFile. The factories build the dialog's texts from the file.
 * newInstanceLoading can first validate the file behind a progress dialog and shows the export
 * dialog only if that succeeds. A positive click goes through an author check, a storage-access
 * check and a permission check before runExport does the export on a new thread. The result is
 * posted to handler, where a toast is shown and controller gets true or false.
 */
package app.dialogs;

import app.dialog.DialogHelper;
import app.callbacks.BooleanCallback;
import app.callback.Callback2;
import app.callbacks.LoadListener;
import app.engine.FeatureChecker;
import app.engine.WorkspaceStorage;
import app.core.QuasatroApp;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.ResourceIds;
import app.util.PermissionUtils;
import app.util.QcmValidator;
import app.util2.OrientationLock;
import app.util2.StringUtils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.workers.QMService;
import com.quasatro.core.io.QcmFile;

/**
 * Export confirmation for a QcmFile. The export runs on a worker thread and the outcome reaches
 * controller through handler.
 */
@Deprecated
public class QcmExportDialog extends LoadingDialog {
    /**
     * Controls only the success toast; controller is told TRUE regardless.
     */
    boolean showSuccessMessage = true;

    /**
     * Shows the dialog straight away without validation; it is used to reopen the export after the
     * permission-denied prompt.
     */
    private static QcmExportDialog showExport(FragmentActivity activity, QcmFile file, BooleanCallback callback) {
        if (file == null)
            return null;

        QcmExportDialog dialog = createExportDialog(activity, file, callback);
        dialog.showIn(activity);
        return dialog;
    }


    /**
     * There are three outcomes. Without all-files access and without a workspace file, a storage
     * picker opens, and a chosen URI starts the checks again with no dialog to dismiss. If storage
     * permission is missing and a prompt is allowed, permission is requested with code 222.
     * Otherwise the export starts and this dialog is dismissed.
     */
    private void checkAndExport(FragmentActivity activity, DialogInterface togglee) {
        if (activity == null || activity.isFinishing()) return;
        final WorkspaceStorage dataStorage = QcmMaker.getDataStorage();
        if (dataStorage.lacksAllFilesAccess() && !dataStorage.hasWorkspaceFile()) {
            if (togglee != null) togglee.dismiss();
            QcmDialogs.createStorageDialogWithCallback(activity, new Callback2<Uri>() {
                @Override
                public void onComplete(Uri uri) {
                    onUri(uri);
                }

                public void onUri(Uri uri) {
                    // A null URI ends the flow without exporting.
                    if (uri != null) {
                        checkAndExport(activity, null);
                    }
                }
            }).setMessage(activity.getString(ResourceIds.storageAccessMessage).replace("\n", "<br/>"));
        } else if (!PermissionUtils.hasStoragePermission(activity) && PermissionUtils.shouldPromptStorage(activity)) {
            // The request goes through this fragment, so it is sent only while the fragment is
            // attached; the result comes back in onRequestPermissionsResult.
            if (getActivity() != null && getHost() != null) {
                PermissionUtils.requestWriteAccessDirect(this, 222);
            }
        } else {
            runExport(activity);
            if (togglee != null) togglee.dismiss();
        }
    }

    /**
     * Every text comes from the activity's getString because the new fragment has no context of
     * its own yet.
     */
    private static QcmExportDialog createExportDialog(
            FragmentActivity activity,
            QcmFile file,
            BooleanCallback action
    ) {
        QcmExportDialog dialog = new QcmExportDialog();
        dialog.controller = action;
        dialog.setIconResource(LayoutIds.exportIcon);
        dialog.setInputVisible(false);
        dialog.file = file;
        dialog.setFile(file);
        dialog.setLayoutResId(MenuIds.exportDialogLayout);
        dialog.setTitle3(activity.getString(ResourceIds.exportDialogTitle));
        dialog.setMessage(String.format(activity.getString(ResourceIds.exportDialogMessage), StringUtils.replaceNewlines(file.getTitle())));
        dialog.setNegativeText(activity.getString(ResourceIds.negativeText));
        dialog.setPositiveText(activity.getString(ResourceIds.exportPositiveText));
        return dialog;
    }

    /**
     * Loads the file first, then shows the export dialog
     */
    public static QcmExportDialog newInstance(FragmentActivity activity, QcmFile file, BooleanCallback callback) {
        return newInstanceLoading(activity, file, true, callback);
    }

    /**
     * A null file returns null and never calls the callback. With useThread, a progress dialog
     * stays up while QcmValidator checks the file. On success the export dialog is shown. On error
     * a file-error dialog appears, and any choice in it reports FALSE to the callback.
     */
    public static QcmExportDialog newInstanceLoading(FragmentActivity activity, QcmFile file, boolean useThread, BooleanCallback callback) {
        if (file == null)
            return null;

        final QcmExportDialog dialog = createExportDialog(activity, file, callback);
        dialog.setUseThread(useThread);

        if (useThread) {
            final ProgressDialog progress = new ProgressDialog(activity);
            progress.setMessage(activity.getString(ResourceIds.loadingProgressMessage));
            progress.show();
            QcmValidator.validate(file, new LoadListener<QcmFile>() {
                @Override
                public void onFinished(boolean hasError) {
                    progress.cancel();
                }

                public void onFile(QcmFile file) {
                    dialog.showIn(activity);
                }

                @Override
                public void onError(Throwable error) {
                    // Editing is offered in that error dialog unless the caller is a
                    // ProjectViewerActivity.
                    boolean edit = !(activity instanceof ProjectViewerActivity);
                    InfoDialog.buildFileErrorDialog(activity, LayoutIds.exportIcon, activity.getString(ResourceIds.fileErrorTitle), file, error, edit, new Callback2<Integer>() {
                        @Override
                        public void onComplete(Integer arg) {
                            onChoice(arg);
                        }

                        public void onChoice(Integer which) {
                            if (callback != null)
                                callback.onComplete(Boolean.FALSE);
                        }
                    });
                }

                @Override
                public void onSuccess(QcmFile data) {
                    onFile(data);
                }

            });
        } else dialog.showIn(activity);
        return dialog;
    }

    /**
     * The path is turned into a QcmFile by the app directory engine; if that yields null, nothing
     * is shown and null is returned.
     */
    public static QcmExportDialog newInstanceFromPath(FragmentActivity activity, String path, boolean useThread, BooleanCallback callback) {
        return newInstanceLoading(activity, QuasatroApp.getAppDirEngine().getQcmFile(path), useThread, callback);
    }


    private void showExportError(final Context activity, Throwable error) {
        // Called from the export worker thread, so the toast and the controller callback are
        // posted to handler.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The message names the file by getName, with newlines replaced.
                String message = String.format(
                        activity.getString(ResourceIds.exportErrorMessage),
                        StringUtils.replaceNewlines(file.getName())
                );
                ToastHelper.makeToast(activity, message, Toast.LENGTH_LONG).show();
                if (controller != null)
                    controller.onComplete(Boolean.FALSE);
            }
        });
    }

    /**
     * Like the error path, it posts to handler because it is called from the export thread.
     */
    private void showExportSuccess(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (showSuccessMessage) {
                    ToastHelper.makeToast(context, context.getString(ResourceIds.exportSuccessMessage), Toast.LENGTH_LONG).show();
                }
                if (controller != null)
                    controller.onComplete(Boolean.TRUE);
            }
        });
    }


    /**
     * Orientation is locked and a non-cancelable progress dialog is shown for the whole export;
     * both are undone on the worker thread once it ends, whether it succeeded or failed.
     */
    private void runExport(FragmentActivity activity) {
        final Context context = activity;
        final ProgressDialog progress = new ProgressDialog(context);
        OrientationLock.lockOrientation(activity);
        progress.setMessage(activity.getString(ResourceIds.exportProgressMessage));
        progress.show();
        progress.setCanceledOnTouchOutside(false);
        progress.setCancelable(false);
        new Thread() {
            @Override
            public void run() {
                try {
                    String destUri = null;

                    // A destination is built only without all-files access; otherwise destUri
                    // stays null for the build engine. The file name gets ".qcm" unless it already
                    // ends with it in any case: "Quiz" becomes "Quiz.qcm", and "Quiz.QCM" stays as
                    // it is.
                    if (QcmMaker.getDataStorage().lacksAllFilesAccess()) {
                        String filename = file.getName();
                        if (!filename.toLowerCase().endsWith(".qcm"))
                            filename += ".qcm";
                        Uri uri = QcmMaker.getDataStorage().buildChildUri(filename);
                        destUri = uri.toString();
                    }

                    // Feature collection runs before export, and a failure in either one lands in
                    // the same catch.
                    FeatureChecker.collectUsedFeatures(context, file);
                    QuasatroApp.getBuildEngine().export(file, destUri, false);
                    showExportSuccess(context);
                } catch (Exception error) {
                    error.printStackTrace();
                    showExportError(context, error);
                }
                progress.cancel();
                OrientationLock.restoreOrientation(activity);
            }
        }.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, takes the denied path.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only request code 222 starts QMService and the export; other granted codes do
            // nothing here.
            if (requestCode == 222) {
                QMService.launch(getActivity());
                runExport(getActivity());
            }
        } else {
            // On denial an info dialog with one option is shown, and choosing it opens a new
            // export dialog for the same file and controller.
            final FragmentActivity activity = getActivity();
            DialogHelper.create(
                    activity,
                    LayoutIds.permissionIcon,
                    getString(ResourceIds.permissionDeniedTitle), getString(ResourceIds.permissionDeniedMessage),
                    new String[]{getString(ResourceIds.permissionDeniedOption)},
                    new Callback2<Integer>() {
                        @Override
                        public void onComplete(Integer arg) {
                            onChoice(arg);
                        }

                        public void onChoice(Integer which) {
                            showExport(
                                    activity,
                                    file,
                                    controller
                            );
                        }
                    }
            );
        }
        // This dialog is closed on both paths, since the export or the reopened dialog takes over
        // from it.
        getDialog().cancel(); //this will close this dialog
    }


    @Override
    protected void onLoadFailed(QcmFile file, Throwable error) {
        // Uses the dialog's own file field and allows editing unless the host is a
        // ProjectViewerActivity; controller is not called here.
        InfoDialog.createForError(
                getActivity(),
                LayoutIds.exportIcon,
                getString(ResourceIds.fileErrorTitle),
                this.file, error,
                !(getActivity() instanceof ProjectViewerActivity));
        dismiss();
    }

    /**
     * Without a user, createNoAuthorDialog is tried first. If it returns true, this dialog is
     * dismissed and the checks run only from its callback, with nothing left to dismiss. If it
     * returns false, or a user exists, the checks run at once.
     */
    @Override
    protected void onButtonClicked(DialogInterface togglee, int which) {
        super.onButtonClicked(togglee, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            final FragmentActivity activity = getActivity();
            if (!QuasatroApp.hasUser()) {
                if (QcmDialogs.createNoAuthorDialog(activity, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer arg) {
                        onChoice(arg);
                    }

                    public void onChoice(Integer which) {
                        checkAndExport(activity, null);
                    }
                })) togglee.dismiss();
                else checkAndExport(activity, togglee);
            } else checkAndExport(activity, togglee);
        }
    }

    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
    }

    /**
     * Must be set before the export finishes, because the posted runnable reads it then.
     */
    public void setShowSuccessMessage(boolean showSuccessMessage) {
        this.showSuccessMessage = showSuccessMessage;
    }

    /**
     * Same as newInstanceFromPath.
     */
    public static QcmExportDialog show(FragmentActivity activity, String path, boolean useThread, BooleanCallback callback) {
        return newInstanceFromPath(activity, path, useThread, callback);
    }
}
