/*
 * Runs the export of a project: a confirmation dialog, an optional checkup of the project, a
 * storage permission check, and then a build on a background thread. The public show overloads all
 * lead to one that returns null for a null project and prepares the dialog. That method either
 * shows the dialog at once or first runs BuildTools.checkup behind a progress dialog, showing this
 * dialog on success and an ErrorTraceDialog on error. On a positive click, an author caution
 * dialog may come first; then beginBuildingProcess either builds straight away or requests
 * WRITE_EXTERNAL_STORAGE with code 222 and continues in onRequestPermissionsResult. Build outcomes
 * are posted through handler and reported to the CompletionStateListener as true or false.
 */
package com.solrozo.qcm.dialogs;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.Callback;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.android.qmaker.core.utils.BuildTools;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.managers.QPackageFeatureManager;
import com.solrozo.qcm.workers.QMService;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.FixScreen;
import istat.android.base.tools.TextUtils;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

public class ExportProjectDialog extends QProjectCheckUpDialog {

    /**
     * When true, a successful build shows a long toast. The listener is notified whatever this
     * value is.
     */
    boolean verbose = true;

    public static ExportProjectDialog show(FragmentActivity activity, QProject qPackage) {
        return show(activity, qPackage, null);
    }

    public static ExportProjectDialog show(FragmentActivity activity, QProject qPackage, CompletionStateListener listener) {
        // Checkup is turned on by default.
        return show(activity, qPackage, true, listener);
    }

    /**
     * Opens the file at q3pPath for editing. A QException from that step propagates before any
     * dialog is created.
     */
    public static ExportProjectDialog show(FragmentActivity activity, String q3pPath, boolean checkup, CompletionStateListener listener) throws QException {
        QProject qPackage = QcmMaker.editor().edit(q3pPath);
        return show(activity, qPackage, checkup, listener);
    }

    /**
     * Returns the dialog while the checkup may still be running, before the dialog is shown. If
     * the checkup fails, this dialog is never shown, and the listener gets false once the error
     * dialog reports a button.
     */
    public static ExportProjectDialog show(final FragmentActivity activity, final QProject qPackage, boolean autoCheckupEnable, final CompletionStateListener listener) {
        if (qPackage == null) return null;
        final ExportProjectDialog buildProjectDialog = prepareDialog(activity, qPackage, listener);
        buildProjectDialog.setAutoCheckupEnable(autoCheckupEnable);

        if (autoCheckupEnable) {
            final ProgressDialog progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.message_wait));
            progressDialog.show();

            BuildTools.checkup(qPackage, new Callback<QProject>() {
                @Override
                public void onSuccess(QProject result) {
                    buildProjectDialog.show(activity);
                }

                @Override
                public void onError(Throwable error) {
                    // Outside ProjectViewerActivity the error dialog runs in edit mode, so it
                    // offers fix and abandon buttons.
                    boolean editMode = !(activity instanceof ProjectViewerActivity);

                    ErrorTraceDialog.showQProjectErrorDialog(activity, R.drawable.ic_action_white_build, activity.getString(R.string.title_error_exporting), qPackage, error, editMode, new CompletionListener<Integer>() {
                        @Override
                        public void onComplete(Integer eventId) {
                            if (listener != null)
                                listener.onComplete(false);
                        }
                    });

                }

                @Override
                public void onComplete(boolean success) {
                    // The progress dialog is closed whatever the checkup outcome.
                    progressDialog.cancel();
                }
            });
        } else {
            buildProjectDialog.show(activity);
        }

        return buildProjectDialog;
    }


    /**
     * Setup shared by the public show path and by the re-show after a refused permission. The
     * project is assigned both to the field and through setQProject.
     */
    private static ExportProjectDialog prepareDialog(FragmentActivity activity, QProject qPackage, CompletionStateListener listener) {
        ExportProjectDialog buildProjectDialog = new ExportProjectDialog();
        buildProjectDialog.listener = listener;
        buildProjectDialog.setIcon(R.drawable.ic_action_white_build);
        buildProjectDialog.setInputEnable(false);
        buildProjectDialog.qProject = qPackage;
        buildProjectDialog.setQProject(qPackage);
        buildProjectDialog.setLayout(R.layout.layout_dialog_build_project);
        buildProjectDialog.setTitle(activity.getString(R.string.action_build_qcm_file));
        buildProjectDialog.setMessage(String.format(activity.getString(R.string.message_build_checkup), TextUtils.linearized(qPackage.getTitle())));
        buildProjectDialog.setNegativeButtonTitle(activity.getString(R.string.action_cancel));
        buildProjectDialog.setPositiveButtonTitle(activity.getString(R.string.action_export));
        return buildProjectDialog;
    }


    /**
     * Shows a fresh dialog without a checkup. It is used to offer the export again after the
     * storage permission was refused.
     */
    private static ExportProjectDialog showInternally(FragmentActivity activity, QProject qPackage, CompletionStateListener listener) {
        if (qPackage == null) return null;
        ExportProjectDialog buildProjectDialog = prepareDialog(activity, qPackage, listener);
        buildProjectDialog.show(activity);
        return buildProjectDialog;
    }

    @Override
    protected void onRefresh(View decorView) {
        super.onRefresh(decorView);
    }


    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int eventId) {
        super.onEventButtonClicked(dialog, eventId);
        if (eventId == DialogInterface.BUTTON_POSITIVE) {
            final FragmentActivity activity = getActivity();
            // With no registered user, a caution dialog may take over. If it reports that it
            // handled the case, this dialog closes and the build starts from its callback,
            // whichever button is pressed there, with no dialog to dismiss. Otherwise the build
            // starts as usual.
            if (!QcmMaker.hasRegisteredUser()) {
                boolean handled = DialogFactory.showBuildAuthorNotDefinedCautionDialog(activity, new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer eventId) {
                        beginBuildingProcess(activity, null);
                    }
                });

                if (handled) {
                    dialog.dismiss();
                } else {
                    beginBuildingProcess(activity, dialog);
                }
            } else {
                beginBuildingProcess(activity, dialog);
            }
        }
    }


    private void beginBuildingProcess(FragmentActivity activity, DialogInterface dialog) {
        // Does nothing once the activity is missing or finishing.
        if (activity == null || activity.isFinishing()) return;

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PERMISSION_GRANTED) {
            proceedBuild(activity);
            // The dialog is dismissed only after the build thread has started. While the
            // permission is missing, the dialog stays open until the permission result arrives.
            if (dialog != null) dialog.dismiss();
        } else {
            if (getActivity() != null && getHost() != null) {
                // Code 222 identifies this request in onRequestPermissionsResult. The request is
                // skipped when the fragment has no activity or host.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 222);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested. When it is
        // granted with code 222, QMService is started before the build. When it is refused, an
        // error message is shown, and closing that message opens a new export dialog for the same
        // project and listener.
        if (grantResults.length > 0 && grantResults[0] == PERMISSION_GRANTED) {
            switch (requestCode) {
                case 222:
                    QMService.start(getActivity());
                    proceedBuild(getActivity());
                    break;
            }

        } else {
            final FragmentActivity activity = getActivity();
            MessageDialog.show(
                    activity,
                    R.drawable.ic_action_white_error_outline,
                    getString(R.string.txt_error),
                    getString(R.string.message_build_error_permission_denied),
                    new String[]{getString(R.string.action_ok)},
                    new CompletionListener<Integer>() {
                        @Override
                        public void onComplete(Integer eventId) {
                            showInternally(activity, ExportProjectDialog.this.qProject, ExportProjectDialog.this.listener);
                        }
                    }
            );

        }

        // This dialog is cancelled in both cases, so the dialog offered after a refusal is a new
        // instance.
        getDialog().cancel();
    }

    /**
     * Locks the screen orientation and shows a progress dialog that cannot be cancelled for the
     * whole build, so the user cannot dismiss it halfway through.
     */
    private void proceedBuild(final FragmentActivity activity) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        FixScreen.setUpOrientation(activity);
        progressDialog.setMessage(activity.getString(R.string.message_wait_building));
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);

        new Thread() {
            @Override
            public void run() {
                try {
                    // Records the features the project uses before building it. Any exception from
                    // either step is reported as a failed build.
                    QPackageFeatureManager.setUpUsedFeatures(activity, qProject);
                    QcmMaker.builder().build(qProject, false);
                    notifyBuildSucceed(activity);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyBuildFailed(activity, e);
                }
                // Runs after both success and failure, so the progress dialog always closes and
                // the orientation is always restored.
                progressDialog.cancel();
                FixScreen.restoreOrientation(activity);
            }
        }.start();
    }

    @Override
    protected void onCheckUpFailed(QProject q3Package, Throwable exception) {
        // A failed checkup shows the error trace, reports failure to the listener and closes this
        // dialog.
        ErrorTraceDialog.showQProjectErrorDialog(getActivity(), R.drawable.ic_action_white_build, getString(R.string.title_error_exporting), qProject, exception, !(getActivity() instanceof ProjectViewerActivity));
        if (listener != null) listener.onComplete(false);

        dismiss();
    }

    /**
     * Posts through handler, so the toast and the listener call run as a Runnable on handler
     * rather than directly on the build thread.
     */
    private void notifyBuildSucceed(final Context context) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (verbose) {
                    String successMessage = context.getString(R.string.message_build_successfully);
                    Toast.makeText(context, successMessage, Toast.LENGTH_LONG).show();
                }
                if (listener != null) listener.onComplete(true);
            }
        });

    }


    /**
     * Passing false suppresses the success toast.
     */
    public void setVerboseEnable(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * The failure message names the project by getName, and the listener always receives false.
     */
    private void notifyBuildFailed(final Context context, final Throwable exception) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                String errorMessage = String.format(context.getString(R.string.message_error_building_archive), TextUtils.linearized(qProject.getName()));
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
                if (listener != null) listener.onComplete(false);
            }
        });

    }


}
