/*
 * Builds and shows the app's dialogs: plain messages, text input, password and permission prompts
 * for protected packages, document and folder pickers, and dialogs with a "don't show again"
 * checkbox. Most public methods are thin wrappers that end in buildDialog, createInputDialog,
 * buildPasswordDialog, buildPermissionDialog or one of the two picker builders. Each picker first
 * shows a transparent loading dialog. That dialog's show listener launches the system picker, and
 * its activity-result listener stores the URI grant, reports a Triplet to the callback and
 * dismisses the dialog. Checkbox state lives in the PreferenceStore named
 * "checkbox_dialog_showable_state", seen through Cache adapters. A stored true means the user
 * ticked the box, so the dialog is skipped.
 */
package app.dialog;

import tuple.Pair2;

import app.res.CheckupStrings;
import app.res.LayoutIds;

import app.callback.Callback2;

import app.storage.PreferenceStore;

import app.core.QuasatroApp;
import app.storage.Cache;
import app.util.PermissionUtils;
import app.util.Triplet;
import app.util2.NumericUtils;
import app.util2.StringUtils2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Window;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

/**
 * 对话框工具类，封装表层对话框的创建和常用配置。
 */
public abstract class DialogHelper {
    /**
     * 仅保存在内存中的复选框状态存储。
     */
    public static final Cache IN_MEMORY_STORE = new Cache() {
        // Raw map from dialog id to Boolean. It is held by a static field, so the whole process
        // shares it and it is lost when the process ends.
        HashMap map = new HashMap<>();

        @Override
        public Object put(String key, Object value) {
            // The cast makes a non-Boolean value fail with ClassCastException before anything is
            // stored.
            return putValue(key, (Boolean) value);
        }

        @Override
        public int clear() {
            // The size is read before clearing so the caller learns how many entries were dropped.
            int size = map.size();
            map.clear();
            return size;
        }

        @Override
        public boolean containsKey(String key) {
            return map.containsKey(key);
        }

        @Override
        public Boolean get(String key) {
            Boolean value = (Boolean) map.get(key);
            // A missing key, or a stored null, reads as false. An unknown id therefore counts as
            // unticked, and showCheckableDialogInternal shows its dialog.
            return value != null ? value : false;
        }

        public Boolean putValue(String key, Boolean value) {
            // HashMap.put returns the previous value for the key, or null if there was none. It
            // does not return the value just stored.
            return (Boolean) map.put(key, value);
        }

        @Override
        public Boolean remove(String key) {
            // Returns the removed value, or null when the key was absent.
            return (Boolean) map.remove(key);
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Collection values() {
            // HashMap.values is a live view, so later puts and removes show through the returned
            // collection.
            return map.values();
        }
    };

    /**
     * 构建一个简单的消息对话框，使用默认的确定按钮。
     *
     * @param activity Activity 实例
     * @param iconId   图标资源 id
     * @param title    标题
     * @param message  消息内容
     * @return MessageDialog 实例
     */
    public static MessageDialog buildMessage(FragmentActivity activity, int iconId, String title, String message) {
        // The OK label is looked up before buildDialog runs. No listener is attached, and the
        // dialog is shown under the tag "message" only if the activity is still running.
        return buildDialog(activity, iconId, title, message, new String[]{activity.getString(CheckupStrings.okLabel)}, null);
    }

    public static MessageDialog buildMessageWithListener(FragmentActivity activity, int iconId, String title, String message, MessageDialog.ButtonClickListener callback) {
        return buildDialog(activity, iconId, title, message, new String[]{activity.getString(CheckupStrings.okLabel)}, callback);
    }

    /**
     * Builds a MessageDialog with its input field hidden and shows it under the tag "message". If
     * activity is null or finishing, the dialog is still configured and returned but never shown.
     * A null icon selects the default message icon; any other object goes to setIcon unchanged.
     */
    public static MessageDialog buildDialog(FragmentActivity activity, Object icon, String title, String message, final String[] buttons, MessageDialog.ButtonClickListener callback) {
        MessageDialog dialog = new MessageDialog();
        // The listener is passed through unchanged, even when it is null.
        dialog.addClickListener(callback);
        if (icon == null) {
            dialog.setIconResource(app.res.DialogType.messageIcon);
        } else {
            dialog.setIcon(icon);
        }
        dialog.setInputVisible(false);
        // Skipping a finishing activity avoids showing a fragment on a screen that is being torn
        // down.
        if (activity != null && !activity.isFinishing()) {
            dialog.showSafely(activity, "message");
        }
        // Title, message and buttons are set after showSafely, so those setters must also work on a
        // dialog that has already been handed to the fragment manager.
        dialog.setTitle3(title);
        dialog.setMessage(message);
        // The labels map by position: index 0 is positive, 1 is negative, 2 is neutral, and any
        // extra entries are ignored. For example, {"OK","Cancel"} sets the positive and negative
        // labels and leaves the neutral one unset. A null or empty array sets no labels.
        if (buttons != null) {
            if (buttons.length > 0) {
                dialog.setPositiveText(buttons[0]);
            }
            if (buttons.length > 1) {
                dialog.setNegativeText(buttons[1]);
            }
            if (buttons.length > 2) {
                dialog.setNeutralText(buttons[2]);
            }
        }
        return dialog;
    }

    /**
     * Like buildDialog; the callback gets the code of the pressed button.
     */
    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, com.quasatro.core.interfaces.Callback callback) {
        // The lambda turns the Callback into a ButtonClickListener that forwards only the button
        // code. A null Callback becomes a null listener, not a lambda that would call through
        // null.
        return buildDialog(activity, icon, title, message, buttons, callback == null ? null : (dialog, which) -> callback.onComplete(which));
    }

    public static MessageDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, MessageDialog.ButtonClickListener listener) {
        return buildDialog(activity, icon, title, message, buttons, listener);
    }

    public static MessageDialog showMessageDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, MessageDialog.ButtonClickListener listener) {
        return buildDialog(activity, icon, title, message, buttons, listener);
    }

    /**
     * One OK button; the callback gets its code.
     */
    public static MessageDialog showWithCallback(FragmentActivity activity, Object icon, String title, String message, com.quasatro.core.interfaces.Callback callback) {
        return create(activity, icon, title, message, new String[]{activity.getString(CheckupStrings.okLabel)}, callback);
    }

    public static MessageDialog showDialog(FragmentActivity activity, Object icon, String title, String message, String[] buttons, MessageDialog.ButtonClickListener listener) {
        return buildDialog(activity, icon, title, message, buttons, listener);
    }

    /**
     * Asks for one value with the given positive and negative labels; the callback gets the text
     * on the positive button.
     */
    public static MessageDialog showInputDialog(FragmentActivity activity, Object icon, String title, String positive, String inputText, String negative, Callback2 callback) {
        // The message and the input hint are both null. inputText becomes the field's initial
        // text, and the two labels become the positive and negative buttons.
        return createInputDialog(activity, icon, title, null, inputText, null, new String[]{positive, negative}, callback);
    }

    public static MessageDialog editQuery(FragmentActivity activity, Object icon, String title, String positive, String inputText, String negative, Callback2 callback) {
        return showInputDialog(activity, icon, title, positive, inputText, negative, callback);
    }

    public static MessageDialog showSimple(FragmentActivity activity, String title, String message) {
        return buildSimpleMessage(activity, title, message);
    }

    /**
     * Picks a folder and keeps the access to it; the callback gets Triplet(uri, flags, persist
     * result).
     */
    public static MessageDialog createFolderPicker(FragmentActivity activity, Callback2 callback, Uri rootUri) {
        // Passes persist as true. pickDocumentWithFlag always opens the tree picker with selectDir
        // set.
        return pickDocumentWithFlag(activity, callback, rootUri, true);
    }

    /**
     * False once the user asked not to see the dialog of this id again.
     */
    public static boolean canPrompt(String id) {
        return shouldShowCheckboxDialog(id);
    }

    /**
     * 构建一个简单消息对话框（默认图标，标题+消息+确定按钮）。
     * 与 buildMessage 的区别：不传入图标资源。
     *
     * @param activity Activity 实例
     * @param title    标题
     * @param message  消息内容
     * @return MessageDialog 实例
     */
    public static MessageDialog buildSimpleMessage(FragmentActivity activity, String title, String message) {
        // A null icon makes buildDialog use the default message icon.
        return buildDialog(activity, null, title, message, new String[]{activity.getString(CheckupStrings.okLabel)}, null);
    }

    /**
     * 创建解锁文件的输入对话框，使用默认提示文字，密码错误时可重试。
     *
     * @param activity 活动上下文
     * @param qPackage QPackage，被保护的文件
     * @param callback 解锁成功后的回调
     * @return 创建的 ChoiceDialog
     */
    public static ChoiceDialog createUnlockDialog(FragmentActivity activity, QPackage qPackage, Callback2 callback) {
        // withRetry is true. A wrong password shows the retry prompt, and once it is confirmed a
        // fresh unlock dialog opens with the same prompt and callback.
        return createPasswordUnlock(activity, qPackage, activity.getString(CheckupStrings.unlockPrompt), true, callback);
    }

    /**
     * 创建解锁文件的输入对话框，使用默认提示文字。
     *
     * @param activity  活动上下文
     * @param qPackage  QPackage，被保护的文件
     * @param onSuccess 密码错误且提示被确认后执行的操作
     * @param onFail    解锁成功后的回调，接收输入的密码与结果
     * @return 创建的 ChoiceDialog
     */
    public static ChoiceDialog createUnlockDialogWithRunnable(FragmentActivity activity, QPackage qPackage, Runnable onSuccess, Callback2 onFail) {
        // openPermanentGroup is true, so unlockPackage does not reset the opened protection after
        // a successful unlock.
        return createUnlockDialogWithFlag(activity, qPackage, onSuccess, onFail, true);
    }

    public static ChoiceDialog createUnlockDialogWithFlag(FragmentActivity activity, QPackage qPackage, Runnable onSuccess, Callback2 onFail, boolean openPermanentGroup) {
        // Uses the default unlock prompt text. All settings go to buildPasswordDialog unchanged.
        return buildPasswordDialog(activity, qPackage, activity.getString(CheckupStrings.unlockPrompt), onSuccess, onFail, openPermanentGroup);
    }

    public static ChoiceDialog createUnlockDialogNamed(FragmentActivity activity, QPackage qPackage, String prompt, Runnable onSuccess, Callback2 onFail) {
        return buildPasswordDialog(activity, qPackage, prompt, onSuccess, onFail, true);
    }


    /**
     * Shows a password ChoiceDialog with a lock icon, Confirm and Cancel buttons, and the tag
     * "unlock_password_dialog". The entered text is handed to unlockPackage together with every
     * setting given here, so a retry after an exception can rebuild an identical dialog. The input
     * does not take focus and the keyboard does not open on show.
     */
    public static ChoiceDialog buildPasswordDialog(final FragmentActivity activity, final QPackage qPackage, final String prompt, final Runnable onSuccess, final Callback2 onFail, final boolean openPermanentGroup) {
        final ChoiceDialog dialog = ChoiceDialog.create(app.res.DialogType.lockIcon,
                activity.getString(CheckupStrings.unlockTitle),
                prompt, null,
                activity.getString(CheckupStrings.passwordHint),
                new String[]{
                        activity.getString(CheckupStrings.confirmLabel),
                        activity.getString(CheckupStrings.cancelLabel)},
                result -> {
                    // The dialog reports the input as an Object; it is cast to String and used as
                    // the password.
                    unlockPackage(qPackage, activity, onSuccess, onFail, openPermanentGroup,
                            prompt, (String) result);
                });
        // The note text is set to 10.5sp in the show listener rather than at build time.
        dialog.addShowListener(dialogInterface -> {
            applyLargeText(dialog, dialogInterface);
        });
        dialog.attachLayoutHelper(true);
        dialog.setFocusInput(false);
        dialog.setShowKeyboard(false);
        // buildPermissionDialog uses this same tag.
        dialog.showSafely(activity, "unlock_password_dialog");
        return dialog;
    }

    /**
     * Tries the password on the package, then shows a toast with the outcome. On success onFail
     * receives Pair2(password, TRUE). On a wrong password the retry prompt appears, and its
     * confirmation runs onSuccess. Any exception shows an error toast and reopens the password
     * dialog.
     */
    private static void unlockPackage(QPackage qPackage, FragmentActivity activity, Runnable onSuccess,
                                      Callback2 onFail, boolean openPermanentGroup,
                                      String prompt, String value) {
        try {
            // The cast to QcmFile throws for any other package type. The catch block below handles
            // that and reopens the dialog.
            QPackageImpl qcmFile = (QcmFile) qPackage;
            boolean success;
            // Returns whether the password opened the protection; it does not throw for a wrong
            // password.
            success = qcmFile.openEncryptionProtection(value);
            Toast.makeText(activity, success ? CheckupStrings.successMessage : CheckupStrings.failureMessage, Toast.LENGTH_LONG).show();
            if (!success) {
                // The retry prompt hands back the package, but runCallback only runs the onSuccess
                // Runnable.
                showRetryPrompt(activity, qPackage, result -> runCallback(onSuccess, (QPackage) result));
            } else if (onFail != null) {
                // Only success reaches this callback, so its Boolean is always TRUE. A wrong
                // password never calls it.
                onFail.onComplete(new Pair2(value, Boolean.TRUE));
            }
            // The reset runs after the callbacks, so onFail can use the opened package before its
            // protection is closed again. It runs on both the success and the failure path.
            if (!openPermanentGroup) qcmFile.resetOpenedEncryptionProtection();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(activity, CheckupStrings.errorMessage, Toast.LENGTH_SHORT).show();
            // instanceof is checked here because the exception may come from the QcmFile cast
            // itself.
            if (!openPermanentGroup && qPackage instanceof QcmFile) ((QcmFile) qPackage).resetOpenedEncryptionProtection();
            // Re-opening on error keeps the same prompt, callbacks and permanent flag, so a package
            // that always throws keeps bringing the dialog back until the user cancels.
            buildPasswordDialog(activity, qPackage, prompt, onSuccess, onFail, openPermanentGroup);
        }
    }

    /**
     * A null Runnable does nothing.
     */
    private static void runCallback(Runnable onCheck, QPackage qPackage) {
        if (onCheck != null) onCheck.run();
    }

    private static void applyLargeText(ChoiceDialog dialog, android.content.DialogInterface dialogInterface) {
        // Sets a fixed 10.5sp size on the note view; the DialogInterface argument is not read.
        dialog.getNoteView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
    }

    /**
     * With withRetry, the Runnable opens a new createPasswordUnlock dialog, again with retry. Each
     * wrong password then leads through the retry prompt to a new dialog, until the user unlocks
     * or cancels. Without retry, a wrong password only shows the retry prompt. The callback is
     * used as onFail, so it receives Pair2(password, TRUE) on success.
     */
    public static ChoiceDialog createPasswordUnlock(final FragmentActivity activity, final QPackage qPackage, final String prompt, boolean withRetry, final Callback2 callback) {
        return createUnlockDialogNamed(activity, qPackage, prompt, withRetry ? new Runnable() {
            @Override
            public void run() {
                createPasswordUnlock(activity, qPackage, prompt, true, callback);
            }
        } : null, callback);
    }

    /**
     * 显示权限请求输入对话框。
     * 通过 {@link Quasatro#requestPermission(QPackage, String, int)} 请求权限；
     * 失败且提供了 onSuccess 时，在提示对话框确认后执行它，否则把输入与结果交给回调。
     *
     * @param activity  活动上下文
     * @param qPackage  目标 QPackage
     * @param prompt    提示文字
     * @param onSuccess 请求失败并确认提示后执行的操作
     * @param callback  回调
     * @return 创建的 ChoiceDialog
     */
    public static ChoiceDialog buildPermissionDialog(final FragmentActivity activity,
                                                     final QPackage qPackage,
                                                     final String prompt,
                                                     final Runnable onSuccess,
                                                     final Callback2 callback) {
        // Has the same layout, buttons and tag as the password dialog, but a permission title. The
        // entered text goes to Quasatro.requestPermission instead of opening the package's
        // protection.
        final ChoiceDialog dialog = ChoiceDialog.create(
                app.res.DialogType.lockIcon,
                activity.getString(CheckupStrings.permissionTitle),
                prompt, null,
                activity.getString(CheckupStrings.passwordHint),
                new String[]{
                        activity.getString(CheckupStrings.confirmLabel),
                        activity.getString(CheckupStrings.cancelLabel)},
                new Callback2() {
                    public void handleResult(String input) {
                        // The boolean result drives both the toast and the branch below.
                        boolean result = Quasatro.requestPermission(qPackage, input, 63);
                        Toast.makeText(activity, result ? CheckupStrings.successMessage : CheckupStrings.failureMessage, Toast.LENGTH_LONG).show();
                        // With onSuccess present, a failure only shows the retry prompt and then
                        // runs onSuccess. In every other case the callback receives Pair2(input,
                        // result). Unlike unlockPackage, that result can be false here when no
                        // onSuccess was given.
                        if (!result && onSuccess != null) {
                            showRetryPrompt(activity, qPackage, new Callback2() {
                                // The package passed back by the retry prompt is not needed; only
                                // the Runnable runs.
                                public void onPackageReady(QPackage qPackage) {
                                    onSuccess.run();
                                }


                                @Override
                                public void onComplete(Object value) {
                                    onPackageReady((QPackage) value);
                                }
                            });
                        } else if (callback != null) {
                            callback.onComplete(new Pair2(input, result));
                        }
                    }

                    @Override
                    public void onComplete(Object value) {
                        handleResult((String) value);
                    }
                });
        // Gives the note the same 10.5sp size as in the password dialog.
        dialog.setShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                dialog.getNoteView().setTextSize(TypedValue.COMPLEX_UNIT_SP, 10.5f);
            }
        });
        dialog.attachLayoutHelper(true);
        dialog.setFocusInput(false);
        dialog.setShowKeyboard(false);
        // Shares the tag "unlock_password_dialog" with buildPasswordDialog.
        dialog.showSafely(activity, "unlock_password_dialog");
        return dialog;
    }

    /**
     * 创建权限请求输入对话框，支持失败重试。
     */
    public static ChoiceDialog createPermissionDialog(final FragmentActivity activity,
                                                      final QPackage qPackage,
                                                      final String prompt,
                                                      boolean withRetry,
                                                      final Callback2 callback) {
        // With withRetry, a failed request leads through the retry prompt to a new permission
        // dialog with the same prompt and callback. Without it, failures go straight to the
        // callback as Pair2(input, false).
        return buildPermissionDialog(activity, qPackage, prompt,
                withRetry
                        ? new Runnable() {
                    @Override
                    public void run() {
                        createPermissionDialog(activity, qPackage, prompt, true, callback);
                    }
                }
                        : null,
                callback);
    }

    /**
     * 创建文档创建对话框。
     *
     * @param activity 活动上下文
     * @param rootUri  可选的初始 Uri
     * @param title    建议的文档名
     * @param mime     文档的 MIME 类型
     * @param callback 回调，接收包含文档 Uri、Intent flag 与授权持久化结果的三元组
     * @return 创建的 MessageDialog
     */
    public static MessageDialog buildCreateDocumentDialog(final FragmentActivity activity,
                                                          final Uri rootUri,
                                                          final String title,
                                                          final String mime,
                                                          final Callback2 callback) {
        // The loading dialog is shown at once, and it starts ACTION_CREATE_DOCUMENT with request
        // code 2. On RESULT_OK the grant is persisted and the callback receives Triplet(uri,
        // flags, persist result). On any other result a cancel toast appears and the callback is
        // not called.
        final MessageDialog dialog = createLoadingDialog(activity);
        // Touching outside must not close the overlay, so only the result listener ends it.
        dialog.setCanceledOnTouchOutside2(false);
        // The picker starts only once the dialog is on screen, and its result returns to this
        // dialog's activity-result listener.
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(mime);
                // A null or empty title adds no EXTRA_TITLE.
                if (!TextUtils.isEmpty(title)) {
                    intent.putExtra(Intent.EXTRA_TITLE, title);
                }
                // For the directory MIME type, the intent also asks for a grant that covers every
                // URI under the chosen one.
                if (Document.MIME_TYPE_DIR.equals(mime)) {
                    intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                }
                if (rootUri != null) {
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, rootUri);
                }
                dialog.startActivityForResult(intent, 2);
            }
        });
        dialog.addActivityResultListener(new MessageDialog.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri documentUri = data.getData();
                    int contentFlag = data.getFlags();
                    // The prefix flag is added only to the flags used for persisting. The Triplet
                    // below carries data.getFlags() unchanged.
                    if (Document.MIME_TYPE_DIR.equals(mime))
                        contentFlag |= Intent.FLAG_GRANT_PREFIX_URI_PERMISSION;
                    PermissionUtils.PersistResult result = PermissionUtils.persistUriPermission(activity, documentUri, contentFlag);
                    if (callback != null) {
                        callback.onComplete(Triplet.of(documentUri, data.getFlags(), result));
                    }
                } else {
                    // Cancelling only shows a toast; the callback is not called.
                    Toast.makeText(activity, CheckupStrings.cancelledMessage, Toast.LENGTH_SHORT).show();
                }
                // The dialog is dismissed in both branches, so the loading overlay never stays
                // after the picker returns.
                dialog.dismiss();
            }
        });
        return dialog;
    }

    public static MessageDialog pickDocument(FragmentActivity activity, Callback2 callback) {
        // No initial location is given.
        return pickDocumentWithUri(activity, callback, null);
    }

    public static MessageDialog pickDocumentWithUri(FragmentActivity activity, Callback2 callback, Uri rootUri) {
        // Passes persist as false. buildDocumentPickerWithFlag still calls persistUriPermission on
        // that path; persist only selects between the two persisting calls.
        return pickDocumentWithFlag(activity, callback, rootUri, false);
    }

    public static MessageDialog pickDocumentWithFlag(FragmentActivity activity, Callback2 callback, Uri rootUri, boolean persistUriPermission) {
        // selectDir is always true here, so a picked tree URI always reaches one of the persisting
        // calls.
        return buildDocumentPickerWithFlag(activity, callback, true, rootUri, persistUriPermission);

    }

    public static MessageDialog pickDocuments(FragmentActivity activity, Callback2 callback, Uri rootUri, String... mimes) {
        // Always persists the grant. With no MIME types given, mimes is an empty array.
        return buildDocumentPicker(activity, callback, true, rootUri, mimes);
    }

    /**
     * Shows a one-button retry notice through AlertDialogs. Whatever Integer code the notice
     * reports, onSuccess receives the same qPackage.
     */
    private static MessageDialog showRetryPrompt(final FragmentActivity activity, final QPackage qPackage, final Callback2 onSuccess) {
        return AlertDialogs.create(
                activity,
                app.res.DialogType.retryIcon,
                activity.getString(CheckupStrings.retryTitle),
                activity.getString(CheckupStrings.retryMessage),
                new String[]{
                        activity.getString(CheckupStrings.okLabel)},
                new Callback2() {
                    public void handleResult(Integer r) {
                        if (onSuccess != null)
                            onSuccess.onComplete(qPackage);
                    }

                    @Override
                    public void onComplete(Object value) {
                        // A non-Integer value fails this cast before onSuccess is reached.
                        handleResult((Integer) value);
                    }
                });
    }

    /**
     * 创建通用的文件选择器。
     *
     * @param activity 活动上下文
     * @param callback 回调
     * @param persist  是否持久化所选 Uri 的访问授权
     * @param rootUri  可选的初始 Uri
     * @param mimes    允许选择的文件的 MIME 类型
     * @return 文件选择器消息对话框
     */
    private static MessageDialog buildDocumentPicker(
            final FragmentActivity activity,
            final Callback2 callback,
            final boolean persist,
            final Uri rootUri,
            final String... mimes) {
        // Opens the document picker with request code 20 from the show listener. A result other
        // than RESULT_OK dismisses the dialog without calling the callback and without a toast.
        final MessageDialog dialog = createLoadingDialog(activity);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                PermissionUtils.launchDocumentPicker(dialog, 20, rootUri, mimes);
            }
        });
        dialog.addActivityResultListener(new MessageDialog.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    // With persist, the grant is stored with the result flags plus the prefix
                    // flag. For example, READ|WRITE is stored as READ|WRITE|PREFIX, while the
                    // Triplet still reports READ|WRITE. Without persist, the result is
                    // NOT_PERSISTED.
                    PermissionUtils.PersistResult result = persist ? PermissionUtils.persistUriPermission(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION) : PermissionUtils.PersistResult.NOT_PERSISTED;
                    if (callback != null) {
                        callback.onComplete(Triplet.of(uri, data.getFlags(), result));
                    }
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }

    private static MessageDialog buildDocumentPickerWithFlag(
            final FragmentActivity activity,
            final Callback2 callback,
            final boolean selectDir,
            final Uri rootUri, final boolean persist) {
        // Opens the tree picker with request code 20. The grant is persisted only when selectDir
        // is set; otherwise the Triplet carries NOT_PERSISTED.
        final MessageDialog dialog = createLoadingDialog(activity);
        dialog.setCanceledOnTouchOutside2(false);
        dialog.addShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                PermissionUtils.launchTreePicker(dialog, 20, rootUri);
            }
        });
        dialog.addActivityResultListener(new MessageDialog.ActivityResultListener() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data.getData();
                    PermissionUtils.PersistResult result = PermissionUtils.PersistResult.NOT_PERSISTED;
                    if (selectDir) {
                        if (persist) {
                            try {
                                // The first attempt includes the prefix flag. If it throws, the
                                // grant is tried once more with only the returned flags. An
                                // exception from that second attempt leaves the listener, and
                                // dismiss is not reached.
                                result = PermissionUtils.persistUriPermissionInternal(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION, false, true);
                            } catch (Exception e) {
                                result = PermissionUtils.persistUriPermissionInternal(activity, uri, data.getFlags(), false, true);
                            }
                        } else {
                            // With persist false the grant is still stored, through the public
                            // persistUriPermission with the prefix flag added.
                            result = PermissionUtils.persistUriPermission(activity, uri, data.getFlags() | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        }
                    }
                    if (callback != null) {
                        callback.onComplete(Triplet.of(uri, data.getFlags(), result));
                    }
                }
                dialog.dismiss();
            }
        });
        return dialog;
    }


    public static boolean shouldShowCheckboxDialog(String id) {
        // Uses the storage name that setCheckboxState, clearCheckboxState,
        // showCheckableDialogWithOptions and createDefaultCheckboxStore also use.
        PreferenceStore checkboxState = QuasatroApp.getStorage("checkbox_dialog_showable_state");
        final Cache checkboxStateWrapper = createCheckboxStore(checkboxState);
        // An id with no entry is always shown. Otherwise the stored flag is negated: a stored true
        // means the box was ticked, so this returns false.
        if (checkboxStateWrapper.containsKey(id)) {
            return !(boolean) checkboxStateWrapper.get(id);
        } else
            return true;
    }


    /**
     * Presents a PreferenceStore as a Boolean Cache with no expiry; each key is a dialog id.
     * values() returns null instead of a collection.
     */
    public static Cache createCheckboxStore(final PreferenceStore store) {
        return new Cache() {

            @Override
            public Object put(String key, Object value) {
                return putValue(key, (Boolean) value);
            }

            @Override
            public int clear() {
                // The count is read before clearing. If the store reports that clearing failed, 0
                // is returned.
                int count = store.count();
                if (store.clear())
                    return count;
                else
                    return 0;
            }

            @Override
            public boolean containsKey(String id) {
                return store.contains(id);
            }

            @Override
            public Boolean get(String key) {
                // A missing key reads as false, the same as an unticked box.
                return store.getBoolean(key, false);
            }

            public Boolean putValue(String id, Boolean isVisible) {
                store.putBoolean(id, isVisible);
                // Returns the value just written, unlike the in-memory store, which returns the
                // previous one.
                return isVisible;
            }

            @Override
            public Boolean remove(String key) {
                // Returns the store's boolean result, autoboxed to Boolean.
                return store.remove(key);
            }

            @Override
            public boolean isEmpty() {
                return store.count() == 0;
            }

            @Override
            public int size() {
                return store.count();
            }

            @Override
            public Collection values() {
                return null;
            }
        };
    }

    /**
     * 勾选状态在 timeoutMillis 毫秒后失效；timeoutMillis 为 null 时永不过期。
     */
    public static Cache createExpiringCheckboxStore(final PreferenceStore store, final Long timeoutMillis) {
        // Like createCheckboxStore, but each write also records the time under id + "_timestamp".
        // For example, with timeoutMillis 60000 and a true flag written at time 1000, a read at
        // 61000 gives 61000 - 1000 = 60000 >= 60000. The flag is removed and the read returns
        // false.
        return new Cache() {
            @Override
            public Object put(String key, Object value) {
                return putValue(key, (Boolean) value);
            }

            @Override
            public int clear() {
                int count = store.count();
                if (store.clear())
                    return count;
                else
                    return 0;
            }

            @Override
            public boolean containsKey(String id) {
                return store.contains(id);
            }

            @Override
            public Boolean get(String key) {
                boolean visible = store.getBoolean(key, false);
                if (timeoutMillis == null) {
                    return visible;
                } else {
                    // A missing timestamp reads as -1. Any value <= 0 skips the age check, so
                    // flags written without a timestamp never expire.
                    long timestamp = store.getLong(key + "_timestamp", -1L);
                    // Only a true flag can expire; a false flag already reads as false.
                    if (visible) {
                        if (timestamp > 0) {
                            if (System.currentTimeMillis() - timestamp >= timeoutMillis) {
                                store.remove(key);
                                return false;
                            }
                        }
                    }
                    return visible;
                }
            }

            public Boolean putValue(String id, Boolean isVisible) {
                store.putBoolean(id, isVisible);
                if (timeoutMillis != null) {
                    // The timestamp is written for false values too, and each write restarts the
                    // timeout.
                    store.putLong(id + "_timestamp", System.currentTimeMillis());
                }
                return isVisible;
            }

            @Override
            public Boolean remove(String key) {
                boolean s = store.remove(key);
                // The timestamp is removed only when removing the flag succeeded and a timeout is
                // configured.
                if (s && timeoutMillis != null) {
                    store.remove(key + "_timestamp");
                }
                return s;
            }

            @Override
            public boolean isEmpty() {
                return store.count() == 0;
            }

            @Override
            public int size() {
                return store.count();
            }

            @Override
            public Collection values() {
                return null;
            }
        };
    }

    /**
     * 勾选状态只在记录当天有效。
     */
    public static Cache createDailyCheckboxStore(final PreferenceStore store) {
        // Days are compared as year_month_day strings in the default time zone. This one formatter
        // is shared by every get and putValue call on the store.
        final SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd");
        return new Cache() {
            @Override
            public Object put(String key, Object value) {
                return putValue(key, (Boolean) value);
            }

            @Override
            public int clear() {
                int count = store.count();
                if (store.clear())
                    return count;
                else
                    return 0;
            }

            @Override
            public boolean containsKey(String id) {
                return store.contains(id);
            }

            @Override
            public Boolean get(String key) {
                boolean visible = store.getBoolean(key, false);
                // A missing or empty date skips the day check, and the flag keeps its stored
                // value.
                String timestamp = store.getStringOr(key + "_date", null);
                if (visible) {
                    if (!TextUtils.isEmpty(timestamp)) {
                        // Any stored day that differs from today's formatted string counts as
                        // expired, so a true flag is removed and reads as false.
                        if (!Objects.equals(df.format(new Date()), timestamp)) {
                            store.remove(key);
                            return false;
                        }
                    }
                }
                return visible;
            }

            public Boolean putValue(String id, Boolean isVisible) {
                store.putBoolean(id, isVisible);
                // Every write stamps today's date, even for false, so ticking the box again on
                // another day refreshes it.
                store.putString(id + "_date", df.format(new Date()));
                return isVisible;
            }

            @Override
            public Boolean remove(String key) {
                boolean s = store.remove(key);
                // The date entry is removed even when the flag was absent.
                store.remove(key + "_date");
                return s;
            }

            @Override
            public boolean isEmpty() {
                return store.count() == 0;
            }

            @Override
            public int size() {
                return store.count();
            }

            @Override
            public Collection values() {
                return null;
            }
        };
    }

    public static Cache createDefaultCheckboxStore() {
        // Wraps the same storage that shouldShowCheckboxDialog reads through the plain store, and
        // the plain store does not look at the _date entries.
        return createDailyCheckboxStore(QuasatroApp.getStorage("checkbox_dialog_showable_state"));
    }

    private static void setupDialogWindow(final Dialog dialog) {
        // Removes the title area and makes the window background transparent, so only the loading
        // layout is visible.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static MessageDialog createBaseDialog() {
        // A LoadingDialog is returned under the MessageDialog type; createLoadingDialog relies on
        // this to cast it back.
        MessageDialog messageDialog = new LoadingDialog();
        messageDialog.addDialogConfigurer(dialog -> setupDialogWindow(dialog));
        // The normal message content is hidden and the loading layout is used instead.
        messageDialog.setContentVisible(false);
        messageDialog.setLayoutResId(LayoutIds.loadingLayout);
        return messageDialog;
    }

    public static boolean clearCheckboxState(String id) {
        PreferenceStore checkboxState = QuasatroApp.getStorage("checkbox_dialog_showable_state");
        // Removes the raw flag without going through a Cache wrapper. Afterwards
        // shouldShowCheckboxDialog returns true for this id.
        return checkboxState.remove(id);
    }

    public static void setCheckboxState(String id, boolean isVisible) {
        PreferenceStore checkboxState = QuasatroApp.getStorage("checkbox_dialog_showable_state");
        final Cache checkboxStateWrapper = createCheckboxStore(checkboxState);
        // Storing true makes shouldShowCheckboxDialog and showCheckableDialogWithOptions skip this
        // id later.
        checkboxStateWrapper.put(id, isVisible);
    }


    /**
     * 显示可复选的对话框。
     *
     * @param force        标志，是否强制显示对话框
     * @param dialogId     对话框 Id
     * @param activity     Activity 实例
     * @param iconId       图标资源 id
     * @param title        标题
     * @param message      消息内容
     * @param checkTitle   复选框标题
     * @param buttonTitles 按钮标题
     * @param callback     回调
     */
    public static CheckConfirmDialog showCheckableDialog(boolean force, String dialogId, FragmentActivity activity, Object iconId, String title, String message, String checkTitle, String[] buttonTitles, Callback2 callback) {
        // With requiredIds null, pressing any button saves the checkbox state.
        return showCheckableDialogWithOptions(force, dialogId, null, activity, iconId, title, message, checkTitle, buttonTitles, callback);
    }

    public static CheckConfirmDialog showCheckableDialogWithOptions(boolean force, String dialogId, int[] requiredIds, FragmentActivity activity, Object iconId, String title, String message, String checkTitle, String[] buttonTitles, Callback2 callback) {
        PreferenceStore checkboxState = QuasatroApp.getStorage("checkbox_dialog_showable_state");
        final Cache checkboxStateWrapper = createCheckboxStore(checkboxState);
        // Uses the plain store, so the saved state never expires.
        return showCheckableDialogInternal(force, checkboxStateWrapper, dialogId, requiredIds, activity, iconId, title, message, checkTitle, buttonTitles, callback);
    }

    /**
     * Shows the dialog when force is set, when there is no store, or when the stored flag for
     * dialogId is false. Otherwise it returns null and the callback is never called.
     */
    public static CheckConfirmDialog showCheckableDialogInternal(boolean force, final Cache checkboxStateWrapper, final String dialogId, final int[] requiredIds, FragmentActivity activity, Object iconId, String title, String message, String checkTitle, String[] buttonTitles, final Callback2 callback) {
        if (force || checkboxStateWrapper == null || !((boolean) checkboxStateWrapper.get(dialogId))) {
            CheckConfirmDialog dialog = CheckConfirmDialog.create(activity, iconId, title, message, checkTitle, buttonTitles, new Callback2() {
                // 结果为位标志：8 表示复选框已勾选，4/2/1 对应所按的按钮
                public void handleResult(Integer result) {
                    // For example, a result of 10 (8|2) gives auto = true and status -2. Bit 4 is
                    // tested first, so a result of 6 gives -3. A result of 8 alone leaves status
                    // at 0.
                    final boolean auto = (result & 8) == 8;
                    int status = 0;
                    if ((result & 4) == 4) {
                        status = -3;
                    } else if ((result & 2) == 2) {
                        status = -2;
                    } else if ((result & 1) == 1) {
                        status = -1;
                    }
                    // The state is saved for every status when requiredIds is null or empty.
                    // Otherwise only a listed status saves it: with {-1}, bit 1 saves and bit 2
                    // does not. Saving writes auto even when it is false, which clears an earlier
                    // tick.
                    if (requiredIds == null || requiredIds.length == 0
                            || containsId(requiredIds, status)) {
                        if (checkboxStateWrapper != null) checkboxStateWrapper.put(dialogId, auto);
                    }
                    if (callback != null) {
                        // The callback receives the mapped status (-3, -2, -1 or 0), not the raw
                        // bit value.
                        callback.onComplete(status);
                    }
                }



                @Override
                public void onComplete(Object value) {
                    handleResult((Integer) value);
                }

                private boolean containsId(int[] requiredIds, int status) {
                    if (requiredIds == null || requiredIds.length == 0) return false;
                    for (int requiredId : requiredIds) {
                        if (requiredId == status) return true;
                    }
                    return false;
                }
            });
            // The same requiredIds array is also given to the dialog itself.
            dialog.setRequiredIds(requiredIds);
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * 创建全屏加载对话框：无标题、透明背景，
     * 以 "full_screen_loading_dialog" 标签显示。
     *
     * @param activity Activity 实例
     * @return MessageDialog 实例
     */
    public static LoadingDialog createLoadingDialog(FragmentActivity activity) {
        // The cast holds because createBaseDialog always creates a LoadingDialog. The dialog is
        // shown directly through the fragment manager, without the isFinishing check that
        // buildDialog makes.
        final LoadingDialog dialog = (LoadingDialog) createBaseDialog();
        dialog.show(activity.getSupportFragmentManager(), "full_screen_loading_dialog");
        return dialog;
    }

    /**
     * 构建一个输入对话框，使用默认的确定和取消按钮。
     *
     * @param activity         Activity 实例
     * @param iconId           图标资源 id
     * @param title            标题
     * @param message          消息内容
     * @param inputPlaceholder 输入框初始文本
     * @param inputTitle       输入框提示
     * @param callback         回调
     * @return MessageDialog 实例
     */
    public static MessageDialog buildInputDialogWithDefaults(
            FragmentActivity activity,
            int iconId,
            String title,
            String message,
            String inputPlaceholder,
            String inputTitle,
            Callback2 callback) {
        // The dialog has two buttons, OK and Cancel; there is no neutral label.
        String[] buttonTitles = new String[]{activity.getString(CheckupStrings.okLabel), activity.getString(CheckupStrings.cancelLabel)};
        return createInputDialog(activity, iconId, title, message,
                inputPlaceholder, inputTitle, buttonTitles, callback);
    }

    /**
     * Builds and shows an input ChoiceDialog under the tag "input", storing the callback directly
     * in completeCallback. Unlike buildDialog, every setter runs before showSafely, and the
     * activity is not checked for finishing. The buttons map by index as in buildDialog: positive,
     * negative, neutral.
     */
    public static MessageDialog createInputDialog(FragmentActivity activity, Object iconId, String title, String message, String inputPlaceholder, String inputTitle, String[] buttons, Callback2 callback) {
        ChoiceDialog dialog = new ChoiceDialog();
        dialog.completeCallback = callback;
        // A null icon uses the default input icon. A value whose text is an integer is used as a
        // resource id. Any other value is shown as a text icon.
        if (iconId == null) {
            dialog.setIconResource(app.res.DialogType.inputIcon);
        } else if (NumericUtils.isInteger(iconId.toString())) {
            dialog.setIconResource(StringUtils2.toInt(iconId));
        } else {
            dialog.setIconText(StringUtils2.toStringOrEmpty(iconId));
        }
        dialog.setInputVisible(true);
        dialog.setTitle3(title);
        dialog.setMessage(message);
        dialog.setInputText(inputPlaceholder);
        dialog.setInputHint(inputTitle);
        if (buttons != null) {
            if (buttons.length > 0) {
                dialog.setPositiveText(buttons[0]);
            }
            if (buttons.length > 1) {
                dialog.setNegativeText(buttons[1]);
            }
            if (buttons.length > 2) {
                dialog.setNeutralText(buttons[2]);
            }
        }
        dialog.showSafely(activity, "input");
        return dialog;
    }

    /**
     * 构建一个输入对话框，简化用法（无图标参数）。
     *
     * @param activity         Activity 实例
     * @param title            标题
     * @param message          消息内容
     * @param inputPlaceholder 输入框初始文本
     * @param inputTitle       输入框提示
     * @param buttonTitles     按钮标题数组
     * @param callback         回调
     * @return MessageDialog 实例
     */
    public static MessageDialog createInputDialogNoValue(
            FragmentActivity activity,
            String title,
            String message,
            String inputPlaceholder,
            String inputTitle,
            String[] buttonTitles,
            Callback2 callback) {
        // A null icon makes createInputDialog use the default input icon.
        return createInputDialog(activity, null, title, message,
                inputPlaceholder, inputTitle, buttonTitles, callback);
    }


}
