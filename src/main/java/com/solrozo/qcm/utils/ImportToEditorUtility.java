/*
 * Imports a QPackage into the editor as a QProject once the interpretability check passes. Each
 * import gets its own instance holding the activity, the analytics tag and the result callback.
 * The chain runs in a fixed order: unlock the package if needed, ask for a new name if the title
 * already exists in the editor, offer a compatibility choice for old build tools, then run the
 * asynchronous import. A wrong password shows a dialog whose OK button restarts the chain from the
 * unlock step. The callback is invoked only when the import succeeds while the activity is still
 * alive.
 */
package com.solrozo.qcm.utils;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.dialogs.DialogFactory;
import com.solrozo.qcm.dialogs.ImportNamingDialog;
import com.solrozo.qcm.dialogs.MessageDialog;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.solrozo.qcm.managers.MigrationManager;
import com.istat.freedev.processor.Process;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.FixScreen;
import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;

import java.util.Arrays;

public class ImportToEditorUtility {


    /**
     * Receives the imported project. When null, a successful import is only logged and its
     * metadata imported.
     */
    CompletionListener<QProject> callback;
    FragmentActivity mActivity;
    /**
     * Passed to analytics as the source of the import.
     */
    String tag;

    /**
     * Public entry point. The instance is built only inside the Runnable, so nothing happens
     * unless Interpreter judges the package usable in editor mode and runs it.
     */
    public final static void startImport(String tag, FragmentActivity activity, final QPackage qPackage, CompletionListener<QProject> callback) {

        Interpreter.checkUpInterpretability(activity, QcmMaker.EntryMode.EDITOR, qPackage, new Runnable() {
            @Override
            public void run() {
                // Fields are set directly because the constructor is private and takes no
                // arguments.
                ImportToEditorUtility importToEditorUtility = new ImportToEditorUtility();
                importToEditorUtility.callback = callback;
                importToEditorUtility.mActivity = activity;
                importToEditorUtility.tag = tag;


                importToEditorUtility.startImport(qPackage);
            }
        });
    }

    private ImportToEditorUtility() {

    }

    /**
     * Chooses the unlock path and the edit mode passed down. Mode 3 follows removing permission
     * protection with the owner password, mode 2 follows opening a protected package, and mode 0
     * with a null password is used when nothing needs unlocking.
     */
    private void startImport(final QPackage qPackage) {


        // The permission check comes first, so a package lacking it goes through the
        // owner-password dialog even if its protection is already open.
        if (!qPackage.getSummary().isUserHasPermission(63)) {
            DialogFactory.showOwnerPasswordUnlockQpackageDialog(mActivity, qPackage, new CompletionListener<Pair<String, Boolean>>() {
                @Override
                public void onComplete(Pair<String, Boolean> result) {
                    boolean changed = result.second;
                    if (changed) {
                        try {
                            // If disabling protection throws, the password is treated as wrong and
                            // beginImport is not reached.
                            Quasatro.disablePermissionProtection(qPackage, result.first);
                            beginImport(qPackage, result.first, 3);
                        } catch (Exception e) {
                            e.printStackTrace();

                            showWrongPasswordDialog(mActivity, qPackage);
                        }

                    } else
                        showWrongPasswordDialog(mActivity, qPackage);

                }
            });
        } else if (!Quasatro.isProtectionOpened(qPackage)) {
            DialogFactory.showOpenProtectionQpackageDialog(mActivity, qPackage, new CompletionListener<Pair<String, Boolean>>() {
                @Override
                public void onComplete(Pair<String, Boolean> result) {
                    boolean changed = result.second;
                    if (changed)
                        beginImport(qPackage, result.first, 2);

                    else
                        showWrongPasswordDialog(mActivity, qPackage);

                }
            });
        } else
            beginImport(qPackage, null, 0);

    }

    /**
     * The parameter shadows the field of the same name; within this class both refer to the same
     * activity.
     */
    private void showWrongPasswordDialog(FragmentActivity mActivity, final QPackage qPackage) {
        MessageDialog.show(
                mActivity
                , R.drawable.ic_action_white_strock_lock_close
                , mActivity.getString(R.string.title_dialog_wrong_password)
                , mActivity.getString(R.string.message_dialog_wrong_password)
                , new String[]{mActivity.getString(R.string.action_ok)}
                , new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer choice) {
                        // Restarting from startImport re-runs the permission and protection
                        // checks, so each OK press gives another password attempt.
                        startImport(qPackage);
                    }
                }
        );
    }


    /**
     * Resolves the project name before import. A null name keeps the package title; otherwise the
     * name the user entered is used.
     */
    private void beginImport(final QPackage qPackage, final String password, int mode) {
        final String qPakTitle = qPackage.getSummary().getTitle();
        // A project with the same title already exists, so the naming dialog runs first. The
        // import continues only from its onNamed callback.
        if (QcmMaker.editor().exists(qPakTitle)) {
            ImportNamingDialog.show(mActivity, qPackage, new ImportNamingDialog.Callback() {
                @Override
                public void onNamed(String newName) {
                    // The name is normalised by ToolKits, and the normalised form is what the
                    // import receives.
                    newName = ToolKits.Word.beginByUpperCase(newName);
                    prepareQPackageImport(qPackage, newName, password, mode);

                }
            });
        } else
            prepareQPackageImport(qPackage, null, password, mode);

    }

    /**
     * Shown only for packages flagged with the build-tools-3-and-lower issue. The import starts
     * only after a button is pressed, and that button decides which migration patch follows it.
     */
    private void showV3CompatibilityEnforcer(final QPackage qPackage, final String name, final String password, int mode) {
        DialogFactory.showMessage(
                mActivity,
                R.drawable.ic_action_white_warning,
                mActivity.getString(R.string.title_dialog_warning_edit_old_version),
                mActivity.getString(R.string.message_dialog_warning_edit_old_version) + "<br/><br/>" + mActivity.getString(R.string.message_edit_old_version_remove_limitation),
                new String[]{
                        mActivity.getString(R.string.action_remove_limitation),
                        mActivity.getString(R.string.action_keep_limitation)
                },
                new Dialog.EventClickListener() {
                    @Override
                    public void onClick(Dialog clickedDialog, int which) {
                        // Only the positive button picks the newest-compatibility patch. Any other
                        // button value falls back to the v3-and-lower patch.
                        int compatibleMode = which == DialogInterface.BUTTON_POSITIVE ?
                                QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY :
                                QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_V3_AND_LOWER_COMPATIBILITY;
                        // The import runs first and the migration is chained on its success, so a
                        // failed import applies no patch.
                        promiseImportCompatibilityPatching(importQPackage(qPackage, name, password, mode), compatibleMode);
                    }
                })
                .setMessageTextToHtmlType(new LinkMovementMethod.OnTextViewClickMovementListener() {
                    @Override
                    public void onLinkClicked(String url, LinkMovementMethod.LinkType type, String text) {
                        // Links whose text mentions build_tools open a local dialog showing the
                        // package's build-tools version. Every other link text is handed to the
                        // app's URI router.
                        if (text != null && text.contains("build_tools")) {
                            String title = mActivity.getString(R.string.txt_qcm_conf_builder_version) + " : (" + qPackage.getSummary().getConfig().getBuildToolsVersion() + ")";
                            String message = mActivity.getString(R.string.txt_qcm_conf_builder_version_description);
                            MessageDialog.show(mActivity,
                                    R.drawable.ic_action_white_settings,
                                    title,
                                    message,
                                    new String[]{mActivity.getString(R.string.action_ok)},
                                    null);

                        } else
                            QcmMaker.getUriRouter().route(mActivity, text);

                    }

                    @Override
                    public void onLongClick(String url) {

                    }
                });
    }

    /**
     * Attaches the migration to an import process that has already started; a null process is
     * ignored.
     */
    private void promiseImportCompatibilityPatching(Process<QProject, Exception> importProcess, final int compatibleMode) {
        if (importProcess == null)
            return;

        importProcess.then(new Process.PromiseCallback<QProject>() {
            @Override
            public void onPromise(QProject result) {
                // Receives the project the import produced, so the patch is applied to the new
                // editor copy.
                MigrationManager.getInstance().proceedQuiziEstMigration(compatibleMode, result);
            }
        });
    }

    /**
     * Routes to the compatibility dialog or straight to the import. On the direct path the
     * returned process is not kept, so no migration follows.
     */
    private void prepareQPackageImport(final QPackage qPackage, final String name, final String password, int targetEditMode) {

        String[] issues = BuildToolCompatibilityUtils.scanCompatibilityIssue(qPackage);
        // Only the compat_bt_3_and_lower issue triggers the dialog; packages with other reported
        // issues are imported directly.
        if (BuildToolCompatibilityUtils.scanCompatibilityIssue(qPackage).length != 0 && Arrays.asList(issues).contains("compat_bt_3_and_lower")) {

            showV3CompatibilityEnforcer(qPackage, name, password, targetEditMode);
        } else {
            importQPackage(qPackage, name, password, targetEditMode);
        }

    }

    /**
     * Starts the import behind a blocking progress dialog and returns its process so callers can
     * chain further steps.
     */
    private Process<QProject, Exception> importQPackage(final QPackage qPackage, final String name, final String password, final int targetEditMode) {

        // Made non-cancelable so it stays up while the import runs. The dialog and the orientation
        // set-up are both undone in the finish callback.
        final ProgressDialog progressDialog = new ProgressDialog(mActivity);
        progressDialog.setMessage(mActivity.getString(R.string.message_wait));
        progressDialog.setCancelable(false);
        progressDialog.show();
        FixScreen.setUpOrientation(mActivity);

        return QcmMaker.getQPUnit()
                .importToEditor(qPackage, name, password, targetEditMode)
                .then(new Process.PromiseCallback<QProject>() {
                    @Override
                    public void onPromise(QProject result) {
                        // Logged before the activity check, so the event is recorded even if the
                        // activity is gone. The last argument is true when no new name was given.
                        Analytics.getInstance(mActivity).logQPackageImport(tag, qPackage, TextUtils.isEmpty(name));
                        // Metadata import and the callback run only while the activity is alive.
                        // Otherwise the project still reaches the editor, but the caller is not
                        // told.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            QcmMaker.getInstance().importPackageMetadata(qPackage);
                            if (callback != null)
                                callback.onComplete(result);

                        }
                    }
                })
                .catchException(new Process.PromiseCallback<Throwable>() {
                    @Override
                    public void onPromise(Throwable result) {
                        // Shows an error dialog naming the package title; it is skipped if the
                        // activity is finishing.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            MessageDialog.show(mActivity, R.drawable.ic_action_white_error_outline,
                                    mActivity.getString(R.string.txt_oops),
                                    String.format(mActivity.getString(R.string.message_error_creating_project), qPackage.getSummary().getTitle()));
                        }
                    }
                })
                .finish(new Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                    @Override
                    public void onPromise(com.istat.freedev.processor.Process result) {
                        // If the activity is already finishing, the progress dialog is not
                        // cancelled and the orientation is not restored here.
                        if (mActivity != null && !mActivity.isFinishing()) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.cancel();
                            if (mActivity != null)
                                FixScreen.restoreOrientation(mActivity);
                        }
                    }
                });
    }
}
