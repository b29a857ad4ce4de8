/*
 * Renames a quiz, either by changing only its stored title or, when the checkbox is ticked, by
 * giving the file itself a new name in the workspace. create() sets the dialog up. onDialogReady
 * attaches the text watcher and the checkbox, and routes the positive button to onConfirmClicked,
 * which checks for a name clash before forwarding the click. onButtonClicked then calls
 * startRename, which runs renameQuiz behind a progress waiter. A missing owner or user password
 * comes back as an error that opens a password dialog and restarts the rename with the entered
 * value. Success and final failure are shown in a toast and passed to the RenameListener.
 */
package app.dialogs;

import promise.Promise;

import android.util.Pair;

import promise.BasePromise.TaskContext;

import background.BackgroundTask;

import errors.ErrorWithTarget;
import errors.InitializationException;

import progress.ProgressIndicator;

import crypto.ExceptionType;

import app.core.QuasatroApp;

import app.dialog.MessageDialog;
import app.dialog.ProgressDialogFragment;

import app.engine.WorkspaceStorage;

import resources.R;

import app.util.DefaultPromise;
import app.util.DocumentFileUtils;
import app.util.PromiseWaiter;
import app.util.TaskPromise;
import app.util.Triplet;

import app.util2.StringUtils;
import app.util2.StringUtils2;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QException;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Objects;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class QcmRenameDialog extends MessageDialog implements TextWatcher
{
    /**
     * Receives the final outcome; may be null, in which case only the toast is shown.
     */
    RenameListener listener;
    QcmFile quizFile;
    /**
     * File name without its .qcm suffix; compared with the input when the checkbox is ticked.
     */
    String originalName;
    String originalTitle;
    /**
     * Message color and text from before this dialog recolors them, so that unticking the checkbox
     * can restore them.
     */
    private Integer originalTextColor;
    private CharSequence originalMessage;

    /**
     * True when the app holds a persisted permission on the quiz's URI. It is only computed on
     * Android Q and later, and stays false below.
     */
    private boolean inWorkspace = false;

    /**
     * Returns a promise for the renamed file. Password lookups run synchronously on the calling
     * thread, and any exception there rejects the promise at once. Only the rename itself runs in
     * a background task, which the promise follows.
     */
    private Promise renameQuiz(QcmFile file, String newName, String ownerPassword, String userPassword)
    {
        final DefaultPromise deferred = new DefaultPromise();
        // The same trim and capitalize that onConfirmClicked applies, so the name checked for
        // clashes is the name written.
        final String newFileTitle = StringUtils2.capitalize(newName.trim());

        try {
            boolean isPermissionProtected = Quasatro.isPermissionProtected(file);
            boolean isEncryptionProtected = Quasatro.isEncryptionProtected(file);
            final QcmMaker quasatro = QcmMaker.getInstance();

            // For an edit-locked file with no owner password passed in, a password remembered by
            // the owner password provider is used. If none is found, an InitializationException
            // keyed owner_password lets onRenameError ask the user.
            if (isPermissionProtected && StringUtils.isEmpty(ownerPassword)) {
                String retrievedPassword = quasatro.getOwnerPasswordProvider().getPassword(file);
                if (TextUtils.isEmpty(retrievedPassword))
                    throw new InitializationException("The quiz is edit locked and no suitable owner password was found", "owner_password");

                file.requestPermission(63, retrievedPassword);
            }

            // The same fallback for a read-locked file, keyed user_password, so that the unlock
            // dialog is shown.
            if (isEncryptionProtected && StringUtils.isEmpty(userPassword)) {
                String retrievedPassword = quasatro.getUserPasswordProvider().getPassword(file);
                if (TextUtils.isEmpty(retrievedPassword))
                    throw new InitializationException("The quiz is read locked and no suitable decryption password was found", "user_password");

                file.openEncryptionProtection(retrievedPassword);
            }

            deferred.follow(TaskPromise.runTaskNow(new BackgroundTask() {
                @Override
                protected QcmFile execute(TaskContext itask) throws IOException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ExceptionType {

                    // The old URI string and the admitted user password are read before the
                    // rename, because the rename can move the file. Afterwards each password is
                    // forgotten under the old URI and remembered again for the renamed file.
                    String quizPath = file.getUriString();
                    String admittedUserPassword = QcmMaker.getInstance().getUserPasswordProvider().getPassword(file);
                    applyNewName(file, newFileTitle);

                    if (!TextUtils.isEmpty(admittedUserPassword)) {
                        QcmMaker.getInstance().getUserPasswordProvider().forget(quizPath);
                        QcmMaker.getInstance().getUserPasswordProvider().remember(file, admittedUserPassword);
                    }
                    // The owner password is stored again only when the caller supplied one, not
                    // when it came from the provider.
                    if (!TextUtils.isEmpty(ownerPassword)) {
                        QcmMaker.getInstance().getOwnerPasswordProvider().forget(quizPath);
                        QcmMaker.getInstance().getOwnerPasswordProvider().remember(file, ownerPassword);
                    }

                    return file;
                }

                // Three cases. With the checkbox ticked, no all-files access and no persisted
                // permission on the file, the file is moved to a new .qcm in the workspace. With
                // the checkbox ticked otherwise, the user engine renames the package. With it
                // unticked, only the title is changed and saved.
                private void applyNewName(QcmFile file, String finalNewName) throws IOException {

                    if (getCheckBox().isChecked()) {
                        WorkspaceStorage storage = QcmMaker.getDataStorage();
                        if (!storage.canWriteWorkspace())
                            throw new InitializationException("You have not yet initialized any workspace directory");

                        if(storage.lacksAllFilesAccess() &&
                                !storage.hasPersistedPermission(Uri.parse(file.getUriString()))){
                            // A new name of Algebra asks the workspace for a child named
                            // Algebra.qcm.
                            Uri destUri = QcmMaker.getDataStorage().getChildUriPath(finalNewName + ".qcm");
                            if (destUri == null)
                                throw new ErrorWithTarget("Unable to get a destination uri for the given file regarding your current workspace directory");

                            // The title is set before the move so that the saved copy already
                            // carries it.
                            file.setTitle(finalNewName);
                            if (!file.moveAndSaveChangeTo(destUri.toString()))
                                throw new IOException("Unable to move and save the given file from: " + file.getUriString() + ", to " + destUri);
                        }
                        else {
                            if (!QuasatroApp.getUserEngine().renamePackage(file, finalNewName))
                                throw new QException("Unable to rename the given file at location: " + file);

                        }
                    }
                    else {
                        String oldTitle = file.getTitle();

                        try {
                            file.setTitle(finalNewName);
                            file.save();
                        }
                        catch (Exception e){
                            // Puts the old title back if saving fails, so the object in memory
                            // still matches the file on disk, and then rethrows to reject the
                            // promise.
                            file.setTitle(oldTitle);
                            throw e;
                        }
                    }
                }
            }));
        }
        catch (Exception error){
            // Catches the synchronous failures above, such as a missing password, which the
            // background task never sees.
            deferred.reject(error);
        }

        return deferred;
    }

    /**
     * In DUAL mode the input is returned unchanged. Otherwise .qcm is appended when missing and
     * the result is resolved against the quiz's parent directory, keeping only the last path
     * segment. For example, Algebra gives Algebra.qcm, and notes/Algebra also gives Algebra.qcm
     * because File.getName drops the leading directories.
     */
    private String computeFileName(String inputText){
        if(QcmMaker.getWorkspaceMode () == QcmMaker.WorkspaceMode.DUAL)
            return inputText;

        String fileName = inputText;

        // no .qcm extension? it is added here
        if (!inputText.endsWith(".qcm"))
            fileName = inputText + ".qcm";

        Uri fileUri = Uri.parse(quizFile.getUriString());
        File parentDir = new File(fileUri.getPath()).getParentFile();
        File newFile = new File(parentDir, fileName);
        return newFile.getName();
    }

    private String getEnteredFileName(){
        // Unlike onConfirmClicked, this neither trims nor capitalizes the input before
        // computeFileName.
        String newName = getInputView().getText().toString();
        return computeFileName(newName);
    }

    /**
     * In DUAL mode the app-dir engine decides. Without all-files access the check goes through
     * document URIs: beside the quiz in its own tree when inWorkspace is true, otherwise in the
     * workspace directory. With all-files access it checks the file system next to the quiz,
     * adding .qcm when missing.
     */
    private boolean fileExists(String fileName){
        if(QcmMaker.getWorkspaceMode () == QcmMaker.WorkspaceMode.DUAL)
            return QuasatroApp.getAppDirEngine().projectExists(fileName);

        boolean exists;
        WorkspaceStorage storage = QcmMaker.getDataStorage();
        if(storage.lacksAllFilesAccess()){
            if(inWorkspace) {
                Uri uri = DocumentFileUtils.toTreeUri(Uri.parse(quizFile.getUriString()));
                Uri docUri = DocumentFileUtils.childDocumentUri(uri, fileName);
                exists = DocumentFileUtils.exists(getActivity(), docUri);
            }
            else {
                Uri destUri = storage.getChildUriPath(fileName);
                exists = DocumentFileUtils.exists(getActivity(), destUri);
            }
        }
        else {
            String qcmFileName = fileName;

            // no .qcm extension? it is added here
            if (!qcmFileName.endsWith(".qcm"))
                qcmFileName = fileName + ".qcm";

            Uri fileUri = Uri.parse(quizFile.getUriString());
            File parentDir = new File(fileUri.getPath()).getParentFile();
            File newFile = new File(parentDir, qcmFileName);
            exists = newFile.exists();
        }

        return exists;
    }

    /**
     * Replaces the default positive handling. Without all-files access and with no writable
     * workspace, a storage dialog opens with an explanation and this dialog closes without
     * renaming.
     */
    private void onConfirmClicked(FragmentActivity context, View clickedView) {
        WorkspaceStorage storage = QcmMaker.getDataStorage();
        boolean lacksAllFilesAccess = storage.lacksAllFilesAccess();

        if(lacksAllFilesAccess) {
            if (!storage.canWriteWorkspace()) {
                String text = context.getString (R.string.mա_workspace_must_be_defined_first) + " " + context.getString (R.string.text_chooseAnActionToContinue);
                QcmDialogs.createStorageDialog(context)
                        .setMessage(text);

                dismiss();
                return;
            }
        }

        // Clashes matter only when the file itself is renamed. A clash puts the error on the note
        // view and keeps the dialog open. Otherwise the positive click is forwarded with
        // notifyButtonClick before the dialog closes.
        if(getCheckBox().isChecked()) {
            String newName = computeFileName(StringUtils2.capitalize(getInputView().getText().toString().trim()));
            if (fileExists(newName)) {
                String errmsg;
                if(lacksAllFilesAccess) {
                    errmsg = getString(R.string.mToDestinationDirectory) + " " + getString(R.string.text_aFileSameNameExists_message);
                }
                else
                    errmsg = getString(R.string.text_aFileSameNameExists);

                getNoteView().setError(errmsg);

                // The note is made focusable only to show the error; afterTextChanged and
                // unticking the checkbox make it unfocusable again.
                getNoteView().setFocusable(true);
                getNoteView().setFocusableInTouchMode(true);

                getNoteView()
                        .requestFocus();
                return;
            }
        }

        notifyButtonClick(DialogInterface.BUTTON_POSITIVE);
        dismiss();
    }

    private void onWorkspaceToggled(CompoundButton buttonView, boolean isChecked) {
        getNoteView().setError(null);

        // Only files outside the workspace react. Ticking shows an accent-colored
        // storage-directory hint and relabels the positive button as continue. Unticking restores
        // the rename label, the original color and the original message, and hides the message
        // when there was none.
        if (!inWorkspace) {
            if (isChecked) {
                getMessageView().setVisibility(View.VISIBLE);
                getMessageView().setTextColor(getActivity().getResources().getColor(R.color.colorAccent));
                getMessageView().setText(getString(R.string.mruQuizStorageDirectory_selection));
                getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.text_continue);
            } else {
                getButton(DialogInterface.BUTTON_POSITIVE).setText(R.string.text_rename);
                getNoteView().setFocusable(false);
                getNoteView().setFocusableInTouchMode(false);

                if (originalTextColor != null)
                    getMessageView().setTextColor(originalTextColor);

                if (!StringUtils.isEmpty(originalMessage)) {
                    getMessageView().setVisibility(View.VISIBLE);
                    getMessageView().setText(originalMessage);
                }
                else
                    getMessageView().setVisibility(View.GONE);
            }
        }
    }

    private void renameFile(String newName){
        // The first attempt passes no passwords, so renameQuiz falls back to the remembered ones.
        startRename(getActivity(), newName, null, null);
    }

    private void startRename(FragmentActivity context, String newName, String ownerPassword, String userPassword){
        // Waits on the rename promise behind a progress dialog that the user cannot dismiss. The
        // success and failure handlers both receive the activity captured here.
        PromiseWaiter.waitForPromiseLong(context, renameQuiz(quizFile, newName, ownerPassword, userPassword)
                .then(result -> onRenameSucceeded(context, (QcmFile) result))
                .fail(error -> onRenameError(context, newName, userPassword, ownerPassword, (Throwable) error)),
            null, new Triplet(
                new ProgressIndicator(ProgressDialogFragment.newInstance(context.getString(R.string.mRenamingSize_renaming)).setDismissible(false).hideDialog()),
                context.getString(R.string.text_waitNegativeButton), 1500L));
    }

    private void onRenameError(FragmentActivity context, String newName, String userPassword, String ownerPassword, Throwable error) {

        // Password problems are retried rather than reported. An InitializationException carries
        // its own key, an EncryptionException maps to user_password, and any other
        // SecurityException maps to owner_password. Any other key, or any other error, falls
        // through to the failure toast.
        if ((error instanceof InitializationException) ||
                (error instanceof com.quasatro.core.security.SecurityManager.SecurityException)) {
            String issue = null;
            if(error instanceof InitializationException)
                issue = ((InitializationException) error).key;
            else if(error instanceof com.quasatro.core.security.SecurityManager.EncryptionException)
                issue = "user_password";
            else
                issue = "owner_password";

            if (issue != null) {
                if (issue.equals("owner_password")) {
                    // The owner password prompt keeps the user password already known, and the
                    // unlock prompt below keeps the owner password, so each retry adds only the
                    // missing one.
                    QcmDialogs.openPackageDialog(context, quizFile, (value) -> onOwnerPasswordResult(context, newName, userPassword, (Pair) value));
                    return;
                }
                if (issue.equals("user_password")) {
                    QcmDialogs.createUnlockDialog(context, quizFile, (value) -> onUserPasswordResult(context, newName, ownerPassword, (Pair) value));
                    return;
                }
            }
        }

        // The toast names the current title and the capitalized new name.
        final String fileName = StringUtils2.capitalize(newName.trim());
        ToastHelper.makeToast(context, String.format(context.getString(R.string.messageFailedToRenameQuiz_fileername), StringUtils.replaceNewlines(quizFile.getTitle()), fileName), Toast.LENGTH_LONG)
            .show();

        if (listener != null)
            listener.onRenameFailed(error);
    }

    private void onUserPasswordResult(FragmentActivity context, String newName, String ownerPassword, Pair result) {
        // first holds the entered password and second whether the user confirmed. Only a
        // confirmation restarts the rename; cancelling ends it with no listener callback.
        if ((Boolean) result.second)
            startRename(context, newName, ownerPassword, (String) result.first);
    }

    private void onOwnerPasswordResult(FragmentActivity context, String newName, String userPassword, Pair result) {
        if ((Boolean) result.second)
            startRename(context, newName, (String) result.first, userPassword);
    }

    /**
     * Receives the file the background task returned, after its title or location has changed.
     */
    private void onRenameSucceeded(FragmentActivity context, QcmFile file) {
        ToastHelper.makeToast(context, context.getString(R.string.text_quizRenamed) + "...", Toast.LENGTH_LONG)
            .show();

        if (listener != null)
            listener.onRenamed(file);
    }

    public static QcmRenameDialog create(FragmentActivity context, QcmFile file, RenameListener listener) {
        QcmRenameDialog dialog = new QcmRenameDialog();

        dialog.listener = listener;
        dialog.quizFile = file;
        dialog.setIconResource(R.drawable.rename);
        // The input starts with the current title; create() hides it, and onDialogShown shows it
        // again.
        dialog.setInputText(file.getTitle());
        dialog.setInputVisible(false);
        dialog.setShowKeyboard(true);
        dialog.setCheckboxVisible(true);
        dialog.setCheckboxClickToggle(true);
        dialog.setNoteText(context.getString(R.string.pleaseNoteThatTheNewNameForThisQuiz_message));
        dialog.showSafely(context, "QDialog");

        return dialog;
    }


    @Override
    public void afterTextChanged(Editable s) {
        View v;
        if((v = getButton(DialogInterface.BUTTON_POSITIVE))!= null){
            CompoundButton checkBox = getCheckBox();
            if(s != null && String.valueOf(s).trim().length() > 0){
                String name = checkBox != null && checkBox.isChecked() ? originalName : originalTitle;
                v.setEnabled(name == null || !Objects.equals(name.trim(), s.toString().trim()));
            }
            else v.setEnabled(false);
        }

        if(getNoteView().getError() != null){
            getNoteView().setError(null);

            getNoteView().setFocusable(false);
            getNoteView().setFocusableInTouchMode(false);
        }
        if(inWorkspace || !getCheckBox().isChecked())
            getMessageView().setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int button) {
        // Reads the untrimmed input; renameQuiz trims and capitalizes it.
        super.onButtonClicked(dialog, button);
        if(button == DialogInterface.BUTTON_POSITIVE) {
            String newName = getInputText();
            renameFile(newName);
        }
    }

    @Override
    protected void onDialogReady(View container) {
        super.onDialogReady(container);

        final FragmentActivity context = getActivity();

        View button = getButton(DialogInterface.BUTTON_POSITIVE);

        // enabled later by afterTextChanged once a new name is typed
        button.setEnabled(false);
        // Overrides the button's click so that onConfirmClicked validates the input before the
        // rename starts.
        button.setOnClickListener(v -> onConfirmClicked(context, v));

        getInputView().addTextChangedListener(this);

        // Captured only once, so a later onDialogReady does not save the accent color as the
        // original.
        if(originalTextColor == null) {
            originalTextColor = getMessageView().getCurrentTextColor();
            originalMessage = getMessageView().getText();
        }

        getMessageView().setTextColor(context.getResources().getColor(R.color.colorAccent));

        QPackageImpl qpkg = quizFile;
        // On Android Q and later, the checkbox starts ticked for files already in the workspace
        // and gets its toggle listener. Below Q neither happens.
        if(qpkg != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            Uri quizUri = Uri.parse(qpkg.getUriString());
            inWorkspace = QcmMaker.getDataStorage().hasPersistedPermission(quizUri);
            final CompoundButton cb = getCheckBox();

            if(cb != null) {
                cb.setChecked(inWorkspace);
                cb.setOnCheckedChangeListener((buttonView, isChecked) -> onWorkspaceToggled(buttonView, isChecked));
            }
        }
    }

    @Override
    protected void onDialogShown(View container) {
        super.onDialogShown(container);

        // The new name is read from this input, so it shows although create() turns the input option off.
        getInputView().setVisibility(View.VISIBLE);
        // Selects the whole current title so that typing replaces it.
        if(getInputView().length() > 0)
            getInputView().setSelection(0, getInputView().length());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTitle3(getString(R.string.mRenameQuiz));
            setInputHint(getString(R.string.mNewName) + "...");
            setPositiveText(getString(R.string.text_rename));
            setNegativeText(getString(R.string.text_cancel));
            setMessage(null);

            setMessageTextSize(getResources().getDimension(R.dimen.font_size_small));

            // Strips a trailing .qcm, so Algebra.qcm becomes Algebra. Exceptions in this setup are
            // only printed.
            originalName = quizFile != null ? quizFile.getName().replaceAll("\\.qcm$", "") : null;
            originalTitle = quizFile != null ? quizFile.getTitle() : null;
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Each rename that succeeds or fails for good triggers exactly one of these calls.
     */
    public interface RenameListener {
        void onRenameFailed(Throwable error);

        void onRenamed(QcmFile file);
    }
}
