/*
 * Builds and shows the app's standard dialogs: plain messages, text input, password prompts for
 * protected packages, and a message with a "do not show again" checkbox. Most public methods are
 * overloads that fill in a default icon or default button titles and delegate to one full version
 * per dialog kind. The checkbox dialogs consult a Cache<Boolean> keyed by a namespace string to
 * decide whether to show, and record the user's choice there afterwards. That cache is either the
 * shared in-memory BOOLEAN_MEMORY_CACHE or one backed by Preferences. The password dialogs reopen
 * themselves after a wrong password until the check succeeds or retrying is turned off.
 */
package com.android.qmaker.core.uis.dialogs;

import android.content.DialogInterface;
import android.os.Build;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.R;
import app.core.QuasatroApp;
import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.quasatro.core.memories.Preferences;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import istat.android.base.memories.Cache;
import istat.android.base.tools.ToolKits;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class DialogFactory {
    /**
     * Name of the Preferences file that holds the per-namespace "do not show again" flags used by
     * the preference-backed overload.
     */
    static final String PREF_NAMESPACE_CHECKBOX_DIALOG_SHOWABLE_STATE = "checkbox_dialog_showable_state";
    /**
     * Flag store kept only in a HashMap inside this static field, so its values last as long as
     * the loaded class and are shared by every caller that passes it.
     */
    public static final Cache<Boolean> BOOLEAN_MEMORY_CACHE = new Cache<Boolean>() {
        HashMap<String, Boolean> cache = new HashMap<>();

        @Override
        public Boolean put(String s, Boolean b) {
            // Returns the previous value or null, as HashMap.put does, while get below turns
            // absence into false.
            return cache.put(s, b);
        }

        @Override
        public Boolean remove(String s) {
            return cache.remove(s);
        }

        @Override
        public boolean containsKey(String s) {
            return cache.containsKey(s);
        }

        @Override
        public Boolean get(String s) {
            Boolean v = cache.get(s);
            // An absent key reads as false, so a namespace never recorded means the dialog should
            // be shown.
            return v != null ? v : false;
        }

        @Override
        public int size() {
            return cache.size();
        }

        @Override
        public int clear() {
            int size = cache.size();
            cache.clear();
            return size;
        }

        @Override
        public boolean isEmpty() {
            return cache.isEmpty();
        }

        @Override
        public Set<String> keySet() {
            return cache.keySet();
        }

        @Override
        public Collection<Boolean> values() {
            return cache.values();
        }
    };

    /**
     * Passes no target buttons, so a click on any button records the checkbox state.
     */
    public static CheckboxMessageDialog showDoesNotShowAgainCheckableMessageDialog(
            boolean forceShow
            , String doesNotShowAgainNameSpace
            , FragmentActivity activity
            , Object icon
            , String title
            , String message
            , String checkboxMessage
            , String[] buttons
            , CompletionListener<Integer> completionListener
    ) {
        return DialogFactory.showDoesNotShowAgainCheckableMessageDialog(
                forceShow
                , doesNotShowAgainNameSpace
                , null
                , activity
                , icon
                , title
                , message
                , checkboxMessage
                , buttons
                , completionListener
        );
    }

    public static CheckboxMessageDialog showDoesNotShowAgainCheckableMessageDialog(
            boolean forceShow
            , String doesNotShowAgainNameSpace
            , int[] doesNotShowAgainTargetButton
            , FragmentActivity activity
            , Object icon
            , String title
            , String message
            , String checkboxMessage
            , String[] buttons
            , CompletionListener<Integer> completionListener
    ) {
        // Wraps the Preferences file named by PREF_NAMESPACE_CHECKBOX_DIALOG_SHOWABLE_STATE; a new
        // Preferences object and a new wrapper are built on each call.
        return DialogFactory.showDoesNotShowAgainCheckableMessageDialog(
                forceShow
                , DialogFactory.createBooleanPreferenceCache((Preferences) new Preferences(QuasatroApp.getAppContext()).getFile(PREF_NAMESPACE_CHECKBOX_DIALOG_SHOWABLE_STATE))
                , doesNotShowAgainNameSpace
                , doesNotShowAgainTargetButton
                , activity
                , icon
                , title
                , message
                , checkboxMessage
                , buttons
                , completionListener
        );
    }

    /**
     * Shows the dialog unless a stored true flag for the namespace suppresses it; forceShow or a
     * null cache always shows it. When it is suppressed, null is returned and completionListener
     * is never called.
     */
    public static CheckboxMessageDialog showDoesNotShowAgainCheckableMessageDialog(
            boolean forceShow
            , final Cache<Boolean> cache
            , final String doesNotShowAgainNameSpace
            , final int[] doesNotShowAgainTargetButton
            , FragmentActivity activity
            , Object icon
            , String title
            , String message
            , String checkboxMessage
            , String[] buttons
            , final CompletionListener<Integer> completionListener
    ) {
        if (forceShow || cache == null || !cache.get(doesNotShowAgainNameSpace)) {
            // The wrapped listener decodes the packed result, may update the cache, and then
            // forwards the button.
            return CheckboxMessageDialog.show(activity, icon, title, message, checkboxMessage, buttons, new CompletionListener<Integer>() {
                @Override
                public void onComplete(Integer result) {
                    // Bit 0x8 set means the box was ticked when the button was pressed.
                    boolean doNotShowAgain = (result & (CheckboxMessageDialog.RESULT_CHECKED)) == (CheckboxMessageDialog.RESULT_CHECKED);
                    // the clicked button is held in the two low bits of the result
                    int state = result & 0x3;
                    // Converts the low bits back to the DialogInterface constant, staying 0 when
                    // they are 0. Example: result 10 gives doNotShowAgain true and state 2, so
                    // button is BUTTON_NEGATIVE.
                    int button = 0;
                    if (state == CheckboxMessageDialog.RESULT_STATE_BUTTON_POSITIVE)
                        button = DialogInterface.BUTTON_POSITIVE;
                    else if (state == CheckboxMessageDialog.RESULT_STATE_BUTTON_NEGATIVE)
                        button = DialogInterface.BUTTON_NEGATIVE;
                    else if (state == CheckboxMessageDialog.RESULT_STATE_BUTTON_NEUTRAL)
                        button = DialogInterface.BUTTON_NEUTRAL;

                    // The flag is written, true or false, only for a click on one of the target
                    // buttons, or on any button when no targets are given. An unticked click
                    // therefore overwrites an earlier true, which matters when forceShow made the
                    // dialog appear.
                    if (doesNotShowAgainTargetButton == null || doesNotShowAgainTargetButton.length == 0 || arrayContent(doesNotShowAgainTargetButton, button)) {
                        if (cache != null)
                            cache.put(doesNotShowAgainNameSpace, doNotShowAgain);
                    }
                    // The caller receives the DialogInterface button constant, not the packed
                    // value, and is told even when the flag was not written.
                    if (completionListener != null)
                        completionListener.onComplete(button);
                }

                // Linear search of the target list; null or empty gives false, although the caller
                // already treats that case as match-all before asking.
                private boolean arrayContent(int[] buttons, int button) {
                    if (buttons != null && buttons.length != 0) {
                        for (int i : buttons)
                            if (i == button)
                                return true;
                    }
                    return false;
                }
            });
        } else return null;
    }


    /**
     * Uses the default read-protected message and turns automatic retry on.
     */
    public static Dialog showOpenProtectionQpackageDialog(FragmentActivity activity, QPackage qp, CompletionListener<Pair<String, Boolean>> listener) {
        return showOpenProtectionQpackageDialog(activity, qp, activity.getString(R.string.message_dialog_qp_read_protected), true, listener);
    }

    /**
     * Asks for a password and tries to open the package's protection with it; the listener gets
     * the password together with whether it worked.
     */
    public static Dialog showOpenProtectionQpackageDialog(FragmentActivity activity, final QPackage qPackage, final String message, final boolean autoRetryDialogEnable, final CompletionListener<Pair<String, Boolean>> listener) {
        Dialog dialog = InputDialog.create(R.drawable.ic_action_white_lock_open
                , activity.getString(R.string.title_dialog_qp_read_protected)
                , message
                , null
                , activity.getString(R.string.hint_enter_password)
                , new String[]{activity.getString(R.string.action_unlock), activity.getString(R.string.action_cancel)}
                , new CompletionListener<String>() {
                    @Override
                    public void onComplete(String password) {
                        boolean unlocked = true;
                        try {
                                // The package must be a QcmFile; a failed cast, like any exception
                                // from openProtection, lands in the catch below.
                                unlocked = ((QcmFile) qPackage).openProtection(password);
                            // The toast reports the outcome on every path that does not throw,
                            // before any retry.
                            Toast.makeText(activity, !unlocked ? R.string.message_wrong_password : R.string.message_unlocked, Toast.LENGTH_LONG).show();
                            // With retry on, a wrong password shows the wrong-password notice and,
                            // once that notice completes, a fresh copy of this dialog with the
                            // same arguments, so the listener is only called on success. With
                            // retry off, the listener also receives failures as (password, false).
                            if (!unlocked && autoRetryDialogEnable) {
                                DialogFactory.showWrongPasswordDialog(activity, qPackage, new CompletionListener<QPackage>() {
                                    @Override
                                    public void onComplete(QPackage qp) {
                                        DialogFactory.showOpenProtectionQpackageDialog(activity, qPackage, message, autoRetryDialogEnable, listener);
                                    }
                                });
                            } else if (listener != null)
                                listener.onComplete(new Pair<String, Boolean>(password, unlocked));
                        } catch (Exception e) {
                            // On an exception the listener is not called, and the prompt is shown
                            // again with the same arguments whatever autoRetryDialogEnable is.
                            e.printStackTrace();
                            Toast.makeText(activity, R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                            DialogFactory.showOpenProtectionQpackageDialog(activity, qPackage, message, autoRetryDialogEnable, listener);
                        }

                    }
                });
        // Input focus and the keyboard are not requested automatically; the dialog is shown under
        // the tag "unlock_password_dialog".
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.setInputAutoRequestFocus(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.show(activity, "unlock_password_dialog");
        return dialog;
    }


    /**
     * Same retry flow as showOpenProtectionQpackageDialog, but checks the password through
     * Quasatro.requestPermission instead of opening the package's protection.
     */
    public static Dialog showOwnerPasswordUnlockQpackageDialog(FragmentActivity activity, final QPackage qPackage, final String message, final boolean autoRetryDialogEnable, final CompletionListener<Pair<String, Boolean>> listener) {
        Dialog dialog = InputDialog.create(R.drawable.ic_action_white_lock_open
                , activity.getString(R.string.title_dialog_edit_protected)
                , message
                , null
                , activity.getString(R.string.hint_enter_password)
                , new String[]{activity.getString(R.string.action_unlock), activity.getString(R.string.action_cancel)}
                , new CompletionListener<String>() {
                    @Override
                    public void onComplete(String password) {
                        // This callback has no try/catch, so an exception from requestPermission
                        // is not handled here and no prompt is reopened.
                        boolean unlocked = Quasatro.requestPermission(qPackage, password, QSummary.Config.PERMISSION_ALL);
                        Toast.makeText(activity, !unlocked ? R.string.message_wrong_password : R.string.message_unlocked, Toast.LENGTH_LONG).show();
                        // Same retry loop: a wrong password leads through the notice back to a new
                        // owner-password dialog built with the same arguments.
                        if (!unlocked && autoRetryDialogEnable) {
                            DialogFactory.showWrongPasswordDialog(activity, qPackage, new CompletionListener<QPackage>() {
                                @Override
                                public void onComplete(QPackage qp) {
                                    DialogFactory.showOwnerPasswordUnlockQpackageDialog(activity, qPackage, message, autoRetryDialogEnable, listener);
                                }
                            });
                        } else if (listener != null)
                            listener.onComplete(new Pair<String, Boolean>(password, unlocked));
                    }
                });
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.setInputAutoRequestFocus(false);
        dialog.setInputAutoRequestKeyboard(false);
        dialog.show(activity, "unlock_password_dialog");
        return dialog;
    }

    /**
     * Shows a one-button notice and, whatever result it reports, hands the same package back to
     * callback so the caller can reopen its prompt.
     */
    private static void showWrongPasswordDialog(FragmentActivity activity, final QPackage qPackage, final CompletionListener<QPackage> callback) {
        MessageDialog.show(
                activity,
                R.drawable.ic_action_white_strock_lock_close,
                activity.getString(R.string.title_dialog_wrong_password),
                activity.getString(R.string.message_dialog_wrong_password),
                new String[]{activity.getString(R.string.action_ok)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        if (callback != null) callback.onComplete(qPackage);
                    }
                });
    }


    /**
     * Two-button caution offering an app update or abandoning; listener receives MessageDialog's
     * result directly.
     */
    public static MessageDialog showProtectedQPackageCautionDialog(final FragmentActivity activity, final QPackage qp, CompletionListener<Integer> listener) {
        return MessageDialog.show(
                activity,
                R.drawable.ic_action_white_warning_15,
                activity.getString(R.string.title_dialog_qp_read_protected),
                activity.getString(R.string.message_dialog_qp_read_protected),
                new String[]{activity.getString(R.string.action_make_app_update), activity.getString(R.string.action_abandon)},
                listener);

    }

    /**
     * Always shows, because forceShow is true, but records the checkbox state in the in-memory
     * cache under "android_obsolete" on any button. The title is filled with the device's Android
     * release string.
     */
    public static void showObsoleteAndroidVersionCautionDialog(FragmentActivity activity, String message, CompletionListener<Integer> listener) {
        // instanceof is false only for null here, so this skips a null activity.
        if (activity instanceof FragmentActivity) {
            Dialog dialog = DialogFactory.showDoesNotShowAgainCheckableMessageDialog(true,
                    DialogFactory.BOOLEAN_MEMORY_CACHE,
                    "android_obsolete",
                    null,
                    activity,
                    R.drawable.ic_action_white_warning_15,
                    activity.getString(R.string.title_android_v_obsolete, Build.VERSION.RELEASE),
                    message,
                    activity.getString(R.string.text_do_not_show_again_for_this_session),
                    new String[]{activity.getString(R.string.action_i_understand)},
                    listener);
            // Turns off cancelling, including cancelling on an outside touch, once the dialog
            // exists.
            if (dialog != null) {
                dialog.setCancelable(false);
                dialog.setCancelableOnTouchOutSide(false);
            }
        }

    }


    /**
     * Adapts a Preferences file to Cache<Boolean>. Unlike the memory cache, put returns the value
     * just saved rather than the previous one; get defaults to false.
     */
    static Cache<Boolean> createBooleanPreferenceCache(final Preferences preferences) {
        return new Cache<Boolean>() {
            @Override
            public Boolean put(String s, Boolean b) {
                preferences.save(s, b);
                return b;
            }

            @Override
            public Boolean remove(String s) {
                return preferences.clear(s);
            }

            @Override
            public boolean containsKey(String s) {
                return preferences.contain(s);
            }

            @Override
            public Boolean get(String s) {
                return preferences.loadBoolean(s, false);
            }

            @Override
            public int size() {
                return preferences.length();
            }

            @Override
            public int clear() {
                int size = preferences.length();
                // Returns the number of entries present before clearing, or 0 when the clear
                // reports failure.
                return !preferences.clear() ? 0 : size;
            }

            @Override
            public boolean isEmpty() {
                return preferences.length() == 0;
            }

            @Override
            public Set<String> keySet() {
                return null;
            }

            @Override
            public Collection<Boolean> values() {
                return null;
            }
        };
    }

    public static Dialog showMessage(FragmentActivity activity, String title, String message) {
        // The short showMessage overloads default to a single OK button; those without an icon
        // pass null, which the full version turns into the info drawable.
        return DialogFactory.showMessage(activity, null, title, message, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    public static Dialog showMessage(FragmentActivity activity, String title, String message, Dialog.EventClickListener listener) {
        return DialogFactory.showMessage(activity, null, title, message, new String[]{activity.getString(R.string.action_ok)}, listener);
    }

    public static Dialog showMessage(FragmentActivity activity, String icon, String title, String message) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    public static Dialog showMessage(FragmentActivity activity, String icon, String title, String message, Dialog.EventClickListener listener) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, listener);
    }

    public static Dialog showMessage(FragmentActivity activity, String title, String message, String[] buttons, Dialog.EventClickListener listener) {
        return DialogFactory.showMessage(activity, null, title, message, buttons, listener);
    }

    public static Dialog showMessage(FragmentActivity activity, int icon, String title, String message) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    public static Dialog showMessage(FragmentActivity activity, int icon, String title, String message, Dialog.EventClickListener listener) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, listener);
    }

    public static Dialog showMessage(FragmentActivity activity, Object icon, String title, String message) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    public static Dialog showMessage(FragmentActivity activity, Object icon, String title, String message, Dialog.EventClickListener listener) {
        return DialogFactory.showMessage(activity, icon, title, message, new String[]{activity.getString(R.string.action_ok)}, listener);
    }


    /**
     * Full message dialog: a non-null icon of any type goes to Dialog.setIcon as it is, and input
     * is turned off.
     */
    public static Dialog showMessage(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Dialog.EventClickListener listener) {
        Dialog dialog = new Dialog();
        dialog.addEventClickListener(listener);
        if (icon == null) dialog.setIcon(R.drawable.ic_action_white_info);
        else dialog.setIcon(icon);
        dialog.setInputEnable(false);
        // The dialog is shown before its title, message and buttons are set, whereas the other
        // builders here set everything first.
        dialog.show(activity, "message");
        dialog.setTitle(title);
        dialog.setMessage(message);

        if (buttons != null) {
            // Titles map in order to the positive, negative and neutral buttons; extra entries are
            // ignored, and a null array leaves them unset here.
            if (buttons.length > 0) dialog.setPositiveButtonTitle(buttons[0]);
            if (buttons.length > 1) dialog.setNegativeButtonTitle(buttons[1]);
            if (buttons.length > 2) dialog.setNeutralButtonTitle(buttons[2]);
        }
        return dialog;
    }


    /**
     * Full input dialog: the listener is stored on the InputDialog itself, and the text field is
     * prefilled with inputText and shows hint.
     */
    public static Dialog showInput(FragmentActivity activity, Object icon, String title, String message, String inputText, String hint, String[] buttons, CompletionListener<String> listener) {
        InputDialog dialog = new InputDialog();
        dialog.listener = listener;
        // An icon whose text is an integer, such as an int resource id boxed by the overloads
        // below, is parsed as a resource id; other values are taken as a string, and null gives
        // the edit drawable.
        if (icon == null) dialog.setIcon(R.drawable.ic_action_white_edit);
        else if (ToolKits.WordFormat.isInteger(icon.toString())) dialog.setIcon(ToolKits.Word.parseInt(icon));
        else dialog.setIcon(ToolKits.Word.parseString(icon));

        dialog.setInputEnable(true);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setInputText(inputText);
        dialog.setInputHint(hint);

        if (buttons != null) {
            if (buttons.length > 0) dialog.setPositiveButtonTitle(buttons[0]);
            if (buttons.length > 1) dialog.setNegativeButtonTitle(buttons[1]);
            if (buttons.length > 2) dialog.setNeutralButtonTitle(buttons[2]);
        }

        dialog.show(activity, "input");
        return dialog;
    }

    public static Dialog showInput(FragmentActivity activity, String title, String message, String inputText, String hint) {
        // Overloads without a buttons argument default to OK and Cancel; the int resource id
        // passed here reaches the Object overload boxed as an Integer.
        return DialogFactory.showInput(activity, R.drawable.ic_action_white_edit, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static Dialog showInput(FragmentActivity activity, String title, String message, String inputText, String hint, CompletionListener<String> completionListener) {
        return DialogFactory.showInput(activity, R.drawable.ic_action_white_edit, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, completionListener);
    }


    public static Dialog showInput(FragmentActivity activity, String title, String message, String inputText, String hint, String[] buttons, CompletionListener<String> completionListener) {
        // Passing null as icon selects the edit drawable in the full version.
        return DialogFactory.showInput(activity, null, title, message, inputText, hint, buttons, completionListener);
    }

    public static Dialog showInput(FragmentActivity activity, String icon, String title, String message, String inputText, String hint) {
        return DialogFactory.showInput(activity, icon, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static Dialog showInput(FragmentActivity activity, String icon, String title, String message, String inputText, String hint, CompletionListener<String> listener) {
        return DialogFactory.showInput(activity, icon, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, listener);
    }

    public static Dialog showInput(FragmentActivity activity, int icon, String title, String message, String inputText, String hint) {
        return DialogFactory.showInput(activity, icon, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, null);
    }

    public static Dialog showInput(FragmentActivity activity, int icon, String title, String message, String inputText, String hint, CompletionListener<String> listener) {
        return DialogFactory.showInput(activity, icon, title, message, inputText, hint, new String[]{activity.getString(R.string.action_ok), activity.getString(R.string.action_cancel)}, listener);
    }


}
