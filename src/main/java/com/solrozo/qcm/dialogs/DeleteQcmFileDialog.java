/*
 * Asks the user to confirm deleting a package file and then deletes it through the reader. The
 * confirmation names the package and a readable file location. proceedDelete reports the boolean
 * outcome to an optional listener. Only success shows a toast; failures go to analytics, with a
 * false return logged as a failure and an exception logged as an error.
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
import com.solrozo.qcm.utils.Analytics;
import com.solrozo.qcm.utils.ToolKit;
import com.quasatro.core.io.QPackage;

import istat.android.base.tools.TextUtils;

public class DeleteQcmFileDialog extends Dialog {

    QPackage qPackage;
    CompletionStateListener listener;

    public static DeleteQcmFileDialog show(FragmentActivity activity, QPackage qp){
        // Same as the three-argument form with no completion listener.
        return  show(activity, qp, null);
    }

    public static DeleteQcmFileDialog show(FragmentActivity activity, QPackage qPackage, CompletionStateListener listener){
        DeleteQcmFileDialog dialog = new DeleteQcmFileDialog();
        dialog.listener = listener;
        dialog.setInputEnable(false);
        dialog.setIcon(R.drawable.ic_action_white_delete_forever);
        dialog.qPackage = qPackage;
        dialog.show(activity, "QDialog");
        return dialog;
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try{
            if(qPackage==null){
                dismiss();
            }
            // The location shown in the message is derived from the activity and the package.
            String filePath = ToolKit.getHumanFileLocation(getActivity(), qPackage);
            setTitle(getString(R.string.title_file_delete));
            setMessage(String.format(getString(R.string.message_file_delete), TextUtils.linearized(qPackage.getName()), filePath));
            setPositiveButtonTitle(getString(R.string.action_delete));
            setNegativeButtonTitle(getString(R.string.action_cancel));

        }catch (Exception e){
            // Any failure preparing the texts closes the dialog.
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
        // The initial true is always overwritten, by the reader's result or by false in the catch
        // block.
        boolean done = true;
        try {

            // Unlike project deletion, the reader reports failure by returning false as well as by
            // throwing.
            done = QcmMaker.reader().delete(qPackage);
            if(done){
                message = getString(R.string.message_file_deleted_successfully);
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }else{
                // Logging needs a context, so it is skipped when the fragment is no longer
                // attached.
                if(getContext()!=null){
                    Analytics.getInstance(getContext()).logDeleteFileFailed(qPackage);
                }
            }

        }catch (Exception e){
            e.printStackTrace();
            if(getContext()!=null){
                Analytics.getInstance(getContext()).logDeleteFileError(qPackage, e);
            }

            done = false;

        }
        if(listener!=null){
            // Receives false both for a false return and for an exception.
            listener.onComplete(done);
        }

    }
}
