/*
 * Prompts for a name and copies the current package into the workspace as a new .qcm document.
 * newInstance picks a free default name and shows the dialog. onDialogReady attaches the name
 * watcher and its own positive-button handler, and afterTextChanged hides that button while the
 * typed name is taken. onConfirm checks the destination in copyTo, then copyFile unlocks any
 * protection with stored or prompted passwords and runs the duplication as a background task.
 * Outcomes go to the inherited listener and to toasts, while defaultSummary and defaultColor keep
 * the original message so it can be restored after an error text.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.core.QuasatroApp;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;
import app.engine.WorkspaceStorage;
import app.events2.LinkHandler;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util.DocumentFileUtils;
import app.util2.DeviceUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.core.utils.DocumentScanner;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.UriHelper;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

import tuple.Pair2;
import app.callback.Callback2;
import promise.Promise;
import background.BackgroundTask;

import java.io.IOException;

public class CopyDialog extends FileDialogBase implements TextWatcher, LinkHandler.LinkClickListener {
    /**
     * Original message text, captured once in onDialogReady and put back whenever the typed name
     * is free or empty.
     */
    CharSequence defaultSummary;
    /**
     * -1 marks the color as not yet captured; onDialogReady reads the message view's color while
     * this value is negative.
     */
    int defaultColor = -1;

    /**
     * Unlocks the file if needed and then duplicates it. When a password is missing and none is
     * stored, it opens a prompt and returns at once. The prompt's callback calls this method again
     * with the entered password, but only when the prompt reports success (result.second true).
     * Errors raised before the task starts are caught below and reported like task errors.
     */
    private void copyFile(FragmentActivity a, String name, Uri destination, String ownerPassword, String userPassword) {
        // Computed before the try block so the retry callbacks and both failure toasts use the
        // same trimmed, capitalized name.
        final String finalName = StringUtils2.capitalize(name.trim());
        final QcmFile file = this.file;
        try {

            if (destination == null)
                throw new IllegalArgumentException("The destination uri can't be null");

            if (StringUtils.isEmpty(name))
                throw new IllegalArgumentException("The destination file name can't be null or empty");

            boolean ownerProtected = Quasatro.isPermissionProtected(file);
            boolean userProtected = Quasatro.isEncryptionProtected(file);
            QcmMaker engine = QcmMaker.getInstance2();

            // Owner protection is handled in order: a passed-in password is applied directly,
            // otherwise the stored one, and the user is prompted only when nothing is stored.
            if (ownerProtected && StringUtils.isEmpty(ownerPassword)) {
                String storedOwnerPassword = engine.getOwnerPasswordProvider().getPassword(file);
                if (TextUtils.isEmpty(storedOwnerPassword)) {
                    QcmDialogs.openPackageDialog(a, file, new Callback2<Pair2<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair2<String, Boolean> result) {
                            if(result.second)
                                copyFile(a, finalName, destination, result.first, userPassword);
                        }

                    });
                    return;
                } else {
                    file.requestPermission(63, storedOwnerPassword);
                }
            } else if (ownerProtected) {
                file.requestPermission(63, ownerPassword);
            }

            // Encryption protection is resolved in the same three steps; a retry started from here
            // passes ownerPassword through unchanged.
            if (userProtected) {
                if(StringUtils.isEmpty(userPassword)){
                    String storedUserPassword = engine.getUserPasswordProvider().getPassword(file);
                    if (TextUtils.isEmpty(storedUserPassword)) {
                        QcmDialogs.createUnlockDialog(a, file, new Callback2<Pair2<String, Boolean>>() {
                            @Override
                            public void onComplete(Pair2<String, Boolean> result) {
                                if(result.second)
                                    copyFile(a, finalName, destination, ownerPassword, result.first);
                            }
                        });
                        return;
                    }else {
                        file.openEncryptionProtection(storedUserPassword);
                    }
                } else {
                    file.openEncryptionProtection(userPassword);
                }
            }

            // The progress dialog cannot be cancelled, keeps the screen on and locks orientation
            // while the copy runs; onFinally dismisses it.
            final ProgressDialogFragment d = ProgressDialogFragment.show(a, a.getString(ResourceIds.messageProcessing));
            d.keepScreenOn(true);
            d.setLockOrientation(true);
            d.setCancelable(false);

            // file and finalName travel as task arguments 0 and 1. With the checkbox ticked the
            // copy gets a fresh ID generated from the app author; otherwise null is passed.
            QuasatroApp.getContentResolverEngine()
                    .execute(new BackgroundTask() {

                        @Override
                        protected String run(Promise.TaskContext task) throws IOException {
                            // Method must return uri of duplicated package
                            return (QuasatroApp.getUserEngine().duplicate(
                                    (QcmFile) task.getArg(0),
                                    destination.toString(),
                                    (String) task.getArg(1),
                                    getCheckBox().isChecked() ? ToolKits.generateID(QuasatroApp.getAuthor()) : null
                            )).getUriString();

                        }

                    }, file, finalName)
                    .then(new Promise.PromiseCallback<String>() {
                        @Override
                        public void onPromise(String newFileUri) {
                            // On success the listener receives the source file, the new document's
                            // uri string and the checkbox state.
                            if (listener != null)
                                listener.onSuccess(file, newFileUri, getCheckBox().isChecked());

                            ToastHelper.makeToast(a, a.getString(ResourceIds.messageCopied) + "...", Toast.LENGTH_LONG).show();

                        }
                    })
                    .onError(new Promise.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable error) {
                            error.printStackTrace();
                            if (listener != null)
                                listener.onFailure(error);

                            ToastHelper.makeToast(a, String.format(a.getString(ResourceIds.messageCopyFailed), file.getName(), finalName), Toast.LENGTH_LONG).show();
                        }
                    })
                    .onFinally(new Promise.PromiseCallback<Promise>() {
                        @Override
                        public void onPromise(Promise origin) {
                            // Runs after either outcome; the check avoids dismissing a progress
                            // dialog that is no longer showing.
                            if (d.getShowsDialog())
                                d.dismiss();
                        }
                    });

        } catch (Exception e) {
            // Exceptions thrown before or while starting the task, such as the argument checks
            // above, land here and get the same listener call and toast as a failed task.
            e.printStackTrace();

            if (listener != null)
                listener.onFailure(e);

            ToastHelper.makeToast(a, String.format(a.getString(ResourceIds.messageCopyFailed), file.getName(), finalName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Action for the failure dialog: shows a short toast, then calls
     * UriHelper.canOpenPackageFolder for the file.
     */
    private void notifySuccess(FragmentActivity a) {
        ToastHelper.makeToastFromResource(a, ResourceIds.messageProcessing, Toast.LENGTH_SHORT).show();
        UriHelper.canOpenPackageFolder(a,file);
    }

    /**
     * Adapter for the dialog's button callback; the action runs for whatever button index is
     * passed.
     */
    private static void runAction(Runnable action, MessageDialog dialog, int which){
        action.run();
    }

    /**
     * Handles the positive button. When copyTo rejects the name it returns false after setting an
     * input error, so the dialog stays open. When the copy has started, the dialog closes. An
     * exception from copyNamed closes this dialog and shows a warning whose buttons and embedded
     * "#browse" link run notifySuccess.
     */
    private void onConfirm(FragmentActivity a, View button) {
        try {
            if(copyNamed(getInputText()))
                dismiss();
            return;
        } catch (Exception e) {
            // On failure, show a dialog linking to the package folder
            Runnable action = () -> notifySuccess(a);

            DialogHelper
                    .buildDialog(
                            a, LayoutIds.iconWarning,
                            a.getString(ResourceIds.titleCopyFailed),
                            a.getString(
                                    ResourceIds.messageCopyFailedBrowse,
                                    UriHelper.buildLinkForPackage(a, file, "#browse")
                            ),
                            new String[]{a.getString(ResourceIds.actionOpen), a.getString(ResourceIds.actionClose)},

                            (dialog, which) -> runAction(action, dialog, which)
                    )
                    .setLinkListener(new BrowseLinkListener(this, action));

            dismiss();
        }
    }

    /**
     * Creates, configures and immediately shows the dialog. The default name is the file title.
     * While the app directory reports a name as taken, a counter suffix is tried: with "Quiz" and
     * "Quiz(1)" taken, the name becomes "Quiz(2)".
     */
    public static CopyDialog newInstance(FragmentActivity a, QcmFile file, final ResultListener2 listener) {
        final CopyDialog dialog = new CopyDialog();
        dialog.listener = listener;
        dialog.file = file;
        dialog.setIconResource(LayoutIds.iconCopy);

        // Find a name that is not yet taken
        String destName = file.getTitle();
        int count = 1;
        while (QuasatroApp.getAppDirEngine().isNameTaken(destName)) {
            destName = file.getTitle() + "(" + count++ + ")";
        }

        String warning;
        // Without all-files access, a warning is put before the prompt and a link listener is set
        // that opens the workspace permissions settings route.
        if (QcmMaker.getDataStorage().lacksAllFilesAccess()) {
            warning = a.getString(ResourceIds.warningStorageAccess) + " ";

            dialog.setLinkListener(new LinkHandler.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
                                SettingActivity.startRoute(dialog.getActivity(), "settings:///workspace/permissions");
                            }

                            @Override
                            public void onLongClick(String msg) {

                            }
                        });
        } else {
            warning = "";
        }

        String message = warning + a.getString(ResourceIds.messageCopyPrompt);

        dialog.setInputText(destName);
        dialog.setInputVisible(true);
        dialog.setShowKeyboard(true);
        dialog.setMessage(message);
        dialog.setCheckboxVisible(true);
        dialog.attachLayoutHelper(true);
        dialog.showSafely(a, "QDialog");
        return dialog;
    }

    /**
     * The destination is the workspace child named exactly as typed plus ".qcm"; unlike the text
     * watcher, this path does not lowercase the name.
     */
    private boolean copyNamed(String name) {
        return copyTo(name, QcmMaker.getDataStorage().buildChildDocumentUri(name + ".qcm"));
    }


    /**
     * Returns true once the copy has been started, not when it has finished; completion and errors
     * arrive through the listener and toasts. If the destination resolves to an authorized uri
     * that already exists, the input shows an error and false keeps the dialog open.
     */
    private boolean copyTo(String name, Uri destination) {
        WorkspaceStorage.UriAlternatives uriAlternatives = QcmMaker.getDataStorage().resolveUriAlternatives(destination);

        if (uriAlternatives.getAuthorizedUri() != null && DocumentFileUtils.exists(getActivity(), uriAlternatives.getAuthorizedUri())) {
            getInputView().setError(getString(ResourceIds.errorFileExists));
            return false;
        } else {
            copyFile(getActivity(), name, destination, null, null);
            return true;
        }

    }


    /**
     * Checks the name against the workspace as it is typed. The trimmed input is lowercased and
     * given ".qcm", so typing "Notes " checks "notes.qcm". A taken name hides the copy button and
     * shows an error-colored message. A free name restores the saved text and color. Empty or null
     * input restores them as well but hides the button.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String inputText = String.valueOf(s).trim();

            if (inputText.length() > 0) {

                String childFileName = inputText.toLowerCase() + ".qcm";
                Uri workspaceUri = QcmMaker.getDataStorage().getWorkspaceUri();
                if (DocumentScanner.containsName(getActivity().getContentResolver(), workspaceUri, childFileName)) {
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    getMessageView().setText(getString(ResourceIds.messageNameTaken));
                    getMessageView().setVisibility(View.VISIBLE);
                    getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.errorText));
                } else {
                    getMessageView().setTextColor(defaultColor);
                    getMessageView().setText(defaultSummary);

                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
                return;
            }
        }

        getMessageView().setTextColor(defaultColor);
        getMessageView().setText(defaultSummary);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs once the views exist. The original summary is captured only on the first call, before
     * the note and watcher are set up.
     */
    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        if (defaultSummary == null)
            defaultSummary = getMessageSpanned();

        getCheckboxContainer().setVisibility(View.VISIBLE);
        // The note is HTML; its LinkHandler sends link clicks to this dialog's onLinkClicked.
        getNoteView().setText(Html.fromHtml(getString(ResourceIds.noteCopyLink)));
        getNoteView().setLinksClickable(true);
        getNoteView().setMovementMethod(new LinkHandler(this, getActivity()));
        getInputView().addTextChangedListener(this);

        if (defaultColor < 0)
            defaultColor = getMessageView().getCurrentTextColor();

        final FragmentActivity a = getActivity();
        final CopyDialog owner = this;
        Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
        // Clicks go to onConfirm, which dismisses only when the copy starts or fails with an
        // exception.
        positiveButton.setOnClickListener((v) -> owner.onConfirm(a, v));
    }

    /**
     * Selects the proposed name so typing replaces it. When no checked state has been set, the
     * checkbox is ticked, making a new ID the default.
     */
    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }
        if(getCheckedState() == null){
            getCheckBox().setChecked(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resource lookups may fail; errors are only printed so creation still completes.
        try {
            setTitle3(getString(ResourceIds.titleCopy));
            setInputHint(getString(ResourceIds.hintName) + "...");
            setPositiveText(getString(ResourceIds.actionCopy));
            setNegativeText(getString(ResourceIds.actionCancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The note link hides the keyboard and shows an information dialog about copying; nothing
     * happens once the fragment is detached.
     */
    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        if (!isDetached()) {
            DeviceUtils.hideKeyboardFromView(getInputView());
            InfoDialog.show(getActivity(), LayoutIds.iconInfo, getString(ResourceIds.titleCopyInfo), getString(ResourceIds.messageCopyInfo));
        }
    }

    @Override
    public void onLongClick(String s) {

    }
}
