/*
 * Shows a warning dialog after a QXT file could not be extracted, offering to open the QXT
 * documentation or to close. The static show fills in the title, message and button labels before
 * showing the dialog. Every button click then runs through onEventButtonClicked, which opens the
 * reader for the positive button and reports the button id to the optional callback.
 */
package com.android.qmaker.creator.dialogs;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.creator.R;

import istat.android.base.utils.EventDispatcher;

public class ErrorQxtExtractionDialog extends Dialog {

    CompletionListener<Integer> listener;

    /**
     * Returns null and shows nothing when the activity is null.
     */
    public static ErrorQxtExtractionDialog show(FragmentActivity fragmentActivity, Throwable error, Uri fileUri, final CompletionListener<Integer> callback){
        if(fragmentActivity==null)
            return null;
        final ErrorQxtExtractionDialog dialog = new ErrorQxtExtractionDialog();
        dialog.listener = callback;
        dialog.icon = R.drawable.ic_action_white_warning;

        dialog.setInputEnable(false);


        dialog.setTitle(fragmentActivity.getString(R.string.title_error_while_extracting));
        dialog.setMessage(fragmentActivity.getString(R.string.message_error_while_extracting_qxt));
        dialog.setPositiveButtonTitle(fragmentActivity.getString(R.string.action_read_me));
        dialog.setNegativeButtonTitle(fragmentActivity.getString(R.string.action_close));

        dialog.show(fragmentActivity, "QDialog");
        return dialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);

        if(which == DialogInterface.BUTTON_POSITIVE) {
            // The positive button emits an "editor.signal" event tagged with the extraction case
            // before opening the reader.
            EventDispatcher.getInstance().dispatchEvent("editor.signal","QDialog","q_and_a_import_show_qxt_doc","when_extract");
            QxtExplanationPropositionDialog.startReader(getActivity());
        }
        // Called for every button, positive or not, with the clicked button id.
        if(listener!=null)
            listener.onComplete(which);
    }

}
