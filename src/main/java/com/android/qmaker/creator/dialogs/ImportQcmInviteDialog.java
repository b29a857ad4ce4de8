/*
 * Offers two ways to import questions into the editor: from a packaged quiz file or from a plain
 * text file, each chosen from a two-row list and picked with the system file picker. The picker
 * result comes back through onActivityResult, which routes it by request code. Package files are
 * read right away, may pass through password or unlock dialogs, and end in notifyQcmExtracted.
 * Text files are parsed by an asynchronous process behind a cancellable progress dialog. Each step
 * also sends an "editor.signal" event, and the listener given to show receives the imported
 * questions.
 */
package com.android.qmaker.creator.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.qmaker.core.engines.AndroidQuasatro;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.process.QxtParseProcess;
import com.android.qmaker.core.uis.adapters.StringAdapter;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.MessageDialog;
import com.android.qmaker.core.uis.utils.DividerItemDecoration;
import com.android.qmaker.core.utils.BuildTools;
import com.android.qmaker.creator.R;
import com.istat.freedev.processor.Process;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;

import istat.android.base.utils.EventDispatcher;

import java.io.IOException;
import java.util.List;

/**
 * Invite the user to import question
 */
public class ImportQcmInviteDialog extends Dialog implements StringAdapter.ItemEventListener {

    /**
     * Name of the event sent before questions are taken from an unlocked package; handlers get the
     * runnable that performs that step.
     */
    public static final String EVENT_QCM_FILE_Q_AND_A_IMPORTING = "qcm_file_q_and_a_importing";
    /**
     * The two request codes tell the picker results apart in onActivityResult and choose the "qcm"
     * or "qxt" label sent with events.
     */
    static final int REQUEST_CODE_PICK_QCM_FILE = 10;
    static final int REQUEST_CODE_PICK_TXT_FILE = 11;
    static final String TAG = "ImportQcmInviteDialog";
    /**
     * Preference read in onItemEventClicked: when it holds true, the text option goes straight to
     * the picker; when false or absent, the explanation dialog is shown instead.
     */
    static final String PREF_KEY_SHOW_QXT_EXPLANATION_DIALOG = "show_qxt_explanation_dialog";
    StringAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Receives the imported questions; it is also handed on to the validation and explanation
     * dialogs so their results reach the same caller.
     */
    CompletionListener<List<Qcm>> listener;

    /**
     * Builds and shows the dialog under TAG; the single positive button is labelled as cancel, so
     * the list rows are the only way to start an import.
     */
    public static final ImportQcmInviteDialog show(FragmentActivity activity, CompletionListener<List<Qcm>> listener) {
        ImportQcmInviteDialog dialog = new ImportQcmInviteDialog();
        dialog.listener = listener;
        dialog.setLayout(R.layout.layout_dialog_import_qcm);
        dialog.setTitle(activity.getString(R.string.title_import_qcm));
        dialog.setMessage(activity.getString(R.string.message_import_qcm));
        dialog.setIcon(R.drawable.ic_action_white_import);
        dialog.setPositiveButtonTitle(activity.getString(R.string.action_cancel));
        dialog.show(activity, TAG);
        return dialog;
    }


    @Override
    protected void onRefresh(View v) {
        adapter = new StringAdapter();
        adapter.setItemEventListener(this);
        // Row order matters: onItemEventClicked treats position 0 as the package file and any
        // other position as the text file.
        adapter.setItems(new String[]{
                getString(R.string.txt_extract_qcm_from_qcm_file),
                getString(R.string.txt_extract_qcm_from_txt_file)
        });
        recyclerView = v.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setClipToPadding(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "request_q_and_a_import", this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_PICK_QCM_FILE)
                manageQcmFileQuestionExtraction(data.getData());
            else if (requestCode == REQUEST_CODE_PICK_TXT_FILE)
                manageTextFileQuestionExtraction(data.getData());
            // Dismissed right after extraction starts; text parsing goes on asynchronously, which
            // is why the extraction methods capture the activity beforehand instead of calling
            // getActivity later.
            dismiss();
        } else
            Toast.makeText(getActivity(), R.string.message_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Parses a picked text file in the background; the progress dialog closes in the finish
     * callback, and the result goes to notifyQcmExtracted together with the process journal, or to
     * notifyErrorExtraction on failure.
     */
    private void manageTextFileQuestionExtraction(final Uri data) {
        final FragmentActivity activity = getActivity();
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(getString(R.string.message_pls_wait));
        // Touching outside does not close the progress dialog, but cancelling it (for example with
        // Back) runs the cancel listener below, which cancels the parse and leads to the abortion
        // toast.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            final QxtParseProcess process = AndroidQuasatro.getQPUnit().parseQcms(data);
            process.finish(new Process.PromiseCallback<Process>() {
                @Override
                public void onPromise(Process result) {
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }).then(new Process.PromiseCallback<List<Qcm>>() {
                @Override
                public void onPromise(List<Qcm> qcms) {
                    notifyQcmExtracted(activity, qcms, process.getJournal(), data, REQUEST_CODE_PICK_TXT_FILE);
                }
            }).catchException(new Process.PromiseCallback<Throwable>() {
                @Override
                public void onPromise(final Throwable throwable) {
                    notifyErrorExtraction(activity, throwable, data, REQUEST_CODE_PICK_TXT_FILE);
                }
            }).abortion(new Process.PromiseCallback<Void>() {
                @Override
                public void onPromise(Void Void) {
                    if (activity != null && !activity.isFinishing())
                        Toast.makeText(activity, activity.getString(R.string.message_extraction_canceled), Toast.LENGTH_LONG).show();
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    process.cancel();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog.isShowing())
                dialog.cancel();
            notifyErrorExtraction(activity, e, data, REQUEST_CODE_PICK_TXT_FILE);
        }
    }

    /**
     * Returns false when the activity is gone or the checkup reported problems, and true once the
     * listener has been called. With no problems the questions go straight to the listener;
     * otherwise ErrorQxtValidationDialog is shown with the same listener, so the outcome is
     * decided there. The count toast appears in both cases.
     */
    private boolean notifyQcmExtracted(FragmentActivity activity, List<Qcm> qcms, BuildTools.CheckupException exception, Uri uri, int requestCode) {
        if (activity == null || activity.isFinishing())
            return false;
        if (qcms != null)
            Toast.makeText(activity, activity.getResources().getQuantityString(R.plurals.message_q_a_found_number, qcms.size(), qcms.size()), Toast.LENGTH_LONG).show();
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_completed", qcms, exception, requestCode == REQUEST_CODE_PICK_QCM_FILE ? "qcm" : "qxt", uri);
        if (exception == null || exception.isEmpty()) {
            if (listener != null)
                listener.onComplete(qcms);
            return true;
        } else {
            ErrorQxtValidationDialog.show(activity, qcms, exception, uri, listener);
            return false;
        }
    }

    /**
     * Does nothing once the activity is finishing. Package files get a generic warning, while text
     * files get ErrorQxtExtractionDialog with the throwable and uri; either dialog is then sent
     * with the failure event.
     */
    private void notifyErrorExtraction(FragmentActivity activity, Throwable e, Uri uri, int requestCode) {
        if (activity == null || activity.isFinishing())
            return;
        Dialog dialog = requestCode == REQUEST_CODE_PICK_QCM_FILE ?
                MessageDialog.show(
                        activity,
                        R.drawable.ic_action_white_warning,
                        activity.getString(R.string.title_error_while_extracting),
                        activity.getString(R.string.message_error_extracting_qcm_from_qcm_file),
                        new String[]{activity.getString(R.string.action_ok)},
                        null
                ) : ErrorQxtExtractionDialog.show(activity, e, uri, null);
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_failure", dialog, e, requestCode == REQUEST_CODE_PICK_QCM_FILE ? "qcm" : "qxt");
    }

    /**
     * Reading the package happens on the calling thread; any exception, including one raised while
     * handling the package, is reported as a package-file extraction error.
     */
    private void manageQcmFileQuestionExtraction(final Uri uri) {
        try {
            QPackage qPackage = AndroidQuasatro.qcResolver().read(uri);
            manageQcmFileQuestionExtraction(getActivity(), qPackage, uri);
        } catch (Exception e) {
            notifyErrorExtraction(getActivity(), e, uri, REQUEST_CODE_PICK_QCM_FILE);
            e.printStackTrace();
        }
    }

    /**
     * Decides how an opened package reaches extraction. Without permission level 20 the
     * owner-password dialog is shown; if protection is still not open afterwards, this method
     * calls itself and prompts again. With permission but closed protection, the open-protection
     * dialog is shown. Otherwise extraction goes ahead with the flag set to true.
     */
    private void manageQcmFileQuestionExtraction(final FragmentActivity activity, final QPackage qp, final Uri uri) {
        // Read once before any prompt; only the branch for users with permission uses it.
        boolean locked = !Quasatro.isProtectionOpened(qp);
        if (!Quasatro.isUserHasPermission(qp, 20)) {
            Dialog dialog = DialogFactory.showOwnerPasswordUnlockQpackageDialog(activity, qp,
                    new CompletionListener<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> passwordAndBoolean) {
                            if (Quasatro.isProtectionOpened(qp))
                                dispatchQPackageReadyForQcmExtraction(activity, qp, uri, passwordAndBoolean.second);
                            else
                                manageQcmFileQuestionExtraction(activity, qp, uri);
                        }
                    });

            EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "caution_edit_encrypted", dialog, qp);
        } else if (locked) {
            Dialog dialog = DialogFactory.showOpenProtectionQpackageDialog(activity, qp,
                    new CompletionListener<Pair<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair<String, Boolean> stringBooleanPair) {
                            dispatchQPackageReadyForQcmExtraction(activity, qp, uri, stringBooleanPair.second);
                        }
                    });
            EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "caution_edit_locked", dialog, qp);
        } else
            dispatchQPackageReadyForQcmExtraction(activity, qp, uri, true);
    }

    /**
     * Does nothing when the flag is false, so a dialog that completes with false ends the import
     * without any message. When true, the extraction runnable is sent with the importing event and
     * runs here only if dispatchEvent returns true.
     */
    private void dispatchQPackageReadyForQcmExtraction(final FragmentActivity activity, final QPackage qp, final Uri uri, boolean retrieveUserState) {
        if (activity == null || activity.isFinishing())
            return;
        if (retrieveUserState) {
            Runnable onSignalFired = new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyQPackageReadyForQcmExtraction(activity, qp, uri);
                    } catch (IOException e) {
                        e.printStackTrace();
                        notifyErrorExtraction(activity, e, uri, REQUEST_CODE_PICK_QCM_FILE);
                    }
                }
            };
            if (EventDispatcher.getInstance().dispatchEvent(EVENT_QCM_FILE_Q_AND_A_IMPORTING, onSignalFired, qp, uri))
                onSignalFired.run();
        }
    }

    /**
     * Package questions skip the checkup, so a null checkup result is passed and they always go
     * straight to the listener. IOException from reading the questionnaire is caught by the
     * caller's runnable.
     */
    private void notifyQPackageReadyForQcmExtraction(FragmentActivity activity, QPackage qp, Uri uri) throws IOException {
        notifyQcmExtracted(activity, qp.getQuestionnaire().getQcms(), null, uri, REQUEST_CODE_PICK_QCM_FILE);
    }

    @Override
    public void onItemEventClicked(View view, String item, int position) {
        if (position == 0)
            startFilePicker(REQUEST_CODE_PICK_QCM_FILE);
        else {
            // Defaults to false, so on first use the explanation dialog is shown instead of the
            // picker.
            boolean showDialog = AndroidQuasatro.preferences().loadBoolean(PREF_KEY_SHOW_QXT_EXPLANATION_DIALOG, false);
            if (showDialog)
                startFilePicker(REQUEST_CODE_PICK_TXT_FILE);
            else
                displayQxtExplanationDialog();
        }
    }

    /**
     * Hands the text-file flow to the explanation dialog, forwarding its result to this dialog's
     * listener, and then dismisses this dialog.
     */
    private void displayQxtExplanationDialog() {
        FragmentActivity activity = getActivity();
        if (activity == null)
            return;
        QxtExplanationPropositionDialog dialog = QxtExplanationPropositionDialog.show(activity, new CompletionListener<List<Qcm>>() {
            @Override
            public void onComplete(List<Qcm> result) {
                if (listener != null)
                    listener.onComplete(result);
            }
        });
        EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_qxt_explanation", dialog);
        dismiss();
    }

    void startFilePicker(int requestCode) {
        // If dispatchEvent returns false, no picker is opened.
        if (!EventDispatcher.getInstance().dispatchEvent("editor.signal", null, "q_and_a_import_type_selected", requestCode, requestCode == REQUEST_CODE_PICK_QCM_FILE ? "qcm" : "qxt"))
            return;
        if (requestCode == REQUEST_CODE_PICK_TXT_FILE)
            startTxtFilePicker();
        else
            startQcmFilePicker();
    }

    /**
     * Any exception from starting the picker, such as no app handling ACTION_GET_CONTENT for text,
     * shows the no-explorer dialog and closes this one.
     */
    private void startTxtFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("text/*");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(intent, REQUEST_CODE_PICK_TXT_FILE);
            Toast.makeText(getActivity(), R.string.message_select_a_qxt_source_file, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showExplorerNotFoundDialog(getString(R.string.txt_text));
            dismiss();
        }
    }

    private void startQcmFilePicker() {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The broad base type keeps package files visible, and EXTRA_MIME_TYPES narrows the
            // choice to the three listed types where the picker supports it.
            intent.setType("application/octet-stream");
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                    "application/octet-stream",
                    "application/zip",
                    "application/vnd.quasatro.qcm"
            });
            startActivityForResult(intent, REQUEST_CODE_PICK_QCM_FILE);
            Toast.makeText(getActivity(), R.string.message_select_a_qcm_source_file, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showExplorerNotFoundDialog("*.qcm");
            dismiss();
        }
    }

    /**
     * The given type is inserted into the formatted message, for example "*.qcm" for packages or
     * the localized word for text.
     */
    private void showExplorerNotFoundDialog(String type) {
        MessageDialog.show(
                getActivity(),
                R.drawable.ic_action_white_warning,
                getString(R.string.title_no_file_explorer_found),
                getString(R.string.message_no_file_explorer_found, type),
                new String[]{getString(R.string.action_ok)},
                null
        );
    }

}
