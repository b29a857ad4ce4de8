/*
 * Shows the problems found while validating an imported QXT file and lets the user continue with
 * the given list of Qcm entries or abandon. show builds the dialog on the error-trace layout, with
 * a title and a pluralized message taken from the exception's error count. It also installs a
 * listener that, on the positive button, toasts how many entries were found and hands the list to
 * the caller. Button clicks reach that listener through onEventButtonClicked. onRefresh renders
 * the message as HTML and makes it open the QXT documentation, while onShow shows or hides the
 * error view depending on errorMessage.
 */
package com.android.qmaker.creator.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.creator.R;
import com.quasatro.core.entities.Qcm;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.EventDispatcher;

import java.util.List;

public class ErrorQxtValidationDialog extends Dialog {

    CompletionListener<Integer> listener;
    String errorMessage;

    static ErrorQxtValidationDialog show(FragmentActivity activity,
                                         final List<Qcm> zalmeRel,
                                         BuildTools.CheckupException e,
                                         Uri fileUri,
                                         final CompletionListener<List<Qcm>> listener){
        ErrorQxtValidationDialog dialog = new ErrorQxtValidationDialog();
        dialog.icon = R.drawable.ic_action_white_warning;
        dialog.setLayout(R.layout.layout_dialog_qxt_parse_error_trace);

        if(e!=null)
            dialog.setErrorMessage(e.getMessage(activity));

        dialog.setInputEnable(false);
        // A count of one selects the singular title and anything above one the plural. The same
        // count picks the plural form of the message, so a count of 3 gives the "many errors"
        // title and the quantity-3 message.
        dialog.setTitle(activity.getString(e.getExceptionCount()>1?R.string.title_import_contain_many_error:R.string.title_import_contain_one_error));
        dialog.setMessage(activity.getResources().getQuantityString(R.plurals.message_import_contain_error,e.getExceptionCount(),e.getExceptionCount()));
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_continue));
        dialog.setNegativeButtonTitle(activity.getString(R.string.action_abandon));
        dialog.listener = new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer integer) {
                // Any button other than positive reports nothing to the caller. On continue, the
                // toast is skipped for a null or empty list, but the caller still receives that
                // list.
                if(integer == DialogInterface.BUTTON_POSITIVE){
                    if(zalmeRel!=null && !zalmeRel.isEmpty())
                        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.message_q_a_found_number,zalmeRel.size(),zalmeRel.size()),Toast.LENGTH_LONG).show();
                    if(listener!=null)
                        listener.onComplete(zalmeRel);
                }
            }
        };
        dialog.show(activity,"QDialog");

        // Sent after the dialog is shown, carrying the dialog, list, exception and file URI as
        // payload.
        EventDispatcher.getInstance().dispatchEvent("editor.signal",null,"error_qxt_validation",dialog,zalmeRel,e,fileUri);

        return dialog;
    }


    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int buttonId) {
        super.onEventButtonClicked(dialog, buttonId);
        if(listener!=null)
            listener.onComplete(buttonId);
    }

    @Override
    protected void onRefresh(View rootView) {
        final FragmentActivity activity;
        activity = getActivity();

        // The message takes the title's current text color and is parsed as HTML. Clicking
        // anywhere on it opens the documentation reader.
        getMessageTextView().setTextColor(getTitleTextView().getCurrentTextColor());
        getMessageTextView().setText(Html.fromHtml(message));
        getMessageTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventDispatcher.getInstance().dispatchEvent("editor.signal",null,"q_and_a_import_show_qxt_doc","when_invalid_qa");
                QxtExplanationPropositionDialog.startReader(activity);
            }
        });
    }

    @Override
    protected void onShow(View rootDecorView) {
        super.onShow(rootDecorView);
        // The error view is visible only when there is text; otherwise it is GONE, so no empty
        // space is left.
        if(!TextUtils.isEmpty(errorMessage)){
            getTextViewError().setVisibility(View.VISIBLE);
            getTextViewError().setText(errorMessage);
        }else {
            getTextViewError().setVisibility(View.GONE);
        }
    }

    /**
     * Stores the text for onShow. Once the dialog has a decor view it also updates the view at
     * once, so it can be called before or after showing.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
        if(getDialogDecorView()!=null && getTextViewError()!=null)
            getTextViewError().setText(errorMessage);
    }

    /**
     * Looks the view up on every call, so it needs the dialog's decor view to exist.
     */
    public TextView getTextViewError(){
        return getDialogDecorView().findViewById(R.id.textViewError);
    }
}
