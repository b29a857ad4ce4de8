/*
 * Starts editing a copy of a QcmFile. With storage access it imports the file as a package, then
 * sets up the editor session with the file's passwords, the package URI and a back-navigation
 * target, and opens it. About 800 ms after ProjectViewerActivity reaches STARTED, it waits for
 * that viewer's load result and shows a non-cancelable dialog whose link passes the loaded package
 * to PickerLinkListener. With awaitResult set, IntentPromiseHandler finishes the host once the
 * session's promise resolves. Without storage access, it requests access and passes itself as the
 * Runnable.
 */
package app.dialogs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.events2.ActivityTaskScheduler;
import promise.Promise;
import app.resid.LayoutIds;
import app.resid.ResourceIds;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

class EditCopyTask implements Runnable {
    final FragmentActivity host;
    final QcmFile file;
    final EditorBuilder.EditorSession session;
    final boolean awaitResult;

    EditCopyTask(FragmentActivity host, QcmFile file, EditorBuilder.EditorSession session, boolean awaitResult) {
        this.host = host;
        this.file = file;
        this.session = session;
        this.awaitResult = awaitResult;
    }

    /**
     * The message shows the path of pkg, but the link listener gets the chosen package. The single
     * button has a null click listener, and the dialog can be closed neither by touching outside
     * nor by cancel.
     */
    private void showFileProtectedDialog(FragmentActivity host, QPackage pkg, Activity activity, QPackage chosen) {
        // The resolved path is wrapped in an anchor whose href is open_file_picker and substituted
        // into the message resource.
        String message = activity.getString(ResourceIds.editCopyDialogMessage, "<a href='open_file_picker'>" + UriHelper.getPackageResolvedPath(host, pkg) + "</a>");
        DialogHelper.buildDialog(
                (FragmentActivity) activity,
                LayoutIds.dialogStorage,
                activity.getString(ResourceIds.editCopyDialogTitle),
                message,
                new String[]{activity.getString(ResourceIds.editCopyDialogButton)},
                null
        ).setLinkListener(new PickerLinkListener(this, activity, chosen)).setCanceledOnTouchOutside2(false).disableCancelable();
    }

    private void openProjectViewer(FragmentActivity host, QPackage pkg, Activity activity, int requestCode) {
        ProjectViewerActivity viewer = ((ProjectViewerActivity) activity);
        // Runs when the viewer's load task reports a value, which is cast to the package that the
        // dialog's link will use.
        viewer.getLoadTask().addLoadListener(value -> {
            QPackage swapped = (QPackage) value;
            showFileProtectedDialog(host, pkg, activity, swapped);
        });
    }

    private void startEditCopy(FragmentActivity host, QcmFile file, EditorBuilder.EditorSession session, boolean awaitResult, QPackage pkg) {
        // If the host is already finishing, nothing is logged, opened or scheduled.
        if (host.isFinishing()) {
            return;
        }
        QcmMaker.getAnalytics().logFileAction(file, "edit_a_copy", host.getClass().getSimpleName());
        EditorBuilder builder = session.getBuilder();
        // Each protection kind copies its own password from the file's config, so a file with both
        // kinds gets both passwords.
        if (file.isEncryptionProtected()) {
            builder.setUserPassword(file.getConfig().getUserPassword());
        }
        if (file.isPermissionProtected()) {
            builder.setOwnerPassword(file.getConfig().getOwnerPassword());
        }
        builder.setUriString(pkg.getUriString());

        // Only set navigation_back_component_name if the mainactivity to navigate is specified
        Class mainActivity = QcmMaker.getLaunchClass();
        if (mainActivity != null) {
            Bundle extras = new Bundle();
            extras.putParcelable("navigation_back_component_name", new ComponentName("com.solrozo.qcm.maker", mainActivity.getCanonicalName()));
            builder.putExtras(extras);
        }
        // Only with awaitResult does the host finish, about 1000 ms after the session's promise
        // resolves.
        Promise promise = session.open();
        if (awaitResult)
            promise.then(new IntentPromiseHandler(this, host));

        // The 800 ms delay counts from ProjectViewerActivity reaching STARTED.
        ActivityTaskScheduler.scheduleCallbackDelayed(host.getApplication(), ProjectViewerActivity.class,
                (activity, requestCode) -> openProjectViewer(host, pkg, activity, requestCode),
                ActivityTaskScheduler.STARTED, 800);
    }

    /**
     * Titles the import dialog. When the host is finishing it uses the dialog's own context
     * instead, and if neither gives a context the title is left unchanged.
     */
    private static void showStatusMessage(FragmentActivity host, MessageDialog dialog) {
        Context context = host;
        if (host.isFinishing())
            context = dialog.getContext();
        if (context != null)
            dialog.setTitle3(context.getString(ResourceIds.importDialogTitle));
    }

    @Override
    public void run() {
        if (QcmMaker.getDataStorage().hasStorageAccess()) {
            FragmentActivity activity = host;
            QcmFile qcmFile = file;
            // The import lambda receives the imported package. The dialog listener retitles
            // whichever dialog the import reports.
            QcmDialogs.importQPackageWithProvider(activity, qcmFile, false, pkg -> startEditCopy(activity, qcmFile, session, awaitResult, (QPackage) pkg))
                    .addDialogListener(dialog -> showStatusMessage(host, (MessageDialog) dialog));
        } else
            QcmDialogs.requestStorageAccess(host, this);
    }
}
