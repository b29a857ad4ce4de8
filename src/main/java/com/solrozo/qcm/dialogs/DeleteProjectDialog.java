/*
 * Asks the user to confirm deleting a project and then deletes it through the editor. show()
 * stores the project and an optional listener, and onCreate builds the warning text from the
 * project name. The positive button runs proceedDelete, which reports success or failure to the
 * listener and then shows a toast.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.solrozo.qcm.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.TextUtils;

public class DeleteProjectDialog extends Dialog {

    QProject qProject;
    CompletionStateListener listener;

    /**
     * Same as the three-argument form with no completion listener.
     */
    public static DeleteProjectDialog show(FragmentActivity activity, QProject qProject){
        return  show(activity, qProject, null);
    }

    public static DeleteProjectDialog show(FragmentActivity activity, QProject qProject, CompletionStateListener listener){
        DeleteProjectDialog dialog = new DeleteProjectDialog();
        dialog.listener = listener;
        dialog.setInputEnable(false);
        dialog.setIcon(R.drawable.ic_action_white_delete_forever);
        dialog.qProject = qProject;
        dialog.show(activity, "QDialog");
        return dialog;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{

            setTitle(getString(R.string.title_project_delete));
            // The project name is linearized before it is placed into the caution message.
            setMessage(String.format(getString(R.string.message_caution_delete_project), TextUtils.linearized(qProject.getName())));
            setPositiveButtonTitle(getString(R.string.action_delete));
            setNegativeButtonTitle(getString(R.string.action_cancel));

        }catch (Exception e){
            // Any failure building the texts, such as a missing project, closes the dialog instead
            // of showing it.
            e.printStackTrace();
            dismiss();
        }
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int button) {
        super.onEventButtonClicked(dialog, button);
        if(button==DialogInterface.BUTTON_POSITIVE){
            proceedDelete();
        }
    }

    private void proceedDelete(){
        String message;
        boolean done;
        try {
            QcmMaker.editor().delete(qProject);
            // done is true only when delete returns without throwing.
            done = true;
            message = getString(R.string.message_project_deleted_successfully);
        }catch (Exception e){
            e.printStackTrace();
            done = false;
            message = String.format(getString(R.string.message_error_delete_project), qProject.getName());
        }
        if(listener!=null){
            // The listener is told the outcome before the toast, on success and on failure alike.
            listener.onComplete(done);
        }
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
