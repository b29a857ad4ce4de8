/*
 * Intercepts editor launches and handles editor open errors. In single-workspace mode, a launch
 * from a foreground activity other than the project viewer first passes a certificate check.
 * Launches from the previewer also clear the preview cache and arrange how the previewer closes.
 * An openable session then has its snapshot deleted behind a progress dialog, with the
 * save-options dialog, an error fallback and the dialog dismissal chained to that promise. Errors
 * get an editor dialog for unsupported writes, a permission or unlock dialog for security errors,
 * and a toast otherwise.
 */
package com.solrozo.qcm.engines;

import tuple.Pair2;

import checkup.CheckupStrings;

import app.callback.Callback2;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import android.content.ContextWrapper;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.dialogs.QcmDialogs;
import app.events2.ActivityTaskScheduler;
import app.resid.ResourceIds;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.activities.AbstractPreviewActivity;
import com.solrozo.qcm.activities.PreviewerActivity;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.utils.QcmCertificateUtils;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;

class EditorPackageHandler implements EditorBuilder.LaunchListener {
    final QcmMaker.EnsureEngineStartedProcess process;

    EditorPackageHandler(QcmMaker.EnsureEngineStartedProcess ensureEngineStartedProcess) {
        process = ensureEngineStartedProcess;
    }

    /**
     * Acts only when the launching activity is a PreviewerActivity; other activities are left as
     * they are.
     */
    private void handlePreviewerOpen(FragmentActivity it, EditorBuilder.EditorSession session, QPackage qPackage) {
        if (it instanceof PreviewerActivity) {
            String uri = session.getUri();
            Uri u = Uri.parse(uri);

            // perform analytics for edit from content providers
            if (uri != null && uri.startsWith("content://")) {
                // Only content URIs that are not document-provider URIs are tracked.
                if (!DocumentsContract.isDocumentUri(it, u)) {
                    QcmMaker.getAnalytics().trackPackageEvent(qPackage, "edit_content_provided", "previewer");
                }
            }

            // Remove package from cache
            AbstractPreviewActivity.takeCachedPackage(uri);

            // For a project-viewer launch, the previewer is finished right away when the project
            // is already stored; otherwise ProjectViewerReturnCallback waits for the viewer's
            // pause to decide.
            if (session.getEditorClass() == ProjectViewerActivity.class) {
                if (QcmMaker.getDataStorage().hasProject(u)) {
                    it.finish();
                } else {
                    ActivityTaskScheduler.scheduleCallback(process.maker, session.getEditorClass(), new ProjectViewerReturnCallback(this, it), ActivityTaskScheduler.PAUSED);
                }
            }
        }
    }

    /**
     * Certificate-check callback. It starts the launch when the check was not successful or its
     * status is 3, and in that case runs onStart for a project-viewer launch from the previewer;
     * any other result starts nothing.
     */
    private static void handleSecurityCheck(EditorBuilder.EditorLaunch it, FragmentActivity fragmentActivity, Runnable onStart, QcmCertificateUtils.CertificateCheck certificate) {
        if (!certificate.isSuccessful() || certificate.getStatus() == 3) {
            it.start();
            if (it.getEditor().getEditorClass() == ProjectViewerActivity.class && fragmentActivity instanceof PreviewerActivity) {
                onStart.run();
            }
        }
    }

    private static void applyPendingChanges(EditorBuilder.EditorSession session, FragmentActivity fragmentActivity, Pair2 m) {
        try {
            // m.second must be a Boolean, and true reopens the session. Any failure is logged and shown
            // as a long toast (duration 1 is Toast.LENGTH_LONG).
            if ((Boolean) m.second)
                session.open();
        } catch (Exception e1) {
            e1.printStackTrace();
            ToastHelper.makeToastFromResource(fragmentActivity, CheckupStrings.reopenFailed, 1).show();
        }
    }

    @Override
    public boolean handleError(EditorBuilder.EditorSession session, Throwable e) {

        // The foreground activity hosts any dialog; without a FragmentActivity only a toast is
        // shown, using the maker as context when there is no activity.
        ContextWrapper activity = process.maker.getForegroundActivity();

        if (activity instanceof FragmentActivity) {
            FragmentActivity fragmentActivity = (FragmentActivity) process.maker.getForegroundActivity();

            if (e instanceof EditorBuilder.UnsupportedWriteException) {
                QcmDialogs.createEditorDialog(fragmentActivity, (EditorBuilder.UnsupportedWriteException) e, session, fragmentActivity instanceof PreviewerActivity);
                // Only this branch reports the error as handled; every other path returns false.
                return true;
            } else if (e instanceof com.quasatro.core.security.SecurityManager.SecurityException) {
                final QPackageImpl file = session.getFile();
                final MessageDialog dlg;

                // The same listener serves both dialogs below.
                final Callback2 listener = m -> applyPendingChanges(session, fragmentActivity, (Pair2) m);

                // Permission protection is checked before encryption; a file with neither gets no
                // dialog.
                if (file.isPermissionProtected()) {
                    dlg = QcmDialogs.createPermissionDialog(
                            fragmentActivity, file,
                            fragmentActivity.getString(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE
                                    ? ResourceIds.permissionMessageSingle : ResourceIds.permissionMessage), true, listener);
                } else if (file.isEncryptionProtected()) {
                    dlg = QcmDialogs.createUnlockDialog(fragmentActivity, file, listener);
                } else dlg = null;

                if (dlg != null)
                    dlg.setShowKeyboard(false);
            } else {
                Toast.makeText(fragmentActivity, ResourceIds.editorOpenFailed, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(activity != null ? activity : process.maker, ResourceIds.editorOpenFailed, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    @Override
    public boolean intercept(EditorBuilder.EditorLaunch it) {

        final EditorBuilder.EditorSession session = it.getEditor();

        // Only single-workspace mode runs the certificate check, and only when a FragmentActivity
        // is found that is not the project viewer.
        if (QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.SINGLE) {
            final FragmentActivity fragmentActivity = (FragmentActivity) process.maker.getActivityIfType(FragmentActivity.class);
            if (fragmentActivity != null) {
                if (!(fragmentActivity instanceof ProjectViewerActivity)) {
                    final QPackage qPackage = session.getFile();
                    final Runnable onStart = () -> handlePreviewerOpen(fragmentActivity, session, qPackage);

                    // A true result lets the launch continue here after running onStart. A false
                    // result arrives later through handleSecurityCheck, so true is returned and
                    // this method does nothing more.
                    if (QcmCertificateUtils.checkCertificate(fragmentActivity,
                            QcmMaker.EntryMode.EDITOR, qPackage,
                            c -> handleSecurityCheck(it, fragmentActivity, onStart, (QcmCertificateUtils.CertificateCheck) c)))
                        onStart.run();
                    else return true;
                }
            }
        }

        // Needs an openable session and a FragmentActivity to host the progress dialog; otherwise
        // false is returned.
        if (session.isOpenable() && process.maker.currentActivity != null
                && process.maker.currentActivity instanceof FragmentActivity) {

            ProgressDialogFragment progressDialog
                    = ProgressDialogFragment.show((FragmentActivity) process.maker.currentActivity,
                    process.maker.getString(ResourceIds.pleaseWait));

            // Order of the chain: delete the snapshot, then show save options; on failure start
            // the launch directly; in every case dismiss the progress dialog.
            session.deleteSnapshot()
                    .then(new SaveOptionsPromiseHandler(this, it, session))
                    .catchError(new ErrorDismissHandler(this, it))
                    .always(new DismissDialogHandler(this, progressDialog));

            return true;
        }
        return false;
    }
}
