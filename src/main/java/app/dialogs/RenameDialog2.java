/*
 * Deprecated dialog that renames a package in place. The text watcher checks each typed name with
 * nameExists and shows the rename button only for an available name. Pressing it calls renameFile,
 * which first unlocks owner and encryption protection with stored or prompted passwords. It then
 * renames through the app directory engine and moves stored passwords to the renamed file. The
 * outcome goes to RenameListener and a long toast.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.core.QuasatroApp;
import app.dialog.MessageDialog;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmFileUtils;

import tuple.Pair2;
import app.callback.Callback2;

import java.io.File;
import java.util.Objects;

@Deprecated
public class RenameDialog2 extends MessageDialog implements TextWatcher {
    RenameListener listener;
    QcmFile file;
    /**
     * Outside DUAL workspace mode, the check looks beside the file on disk. A directory package
     * compares the bare name and a file package the name plus ".qcm", so typing "Quiz" next to
     * "a.qcm" tests for a sibling "Quiz.qcm". In DUAL mode the app directory engine decides.
     */
    private boolean nameExists(String name) {
        if (!(QcmMaker.getWorkspaceMode() == QcmMaker.WorkspaceMode.DUAL)) {
            Uri uri = Uri.parse(file.getUriString());
            File childFile = new File(uri.getPath());
            File parent = childFile.getParentFile();

            if (childFile.isDirectory()) {
                return new File(parent, name).exists();
            } else {
                return new File(parent, name + ".qcm").exists();
            }
        }
        return QuasatroApp.getAppDirEngine().isNameTaken(name);
    }

    /**
     * As in the copy flow, a missing password that is not stored opens a prompt and returns
     * without a toast. The prompt's callback re-enters this method with the entered password when
     * result.second is true. Any exception goes to the listener and switches the toast to the
     * failure text, which names the old title and the new name.
     */
    private void renameFile(FragmentActivity activity, String name, String ownerPassword, String userPassword) {
        final String finalName = StringUtils2.capitalize(name.trim());
        String successMessage = activity.getString(ResourceIds.messageRenamed)+"...";
        QcmFile file = this.file;
        try {

            boolean ownerProtected = Quasatro.isPermissionProtected(file);
            boolean userProtected = Quasatro.isEncryptionProtected(file);
            QcmMaker engine = QcmMaker.getInstance2();

            // When no owner password was passed, the stored one is applied; the user is prompted
            // only when none is stored.
            if (ownerProtected) {
                if (StringUtils.isEmpty(ownerPassword)) {

                    String storedOwnerPassword = engine.getOwnerPasswordProvider().getPassword(file);

                    if (TextUtils.isEmpty(storedOwnerPassword)) {
                        QcmDialogs.openPackageDialog(activity, file, new Callback2<Pair2<String, Boolean>>() {
                            @Override
                            public void onComplete(Pair2<String, Boolean> result) {
                                if(result.second)
                                    renameFile(activity, finalName, result.first, userPassword);
                            }
                        });
                        return;
                    } else {
                        file.requestPermission(63, storedOwnerPassword);
                    }
                }
            }

            if (userProtected) {
                if (StringUtils.isEmpty(userPassword)) {

                    String storedUserPassword = engine.getUserPasswordProvider().getPassword(file);

                    if (TextUtils.isEmpty(storedUserPassword)) {
                        QcmDialogs.createUnlockDialog(activity, file, new Callback2<Pair2<String, Boolean>>() {
                            @Override
                            public void onComplete(Pair2<String, Boolean> result) {
                                if(result.second)
                                    renameFile(activity, finalName, ownerPassword, result.first);
                            }
                        });
                        return;
                    } else {
                        file.openEncryptionProtection(storedUserPassword);
                    }
                }
            }

            // The old uri is kept so the entries stored under it can be cleared after rename().
            String oldUri = file.getUriString();
            String currentUserPassword = QcmMaker.getInstance2().getUserPasswordProvider().getPassword(file);
            QuasatroApp.getAppDirEngine().rename(file, finalName);
            // Stored passwords are keyed by the old uri: move them to the renamed file
            if (!TextUtils.isEmpty(currentUserPassword)) {
                QcmMaker.getInstance2().getUserPasswordProvider().clear(oldUri);
                QcmMaker.getInstance2().getUserPasswordProvider().store(file, currentUserPassword);
            }
            // ownerPassword is non-empty only on the retry after the owner prompt, so only then is
            // an owner password moved.
            if (!TextUtils.isEmpty(ownerPassword)) {
                QcmMaker.getInstance2().getOwnerPasswordProvider().clear(oldUri);
                QcmMaker.getInstance2().getOwnerPasswordProvider().store(file, ownerPassword);
            }
            if (listener != null)
                listener.onRenamed(file);
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null)
                listener.onError(e);

            successMessage = String.format(activity.getString(ResourceIds.messageRenameFailed), StringUtils.replaceNewlines(file.getTitle()), finalName);
        }

        ToastHelper.makeToast(activity, successMessage, Toast.LENGTH_LONG).show();
    }

    private void renameTo(String name) {
        renameFile(getActivity(), name, null, null);
    }

    /**
     * Creates and shows the dialog prefilled with the current title; the rename button stays
     * hidden until the text watcher accepts a name.
     */
    public static RenameDialog2 newInstance(FragmentActivity a, QcmFile file, RenameListener listener) {
        RenameDialog2 dialog = new RenameDialog2();
        dialog.listener = listener;
        dialog.file = file;

        dialog.setIconResource(LayoutIds.iconRename);

        dialog.setInputText(file.getTitle());
        dialog.setInputVisible(true);
        dialog.setShowKeyboard(true);
        dialog.showSafely(a, "QDialog");

        return dialog;
    }

    /**
     * Validates each edit. A taken name that differs from the current title, ignoring case, hides
     * the rename button and shows one of two messages. The name-taken text appears when the file
     * sits directly in the app root directory, and the taken-in-folder text otherwise. Typing the
     * current title again only hides the message and leaves the button as it was. A free name
     * shows the button, and empty input hides both.
     */
    @Override
    public void afterTextChanged(Editable s) {
        if (s != null) {
            String inputText = String.valueOf(s).trim();

            if (inputText.length() > 0) {
                if (nameExists(inputText)) {
                    if(!inputText.equalsIgnoreCase(file.getSummary().getTitle())){
                        File origFile = QcmFileUtils.getIOFile(file);
                        String message = Objects.equals(origFile.getParentFile().getAbsoluteFile(), QuasatroApp.getAppDirEngine().getRootDirectory().getAbsoluteFile())? getString(ResourceIds.messageNameTaken) : getString(ResourceIds.messageNameTakenInFolder);
                        getMessageView().setText(message);
                        getMessageView().setVisibility(View.VISIBLE);
                        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    }else {
                        getMessageView().setVisibility(View.GONE);
                    }
                } else {
                    getMessageView().setVisibility(View.GONE);
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
                return;
            }
        }

        getMessageView().setVisibility(View.GONE);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * The base handling runs first; for the positive button the typed text is then passed to
     * renameTo.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {

        super.onButtonClicked(dialog, which);

        if (which == DialogInterface.BUTTON_POSITIVE) {
            renameTo(getInputText());
        }
    }

    /**
     * The button starts hidden, and the message view gets the error color because the watcher uses
     * it for the name-taken text.
     */
    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.errorText));
    }

    /**
     * Selects the prefilled title so typing replaces it.
     */
    @Override
    protected void onDialogShown(View dialogView) {
        super.onDialogShown(dialogView);
        if (getInputView().length() > 0) {
            getInputView().setSelection(0, getInputView().length());
        }
    }

    /**
     * Failures while reading resources are printed and do not stop creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setTitle3(getString(ResourceIds.titleRename));
            setInputHint(getString(ResourceIds.hintName)+"...");
            setPositiveText(getString(ResourceIds.actionRename));
            setNegativeText(getString(ResourceIds.actionCancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Receives the rename outcome: onRenamed gets the renamed file, and onError the exception
     * caught while unlocking or renaming.
     */
    public interface RenameListener {

        public void onRenamed(QcmFile file);
        void onError(Throwable error);
    }

}
