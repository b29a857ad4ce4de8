package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.Callback;
import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.solrozo.qcm.R;
import com.solrozo.qcm.utils.ShareHelper;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.TextUtils;

/**
 * A project checkup dialog subclass that
 * shares the project once its checkup succeeds.
 * The positive button dismisses the dialog.
 */
public class ShareProjectDialog extends QProjectCheckUpDialog {

    /**
     * Open project sharing dialog from specific
     * project without checkup callback to get check result
     *
     * @param activity current activity
     * @param project  QProject to check up
     * @return sharing dialog
     */
    public static ShareProjectDialog show(FragmentActivity activity, QProject project) {
        // Opens the dialog with no checkup result listener.
        return show(activity, project, null);
    }

    /**
     * Open project sharing dialog from specific project
     *
     * @param activity      current activity
     * @param qProject      project to check out before send
     * @param checkListener checkup result callback
     * @return build and sharing dialog
     */
    public static ShareProjectDialog show(FragmentActivity activity, QProject qProject, CompletionStateListener checkListener) {
        final ShareProjectDialog dialog = new ShareProjectDialog();
        dialog.listener = checkListener;
        dialog.setIcon(R.drawable.ic_action_white_share);
        dialog.setInputEnable(false);
        dialog.qProject = qProject;
        dialog.show(activity, "QDialog");
        dialog.setQProject(qProject);
        dialog.setLayout(R.layout.layout_dialog_build_project);
        dialog.setTitle(activity.getString(R.string.action_build_qcm_file));
        dialog.setMessage(String.format(
                activity.getString(R.string.message_build_checkup),
                TextUtils.linearized(qProject.getTitle())));
        // The positive button first reads "cancel" and only dismisses. After a failed checkup it
        // is relabelled and routed as BUTTON_NEUTRAL instead.
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_cancel));
        return dialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface di, int which) {
        // The base class handles BUTTON_NEUTRAL by opening the project viewer. Here the positive
        // button only closes the dialog.
        super.onEventButtonClicked(di, which);
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                dismiss();
                break;
        }
    }

    @Override
    protected void onCheckUpSucceed(final QProject project) {
        ShareHelper.share(project, new Callback<QPackage>() {
            @Override
            public void onError(Throwable t) {
                Toast.makeText(getActivity(), R.string.message_error_while_sharing, Toast.LENGTH_SHORT).show();

            }

            @Override
            public void onSuccess(QPackage qPackage) {

            }

            @Override
            public void onComplete(boolean canceled) {
                dismiss();
            }
        });
    }
}
