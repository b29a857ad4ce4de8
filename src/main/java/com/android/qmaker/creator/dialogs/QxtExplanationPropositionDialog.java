/*
 * Explains the QXT text format before a text import and lets the user go on to a text-file picker
 * or open a bundled guide. The user can also tick a box that stores the preference
 * ImportQcmInviteDialog reads to skip this step later. The positive button is rewired in onRefresh
 * to launch the picker. onActivityResult then parses the chosen file asynchronously behind a
 * cancelable progress dialog and dismisses this dialog whatever the result. A parsed list goes to
 * the listener when the parse journal is empty, otherwise to ErrorQxtValidationDialog along with
 * the listener.
 */
package com.android.qmaker.creator.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.process.QxtParseProcess;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.creator.R;
import com.istat.freedev.processor.Process;
import com.quasatro.core.entities.Qcm;

import istat.android.base.utils.EventDispatcher;

import java.util.List;

/**
 * Invite the user to import question
 */
public class QxtExplanationPropositionDialog extends Dialog {

    /**
     * Same value as the text request code in ImportQcmInviteDialog, though only this dialog
     * receives its own picker results.
     */
    static final int REQUEST_CODE_PICK_TXT_FILE = 11;
    static final String TAG = "ImportQcmInviteDialog";

    /**
     * Shared with ImportQcmInviteDialog: saving true here makes that dialog open the picker
     * directly next time.
     */
    static final String PREF_KEY_SHOW_QXT_EXPLANATION_DIALOG = "show_qxt_explanation_dialog";
    CompletionListener<List<Qcm>> listener;

    public static final QxtExplanationPropositionDialog show(FragmentActivity activity, CompletionListener<List<Qcm>> listener) {
        QxtExplanationPropositionDialog dialog = new QxtExplanationPropositionDialog();
        dialog.listener = listener;
        dialog.setTitle(activity.getString(R.string.title_extract_qcm_from_txt_file));
        dialog.setMessage(activity.getString(R.string.message_qxt_explanation));
        dialog.setIcon(R.drawable.ic_action_white_import);
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_continue));
        dialog.setNegativeButtonTitle(activity.getString(R.string.action_cancel));
        dialog.setCheckBoxEnable(true);
        dialog.setCheckBoxTextActionable(true);
        dialog.show(activity, TAG);
        return dialog;
    }


    @Override
    protected void onRefresh(View v) {
        final FragmentActivity activity = getActivity();
        // Setting a click listener on the button itself replaces the dialog's default handling for
        // that button, so tapping continue opens the picker.
        getDialog().getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTxtFilePicker();
            }
        });
        // The message is rendered as HTML, and tapping it opens the guide only when the show-doc
        // event dispatch returns true.
        getMessageTextView().setText(Html.fromHtml(message));
        getMessageTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_show_qxt_doc", "when_read_more")) {
                    startReader(activity);
                }
            }
        });
        getInputCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checked state is saved on every toggle, so unticking the box before leaving
                // restores the explanation step.
                AndroidQuasatro.preferences().save(PREF_KEY_SHOW_QXT_EXPLANATION_DIALOG, isChecked);
            }
        });
        getCheckBoxTextView().setText(R.string.txt_never_display);
    }

    /**
     * Launches an implicit intent whose action is the app package name plus ".activity.READER",
     * pointing at a raw resource. It returns false, after a toast, when starting it throws.
     */
    public static boolean startReader(FragmentActivity activity) {
        try {
            Toast.makeText(activity, R.string.message_pls_wait, Toast.LENGTH_LONG).show();
            final String READER_ACTION = activity.getPackageName() + ".activity.READER";
            Intent intent = new Intent();
            intent.setAction(READER_ACTION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("data_type", "uri");
            intent.putExtra("data", "raw:///" + R.raw.qxt_structuration);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(activity, R.string.message_unexpected_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onShow(View root) {
        super.onShow(root);
    }


    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int which) {
        super.onEventButtonClicked(dialog, which);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_TXT_FILE)
                manageTextFileQuestionExtraction(data.getData());
        } else
            Toast.makeText(getActivity(), R.string.message_canceled, Toast.LENGTH_SHORT).show();
        // Dismisses in both branches, so a canceled pick also closes this dialog, while a started
        // parse continues through callbacks holding the captured activity.
        dismiss();
    }

    /**
     * The activity is captured before dismiss() runs in onActivityResult, and all the promise
     * callbacks use that captured reference.
     */
    private void manageTextFileQuestionExtraction(final Uri data) {
        final FragmentActivity activity = getActivity();
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.message_pls_wait));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final QxtParseProcess process = AndroidQuasatro.getQPUnit().parseQcms(data);
        process.finish(new Process.PromiseCallback<Process>() {
            @Override
            public void onPromise(Process result) {
                // The finish callback is chained first and closes the progress dialog before the
                // result or error handlers act.
                dialog.dismiss();
            }
        }).then(new Process.PromiseCallback<List<Qcm>>() {
            @Override
            public void onPromise(List<Qcm> qcms) {
                notifyQcmExtracted(activity, qcms, process.getJournal(), data);
            }
        }).catchException(new Process.PromiseCallback<Throwable>() {
            @Override
            public void onPromise(final Throwable throwable) {
                notifyErrorExtraction(activity, throwable, data);
            }
        }).abortion(new Process.PromiseCallback<Void>() {
            @Override
            public void onPromise(Void Void) {
                if (activity != null && !activity.isFinishing())
                    Toast.makeText(activity, activity.getString(R.string.message_extraction_canceled), Toast.LENGTH_LONG).show();
            }
        });

        // Outside touches cannot cancel the progress dialog, so cancel comes from actions such as
        // the back key, and it stops the parse.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                process.cancel();
            }
        });

    }

    /**
     * Shows the count toast, then sends the completion event tagged "qxt". An empty or null
     * journal passes the list to the listener; otherwise the validation dialog takes over with the
     * same listener.
     */
    private void notifyQcmExtracted(FragmentActivity activity, List<Qcm> qcms, BuildTools.CheckupException exception, Uri uri) {
        Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.message_q_a_found_number, qcms.size(), qcms.size()), Toast.LENGTH_LONG).show();
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_completed", qcms, exception, "qxt", uri);
        if (exception == null || exception.isEmpty()) {
            if (listener != null)
                listener.onComplete(qcms);
        } else
            ErrorQxtValidationDialog.show(activity, qcms, exception, uri, listener);
    }

    /**
     * Reports the failure only through ErrorQxtExtractionDialog; no failure event is dispatched
     * from this dialog.
     */
    private void notifyErrorExtraction(FragmentActivity activity, Throwable e, Uri uri) {
        if (activity == null)
            return;
        ErrorQxtExtractionDialog.show(activity, e, uri, null);
    }

    /**
     * Start a file picker
     */
    private void startTxtFilePicker() {
        // Asks for one text file; the toast after the launch tells the user what to select.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        startActivityForResult(intent, REQUEST_CODE_PICK_TXT_FILE);
        Toast.makeText(getActivity(), R.string.message_select_a_qxt_source_file, Toast.LENGTH_LONG).show();
    }

}
