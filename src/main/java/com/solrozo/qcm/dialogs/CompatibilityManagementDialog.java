/*
 * Lets the user choose whether a quiz file carries the compatibility patch for build tools v3 and
 * lower, and applies that choice through a migration. The static show method configures the
 * buttons and layout. onRefresh reads the current patch state into a switch. Validating runs the
 * matching migration behind a progress dialog. Both buttons report the pressed button to the
 * completion listener. If the migration fails, a flash message offers a retry that reopens this
 * dialog with the same file and listener.
 */
package com.solrozo.qcm.dialogs;

import com.solrozo.qcm.managers.MigrationManager;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.ProgressDialog;
import com.android.qmaker.core.uis.utils.FlashMessage;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.solrozo.qcm.utils.BuildToolCompatibilityUtils;
import com.quasatro.core.io.QcmFile;

import istat.android.base.tools.ToolKits;
import istat.android.base.utils.LinkMovementMethod;

public class CompatibilityManagementDialog extends Dialog implements LinkMovementMethod.OnTextViewClickMovementListener {

    CompletionListener<Integer> listener;
    QcmFile qPackage;
    Switch switchCompatV2;
    TextView switchTextViewCompatV2, textViewDescriptionCompatV2;


    public static CompatibilityManagementDialog show(final FragmentActivity activity, QcmFile qp, CompletionListener<Integer> onCompletedListener) {
        CompatibilityManagementDialog dialog = new CompatibilityManagementDialog();
        dialog.listener = onCompletedListener;
        dialog.qPackage = qp;
        dialog.setIcon(R.drawable.ic_vector_action_white_settings);
        dialog.setTitle(activity.getString(R.string.title_manage_compatibility));
        dialog.setLayout(R.layout.layout_dialog_compatibility_management);
        dialog.setInputEnable(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.setCancelableOnTouchOutSide(false);
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_validate));
        dialog.setNegativeButtonTitle(activity.getString(R.string.action_close));
        dialog.show(activity, "QDialog");

        return dialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, final int which) {
        super.onEventButtonClicked(dialog, which);
        final FragmentActivity activity = getActivity();
        // Nothing happens when the activity is gone or finishing: no toast, no migration and no
        // listener call.
        if (activity != null && !activity.isFinishing()) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                Toast.makeText(activity, R.string.message_update_saved, Toast.LENGTH_SHORT).show();
                // Validate always runs a migration, even when the switch still matches the saved
                // state.
                applyCompatibilitySettings(activity);
            } else
                Toast.makeText(activity, R.string.message_undo, Toast.LENGTH_SHORT).show();
            if (this.listener != null) {
                this.listener.onComplete(which);
            }
        }
    }

    private void applyCompatibilitySettings(final FragmentActivity activity) {
        final ProgressDialog pd = ProgressDialog.show(activity, activity.getString(R.string.message_pls_wait));
        // A checked switch selects the patch for v3 and lower; an unchecked switch selects the
        // migration for the newest compatibility.
        MigrationManager.getInstance().proceedQuiziEstMigration(switchCompatV2.isChecked() ? QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_V3_AND_LOWER_COMPATIBILITY : QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY, qPackage)
                .finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                    @Override
                    public void onPromise(com.istat.freedev.processor.Process process) {
                        // A null process skips both the menu refresh and the failure message; only
                        // the progress dialog is closed.
                        if (process != null) {
                            if (process.hasSucceed()) {
                                // On success the options menu is rebuilt so that the activity's
                                // menu reflects the new patch state.
                                activity.invalidateOptionsMenu();
                            } else
                                FlashMessage.show(activity, activity.getString(R.string.message_something_gone_wrong), activity.getString(R.string.action_retry), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        CompatibilityManagementDialog.show(activity, qPackage, listener);
                                    }
                                }, null);
                        }
                        // Runs after either outcome, so the progress dialog is closed in every
                        // case.
                        pd.cancel();

                    }
                });
    }

    @Override
    protected void onRefresh(View rootView) {
        super.onRefresh(rootView);
        // The saved state is read from the file's "compat_bt_3_and_lower" patch marker and is the
        // baseline that the switch is compared against.
        final boolean v3patched = BuildToolCompatibilityUtils.isPatched(qPackage, "compat_bt_3_and_lower");
        switchCompatV2 = rootView.findViewById(R.id.switchCompatV2);
        switchTextViewCompatV2 = rootView.findViewById(R.id.switchTextViewCompatV2);
        textViewDescriptionCompatV2 = rootView.findViewById(R.id.textViewDescriptionCompatV2);
        switchCompatV2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchTextViewCompatV2.setText(isChecked ? R.string.txt_yes : R.string.txt_no);
                // The negative button reads "close" while the switch matches the saved state and
                // "undo" once it differs.
                setNegativeButtonTitle(getString(v3patched == isChecked ? R.string.action_close : R.string.action_undo));
            }
        });
        // setChecked notifies the listener only when the value changes, so the label is also set
        // directly on the next line to cover the unchanged case.
        switchCompatV2.setChecked(v3patched);
        switchTextViewCompatV2.setText(v3patched ? R.string.txt_yes : R.string.txt_no);
        textViewDescriptionCompatV2.setText(Html.fromHtml(getString(R.string.text_explanation_patch_v3_challenge_limitation)));
        // Links in the description are handled by onLinkClicked through this dialog.
        textViewDescriptionCompatV2.setMovementMethod(new LinkMovementMethod(this, getContext()));

    }

    @Override
    public void onLinkClicked(String linkText, LinkMovementMethod.LinkType linkType, String url) {
        // Only acts while the fragment is attached. It closes the keyboard, then hands the URL to
        // the app's URI router.
        if (!isDetached()) {
            ToolKits.Hardware.closeKeyboard(getInputEditText());
            QcmMaker.getUriRouter().route(getContext(), url);
        }
    }

    public void onLongClick(String url) {

    }
}
