/*
 * Lets the user import questions from a packaged qcm file or a qxt text file and delivers them to
 * resultListener. Tapping list position 0 picks a package with request 10. Any other position
 * picks a text file with request 11, or first shows an explanation dialog unless a stored flag
 * says otherwise. onActivityResult routes the chosen uri in one of two ways. A package is read,
 * checked for permission and encryption, then processed in a background task that collects res/
 * entries. Text goes to a ParseTask. Registered filters, entity listeners and error handlers in
 * four queues shape and intercept both paths. Both paths end in dispatchImportResult and
 * completeImport, and several steps go ahead only when EventBus.publish returns true.
 */
package app.editor;

import tuple.Pair2;

import app.core.QuasatroApp;

import app.callback.Callback2;
import app.callbacks.PromiseState;
import callbacks.SoundChangeListener;

import app.dialog.AlertDialogs;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.task.ParseTask;
import app.task.TaskFactory;

import app.util.QcmValidator;
import app.util.CommonUtils;
import app.util.TaskPromise;

import app.adapter.TextItemAdapter;

import promise.Promise;

import ads.AdConfig;

import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.PluralIds;
import app.res.StringIds;
import app.res.ViewIds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.events2.EventBus;
import app.events2.LinkHandler;

import ui.decor.DividerDecoration;

import background.BackgroundTask;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.ImportResult;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QxtParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

public class QaImportDialog extends MessageDialog implements TextItemAdapter.TextClickListener {
    /**
     * Consulted in order before the default error dialog; returning true claims the error and
     * stops the fallback.
     */
    public static interface ErrorHandler {
        boolean handle(Throwable error, Uri uri, int req);
    }

    /**
     * Both are created in onDialogReady, and the adapter's two rows map to the positions handled
     * in onTextClick.
     */
    RecyclerView recyclerView;
    TextItemAdapter adapter;
    /**
     * Receives the final ImportResult, or a plain list wrapped in an ImportResult from the
     * explanation path.
     */
    Callback2 resultListener;
    /**
     * Per-question filters chained in queue order; each gets the previous one's output. They also
     * run inside the background import task.
     */
    final ConcurrentLinkedQueue qcmFilters = new ConcurrentLinkedQueue<>();
    /**
     * Whole-list filters chained in queue order, applied after the per-question filters.
     */
    final ConcurrentLinkedQueue listFilters = new ConcurrentLinkedQueue<>();
    /**
     * Notified for each checked entity; the package path reports every entity as valid.
     */
    final ConcurrentLinkedQueue entityListeners = new ConcurrentLinkedQueue<>();
    /**
     * Tried in order by reportImportError; the first one that returns true suppresses the default
     * dialog.
     */
    final ConcurrentLinkedQueue errorHandlers = new ConcurrentLinkedQueue<>();

    /**
     * Shows a progress dialog, then parses the text through a ParseTask. Each hook is passed only
     * when its queue is non-empty, otherwise null. A result goes to dispatchImportResult with
     * request 11, a failure to reportImportError, and an empty result to a toast. If creating the
     * task throws, the progress dialog is cancelled and only the stack trace remains.
     */
    private void importQxtFile(final Uri uri) {
        final FragmentActivity act = getActivity();
        final ProgressDialog dialog = new ProgressDialog(act);
        dialog.setMessage(getString(StringIds.parsingInProgress));
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        try {
            final TaskFactory engine = QuasatroApp.getContentResolverEngine();
            // A null uri is passed as a null string rather than failing here.
            final ParseTask progressTask = engine
                    .newParseTask(uri != null ? uri.toString() : null,
                            qcmFilters.isEmpty() ? null : (QxtParser.ParsingInterceptor) this::applyQcmFilters,
                            entityListeners.isEmpty() ? null : (QcmValidator.PropositionListener) this::notifyEntityListeners,
                            listFilters.isEmpty() ? null : (SoundChangeListener) (list -> applyListFilters((List) list))
                    );
            progressTask.onFinished(promise -> dismissProgress(dialog, (Promise) promise))
                    .onResult(qcms -> onQxtPackageLoaded(act, progressTask, uri, (List) qcms))
                    .onFailure(error -> onQxtImportError(act, uri, (Throwable) error))
                    .onEmpty(aVoid -> showEmptyMessage(act, (Void) aVoid));

            // Back-cancelling the progress dialog cancels the parse task; outside touches cannot
            // cancel it.
            dialog.setOnCancelListener(dialogInterface -> cancelLoading(progressTask, dialogInterface));
        } catch (Exception e) {
            e.printStackTrace();
            if (dialog.isShowing())
                dialog.cancel();
        }
    }

    /**
     * Does nothing visible once the activity is gone or finishing, and then handlers are not
     * consulted. Request 10 is the package path and gets a simple alert; any other request gets
     * ImportErrorDialog. The error may be null.
     */
    private void reportImportError(final FragmentActivity act, Throwable error, Uri uri, int req) {
        if (error != null) {
            error.printStackTrace();
        }
        if (act == null || act.isFinishing()) {
            return;
        }
        for (ErrorHandler handler : (ConcurrentLinkedQueue<ErrorHandler>) errorHandlers) {
            if (handler.handle(error, uri, req)) {
                return;
            }
        }
        MessageDialog parent = req == 10
                ? AlertDialogs.showAlert(act,
                CommonStringRes.warningIcon,
                act.getString(StringIds.importFailedTitle),
                act.getString(StringIds.importFailedMessage),
                new String[]{act.getString(StringIds.ok)},
                null
        )
                : ImportErrorDialog.createErrorDialog(act, error, uri, null);
        // The signal carries whichever dialog was shown, plus the error and the path type.
        EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_failure", parent, error, req == 10 ? "qcm" : "qxt");

    }

    /**
     * Returns false when the activity is unusable. The count toast appears before any
     * confirmation, even if the import later stops. The completion work is wrapped in a deferred
     * callback: when publish returns true it runs now and its Boolean is returned; otherwise it
     * travels inside the event and this method returns false without running it.
     */
    private boolean dispatchImportResult(FragmentActivity activity, List qcms, List entries, List contributers, QcmValidator.ValidationException parseError, Uri uri, int req) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        if (qcms != null) {
            ToastHelper.makeToast(activity, activity.getResources().getQuantityString(PluralIds.importedQuestions, qcms.size(), qcms.size()), Toast.LENGTH_LONG).show();
        }
        final String type = req == 10 ? "qcm" : "qxt";
        final ImportResult result = new ImportResult(qcms, entries, contributers, type);
        final AdConfig completion = () -> completeImport(parseError, result, type, uri, activity, qcms, contributers);
        if (EventBus.getInstance().publish("import_qcm_extracted", result, parseError, type, uri, resultListener, completion)) {
            return (Boolean) completion.get();
        }
        return false;
    }

    /**
     * Chains the filters: with filters A then B, the result is B(A(list)). An empty queue returns
     * the list unchanged.
     */
    private List applyListFilters(List list) {
        for (SoundChangeListener filter : (ConcurrentLinkedQueue<SoundChangeListener>) listFilters) {
            list = (List) filter.apply(list);
        }
        return list;
    }

    /**
     * The key is ignored. A filter that returns null hands null to the next filter.
     */
    private Qcm applyQcmFilters(String key, Qcm qcm) {
        for (SoundChangeListener filter : (ConcurrentLinkedQueue<SoundChangeListener>) qcmFilters) {
            qcm = (Qcm) filter.apply(qcm);
        }
        return qcm;
    }

    private void notifyEntityListeners(Qcm.QcmEntity entity, boolean validEntity) {
        for (QcmValidator.PropositionListener listener : (ConcurrentLinkedQueue<QcmValidator.PropositionListener>) entityListeners) {
            listener.onEntityChecked(entity, validEntity);
        }
    }

    /**
     * Configures and shows the chooser. The positive button only closes it. A link tap opens the
     * format reader only when the signal publish returns true.
     */
    public static final QaImportDialog newInstance(final FragmentActivity activity, Callback2 listener) {
        final QaImportDialog subItem = new QaImportDialog();
        subItem.resultListener = listener;
        subItem.setLayoutResId(LayoutIds.importQaDialog);
        subItem.setTitle3(activity.getString(StringIds.importQaTitle));
        subItem.setMessage(activity.getString(StringIds.importQaMessage));
        subItem.setLinkListener(new LinkHandler.LinkClickListener() {
            @Override
            public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
                if (EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_show_qxt_doc", "on_init")) {
                    QnaImportDialog.openReader(activity);
                }
            }

            @Override
            public void onLongClick(String s) {
            }
        });
        subItem.setIconResource(CommonStringRes.importIcon);
        subItem.setPositiveText(activity.getString(StringIds.close));
        subItem.showSafely(activity, "ImportQcmInviteDialog");
        return subItem;
    }

    /**
     * str is inserted into the message so the user sees which file pattern was expected.
     */
    private void showWrongFileMessage(String str) {
        AlertDialogs.showAlert(getActivity(), CommonStringRes.warningIcon, getString(StringIds.wrongFileTitle), getString(StringIds.wrongFileMessage, str), new String[]{getString(StringIds.ok)}, null);
    }

    /**
     * Uses a wildcard type with a MIME list so package files are selectable. Request 10 must match
     * onActivityResult. If the picker cannot start (for example, no activity handles the intent),
     * the user sees the wrong-file alert and the dialog closes.
     */
    private void pickQcmFile() {
        try {
            Intent fileIntent = new Intent("android.intent.action.GET_CONTENT");
            fileIntent.setType("*/*");
            fileIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            String[] QCM_CONTENT_TYPES = {"application/octet-stream", "application/zip", "application/vnd.quasatro.qcm"};
            fileIntent.putExtra("android.intent.extra.MIME_TYPES", QCM_CONTENT_TYPES);
            startActivityForResult(fileIntent, 10);
            ToastHelper.makeToastFromResource(getActivity(), StringIds.pickQcmHint, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showWrongFileMessage("*.qcm");
            dismiss();
        }
    }

    /**
     * Text picker with request 11, which routes to importQxtFile.
     */
    private void pickQxtFile() {
        try {
            Intent fileIntent = new Intent("android.intent.action.GET_CONTENT");
            fileIntent.setType("text/*");
            fileIntent.putExtra("android.intent.extra.ALLOW_MULTIPLE", false);
            startActivityForResult(fileIntent, 11);
            ToastHelper.makeToastFromResource(getActivity(), StringIds.pickQxtHint, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            showWrongFileMessage(getString(StringIds.qxtFilePattern));
            dismiss();
        }
    }

    /**
     * A false result means the user declined at the unlock step, and nothing happens. If publish
     * returns true the import starts now; otherwise subscribers hold the Runnable that starts it.
     */
    private void openPackageIfConfirmed(FragmentActivity activity, QPackage qPackage, Uri fileUri, boolean result) {
        if (activity == null || activity.isFinishing() || !result) {
            return;
        }
        if (EventBus.getInstance().publish("qcm_file_q_and_a_importing", qPackage, fileUri, (Runnable) () -> startPackageImport(activity, qPackage, fileUri))) {
            startPackageImport(activity, qPackage, fileUri);
        }
    }

    /**
     * Hands off to QnaImportDialog, whose result goes to deliverResult. The list filters and
     * entity listeners are passed on, and then this chooser dismisses itself.
     */
    private void showQxtExplanation() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        QnaImportDialog importDialog = QnaImportDialog.newInstance(activity, (Callback2) result -> deliverResult((List) result));
        if (!listFilters.isEmpty()) {
            importDialog.addTransformers(listFilters);
        }
        if (!entityListeners.isEmpty()) {
            importDialog.addListeners(entityListeners);
        }
        EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_qxt_explanation", importDialog);
        dismiss();
    }

    /**
     * Runs in the background. For each question it gathers res/ resource entries, reports every
     * entity as valid, applies the question filter (dropping nulls), and then applies the list
     * filter to the survivors. Returns the resource entries, not the questions.
     */
    private TaskPromise createImportTask(final FragmentActivity activity, final QPackage qPackage, final Uri fileUri, QcmValidator.PropositionListener propositionListener, SoundChangeListener qcmFilter, SoundChangeListener listFilter) {
        return TaskPromise.runTaskNow(new BackgroundTask() {
            @Override
            protected List doInBackground(Promise.TaskContext context) {
                List list = new ArrayList<>();
                QPackage.Resource resource = qPackage.getResource();
                List qcms = qPackage.getQuestionnaire().getQcms();
                List filtered = new ArrayList<>();
                // Iterates a copy so the original list can be cleared and refilled below.
                for (Qcm qcm : new ArrayList<Qcm>(qcms)) {
                    for (String uri : qcm.getResourceUris()) {
                        // Only uris with the res/ prefix are bundled; "res/a.png" is included,
                        // other schemes are skipped.
                        if (uri.startsWith("res/")) {
                            list.add(resource.getEntry(uri));
                        }
                    }
                    if (propositionListener != null) {
                        for (Qcm.QcmEntity entity : qcm.getEntities()) {
                            propositionListener.onEntityChecked(entity, true);
                        }
                    }
                    if (qcmFilter != null) {
                        qcm = (Qcm) qcmFilter.apply(qcm);
                    }
                    if (qcm != null) {
                        filtered.add(qcm);
                    }
                }
                if (listFilter != null) {
                    filtered = (List) listFilter.apply(filtered);
                }
                // The package's own question list is rewritten only when a filter exists; a list
                // filter that returns null leaves it empty.
                if (qcmFilter != null || listFilter != null) {
                    qcms.clear();
                    if (filtered != null) {
                        qcms.addAll(filtered);
                    }
                }
                return list;
            }
        });
    }

    /**
     * Called on completion whatever the outcome; the result itself is ignored.
     */
    private static void dismissIfShown(final MessageDialog dialog, final PromiseState.PromiseResult result) {
        if (dialog.isShown()) {
            dialog.dismiss();
        }
    }

    /**
     * A non-cancelable loading dialog keeps the screen on and is dismissed in onDone, after either
     * success or error.
     */
    private void startPackageImport(final FragmentActivity activity, final QPackage qPackage, final Uri fileUri) {
        final MessageDialog loading = DialogHelper.createLoadingDialog(activity).setKeepScreenOn3(true).disableCancelable();
        createImportTask(activity, qPackage, fileUri,
                entityListeners.isEmpty() ? null : (QcmValidator.PropositionListener) this::notifyEntityListeners,
                qcmFilters.isEmpty() ? null : (SoundChangeListener) (qcm -> filterQcm((Qcm) qcm)),
                listFilters.isEmpty() ? null : (SoundChangeListener) (list -> applyListFilters((List) list))
        ).onSuccess(aVoid -> importQcmPackage(activity, qPackage, fileUri, (List) aVoid)).onError(error -> onQcmImportError(activity, fileUri, (Throwable) error)).onDone(result -> dismissIfShown(loading, (PromiseState.PromiseResult) result));
    }

    private Qcm filterQcm(Qcm qcm) {
        // Adapts the single-argument filter hook to applyQcmFilters with a null key.
        return applyQcmFilters(null, qcm);
    }

    private void importQcmPackage(final FragmentActivity activity, final QPackage qPackage, final Uri fileUri, List resources) {
        try {
            // Passes no parse error, so completeImport never asks for confirmation on the package
            // path; any exception here is reported as a request-10 failure.
            dispatchImportResult(activity, qPackage.getQuestionnaire().getQcms(), resources, qPackage.getSummary().getContributors(), null, fileUri, 10);
        } catch (Exception e) {
            e.printStackTrace();
            reportImportError(activity, e, fileUri, 10);
        }
    }

    private void onQcmImportError(FragmentActivity activity, Uri uri, Throwable error) {
        error.printStackTrace();
        reportImportError(activity, error, uri, 10);
    }

    /**
     * Wraps the plain list in a single-argument ImportResult.
     */
    private void deliverResult(List qcms) {
        if (resultListener != null) {
            resultListener.onComplete(new ImportResult(qcms));
        }
    }

    private static void dismissProgress(ProgressDialog dialog, Promise promise) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onQxtPackageLoaded(FragmentActivity activity, ParseTask task, Uri uri, List qcms) {
        // Passes the task's parse error so completeImport can ask for confirmation when there are
        // issues.
        dispatchImportResult(activity, qcms, null, null, task.getParseError(), uri, 11);
    }

    private void onQxtImportError(FragmentActivity activity, Uri uri, Throwable error) {
        reportImportError(activity, error, uri, 11);
    }

    private static void showEmptyMessage(FragmentActivity activity, Void aVoid) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        ToastHelper.makeToast(activity, activity.getString(StringIds.nothingImported), Toast.LENGTH_LONG).show();
    }

    private static void cancelLoading(ParseTask task, DialogInterface dialogInterface) {
        task.cancel();
    }

    private void deliverWithExtras(List resources, String type, List qcms) {
        if (resultListener != null) {
            // Builds the result with an empty second list and the given resources as the third.
            resultListener.onComplete(new ImportResult(qcms, new ArrayList<>(), resources, type));
        }
    }

    /**
     * With unresolved issues, it shows InvalidQaDialog and returns false; accepted questions reach
     * the listener later through deliverWithExtras. Otherwise the completed event must publish
     * true before resultListener is called and true is returned.
     */
    private Boolean completeImport(QcmValidator.ValidationException parseError, ImportResult result, String type, Uri uri, FragmentActivity activity, List qcms, List resources) {
        // Content with validation issues needs the user's confirmation first
        if (parseError != null && !parseError.hasNoIssues()) {
            InvalidQaDialog.create(activity, qcms, parseError, uri, (Callback2) acceptedQcms -> deliverWithExtras(resources, type, (List) acceptedQcms));
            return Boolean.FALSE;
        }
        if (!EventBus.getInstance().publish("q_and_a_import_completed", result, parseError, type, uri, resultListener)) {
            return Boolean.FALSE;
        }
        if (resultListener != null)
            resultListener.onComplete(result);
        return Boolean.TRUE;
    }

    /**
     * Reads the package on the calling thread. A null uri throws inside the try and is reported
     * like a read failure.
     */
    private void importQcmFile(Uri uri) {
        try {
            QPackage qPackage = Quasatro.read(uri.toString());
            checkAndOpenPackage(getActivity(), qPackage, uri);
        } catch (Exception e) {
            reportImportError(getActivity(), e, uri, 10);
            e.printStackTrace();
        }
    }

    /**
     * A caller without permission 20 gets the package editor. Its callback proceeds if protection
     * is now opened, otherwise it repeats this check. A permitted but locked package gets the
     * unlock dialog. The user's Boolean from either dialog decides whether to continue, and an
     * open package proceeds with true.
     */
    private void checkAndOpenPackage(final FragmentActivity activity, final QPackage qPackage, final Uri fileUri) {
        final boolean isProtectedPackage = !Quasatro.isEncryptionProtectionOpened(qPackage);
        if (!Quasatro.isUserHasPermission(qPackage, 20)) {
            EventBus.getInstance().publish("editor.signal", null, "caution_edit_encrypted",
                    EntityEditDialog.createPackageEditor(activity, qPackage, new Callback2() {
                        public void onResult(Pair2 result) {
                            if (Quasatro.isEncryptionProtectionOpened(qPackage)) {
                                openPackageIfConfirmed(activity, qPackage, fileUri, (Boolean) result.second);
                            } else
                                checkAndOpenPackage(activity, qPackage, fileUri);
                        }

                        @Override
                        public void onComplete(Object o) {
                            onResult((Pair2) o);
                        }
                    }),
                    qPackage);
        } else if (isProtectedPackage) {
            EventBus.getInstance().publish("editor.signal", null, "caution_edit_locked",
                    DialogHelper.createUnlockDialog(activity, qPackage, new Callback2() {
                        public void onResult(Pair2 result) {
                            QaImportDialog.this.openPackageIfConfirmed(activity, qPackage, fileUri, (Boolean) result.second);
                        }

                        @Override
                        public void onComplete(Object o) {
                            onResult((Pair2) o);
                        }
                    }),
                    qPackage);
        } else
            openPackageIfConfirmed(activity, qPackage, fileUri, true);

    }

    /**
     * 11 picks a text file and any other value picks a package. A false signal publish cancels the
     * selection.
     */
    void onImportTypeSelected(int idx) {
        if (!EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_type_selected", idx, idx == 10 ? "qcm" : "qxt")) {
            return;
        }
        if (idx == 11) {
            pickQxtFile();
        } else {
            pickQcmFile();
        }
    }

    /**
     * Delegates to the indexed variant with -1; the add methods below follow the same pattern for
     * their own queues.
     */
    public boolean addListFilter(SoundChangeListener filter) {
        return addListFilterAt(filter, -1);
    }

    public boolean addListFilterAt(SoundChangeListener filter, int idx) {
        return CommonUtils.addToQueue(listFilters, filter, true, idx);
    }

    @Override
    public void onTextClick(View v, String text, int position) {
        // Position 0 is the package row. The text row skips the explanation only when the stored
        // flag is true.
        if (position == 0) {
            onImportTypeSelected(10);
        } else if (QuasatroApp.getStorage().getBoolean("show_qxt_explanation_dialog", false)) {
            onImportTypeSelected(11);
        } else {
            showQxtExplanation();
        }
    }

    public boolean addErrorHandler(ErrorHandler handler) {
        return addErrorHandlerAt(handler, -1);
    }

    public boolean addErrorHandlerAt(ErrorHandler handler, int index) {
        return CommonUtils.addToQueue(errorHandlers, handler, true, index);
    }

    public boolean addEntityListener(QcmValidator.PropositionListener propositionListener) {
        return addEntityListenerAt(propositionListener, -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result starts an import; anything else shows a cancellation toast and leaves
        // the dialog open.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 10: {
                    importQcmFile(data.getData());
                    break;
                }
                case 11: {
                    importQxtFile(data.getData());
                }
            }
            // Dismissal comes after the import is started; both paths already captured the
            // activity they need.
            dismiss();
        } else {
            ToastHelper.makeToastFromResource(getActivity(), StringIds.importCancelled, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onDialogReady(View view) {
        adapter = new TextItemAdapter();
        adapter.setClickListener(this);
        // Item order must stay in step with the position checks in onTextClick.
        adapter.replaceItems(new String[]{getString(StringIds.importFromQcm), getString(StringIds.importFromQxt)});
        recyclerView = view.findViewById(ViewIds.importTypeList);
        final LinearLayoutManager layout = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerDecoration(getActivity(), RecyclerView.VERTICAL));
        recyclerView.setClipToPadding(true);
    }

    public boolean addEntityListenerAt(QcmValidator.PropositionListener propositionListener, int index) {
        return CommonUtils.addToQueue(entityListeners, propositionListener, true, index);
    }

    public boolean addQcmFilter(SoundChangeListener filter) {
        return addQcmFilterAt(filter, -1);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Publishes this dialog on attach, so subscribers can reach the add methods before the
        // user picks a source.
        EventBus.getInstance().publish("editor.signal", null, "request_q_and_a_import", this);
    }

    public boolean addQcmFilterAt(SoundChangeListener filter, int index) {
        return CommonUtils.addToQueue(qcmFilters, filter, true, index);
    }
}
