/*
 * Handles the buttons of a message dialog about file access before the file is opened in
 * ProjectViewerActivity. The positive button opens a document picker that starts at the file's
 * package document URI, and it hands the outcome to a FileAccessCheckCallback built from this
 * listener. The negative button requests all-files access and, once granted, sets up and opens the
 * shared editor session, while the neutral button runs a supplied action. The awaitResult flag
 * decides whether the host activity is also scheduled to finish after the editor opens.
 */
package app.dialogs;

import app.util.PermissionUtils;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.engine.WorkspaceStorage;
import app.events2.ActivityTaskScheduler;
import app.resid.ResourceIds;
import app.util.ParcelableHolder;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.io.QcmFile;

class PermissionDialogClickListener implements MessageDialog.ButtonClickListener {
    final FragmentActivity host;
    final QcmFile file;
    final Uri uri;
    final EditorBuilder.EditorSession session;
    /**
     * When true, a successful all-files grant also schedules finishing the host activity.
     */
    final boolean awaitResult;
    final ParcelableHolder positiveHolder;
    final Runnable neutralAction;
    final WorkspaceStorage.UriAlternatives uriAlternatives;

    PermissionDialogClickListener(FragmentActivity host, QcmFile file, Uri uri, EditorBuilder.EditorSession session, boolean awaitResult, ParcelableHolder positiveHolder, Runnable neutralAction, WorkspaceStorage.UriAlternatives uriAlternatives) {
        this.host = host;
        this.file = file;
        this.uri = uri;
        this.session = session;
        this.awaitResult = awaitResult;
        this.positiveHolder = positiveHolder;
        this.neutralAction = neutralAction;
        this.uriAlternatives = uriAlternatives;
    }

    @Override
    public void onClick(MessageDialog dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Uri openableUri = UriHelper.getPackageDocumentUri(host, file);
            // The name comes from the original uri, not the picker's starting URI, and is shown in
            // a settings hint before the picker launches.
            final String fileName = UriHelper.getFileName(host, uri);
            QcmDialogs.showSettingsHint(host, fileName);
            DialogHelper.pickDocuments(host, new FileAccessCheckCallback(this, dialog, fileName, which), openableUri, "application/octet-stream");
        } else if (which == DialogInterface.BUTTON_NEUTRAL)
            neutralAction.run();
        else if (which == DialogInterface.BUTTON_NEGATIVE)
            PermissionUtils.requestAllFilesAccessWithCallback(host, 34, new Callback2() {
                // Only a true grant opens the editor, a false one does nothing, and a null result
                // would throw on unboxing.
                public void onGrantResult(Boolean grantResult) {
                    if (grantResult) {
                        QcmMaker.getAnalytics().logFileAction(file, "edit_grant_all_files_access", host.getClass().getSimpleName());
                        ToastHelper.makeToast(host, host.getString(ResourceIds.accessGrantedMessage), Toast.LENGTH_SHORT).show();
                        // Prefers the file URI from the alternatives when one exists, otherwise
                        // parses the QcmFile's own URI string.
                        session.getBuilder().setEditorClass(ProjectViewerActivity.class).setUri(uriAlternatives.hasFileUri() ? uriAlternatives.getFileUri() : Uri.parse(file.getUriString()));
                        session.open();
                        if (awaitResult) {
                            QcmMaker maker = QcmMaker.getInstance2();
                            Class c = ProjectViewerActivity.class;
                            FragmentActivity activity = host;
                            // This is the same finishing task as the grant-success path, with 800
                            // here against 500 there.
                            ActivityTaskScheduler.scheduleRunnable(maker, c, () -> finishActivity(activity), ActivityTaskScheduler.STARTED, 800);
                        }
                    }
                }

                @Override
                public void onComplete(Object result) {
                    // The result must be a Boolean, and any other type fails the cast.
                    onGrantResult((Boolean) result);
                }
            });
    }

    private static void finishActivity(FragmentActivity activity) {
        activity.finish();
    }
}
