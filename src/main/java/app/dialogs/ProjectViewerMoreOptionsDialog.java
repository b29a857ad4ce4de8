/*
 * Presents a bottom-sheet menu of project options for the editor's QCM file: turning encryption
 * protection on or off, changing the password, and adding, editing, recording, picking, linking or
 * removing a background sound. onCreateDialog inflates the menu and updateSoundMenu fits its items
 * to the file's protection state and whether the summary holds a sound uri; onMenuItemClick then
 * routes each click. Sound changes pass through the soundSource accessor built in initSoundSource,
 * into setBackgroundSound and applyResource, where interceptors in filters may veto them; the
 * result is then committed and saved. The protection dialogs dismiss the sheet and show it again
 * with the same tag once they close. The editor field must be set, by newInstance or onAttach,
 * before getFile is called.
 */
package app.dialogs;

import app.adapter.MenuAdapter;
import app.callback.Callback2;
import promise.Promise;
import callbacks.SoundChangeListener;
import app.dialog.BaseBottomSheetDialog;
import app.dialog.CheckConfirmDialog;
import app.dialog.ChoiceDialog;
import app.dialog.ConfirmDialog;
import app.dialog.DialogHelper;
import app.dialog.MessageDialog;
import app.editor.AudioEditDialog;
import core.AudioPlayerFactory;
import app.editor.SoundPickerDialog;
import app.events2.LinkHandler;
import app.media.SelectionDialogs;
import progress.ConfirmationOptions;
import app.qcm.ui.MediaUtils;
import app.resid.LayoutIds;
import app.resid.MenuIds;
import app.resid.MenuResIds;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.CommonUtils;
import app.util.DefaultPromise;
import app.util.PackageMediaDataSource;
import app.util.ParcelableHolder;
import app.util.PromiseWaiter;
import app.util.Triplet;
import app.util2.StringUtils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.app.editor.EditorContext;
import com.android.quasatro.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastHelper;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsTracker;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Also acts as a selection host: onDialogCreated registers this sheet, and onBindSelection binds
 * using the last index reported back through setSelectedIndex.
 */
public class ProjectViewerMoreOptionsDialog extends BaseBottomSheetDialog implements SelectionDialogs.SelectionHost {
    /**
     * Used as the fragment tag for every show call, including the reopen paths, so the sheet comes
     * back under the same tag.
     */
    static String TAG = "ProjectViewerMoreOptionBottomSheetDialog";
    /**
     * Stays null until onCreateDialog runs with an activity; updateSoundMenu, refresh and
     * findMenuItem read it.
     */
    Menu menu;
    /**
     * Checked in soundSource.set; while true, every sound set or remove is committed and the file
     * saved.
     */
    boolean commitChanges = true;
    boolean destroyed = false;

    /**
     * Updated through the callback registered in onDialogCreated and passed to bindSelection.
     */
    int selectedIndex = 0;
    /**
     * Interceptors consulted by allowResourceChange, added through addFilter;
     * ConcurrentLinkedQueue iterators are weakly consistent, so adding during iteration does not
     * throw.
     */
    final ConcurrentLinkedQueue<SoundPickerDialog.ResourceInterceptor> filters = new ConcurrentLinkedQueue<>();
    /**
     * Notified in pickSound once the audio edit dialog has been created.
     */
    final ConcurrentLinkedQueue<SoundChangeListener> listeners = new ConcurrentLinkedQueue<>();

    /**
     * Built in initSoundSource, which onViewCreated calls, so menu actions that use it depend on
     * the view having been created.
     */
    private SoundPickerDialog.SoundAccessor soundSource;

    /**
     * Source of the QcmFile and of the two reference lists changed by addEditorReference,
     * addSoundReference and removeReference.
     */
    protected EditorContext editor;

    /**
     * The positive button rebuilds the change-password dialog bound to the same promise, so a
     * later success can still resolve it; any other button rejects that promise with the original
     * error.
     */
    private void showEncryptionErrorDialog(
            FragmentActivity activity,
            DefaultPromise promise,
            Throwable e,
            MessageDialog dialog,
            int which
    ) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            buildChageEncryptionDialog(activity, promise);
        } else {
            promise.reject(e);
        }
    }

    /**
     * Offers retry and abort after a failed password change and hands the chosen button to
     * showEncryptionErrorDialog.
     */
    private void showErrorDialog(FragmentActivity activity, DefaultPromise promise, Throwable e) {
        DialogHelper.showMessageDialog(activity,
                LayoutIds.ic_error,
                activity.getString(ResourceIds.title_error),
                activity.getString(ResourceIds.message_password_change_failed),
                new String[]{activity.getString(ResourceIds.action_retry), activity.getString(ResourceIds.action_abort)},
                (dialog, which) -> showEncryptionErrorDialog(activity, promise, e, dialog, which)
        );
    }


    /**
     * The settled state is appended to the event name, so a state of 2 logs
     * "change_read_password_2".
     */
    private static void logReadPasswordChange(Promise.PromiseResult result) {
        final int state = result.getState();
        final AnalyticsTracker tracker = QcmMaker.getAnalytics();

        tracker.logSystemEventName("change_read_password_" + state);
    }

    /**
     * The Pair result is ignored; only a fixed confirmation message is shown.
     */
    private static void showSuccessToast(FragmentActivity activity, Pair result) {
        ToastHelper.makeToast(activity, activity.getString(ResourceIds.message_password_changed), Toast.LENGTH_SHORT)
                .show();
    }

    private static void showEmptyPasswordError(EditText passwordField, FragmentActivity activity) {
        passwordField.setError(activity.getString(ResourceIds.error_empty_password));
        passwordField.requestFocus();
    }

    /**
     * Installed as a key filter, so which receives a key code. Returns true when the new-password
     * field is missing or empty and false otherwise; the error display is posted to the view's
     * queue rather than run inline.
     */
    private static boolean validatePasswordInput(CheckConfirmDialog dialog, FragmentActivity activity, int which) {
        final View v = dialog.getInputView();

        EditText passwordField = (EditText) dialog.findViewById(StringIds.input_new_password);
        if (passwordField == null) {
            v.post(() -> showSaveError(activity));
            return true;
        }
        // Concatenating with an empty string gives a non-null String even when getText() returns
        // null.
        String password = "" + passwordField.getText();
        if (password.isEmpty()) { // reject empty password
            passwordField.post(() -> showEmptyPasswordError(passwordField, activity));
            return true;
        }
        return false;
    }

    /**
     * Runs only when the current-password field loses focus. An empty entry gets a required error;
     * otherwise isMatchEncryptionPassword checks it against the file and a mismatch gets a
     * wrong-password error. After either failure, focus is requested again after a 400 ms delay.
     */
    private static void checkPasswordOnFocusLoss(
            CheckConfirmDialog dialog,
            EditText passwordField,
            FragmentActivity activity,
            QcmFile file,
            View v,
            boolean hasFocus
    ) {
        if (!hasFocus) {
            String password = dialog.getInputView().getText().toString();
            boolean ok;
            if (StringUtils.isEmpty(password)) {
                passwordField.setError(activity.getString(ResourceIds.error_password_required));
                ok = false;
            } else {
                ok = file.isMatchEncryptionPassword(password);
                if (!ok) {
                    passwordField.setError(activity.getString(ResourceIds.error_wrong_password));
                }
            }

            if (!ok) {
                passwordField.postDelayed(passwordField::requestFocus, 400);
            }
        }

    }

    /**
     * Runs from a show listener, so the input view exists when the focus listener is attached.
     */
    private static void attachFocusValidation(
            CheckConfirmDialog dialog,
            FragmentActivity activity,
            QcmFile file,
            DialogInterface dialogInterface
    ) {
        EditText passwordField = dialog.getInputView();
        passwordField.setOnFocusChangeListener((v, hasFocus) -> {
            checkPasswordOnFocusLoss(dialog, passwordField, activity, file, v, hasFocus);
        });
    }

    /**
     * A protected file has encryption removed with the given password; any other file is protected
     * with it. A permission-protected file is first unlocked with the owner password from the
     * provider. Only after that step succeeds is the file saved and a confirmation shown. Any
     * exception, including an empty password, lands in the catch block and shows a failure toast.
     */
    private static void toggleFileProtection(
            QcmFile file,
            AnalyticsTracker tracker,
            FragmentActivity activity,
            String password
    ) {
        try {
            // Throwing here sends an empty password to the catch block before the file is touched.
            if (StringUtils.isEmpty(password)) {
                throw new IllegalArgumentException("Password can't be Null or empty");
            }

            if (file.isEncryptionProtected()) {
                if (file.isPermissionProtected()) {// file permissions protected ? unlock it
                    file.requestPermission(
                            QcmMaker.getInstance2().getOwnerPasswordProvider().getPassword(file),
                            63
                    );
                }
                file.openAndDisableEncryptionProtection(password);
                tracker.logSystemEventName("qcm_encryption");
            } else {
                if (file.isPermissionProtected()) {// file permissions protected ? unlock it
                    file.requestPermission(
                            QcmMaker.getInstance2().getOwnerPasswordProvider().getPassword(file),
                            63
                    );
                }
                file.protect(password);

                tracker.logSystemEventName("qcm_decryption");
            }

            // Skipped when protect or openAndDisableEncryptionProtection throws, so a failed
            // toggle is not saved.
            file.save();
            Toast.makeText(
                    activity,
                    ResourceIds.message_protection_updated,
                    Toast.LENGTH_LONG
            ).show();

        } catch (Exception e) {
            // The message is chosen by the file's state after the failure: still protected gives
            // the decryption-failed text, otherwise the generic error.
            Toast.makeText(activity, activity.getString(file.isEncryptionProtected() ? ResourceIds.message_decryption_failed : ResourceIds.message_error), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    /**
     * Only the url is used; it is opened through the app's uri router.
     */
    private static void openLink(FragmentActivity activity, String linkText, LinkHandler.LinkInfo linkInfo, String url) {
        QcmMaker.buildUriRouter().open(activity, url);
    }

    /**
     * Clears the acceptance error as soon as the checkbox changes.
     */
    private static void clearErrorOnCheck(ChoiceDialog dialog, CompoundButton buttonView, boolean isChecked) {
        dialog.getNoteView().setError(null);
    }

    /**
     * Replaces the positive button's normal handling, so the dialog closes with a positive result
     * only while the checkbox is ticked; otherwise the note shows an error and takes focus.
     */
    private static void validateAcceptance(ChoiceDialog dialog, FragmentActivity activity, View view) {
        if (!dialog.getCheckBox().isChecked()) {
            dialog.getNoteView().setError(activity.getString(ResourceIds.error_acceptance_required));
            dialog.getNoteView().requestFocus();
        } else {
            dialog.dismissWithResult(DialogInterface.BUTTON_POSITIVE);
        }
    }

    /**
     * Runs on show, because the buttons and note view exist only then; making the note focusable
     * lets validateAcceptance move focus to it.
     */
    private static void setupAcceptanceDialog(ChoiceDialog dialog, FragmentActivity activity, DialogInterface d) {
        dialog.getNoteView().setFocusable(true);
        dialog.getNoteView().setFocusableInTouchMode(true);

        dialog.getCheckBox().setOnCheckedChangeListener((buttonView, isChecked) -> clearErrorOnCheck(dialog, buttonView, isChecked));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> validateAcceptance(dialog, activity, v));
    }

    private void reopenOnDismiss(FragmentActivity activity, DialogInterface dialog) {
        ProjectViewerMoreOptionsDialog.this.show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * The registered callback passes an Integer; a null value would throw when unboxed into the
     * int field.
     */
    private void setSelectedIndex(Integer integer) {
        selectedIndex = integer;
    }

    /**
     * Builds a preview player for the audio edit dialog. A selection starting with "res/" is an
     * entry inside the file's package: entries whose uri is not under this app's content authority
     * are fed through PackageMediaDataSource, and the rest through the provider's entry uri. Any
     * other selection is parsed as a uri. On failure the player is released before the exception
     * is rethrown.
     */
    private MediaPlayer createSoundPlayer(FragmentActivity activity, String selection) throws IOException {
        final Uri uri = Uri.parse(selection);
        MediaPlayer mp = new MediaPlayer();
        try {
        if (selection.startsWith("res/")) {
            QPackage.Section.Entry entry = getFile().getResource().getEntry(selection);
            if (!entry.getUriString().startsWith("content://" + activity.getPackageName())) {
                mp.setDataSource(new PackageMediaDataSource(entry));
            } else {
                mp.setDataSource(activity, QcmFileContentProvider.getEntryUri(activity, entry));
            }
        } else {
            mp.setDataSource(activity, uri);
        }
        } catch (IOException | RuntimeException e) {
            mp.release();
            throw e;
        }
        return mp;
    }

    /**
     * The sheet reopens only for clicks whose low bit is clear and that are not BUTTON_POSITIVE.
     * Negative is -2, so its low bit is 0 and the sheet reopens; positive is -1 and neutral is -3,
     * both with the low bit set, so neither reopens here.
     */
    private void onEncryptionDialogResult(FragmentActivity activity, MessageDialog messageDialog, int which) {
        if ((which & 1) != 1
                && which != DialogInterface.BUTTON_POSITIVE) {
            show(activity.getSupportFragmentManager(), TAG);
        }
    }

    private void reopenOnCancel(FragmentActivity activity, DialogInterface dialog) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Called when the change-password promise resolves; the resolved file is not used.
     */
    private void reopenOnChange(FragmentActivity activity, QcmFile qcmFile) {
        show(activity.getSupportFragmentManager(), TAG);
    }

    /**
     * Prefills the input with the current sound uri only when it starts with "http"; otherwise the
     * field starts empty.
     */
    private void promptForUrl(SoundPickerDialog.SoundAccessor res) {
        final FragmentActivity activity = getActivity();
        String uri = (String) res.get();
        if (uri == null || !uri.startsWith("http")) {
            uri = "";
        }
        ConfirmDialog.showInputDialog(
                activity,
                app.common.CommonStringRes.ic_link,
                getString(app.common.StringIds.title_sound_url),
                uri,
                getString(app.common.StringIds.hint_url),
                new Callback2<String>() {
                    public void onUrlEntered(String s) {
                        if (!s.startsWith("http")) {
                            s = "http://" + s;
                        }
                        // A uri that matches is written through res.set, which leads to
                        // setBackgroundSound; one that does not leaves the sound unchanged and
                        // shows an error. refresh runs in both cases.
                        if (s.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {
                            res.set(s);
                        } else {
                            invalidateMenu();
                            ToastHelper.makeToastFromResource(activity, app.common.StringIds.error_invalid_url, Toast.LENGTH_LONG).show();
                        }
                        refresh();
                    }

                    // The input dialog reports the entered text through onComplete, which forwards
                    // it to onUrlEntered.
                    @Override
                    public void onComplete(String result) {
                        onUrlEntered(result);
                    }
                }
        );

    }

    /**
     * Shows either protect or unprotect to match the file's encryption state. A non-empty summary
     * sound uri switches the sound item's title and icon from "add" to "change" and shows the edit
     * and remove items. The sound items are null-checked because findItem returns null for ids the
     * menu lacks.
     */
    private void updateSoundMenu(Menu menu) {
        final QPackageImpl file = getFile();
        final boolean _protected = file.isEncryptionProtected();

        menu.findItem(StringIds.action_unprotect).setVisible(_protected);
        menu.findItem(StringIds.action_protect).setVisible(!_protected);

        final boolean hasSound = !TextUtils.isEmpty(file.getSummary().getSoundUri());
        MenuItem soundItem = menu.findItem(StringIds.action_sound);
        MenuItem removeSoundItem = menu.findItem(StringIds.action_remove_sound);

        if (soundItem != null) {
            soundItem.setTitle(getString(ResourceIds.format_background_sound, getString(hasSound ? ResourceIds.action_change : ResourceIds.action_add)));
            soundItem.setIcon(hasSound ? LayoutIds.ic_sound_edit : LayoutIds.ic_sound_add);
            soundItem.setContentDescription(getString(ResourceIds.description_background_sound));
            MenuItem removeSoundIcon = menu.findItem(StringIds.action_edit_sound);
            if (removeSoundIcon != null) {
                removeSoundIcon.setVisible(hasSound);
            }

        }

        if (removeSoundItem != null) {
            removeSoundItem.setVisible(hasSound);
        }
        // The content description goes on whichever protection item is visible, falling back to
        // unprotect when protect is absent or hidden.
        MenuItem encryptMieous = menu.findItem(StringIds.action_protect);
        if (encryptMieous == null || !encryptMieous.isVisible()) {
            encryptMieous = menu.findItem(StringIds.action_unprotect);
        }
        if (encryptMieous != null) {
            encryptMieous.setContentDescription(getString(ResourceIds.description_protection));
        }

    }

    private void setBackgroundSound(String type, String previousResIdentifier, String path) {
        try {
            // Interceptors can veto the change. Failures show an error toast, and the success toast
            // appears only after a successful write.
            if (allowResourceChange("background_sound_resource", path)) {
                // Here type is the resource type and previousResIdentifier the identifier of the
                // resource being replaced.
                applyResource(getFile().getResEditor(), previousResIdentifier, type, path);
                ToastHelper.makeToastFromResource(getActivity(), app.common.StringIds.message_sound_updated, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            showSaveError(getActivity());
            e.printStackTrace();
        }

    }

    /**
     * Write a resource to the file, or delete it when no path is given
     *
     * @param oldResIdentifier resource identifier
     * @param type             resource type
     * @param _path            new resource path (can be URI)
     * @return the written resource identifier, or null when deleted
     */
    private String applyResource(QcmFile.ResEditor editor, String oldResIdentifier, String type, String _path) throws IOException {
        // For example, with no path and type "sounds", the resource of that type is deleted and
        // its id is recorded through addSoundReference.
        String path = _path;
        if (path == null) {
            String id = editor.deleteByType(type);
            if (id != null) {
                addSoundReference(id);
            }
            return null;
        }

        final boolean exists;
        final String fileType = type;
        String resIdentifier = null;

        // http and https paths are stored as uri mappings rather than copied; exists is true when
        // the same uri was already mapped for this type.
        if (path.startsWith("http://") || path.startsWith("https://")) {
            exists = Objects.equals(editor.getUriMap().get(fileType), path);
            // write to file uri resource
            resIdentifier = editor.set(fileType, path);
        } else if (path.startsWith("content")) { // write to content uri resource
            // Content uris are copied from the content resolver's stream over the old identifier;
            // exists is checked before the overwrite.
            Uri uri = Uri.parse(path);

            exists = editor.getResEntry(fileType, oldResIdentifier).exists();
            resIdentifier = editor.set(fileType, getContext().getContentResolver().openInputStream(uri), oldResIdentifier);
        } else { // write to path resource
            // here path is converted to file, even if package path is given
            File file = DirectoryFileIoInterface.resolveFile(path);
            // exists is read before set overwrites the entry, so it reflects whether the old
            // resource was present.
            exists = editor.getResEntry(fileType, oldResIdentifier).exists();
            resIdentifier = editor.set(fileType, new FileInputStream(file), oldResIdentifier);
        }

        // A resource that did not exist before is added to the user list; every written id is then
        // removed from the owner list. For example, a new id is added to the first list and
        // dropped from the second if it was there.
        if (!exists) addEditorReference(resIdentifier);
        removeReference(resIdentifier);

        return resIdentifier;
    }


    /**
     * Removes the id from the editor's owner password provider list; returns true only when it was
     * present.
     */
    private boolean removeReference(String refId) {
        if (refId == null) return false;
        List<String> osr = editor.getOwnerPasswordProviders();
        if (osr != null && osr.contains(refId)) {
            osr.remove(refId);
            return true;
        }
        return false;
    }

    /**
     * Sets the listener and editor before show, so lifecycle callbacks and getFile see the editor.
     * The sheet is shown at once and the instance returned.
     */
    public static ProjectViewerMoreOptionsDialog newInstance(FragmentActivity activity, EditorContext graphEditor, DialogInterface.OnDismissListener listener) {
        ProjectViewerMoreOptionsDialog f = new ProjectViewerMoreOptionsDialog();
        if (listener != null) f.setOnDismissListener(listener);
        f.editor = graphEditor;
        f.show(activity.getSupportFragmentManager(), TAG);
        return f;
    }

    /**
     * Opens the audio edit dialog on the current sound uri, builds preview players through
     * createSoundPlayer, and writes a confirmed selection back through res.set. Each registered
     * listener gets the dialog once it has been created.
     */
    private void pickSound(SoundPickerDialog.SoundAccessor res) {
        final FragmentActivity activity = getActivity();

        AudioEditDialog audioDialog = AudioEditDialog.newInstance(
                activity, new AudioPlayerFactory() {
                    @Override
                    public MediaPlayer createPlayer(String selection) throws IOException {
                        return ProjectViewerMoreOptionsDialog.this.createSoundPlayer(activity, selection);
                    }
                },
                (String) res.get(),
                true, selection -> {
                    res.set(selection);
                }
        );
        for (SoundChangeListener selectionDialog : listeners) {
            selectionDialog.onAudioDialogCreated(audioDialog);
        }
    }

    /**
     * Returns null when the fragment has no activity. Otherwise the change-password dialog is
     * built on a fresh promise; the sheet reopens on a qualifying click, on cancel, or when the
     * promise resolves.
     */
    private MessageDialog showEncryptionDialog() {
        final FragmentActivity activity = getActivity();
        if (activity == null) return null;
        final DefaultPromise promise = new DefaultPromise();

        MessageDialog dialog = buildChageEncryptionDialog(activity, promise);

        final MessageDialog messageDialog = dialog
                .addClickListener((d, which) -> onEncryptionDialogResult(activity, d, which));
        messageDialog.addCancelListener(canceledDialog -> reopenOnCancel(activity, canceledDialog));

        promise.onResolved(result -> {
            reopenOnChange(activity, (QcmFile) result);
        });

        return messageDialog;
    }

    /**
     * Returns, after dismissing, when no file is loaded; otherwise the menu is refitted to the
     * file and redrawn.
     */
    private void refresh() {
        if (!ensureFileLoaded()) return;

        updateSoundMenu(menu);

        invalidateMenu();
    }

    private static void showSaveError(FragmentActivity activity) {
        ToastHelper.makeToastFromResource(
                activity,
                ResourceIds.message_error,
                Toast.LENGTH_SHORT
        ).show();
    }

    /**
     * Configures the dialog and shows it before the listeners are added. The click listener
     * applies the change, the key filter validates the new password, and the show listener
     * attaches the current-password focus check.
     */
    private MessageDialog buildChageEncryptionDialog(FragmentActivity activity, DefaultPromise promise) {

        final QcmFile file = getFile();
        CheckConfirmDialog dialog = new CheckConfirmDialog();
        dialog.setLayoutResId(MenuIds.dialog_change_password);
        dialog.setIconResource(LayoutIds.ic_password);
        dialog.setInputVisible(true);
        dialog.setTitle3(activity.getString(ResourceIds.title_change_password));
        dialog.setMessage(activity.getString(ResourceIds.message_change_password));
        dialog.setMessageTextSize(activity.getResources().getDimension(app.common.DimenRes.text_size_message));
        dialog.setJustificationMode(1, false);
        dialog.setInputHint(activity.getString(ResourceIds.hint_current_password));
        dialog.setCheckboxVisible(true);
        dialog.setCheckboxClickToggle(true);
        dialog.setNoteText(activity.getString(ResourceIds.note_change_password));
        dialog.setCheckRequired(activity.getString(ResourceIds.message_check_required), -1);
        dialog.setPositiveText(activity.getString(ResourceIds.action_confirm));
        dialog.setNegativeText(activity.getString(ResourceIds.action_cancel));
        dialog.showSafely(activity, "change_encryption_dialog");

        dialog.addClickListener((d, which) -> applyEncryptionChange(dialog, activity, file, promise, d, which));
        dialog.addKeyFilter(keycode -> validatePasswordInput(dialog, activity, keycode));
        dialog.addShowListener(dialogInterface -> attachFocusValidation(dialog, activity, file, dialogInterface));
        return dialog;
    }

    /**
     * Reads the new password from the input_new_password field and the current one from the input
     * view, then starts the asynchronous protect. The outer promise is bound to that save. A wait
     * dialog that touches outside cannot close runs until the save settles; then a toast or retry
     * dialog is shown and the outcome is logged.
     */
    private void applyEncryptionChange(CheckConfirmDialog dialog, FragmentActivity activity, QcmFile file, DefaultPromise promise, MessageDialog clickedDialog, int which) {
        // Positive (-1) and neutral (-3) have the low bit set and proceed; negative (-2) has it
        // clear and does nothing here.
        if ((which & 1) == 1
                || which == DialogInterface.BUTTON_POSITIVE) {

            final EditText currentPasswordField = dialog.getInputView();
            final EditText confirmField = (EditText) dialog.findViewById(StringIds.input_new_password);

            if (confirmField == null) {
                ToastHelper.makeToastFromResource(activity, ResourceIds.message_error, Toast.LENGTH_SHORT)
                        .show();
                return;
            }
            // protectFileAsync takes the new password first and the current password second.
            final Promise save = MediaUtils.protectFileAsync(
                    file,
                    confirmField.getText().toString(),
                    currentPasswordField.getText().toString()
            );
            promise.bindTo(save, 255, 95);

            PromiseWaiter.waitForPromise(
                    activity,
                    save,
                    new Triplet<>(
                            new ConfirmationOptions(
                                    DialogHelper.createBaseDialog()
                                            .setCanceledOnTouchOutside2(false)
                            ),
                            null,
                            null
                    )
            ).onResolved(result -> showSuccessToast(activity, (Pair) result))
                    .onRejected(e -> showErrorDialog(activity, promise, (Throwable) e))
                    .onSettled(result -> logReadPasswordChange((Promise.PromiseResult) result));
        }
    }

    /**
     * Icon, title, message and action text all follow the file's current protection. When
     * enabling, a non-empty promotional keystore uri from the remote configuration is appended to
     * the message and the message text size is set. The acceptance checkbox appears only when
     * enabling. The action passes the entered password to toggleFileProtection.
     */
    private ChoiceDialog buildEncryptionChoiceDialog() {
        final QcmFile file = getFile();
        final FragmentActivity activity = getActivity();
        final AnalyticsTracker tracker = QcmMaker.getAnalytics();
        final boolean _protected = file.isEncryptionProtected();
        String message;
        ChoiceDialog dialog;
        boolean promoMSg = false;

        if (_protected) {
            message = activity.getString(ResourceIds.message_disable_protection);


        } else {
            message = activity.getString(ResourceIds.message_enable_protection);
            final String uri = QcmMaker.getRemoteConfiguration().getQcmKeystorePromotionalUri();

            if (!StringUtils.isEmpty(uri)) {
                message += activity.getString(ResourceIds.format_keystore_promotion, uri);
                promoMSg = true;
            }

        }

        dialog = ChoiceDialog.create(activity, _protected ? LayoutIds.ic_protected : LayoutIds.ic_unprotected, activity.getString(_protected ? ResourceIds.title_disable_protection : ResourceIds.title_enable_protection), message, null, activity.getString(ResourceIds.hint_password), new String[]{activity.getString(_protected ? ResourceIds.action_disable_protection : ResourceIds.action_enable_protection), activity.getString(ResourceIds.action_close)}, password -> toggleFileProtection(file, tracker, activity, (String) password));

        dialog.setPasswordInput(true).setLinkListener((linkText, linkInfo, url) -> openLink(activity, linkText, linkInfo, url)).setShowKeyboard(false).setCanceledOnTouchOutside2(false);

        if (!_protected) {
            dialog.setCheckboxVisible(true);
            dialog.setCheckboxClickToggle(true);
            dialog.setNoteText(activity.getString(ResourceIds.note_protection_warning));

            dialog.addShowListener(d -> setupAcceptanceDialog(dialog, activity, d));
        }

        if (promoMSg) {
            dialog.setMessageTextSize(activity.getResources().getDimension(app.common.DimenRes.text_size_message));
        }

        return dialog;
    }

    /**
     * Adds the id to the editor's user password provider list; returns false for a null id, a
     * missing list or an id already present.
     */
    private boolean addEditorReference(String refId) {
        if (refId == null) return false;
        List<String> osr = editor.getUserPasswordProviders();
        if (osr != null && !osr.contains(refId)) {
            osr.add(refId);
            return true;
        }
        return false;
    }

    /**
     * Reference a resource
     *
     * @return true if added false otherwise
     */
    private boolean addSoundReference(String refId) {
        // Works on the editor's owner password provider list; a null id, a missing list or an id
        // already present leaves it unchanged.
        if (refId == null) return false;
        List<String> osr = editor.getOwnerPasswordProviders();
        if (osr != null && !osr.contains(refId)) {
            osr.add(refId);
            return true;
        }
        return false;
    }

    /**
     * Shows an error and dismisses the sheet when the editor has no file, so callers must stop
     * when this returns false.
     */
    private boolean ensureFileLoaded() {
        if (getFile() == null) {
            ToastHelper.makeToastFromResource(getActivity(), app.common.StringIds.error_file_unavailable, Toast.LENGTH_SHORT)
                    .show();
            dismiss();
            return false;
        }
        return true;
    }

    // any interceptor returning true rejects the change
    private boolean allowResourceChange(String type, Object path) {
        // Every interceptor is called, because &= evaluates its right side even after a veto. For
        // example, with two interceptors where one returns true, the result is false. With none
        // registered the change is allowed.
        if (!filters.isEmpty()) {
            boolean result = true;
            // One holder wraps the path and is shared by all interceptors.
            final ParcelableHolder holder = new ParcelableHolder(path);
            for (SoundPickerDialog.ResourceInterceptor interceptor : filters) {
                result &= !interceptor.intercept(editor.getQcmFile(), type, holder);
            }

            return result;
        }
        return true;
    }

    private void initSoundSource() {
        soundSource = new SoundPickerDialog.SoundAccessor<String>() {
            @Override
            public String get() {
                // Reads the current sound uri straight from the file's summary on each call.
                return getFile().getSummary().getSoundUri();
            }

            @Override
            public void set(String uri) {
                // Does nothing when no file is loaded; that check also dismisses the sheet.
                if (!ensureFileLoaded()) return;
                try {
                    final QcmFile file = getFile();
                    if (uri != null) {
                        ProjectViewerMoreOptionsDialog.this.setBackgroundSound("sounds", "background_sound", uri);
                    } else {
                        // delete the sound and clear its uri from the summary
                        file.getResEditor().deleteByPath("sounds");
                        // The old uri is recorded before the summary field is cleared.
                        addSoundReference(file.getSummary().getSoundUri());
                        file.getSummary().setSoundUri(null);
                        ToastHelper.makeToastFromResource(getActivity(), app.common.StringIds.message_sound_removed, Toast.LENGTH_SHORT).show();

                        refresh();
                    }

                    // Commits after both the set and the remove branches, but only when
                    // commitChanges is true, then writes the summary that holds the sound's uri.
                    // Only IOException is caught.
                    if (commitChanges) {
                        file.commitChanges();
                        file.getSystem().save(file, true);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // Brings the menu in line with the file as soon as the accessor exists.
        refresh();
    }

    public ProjectViewerMoreOptionsDialog() {
        // Uses the menu-option item layout with the adapter's default view holders, and dismisses
        // automatically after an item is chosen.
        setItemLayout(MenuIds.item_menu_option, MenuAdapter.DEFAULT_VIEW_HOLDER_FACTORY);
        setAutoDismiss(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A sheet restored with its recreated activity has no editor yet; the activity is it.
        if (editor == null && context instanceof EditorContext) editor = (EditorContext) context;
    }

    @Override
    public void onStart() {
        super.onStart();
        destroyed = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sound accessor is created only once the view exists.
        initSoundSource();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The menu is rebuilt each time the dialog is created, so its items reflect the file's
        // state at that moment.
        Activity activity = getActivity();
        if (activity != null) {
            // The menu is inflated only when getActivity() returns an activity. Otherwise `menu` stays null
            // and findMenuItem falls back to super.
            MenuBuilder menu = new MenuBuilder(activity);
            android.view.MenuInflater inflater = activity.getMenuInflater();
            inflater.inflate(MenuResIds.project_viewer_options, menu);
            this.menu = menu;
            updateSoundMenu(this.menu);

            setMenu(this.menu);
        }
        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Request code 2 is the one passed to recordAudio and pickAudio in onMenuItemClick. The
     * returned uri string goes to soundSource.set, any failure shows a file-unavailable toast, and
     * refresh runs in every case through finally.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2) {
                try {
                    this.resultIntent = data;
                    if (data != null) soundSource.set(data.getDataString());
                } catch (Exception e) {
                    ToastHelper.makeToastFromResource(getActivity(), app.common.StringIds.error_file_unavailable, Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                } finally {
                    refresh();
                }


            }
        }
    }


    @Override
    public boolean onBindSelection(SelectionDialogs.SelectionHost dialog) {
        return bindSelection(dialog, selectedIndex);
    }

    /**
     * Holds the last intent returned with RESULT_OK for request code 2.
     */
    Intent resultIntent;

    /**
     * Add resource filter
     *
     * @param filter filter to add
     * @param order  order
     * @return true if added
     */
    public boolean addFilter(SoundPickerDialog.ResourceInterceptor filter, int order) {
        // Adds to the queue that allowResourceChange walks, passing the given order to
        // CommonUtils.addToQueue.
        return CommonUtils.addToQueue(filters, filter, true, order);
    }

    /**
     * Add audio dialog listener
     *
     * @param listener to add
     * @return true if added
     */
    public boolean addListener(SoundChangeListener listener) {
        // Adds to the queue read by pickSound, with order -1.
        return CommonUtils.addToQueue(listeners, listener, true, -1);
    }

    @Override
    public MenuItem findMenuItem(int id) {
        // Items from the inflated menu take priority; ids not found there fall back to the base
        // sheet.
        if (menu != null) {
            MenuItem item = menu.findItem(id);
            if (item != null) {
                return item;
            }
        }
        return super.findMenuItem(id);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The protection items open the same choice dialog. The sheet is dismissed first and
        // reopened when that dialog is dismissed, using the activity captured beforehand.
        if (item.getItemId() == StringIds.action_protect || item.getItemId() == StringIds.action_unprotect || item.getItemId() == StringIds.action_toggle_protection) {
            final FragmentActivity activity = getActivity();
            dismiss();
            buildEncryptionChoiceDialog()
                    .addDismissListener(dialog -> reopenOnDismiss(activity, dialog));

        } else if (item.getItemId() == StringIds.action_change_password) {
            dismiss();
            showEncryptionDialog();

        } else if (item.getItemId() == StringIds.action_sound) {
            // The picker receives the editor directly, and the sheet stays as it is.
            SoundPickerDialog.newInstance(getActivity(), editor);
        } else if (item.getItemId() == StringIds.action_edit_sound) {
            pickSound(soundSource);
        } else if (item.getItemId() == StringIds.action_record_sound) {
            // Recording and picking both use request code 2, which onActivityResult handles.
            MediaUtils.recordAudio(this, 2);
        } else if (item.getItemId() == StringIds.action_pick_sound) {
            MediaUtils.pickAudio(this, 2);
        } else if (item.getItemId() == StringIds.action_sound_url) {
            promptForUrl(soundSource);
        } else if (item.getItemId() == StringIds.action_remove_sound) {
            // A null uri takes the removal branch in soundSource.set.
            soundSource.set(null);
        }
        // Returns false for every item, handled or not.
        return false;
    }

    @Override
    protected void onDialogCreated(FragmentActivity activity, Dialog dialog) {
        super.onDialogCreated(activity, dialog);
        // Registers this sheet as a selection host with 1000 and stores the index it reports.
        registerSelectionHost(this, 1000, this::setSelectedIndex);
    }

    /**
     * Requires editor to be set; the file may still be null, which ensureFileLoaded checks.
     */
    QcmFile getFile() {
        return editor.getQcmFile();
    }
}
