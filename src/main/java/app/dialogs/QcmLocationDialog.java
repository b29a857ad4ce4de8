/*
 * Lets the user name a new quiz project and choose where its .qcm file is written, then creates
 * that file in the background. When a workspace URI is set, the spinner offers it plus an "another
 * location" entry. Confirming with the workspace selected writes straight into it; otherwise the
 * positive button opens the system create-document picker or directory picker, as pickerMode says.
 * Picker results come back through onActivityResult and reach the same creation path. Every route
 * ends in runQcmCreation, which starts createQcmTask under a cancellable progress dialog and
 * reports the result through notifySuccess or notifyFailure.
 */
package app.dialogs;

import app.dialog.DialogHelper;
import app.dialog.MessageDialog;

import app.engine.WorkspaceStorage;

import app.util.DocumentFileUtils;
import app.util.FileUtils2;
import app.util.ParcelableHolder;
import app.util.PermissionUtils;
import app.util.PromiseWaiter;
import app.util.CommonUtils;
import app.util.Triplet;

import app.core.QuasatroApp;

import app.events2.LinkHandler;

import app.util2.DeviceUtils;

import checkup.CheckupStrings;

import promise.Promise;
import tasks.TaskManager;

import background.BackgroundTask;

import com.quasatro.core.interfaces.Callback;

import app.document.DocumentInfo;

import progress.ConfirmationOptions;

import mapping.UriMapper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;

import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.app.R;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class QcmLocationDialog extends BaseIconDialog implements TextWatcher, AdapterView.OnItemSelectedListener {
    /**
     * FILE opens ACTION_CREATE_DOCUMENT with request code 2; DIRECTORY opens
     * ACTION_OPEN_DOCUMENT_TREE with request code 3.
     */
    public enum PickerMode {FILE, DIRECTORY}

    /**
     * Set only in onDialogShown; createDocumentForQcm and the failure toast in onActivityResult
     * read it and rely on the dialog having been shown.
     */
    FragmentActivity activity;
    Spinner spinner;
    /**
     * If still null in onCreate, it is chosen from storage access: FILE when all-files access is
     * lacking, DIRECTORY otherwise.
     */
    PickerMode pickerMode;

    /**
     * Builds the creation task, starts it on the default executor and attaches the result
     * handlers. The holder carries the URI actually written out of the worker thread, so a failure
     * names the mapped URI, not the requested one.
     */
    private Promise createQcmTask(FragmentActivity activity, String str, Uri uri, UriMapper uriMapper, boolean deleteTempIfCanceled) {
        ParcelableHolder holder = new ParcelableHolder();
        Promise promise = new BackgroundTask<QcmFile>() {
            // Volatile because the worker thread writes these and cleanup reads them, possibly on
            // the separate thread started from onCancelled.
            volatile Uri savedUri;
            volatile boolean cancelled;

            @SuppressWarnings("unchecked")
            @Override
            protected QcmFile execute(Promise.TaskContext ctx) throws IOException {

                // Only saveQcmToDocument passes a mapper; its result, such as a newly created
                // document, replaces the requested URI, and a null result falls back to the
                // original.
                if (uriMapper != null)
                    savedUri = (Uri) uriMapper.map(uri);

                Uri targetUri = savedUri;
                if (targetUri == null)
                    targetUri = uri;

                holder.setValue(targetUri);


                final QcmFile qcmFile = buildQcmFile(activity, str, targetUri);
                // A cancel that arrives while the file is being built also removes the mapped
                // target here, after building ends, besides the cleanup that onCancelled starts.
                if (cancelled && deleteTempIfCanceled && uriMapper != null)
                    cleanup();
                return qcmFile;
            }

            // Deletes the mapped file through the storage system resolved for its path and
            // unregisters that path from the user engine; any exception is printed and swallowed,
            // so cleanup cannot break cancellation.
            private void cleanup() {
                try {
                    if (savedUri != null) {
                        String filePath = savedUri.toString();
                        Quasatro.resolveQSystem(filePath).delete(filePath);
                        QuasatroApp.getUserEngine().unregisterPath(filePath);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                cancelled = true;

                // The deletion runs on a new thread, not on the thread that calls onCancelled.
                if (deleteTempIfCanceled && uriMapper != null)
                    new Thread(this::cleanup).start();
            }
        };

        TaskManager.getDefaultExecutor().execute((tasks.Task) promise);

        // Success notifies with the created file; failure reports the project name, the recorded
        // URI and the error; the onDone handler shows the saved toast.
        promise.then(qcmFile -> {
            onQcmCreated((QcmFile) qcmFile);
        }).catchError(throwable -> {
            onQcmCreationFailed(holder, str, uri, (Throwable) throwable);
        }).onDone((next) -> {
            showSavedToast(activity, (Void) next);
        });
        return promise;
    }

    /**
     * Persists the granted permission so the tree stays reachable later. If the tree resolves,
     * "<name>.qcm" is created inside it from the input text as typed, without the sanitizing that
     * the workspace save applies; if it doesn't resolve, nothing is created.
     */
    private void handleDirectoryPicked(FragmentActivity activity, Intent intent) {
        Uri data = intent.getData();
        PermissionUtils.persistUriPermission(activity, data, intent.getFlags());

        DocumentInfo documentInfo = DocumentInfo.fromTreeUri(activity, data);

        if (documentInfo != null) {
            String name = getInputText();
            Uri childDocUri = DocumentFileUtils.childDocumentUri(data, name + ".qcm");
            startQcmCreation(name, childDocUri);
        }
    }

    private void handleFilePicked(FragmentActivity activity, Intent intent) {
        Uri data = intent.getData();
        PermissionUtils.persistUriPermission(activity, data, intent.getFlags());

        // The picker has already created this document, so its final name decides the outcome:
        // "quiz.qcm" goes on to creation, while "quiz.txt" or a null name is rejected.
        DocumentInfo docInfo = DocumentInfo.fromSingleUri(activity, data);

        if (docInfo != null) {
            String fileName = docInfo.getName();
            if (fileName == null || !fileName.endsWith(".qcm")) {
                showInvalidFileDialog(activity, docInfo);
            } else {
                startQcmCreation(getInputText(), data);
            }
        }

    }

    /**
     * Logs the event, deletes the document the picker created, and shows a notice; closing it puts
     * the rejected name back into the input and shows this dialog again so the user can retry.
     */
    private void showInvalidFileDialog(FragmentActivity activity, DocumentInfo documentInfo) {
        QcmMaker.getAnalytics().logEvent("create_extension_removed");
        final String fileName = documentInfo.getName();
        documentInfo.delete();
        NoticeDialog.open(activity, R.drawable.dialog_msg_3, activity.getString(R.string.invalid_input),
                activity.getString(R.string.mesg_file_ext_not_proofread),
                new String[]{activity.getString(R.string.btn_close)}, new Callback<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        setInputText(fileName);
                        showIn(activity);
                    }
                });
    }

    /**
     * Used without all-files access: the mapper creates the document inside the task, and
     * deleteTempIfCanceled is true, so a cancelled run removes that document.
     */
    private void saveQcmToDocument(String name, String fileName, Uri treeUri) {
        runQcmCreation(name, treeUri, source -> createDocumentForQcm(treeUri, fileName, name, (Uri) source), true);
    }

    /**
     * Used with all-files access: the target is just a child URI of the workspace tree, which
     * buildQcmFile may turn into a plain file path.
     */
    private void saveQcmToFile(String name, String fileName, Uri treeUri) {
        Uri childDocUri = DocumentFileUtils.childDocumentUri(treeUri, fileName);
        startQcmCreation(name, childDocUri);
    }

    /**
     * Runs on the task's worker thread and creates the project with the current author and a
     * default config: smart choice on, the device language upper-cased (e.g. "en" becomes "EN"),
     * and a duration of 60000 ms.
     */
    static QcmFile buildQcmFile(Context context, String projectName, Uri fileUri) throws IOException {
        Author author = QuasatroApp.getAuthor();
        QSummary.Config config = new QSummary.Config();
        config.setSmartChoiceEnable(true);
        config.setLanguage(Locale.getDefault().getLanguage().toUpperCase());
        config.setDuration(60000L);

        Bundle bundle = new Bundle();

        boolean needsStoragePermission = QcmMaker.getDataStorage().lacksAllFilesAccess();


        if (!needsStoragePermission && FileUtils2.isDownloadsOrExternalUri(fileUri)) {
            File downloadFile = FileUtils2.getFileFromUri(context, fileUri);
            if (downloadFile != null) {
                File downloadDirectory = downloadFile.getParentFile();

                if (downloadDirectory.exists())
                    fileUri = Uri.fromFile(downloadFile);

                if (downloadFile.exists()) {
                    // Pick the first free "name(n).qcm" next to the existing file
                    int id = 1;
                    String name = projectName + ".qcm";
                    File dstFile = new File(downloadDirectory, name);

                    // With Quiz.qcm and Quiz(1).qcm already present, the loop tries Quiz(1).qcm,
                    // then Quiz(2).qcm, and stops there; id only grows, so each name is checked
                    // once.
                    while (dstFile.exists()) {
                        name = projectName + "(" + id + ").qcm";
                        id++;
                        dstFile = new File(downloadDirectory, name);
                    }
                    fileUri = Uri.parse("file://" + dstFile.getAbsolutePath());
                }

            }
        }
        // The URI string, possibly rewritten above, is what identifies the new file to the engine.
        return Quasatro.newQcmFile(fileUri.toString(), author, projectName, config, bundle);
    }


    /**
     * Plain creation with no mapper and no cleanup on cancel; both picker handlers and
     * saveQcmToFile use it.
     */
    private Promise startQcmCreation(String str, Uri documentUri) {

        return startQcmCreationWith(str, documentUri, null);
    }

    private Promise startQcmCreationWith(String str, Uri uri, UriMapper uriMapper) {
        return runQcmCreation(str, uri, uriMapper, false);
    }

    /**
     * Starts the task and shows its progress: touching outside the dialog does not cancel, but
     * cancelling the dialog cancels the promise through cancelQcmTask.
     */
    private Promise runQcmCreation(String str, Uri uri, UriMapper uriMapper, boolean deleteTempIfCanceled) {

        final FragmentActivity activity = getActivity();
        final Promise promise = createQcmTask(activity, str, uri, uriMapper, deleteTempIfCanceled);
        MessageDialog dialog = DialogHelper.createBaseDialog().setCanceledOnTouchOutside2(false);
        dialog.addCancelListener(dialogInterface -> QcmLocationDialog.cancelQcmTask(promise, dialogInterface));
        ConfirmationOptions confirmationOptions = new ConfirmationOptions(dialog);
        PromiseWaiter.runTask(activity, (tasks.Task) promise, new Triplet(confirmationOptions, null, 500L));
        return promise;
    }

    private void onQcmCreated(QcmFile qcmFile) {
        notifySuccess(qcmFile);
    }

    /**
     * Prefers the URI the worker recorded, so the failure names where it actually tried to write,
     * and falls back to the requested URI if the failure came before that was recorded.
     */
    private void onQcmCreationFailed(ParcelableHolder parcelableHolder, String str, Uri uri, Throwable th) {
        Uri targetUri = (Uri) parcelableHolder.getValueOfType(Uri.class);
        if (targetUri == null) {
            targetUri = uri;
        }
        notifyFailure(str, targetUri, th);
    }

    private static void showSavedToast(FragmentActivity activity, Void result) {
        // A finishing activity gets no toast.
        if (!activity.isFinishing()) {
            ToastHelper.makeToastFromResource(activity, R.string.mesg_project_saved, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker as the mapper body: it creates an octet-stream document named fileName
     * under uri and returns its URI. A null result becomes an UnsupportedOperationException thrown
     * from inside the task's execute step.
     */
    private Uri createDocumentForQcm(Uri uri, String fileName, String projectName, Uri sourceUri) {


        DocumentInfo documentInfo = DocumentFileUtils.createFileWithMime(activity, uri, fileName, "application/octet-stream");
        if (documentInfo == null) {
            throw new UnsupportedOperationException("Unable to create Document at location: " + uri + ", with fileName=" + fileName + ", for the project named=" + projectName);
        }
        return documentInfo.getUri();
    }

    /**
     * Dialog cancel listener; only the promise is needed to stop the work.
     */
    private static void cancelQcmTask(Promise promise, DialogInterface dialogInterface) {
        promise.cancel();
    }

    /**
     * Configures the dialog with its layout, icon and visible input, stores packageListener in the
     * inherited listener field, and shows it at once under the "QDialog" tag.
     */
    public static QcmLocationDialog newInstance(FragmentActivity activity, PackageListener packageListener) {
        QcmLocationDialog qcmLocationDialog = new QcmLocationDialog();
        qcmLocationDialog.setLayoutResId(R.layout.dialog_picker_3);
        qcmLocationDialog.listener = packageListener;
        qcmLocationDialog.setIconResource(R.drawable.qcm_icon_color);
        qcmLocationDialog.setInputVisible(true);
        qcmLocationDialog.showSafely(activity, "QDialog");
        return qcmLocationDialog;
    }

    private void openDirectoryPicker(Uri uri) {

        // With no workspace, the picker starts at the primary external storage root.
        if (uri == null)
            uri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");

        // Tree URIs are converted to document URIs before being passed as the picker's initial
        // location.
        if (DocumentFileUtils.isTreeUri(uri)) {
            uri = DocumentFileUtils.asDocumentUri(uri);
        }


        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.putExtra("android.provider.extra.EXCLUDE_SELF", true);
        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        if (uri != null) {
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, uri);
        }

        // The result comes back to onActivityResult with code 3 and is handled as a directory.
        startActivityForResult(intent, 3);
    }

    private void openFilePicker(Uri treeUri) {
        String fileName = getInputText();

        if (treeUri == null)
            treeUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");

        if (DocumentFileUtils.isTreeUri(treeUri)) {
            treeUri = DocumentFileUtils.asDocumentUri(treeUri);
        }

        Intent documentPicker = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        documentPicker.addCategory(Intent.CATEGORY_OPENABLE);
        documentPicker.setType("application/octet-stream");
        // A title is suggested only for a non-empty name, e.g. "Quiz" suggests "Quiz.qcm".
        if (!TextUtils.isEmpty(fileName))
            documentPicker.putExtra(Intent.EXTRA_TITLE, fileName + ".qcm");

        documentPicker.putExtra(DocumentsContract.EXTRA_INITIAL_URI, treeUri);
        documentPicker.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // The persistable grant is what lets handleFilePicked persist access to the returned
        // document.
        documentPicker.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        documentPicker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        documentPicker.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(documentPicker, 2);

    }

    @Override
    public void afterTextChanged(Editable s) {

        // Empty or whitespace-only text disables the positive button; any other text enables it
        // and relabels it.
        if (s != null && String.valueOf(s).trim().length() > 0) {

            boolean workspaceAvailable = QcmMaker.getDataStorage().hasWorkspaceUri();
            Button btnOk = getButton(DialogInterface.BUTTON_POSITIVE);
            btnOk.setEnabled(true);
            if (workspaceAvailable) {
                // The last spinner entry is the "another location" item added in onDialogReady, so
                // choosing it leads to a picker.
                final boolean workspaceSelected = spinner.getSelectedItemPosition() == spinner.getCount() - 1;

                if (workspaceSelected) {
                    btnOk.setText(getString(R.string.txt_choose_location));
                } else {
                    btnOk.setText(getString(R.string.done));
                }
            } else {
                btnOk.setText(getString(R.string.txt_choose_location));
            }
        } else {
            getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled or empty picker result only shows a failure toast and leaves the dialog
        // open.
        if (resultCode != Activity.RESULT_OK || intent == null) {
            ToastHelper.makeToastFromResource(activity, CheckupStrings.txt_op_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        // Falls back to the host activity when the fragment has no activity.
        FragmentActivity fragmentActivity = getActivity() != null ? getActivity() : getHostActivity();

        // Code 2 is the file picker; any other code, including 3, is handled as a directory.
        if (requestCode != 2) {
            handleDirectoryPicked(fragmentActivity, intent);
        } else {
            handleFilePicked(fragmentActivity, intent);
        }
        // The dialog is dismissed only after the chosen URI has been passed on to creation.
        dismiss();

        // Logs "custom_location_qcm_file" for code 2 and "custom_location_qcm_dir" for any other
        // code.
        QcmMaker.getAnalytics().logAction("custom_location_qcm_" + (requestCode == 2 ? "file" : "dir"));
    }

    @Override
    protected void onDialogReady(View view) {
        super.onDialogReady(view);

        spinner = view.findViewById(R.id.spinner);
        final FragmentActivity host = getActivity();


        List list = new ArrayList();


        final Uri workspaceUri = QcmMaker.getDataStorage().getWorkspaceUri();

        float textSize = 0;

        // With no workspace, the spinner is hidden and the message becomes the storage error text,
        // so the positive button can only open a picker.
        if (workspaceUri == null) {
            spinner.setVisibility(View.GONE);
            getMessageView().setText(Html.fromHtml(getString(R.string.mesg_filter_storage_error)));
            textSize = getResources().getDimension(R.dimen.text_size_mesg_msg_3_only);
        } else {
            textSize = getResources().getDimension(R.dimen.text_size_mesg_msg_3);
            HashMap workspaceItem = new HashMap();
            workspaceItem.put("path", UriHelper.getResolvedPathForString(getContext(), workspaceUri.toString()));
            list.add(workspaceItem);
            HashMap otherLocationItem = new HashMap();
            otherLocationItem.put("path", getString(R.string.txt_open_another_location) + "...");
            list.add(otherLocationItem);
        }
        // getDimension returns pixels while single-argument setTextSize takes scaled units, so
        // dividing by density converts back, e.g. 32 px at density 2.0 gives 16.
        getMessageView().setTextSize(textSize / getResources().getDisplayMetrics().density);

        // Each map's "path" value fills the text1 view of its dropdown row.
        SimpleAdapter simpleAdapter = new SimpleAdapter(getContext(), list, R.layout.support_simple_spinner_dropdown_item_unclickable, new String[]{"path"}, new int[]{android.R.id.text1});
        spinner.setAdapter(simpleAdapter);
        spinner.setOnItemSelectedListener(this);
        getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);


        // Read once here; the click handler below uses this value, not a fresh check.
        final boolean workspaceAvailable = QcmMaker.getDataStorage().hasWorkspaceUri();
        // The button starts enabled if a name is already present, either preset in inputText or
        // already typed into the input view.
        boolean positiveEnabled = !TextUtils.isEmpty(inputText) || !TextUtils.isEmpty(getInputView().getText());
        getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(positiveEnabled);
        getInputView().addTextChangedListener(this);
        getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves straight to the workspace only when one exists and its entry, not the last
                // "another location" entry, is selected.
                if (workspaceAvailable && spinner.getSelectedItemPosition() != spinner.getCount() - 1) {
                    // The sanitized name is used both as the project name and as the base of the
                    // file name.
                    String projectName = CommonUtils.sanitizeFileName(getInputText());
                    String fileName = projectName + ".qcm";
                    WorkspaceStorage dataStorage = QcmMaker.getDataStorage();

                    Uri documentUri = DocumentFileUtils.childDocumentUri(workspaceUri, fileName);


                    if (documentUri != null) {
                        boolean fileExists;
                        // Without all-files access, the user engine is asked by URI string; with
                        // it, the URI is resolved to a File and checked on disk, and a URI that
                        // resolves to no File counts as absent.
                        if (dataStorage.lacksAllFilesAccess()) {
                            fileExists = QuasatroApp.getUserEngine().existsPackage(documentUri.toString());
                        } else {
                            final File fileFromUri = FileUtils2.getFileFromUri(host, documentUri);
                            fileExists = fileFromUri != null && fileFromUri.exists();
                        }

                        // A name that is already taken shows an error on the input and returns, so
                        // nothing is created and the dialog stays open.
                        if (fileExists) {
                            getInputView().setError(getString(R.string.err_file_already_exists));
                            return;
                        }
                    }
                    if (dataStorage.lacksAllFilesAccess()) {
                        saveQcmToDocument(projectName, fileName, workspaceUri);
                    } else {
                        saveQcmToFile(projectName, fileName, workspaceUri);
                    }

                    // The keyboard is hidden from the input view, or from the whole activity if
                    // there is no input view.
                    EditText inputView = getInputView();
                    if (inputView != null) {
                        DeviceUtils.hideKeyboardFromView(inputView);
                    } else if (getActivity() != null) {
                        DeviceUtils.hideKeyboard(getActivity());
                    }

                    notifyButtonClick(DialogInterface.BUTTON_POSITIVE);
                    dismiss();
                } else {
                    try {
                        if (pickerMode == PickerMode.FILE) {
                            openFilePicker(workspaceUri);
                        } else {
                            openDirectoryPicker(workspaceUri);
                        }
                    } catch (Exception e) {
                        QcmMaker.getAnalytics().logError("failed_start_file_picker", e);
                        DialogHelper.buildDialog(host, R.drawable.dialog_msg_1, host.getString(R.string.picker_failed), host.getString(R.string.mesg_file_picker_failed), new String[]{host.getString(R.string.btn_close)}, null);
                    }
                }
            }
        });
    }

    @Override
    protected void onDialogShown(View view) {
        super.onDialogShown(view);
        activity = getActivity();
    }

    @Override
    public void onCreate(android.os.Bundle bundle) {
        super.onCreate(bundle);
        // A mode set before onCreate is kept.
        if (pickerMode == null) {
            pickerMode = QcmMaker.getDataStorage().lacksAllFilesAccess() ? PickerMode.FILE : PickerMode.DIRECTORY;
        }
        try {
            boolean workspaceAvailable = QcmMaker.getDataStorage().hasWorkspaceUri();
            setTitle3(getString(R.string.txt_save_as));
            setMessage(getString(R.string.mesg_choose_project_location));
            setInputHint(getString(R.string.hint_project_name) + "...");
            // This is only the first label; afterTextChanged and onItemSelected change it later.
            setPositiveText(getString(workspaceAvailable ? R.string.done : R.string.save));
            setNegativeText(getString(R.string.btn_cancel));
            setLinkListener(new LinkHandler.LinkClickListener() {
                @Override
                public void onLinkClicked(String label, LinkHandler.LinkInfo item, final String link) {
                    DeviceUtils.hideKeyboardFromView(getInputView());
                    SettingActivity.startRoute(getActivity(), link);
                    dismiss();
                }

                @Override
                public void onLongClick(String label) {

                }
            });
        } catch (Exception e) {
            // An exception while setting up texts or listeners is printed, and creation carries
            // on.
            e.printStackTrace();
        }


    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Position 0 is the workspace entry, labelled "done"; other entries lead to a picker. Any
        // "already exists" error is cleared because the target has changed.
        getButton(DialogInterface.BUTTON_POSITIVE).setText(position == 0 ? R.string.done : R.string.txt_choose_location);
        getInputView().setError(null);
    }

    @Override
    public void onNothingSelected(AdapterView parent) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
