/*
 * Prompts for a new title for a package file, checks the typed name against existing names while
 * the user types, and renames by saving a copy under the new name and then deleting the original.
 * create suggests a title that is not yet taken and shows the dialog. onDialogReady wires the help
 * link, the text watcher and the default message colour, and the positive button calls renameFile.
 * renameFile first unlocks owner and encryption protection, re-entering itself from the password
 * prompts. It then runs the copy and delete in a background task behind a non-cancelable progress
 * dialog and reports the outcome to the listener and in a toast.
 */
package app.dialogs;

import androidx.fragment.app.FragmentActivity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import app.callback.Callback2;
import app.core.QuasatroApp;
import app.dialog.ProgressDialogFragment;
import app.events2.LinkHandler;
import tuple.Pair2;
import promise.Promise;
import app.resid.ColorIds;
import app.resid.DrawableIds;
import app.resid.StringIds;
import background.BackgroundTask;
import app.util2.DeviceUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.ToolKits;

import java.io.IOException;

public class RenameDialog extends FileDialogBase implements TextWatcher, LinkHandler.LinkClickListener {

    public static RenameDialog create(FragmentActivity context, QcmFile file, ResultListener2 listener){

        RenameDialog dialog = new RenameDialog();
        dialog.listener = listener;
        dialog.file = file;
        dialog.setIconResource(DrawableIds.ic_rename);
        String title = file.getTitle();
        // Each candidate is built from the original title, so if "Quiz" and "Quiz(1)" exist the
        // loop stops at "Quiz(2)".
        int count = 1;
        while (QuasatroApp.getAppDirEngine().exists(title)){
            title = file.getTitle() + "("+count+")";
            count++;
        }
        dialog.setInputText(title);
        dialog.setInputVisible(true);
        dialog.setShowKeyboard(true);
        dialog.setMessage((context.getString(StringIds.message_rename_prompt)));
        dialog.setCheckboxVisible(true);
        dialog.attachLayoutHelper(true);
        dialog.showSafely(context, "QDialog");
        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int whichButton) {
        super.onButtonClicked(dialogInterface, whichButton);
        // Only the positive button starts a rename; other buttons are left to the base class.
        if (whichButton == DialogInterface.BUTTON_POSITIVE){
            renameTo(getInputText());
        }
    }

    private void renameTo(String title){
        renameFile(getActivity(), title, null, null);
    }


    @Override
    protected void onDialogReady(View view) {
        super.onDialogReady(view);
        getCheckboxContainer().setVisibility(View.VISIBLE);
        getNoteView().setText(Html.fromHtml(getString(StringIds.note_rename)));
        getNoteView().setLinksClickable(true);
        getNoteView().setMovementMethod(new LinkHandler(this, getActivity()));
        getInputView().addTextChangedListener(this);
        // The colour is read only while the field is negative; -1 marks a colour that has not been
        // read yet.
        if(defaultTextColor < 0) {
            defaultTextColor = getMessageView().getCurrentTextColor();
        }
    }

    @Override
    protected void onDialogShown(View mainView) {
        super.onDialogShown(mainView);

        // Selecting the whole suggestion means the first keystroke replaces it; an empty field is
        // skipped.
        if(getInputView().length() > 0){
            getInputView().setSelection(0, getInputView().length());
        }
        // The checkbox starts checked each time the dialog is shown; its state later decides
        // whether the copy gets a new ID.
        getCheckBox().setChecked(true);
    }

    @Override
    public void onLinkClicked(String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        // Help opens only when isDetached() is false. The keyboard is hidden first so it does not cover
        // the notice.
        if(!isDetached()){
            DeviceUtils.hideKeyboardFromView(getInputView());
            NoticeDialog.show(getActivity(), DrawableIds.ic_info, getString(StringIds.title_rename_help), getString(StringIds.message_rename_help));
        }
    }

    @Override
    public void onLongClick(String url) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    int defaultTextColor = -1;

    @Override
    public void afterTextChanged(Editable editable) {
        if(editable != null){
            String value = String.valueOf(editable).trim();

            // The value is trimmed first, so input of only spaces falls through to the final
            // branch and hides the positive button.
            if(value.length() > 0){

                // A taken name always hides the positive button; if it matches the file's own
                // title ignoring case, for example "quiz" for "Quiz", the normal prompt stays and
                // no error is shown.
                if(QuasatroApp.getAppDirEngine().exists(value)){
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

                    if(value.equalsIgnoreCase(file.getSummary().getTitle())){
                        getMessageView().setText(getString(StringIds.message_rename_prompt));
                       if(defaultTextColor != -1)
                           getMessageView().setTextColor(defaultTextColor);
                    }else{
                        getMessageView().setText(getString(StringIds.message_name_exists));
                        getMessageView().setVisibility(View.VISIBLE);
                        getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.error_text));
                    }
                }else{
                    // A free name restores the prompt and its colour and shows the rename button
                    // again.
                    getMessageView().setTextColor(defaultTextColor);
                    getMessageView().setText(getString(StringIds.message_rename_prompt));
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }

                return;
            }
        }

        // Reached for null or blank input; the positive button stays hidden until a usable name is
        // typed.
        getMessageView().setTextColor(defaultTextColor);
        getMessageView().setText(getString(StringIds.message_rename_prompt));
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure while setting texts is printed and ignored, so the dialog is still created.
        try {
            setTitle3(getString(StringIds.title_rename));
            setInputHint(getString(StringIds.hint_new_name) + "...");
            setPositiveText(getString(StringIds.button_rename));
            setNegativeText(getString(StringIds.button_cancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * ownerPassword is the owner password and userPassword the encryption password. A missing password
     * opens a prompt, and confirming it re-enters this method with the value. A package with both
     * protections can pass through two prompts before any work starts.
     */
    private void renameFile(final FragmentActivity activity, final String name, String ownerPassword, String userPassword){
        // The name is trimmed and capitalized here, and the prompts pass this value back when they
        // re-enter the method.
        final String newName = StringUtils2.capitalize(name.trim());
        final QcmFile file = this.file;
        try {

            boolean ownerLock = Quasatro.isPermissionProtected(file);
            boolean userLock = Quasatro.isEncryptionProtected(file);
            QcmMaker maker = QcmMaker.getInstance2();

            if(ownerLock){
                // A prompt opens only when neither the argument nor the provider has a password;
                // otherwise the argument is preferred and the provider's value is the fallback.
                if(StringUtils.isEmpty(ownerPassword) && TextUtils.isEmpty(maker.getOwnerPasswordProvider()
                        .getPassword(file))){
                    QcmDialogs.openPackageDialog(activity, file, new Callback2<Pair2<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair2<String, Boolean> value) {
                            // Re-entry happens only when the prompt is confirmed; a cancelled
                            // prompt ends the rename with no listener call.
                            if(value.second){
                                renameFile(activity, newName, value.first, userPassword);
                            }
                        }
                    });

                    // The return stops this pass so that nothing runs before the password is
                    // known.
                    return;
                }else{
                    file.requestPermission(63, StringUtils.isEmpty(ownerPassword)
                            ? maker.getOwnerPasswordProvider().getPassword(file) : ownerPassword);
                }
            }

            if(userLock){

                // The encryption check follows the same rules and keeps any owner password already
                // supplied, so a package with both locks asks for each password at most once.
                if(StringUtils.isEmpty(userPassword) && TextUtils.isEmpty(maker.getUserPasswordProvider()
                        .getPassword(file))){
                    QcmDialogs.createUnlockDialog(activity, file, new Callback2<Pair2<String, Boolean>>() {
                        @Override
                        public void onComplete(Pair2<String, Boolean> value) {
                            if(value.second){
                                renameFile(activity, newName, ownerPassword, value.first);
                            }
                        }
                    });

                    return;
                }else{
                    file.openEncryptionProtection(StringUtils.isEmpty(userPassword)
                            ? maker.getUserPasswordProvider().getPassword(file) : userPassword);
                }
            }



            // The progress dialog cannot be cancelled, keeps the screen on and locks the
            // orientation until the always handler closes it.
            final ProgressDialogFragment progress = ProgressDialogFragment.show(
                    activity, activity.getString(StringIds.message_renaming));
            progress.keepScreenOn(true);
            progress.setLockOrientation(true);
            progress.setCancelable(false);

            QuasatroApp.getContentResolverEngine()
                    .execute(new BackgroundTask<String>() {
                        @Override
                        protected String doInBackground(Promise.TaskContext taskContext) throws IOException {
                            // Arguments 0 and 1 are the file and newName passed to execute below.
                            QcmFile file = (QcmFile) taskContext.getArgument(0);
                            String name = (String) taskContext.getArgument(1);
                            String uri = QuasatroApp.getAppDirEngine().saveCopy(
                                    file, name, getCheckBox().isChecked()? ToolKits.generateID(QuasatroApp.getAuthor()) : null);
                            // The original is deleted only after saveCopy returns; if saveCopy
                            // throws, the original stays and the error handler runs.
                            QuasatroApp.getAppDirEngine().deleteFile(file);
                            return uri;
                        }
                    }, file, newName)
                    .then(new Promise.PromiseCallback<String>() {
                        @Override
                        public void onPromise(String result) {
                            if(listener != null){
                                // The listener receives the original file, the returned URI of the
                                // copy and the checkbox state.
                                listener.onSuccess(file, result, getCheckBox().isChecked());
                            }

                            ToastHelper.makeToast(
                                    activity,
                                    activity.getString(StringIds.message_renamed) + "...",
                                    Toast.LENGTH_LONG)
                                    .show();

                        }
                    })
                    .catchError(new Promise.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable error) {
                            if(listener != null){
                                listener.onFailure(error);
                            }

                            ToastHelper.makeToast(
                                    activity,
                                    String.format(activity.getString(StringIds.message_rename_failed),
                                            file.getName(),
                                            newName),
                                    Toast.LENGTH_LONG)
                                    .show();

                        }
                    }).always(new Promise.PromiseCallback<Promise>() {
                @Override
                public void onPromise(Promise result) {
                    // Runs after success and after failure, so the progress dialog never stays
                    // open.
                    if(progress.isShowingDialog()){
                        progress.cancel2();
                    }
                }
            });

        } catch (Exception e) {
            // Failures raised before the background task starts, such as during unlocking, are
            // reported to the listener and shown in the same failure toast.
            e.printStackTrace();
            if(listener != null){
                listener.onFailure(e);
            }

            ToastHelper.makeToast(
                    activity,
                    String.format(activity.getString(StringIds.message_rename_failed),
                            file.getName(),
                            newName),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }
}
