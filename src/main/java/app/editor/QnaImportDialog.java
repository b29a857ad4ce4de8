/*
 * Runs the import of question sets from a text file the user picks. The dialog's positive button
 * opens a file picker. A successful pick starts a ParseTask while a progress dialog is shown.
 * Parsed results pass through any registered transformers, in order, and each checked entity is
 * passed to every registered listener. The final list is then published as an import event or
 * handed to an invalid-content dialog. Both queues are read live during the task, but an adapter
 * is only created when its queue is non-empty when the import starts.
 */
package app.editor;

import app.core.QuasatroApp;
import app.dialog.MessageDialog;
import app.events2.EventBus;
import app.task.ParseTask;
import app.task.TaskFactory;
import app.util.QcmValidator;

import app.callback.Callback2;
import callbacks.SoundChangeListener;

import promise.Promise;

import res.CommonStringRes;
import res.PluralIds;
import res.RawIds;
import res.StringIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.entities.Qcm;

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

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QnaImportDialog extends MessageDialog {

    /**
     * Set only by newInstance. It receives the parsed list after a clean import, and only when the
     * publish call in finishImport returns true; it is also passed on to InvalidQaDialog.
     */
    Callback2<List<Qcm>> importListener;
    final ConcurrentLinkedQueue<SoundChangeListener<List<Qcm>>> transformers = new ConcurrentLinkedQueue<>();
    final ConcurrentLinkedQueue<QcmValidator.PropositionListener> listeners = new ConcurrentLinkedQueue<>();

    private static void dismissProgress(ProgressDialog d, Promise p) {
        d.dismiss();
    }

    /**
     * Fans out one entity check from the parse task to every registered listener.
     */
    private void onEntityChanged(Qcm.QcmEntity entity, boolean add) {
        QnaImportDialog.this.notifyListeners(entity, add);
    }

    private void onImportReady(FragmentActivity acty, ParseTask t, Uri data, List<Qcm> qcms) {
        finishImport(acty, qcms, t.getParseError(), data);
    }

    private void onImportFailed(FragmentActivity act, Uri data, Throwable e) {
        showImportError(act, e, data);
    }

    private static void showImportDone(FragmentActivity act, Void v) {
        if (act == null || act.isFinishing()) return;
        ToastHelper.makeToast(act, act.getString(StringIds.import_done), Toast.LENGTH_LONG).show();
    }

    private static void cancelImport(ParseTask t, DialogInterface dialog) {
        t.cancel();
    }

    private void startImport(final Uri data) {
        final FragmentActivity acty = getActivity();

        // The progress dialog ignores touches outside it, but the back key still cancels it, and
        // that cancel stops the task through the listener set at the end of this method.
        final ProgressDialog progress = new ProgressDialog(acty);
        progress.setMessage(getString(StringIds.please_wait));
        progress.setCanceledOnTouchOutside(false);
        progress.show();


        TaskFactory contentResolverEngine = QuasatroApp.getContentResolverEngine();

        String dataString = data != null ? data.toString() : null;

        // An adapter is only passed when the queue already has entries; otherwise the task gets
        // null. A listener added to an empty queue after this point is not seen by this import.
        QcmValidator.PropositionListener propositionListener = listeners.isEmpty() ? null : new QcmValidator.PropositionListener() {
            @Override
            public void onEntityChecked(Qcm.QcmEntity entity, boolean add) {
                onEntityChanged(entity, add);
            }
        };
        SoundChangeListener<List<Qcm>> transformer = transformers.isEmpty() ? null : new SoundChangeListener<List<Qcm>>() {
            @Override
            public List<Qcm> transform(List<Qcm> result) {
                return applyTransformers(result);
            }
        };

        // The second argument is passed as null; the adapters above are the only hooks given to
        // the task.
        final ParseTask t = contentResolverEngine.newParseTask(dataString, null, propositionListener, transformer);

        // The task's parse error is read only in the success path, so a result with validation
        // issues still counts as a success here.
        t.onFinally(new Promise.Callback<Promise>() {
                    public void onComplete(Promise result) {
                        dismissProgress(progress, result);
                    }
                })
                .onSuccess(new Promise.Callback<List<Qcm>>() {
                    public void onComplete(List<Qcm> result) {
                        onImportReady(acty, t, data, result);
                    }
                })
                .onError(new Promise.Callback<Throwable>() {
                    public void onComplete(Throwable result) {
                        onImportFailed(acty, data, result);
                    }
                })
                .onDone(new Promise.Callback<Object>() {
                    public void onComplete(Object result) {
                        showImportDone(acty, null);
                    }
                });


        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelImport(t, dialog);
            }
        });
    }

    /**
     * A null activity means the fragment is detached, so no error dialog can be attached to it.
     */
    private void showImportError(FragmentActivity acty, Throwable e, Uri data) {
        if (acty == null) return;
        ImportErrorDialog.createErrorDialog(acty, e, data, null);
    }

    private void finishImport(FragmentActivity act, List<Qcm> results, QcmValidator.ValidationException valEx, Uri source) {
        // The count picks the plural form and fills the number: 3 results call
        // getQuantityString(imported_count, 3, 3).
        ToastHelper.makeToast(act, act.getResources().getQuantityString(PluralIds.imported_count, results.size(), results.size()), Toast.LENGTH_LONG).show();

        ImportResult importResult = new ImportResult(results, null, null, "qxt");

        // A missing exception and an exception with no issues are handled alike. Any issues send
        // the results to InvalidQaDialog instead of the event bus.
        if (valEx == null || valEx.hasNoIssues()) {

            boolean fired = EventBus.getInstance().publish("q_and_a_import_completed", importResult, valEx, "qxt", source, importListener);

            if (fired) {
                if (importListener != null) {
                    importListener.onComplete(results);
                }
            }

        } else {
            InvalidQaDialog.create(act, results, valEx, source, importListener);
        }
    }

    /**
     * Each transformer receives the previous one's output, in queue order: with A added before B,
     * the result is B(A(list)).
     */
    private List<Qcm> applyTransformers(List<Qcm> result) {

        for (SoundChangeListener<List<Qcm>> transformer : transformers)
            result = transformer.transform(result);

        return result;
    }

    private void notifyListeners(Qcm.QcmEntity entity, boolean addition) {
        for (QcmValidator.PropositionListener listener : listeners)
            listener.onEntityChecked(entity, addition);
    }

    /**
     * The dialog is shown under the tag "ImportQcmInviteDialog" before it is returned, so callers
     * that add transformers or listeners afterwards race only with the user's file pick, not with
     * the display.
     */
    public static final QnaImportDialog newInstance(FragmentActivity acty, Callback2<List<Qcm>> importListener) {
        QnaImportDialog dialog = new QnaImportDialog();
        dialog.importListener = importListener;
        dialog.setTitle3(acty.getString(StringIds.import_title));
        dialog.setMessage(acty.getString(StringIds.import_message));
        dialog.setIconResource(CommonStringRes.ic_import);
        dialog.setPositiveText(acty.getString(StringIds.choose_file));
        dialog.setNegativeText(acty.getString(StringIds.cancel));
        dialog.setCheckboxVisible(true);
        dialog.setCheckboxClickToggle(true);

        dialog.showSafely(acty, "ImportQcmInviteDialog");
        return dialog;
    }

    /**
     * Returns false, after an error toast, when starting the activity throws, for example when no
     * activity handles the action. The "please wait" toast is shown before the attempt either way.
     */
    public static boolean openReader(FragmentActivity acty) {
        try {

            ToastHelper.makeToastFromResource(acty, StringIds.please_wait, Toast.LENGTH_LONG).show();
            // The action is derived from the running package, so it resolves only to this app's
            // own reader activity.
            String action = acty.getPackageName() + ".activity.READER";
            Intent intent = new Intent();
            intent.setAction(action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("data_type", "uri");
            intent.putExtra("data", "raw:///" + RawIds.qxt_doc);

            acty.startActivity(intent);
            return true;

        } catch (Exception e) {
            ToastHelper.makeToastFromResource(acty, StringIds.cannot_open_reader, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
        return false;
    }

    private void pickFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("text/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Request code 11 is the one onActivityResult checks before starting an import.
        startActivityForResult(intent, 11);
        ToastHelper.makeToastFromResource(getActivity(), StringIds.pick_text_file_hint, Toast.LENGTH_LONG).show();
    }

    /**
     * Entries are appended, so they run after existing transformers. Returns true when the queue
     * changed. A null element makes ConcurrentLinkedQueue throw NullPointerException.
     */
    public boolean addTransformers(Collection<SoundChangeListener<List<Qcm>>> transformers) {
        return this.transformers.addAll(transformers);
    }

    public boolean addListeners(Collection<QcmValidator.PropositionListener> listeners) {
        return this.listeners.addAll(listeners);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result with request code 11 starts an import. Any other code with an
        // OK result does nothing before the dismiss below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 11:
                    startImport(data.getData());
            }
        } else {
            ToastHelper.makeToastFromResource(getActivity(), StringIds.operation_cancelled, Toast.LENGTH_SHORT).show();
        }

        // The dialog is dismissed in every case. startImport has already captured the activity and
        // shown its own progress dialog, so the import continues after this.
        dismiss();
    }

    @Override
    protected void onDialogReady(View contentView) {
        final FragmentActivity activity = getActivity();

        // Replacing the positive button's click listener means a tap opens the file picker instead
        // of going through onButtonClicked.
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickFile();
            }
        });

        getMessageView().setText(Html.fromHtml(getMessage()));
        getMessageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reader is opened only when the publish call returns true for this signal.
                boolean doOpen = EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_show_qxt_doc", "when_read_more");

                if (doOpen)
                    openReader(activity);
            }
        });

        getCheckBox().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The checkbox state is stored every time it toggles, so the stored flag always
                // matches the last visible state.
                QuasatroApp.getStorage().putBoolean("show_qxt_explanation_dialog", isChecked);
            }
        });

        getNoteView().setText(StringIds.import_note);

    }

    @Override
    protected void onDialogShown(View contentView) {
        super.onDialogShown(contentView);

    }
}
