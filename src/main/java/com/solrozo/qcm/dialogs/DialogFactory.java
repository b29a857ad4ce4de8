/*
 * Builds the app's dialogs on top of the base dialog factory it extends, mostly by assembling
 * resource strings into message, input or progress dialogs. Each click listener triggers an app
 * service, such as the URI router, the editor launcher, the migration manager, onboarding or the
 * password providers, and then passes the outcome to an optional caller listener. Some flows chain
 * several dialogs: shortcut creation goes from confirmation to a blocking progress dialog, then to
 * ToolKit.addShortcut, and ends with a snackbar, toast or error dialog. Password and encryption
 * dialogs write accepted passwords into QcmMaker's providers and broadcast an "editor.signal"
 * event carrying the dialog and package. Analytics records user choices along the way.
 */
package com.solrozo.qcm.dialogs;

import com.solrozo.qcm.managers.MigrationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.CheckboxMessageDialog;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.uis.dialogs.InputDialog;
import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.android.quasatro.core.utils.FileUtils;
import com.android.quasatro.core.utils.ToolKits;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.process.QuiziEstMigrationProcess;
import com.solrozo.qcm.utils.Analytics;
import com.solrozo.qcm.utils.ToolKit;
import com.google.android.material.snackbar.Snackbar;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QProject;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.FileIoInterface;

import istat.android.base.tools.TextUtils;
import istat.android.base.utils.EventDispatcher;
import istat.android.base.utils.ImageLoader;
import istat.android.base.utils.LinkMovementMethod;

import java.io.File;

public class DialogFactory extends com.android.qmaker.core.uis.dialogs.DialogFactory {


    /**
     * Asks whether to run the compatibility-patch migration on qDef and reports to
     * processStateListener: the finished process state after a patch, or the fixed code 95 when
     * the user declines or cancels.
     */
    public static Dialog showRemoveCompatibilityPatchDialog(final FragmentActivity activity, final QcmFile qDef, final CompletionListener<Integer> processStateListener) {
        Dialog dialog = showMessage(activity, R.drawable.ic_vector_action_white_bandage, activity.getString(R.string.title_remove_limitations) + "?",
                activity.getString(R.string.message_dialog_warning_patch_old_version) + "<br/><br/>" + activity.getString(R.string.message_edit_old_version_remove_limitation),
                new String[]{activity.getString(R.string.action_remove_limitation), activity.getString(R.string.action_close)},
                new Dialog.EventClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        // Only the positive button starts the migration; its promise callback runs
                        // once the process finishes, so the toast and the listener come after the
                        // patch, not when the button is tapped.
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            MigrationManager.getInstance().proceedQuiziEstMigration(QuiziEstMigrationProcess.TYPE_MIGRATION_PATCH_FOR_NEWEST_COMPATIBILITY, qDef).
                                    finish(new com.istat.freedev.processor.Process.PromiseCallback<com.istat.freedev.processor.Process>() {
                                        @Override
                                        public void onPromise(com.istat.freedev.processor.Process process) {
                                            Toast.makeText(activity, R.string.message_v3_patch_removed, Toast.LENGTH_LONG).show();
                                            if (processStateListener != null)
                                                processStateListener.onComplete(process.getState());
                                        }
                                    });
                        else {
                            // Any button other than positive reports 95 straight away, so the
                            // caller gets exactly one result on this path.
                            if (processStateListener != null)
                                processStateListener.onComplete(95);
                        }
                    }
                });
        // The cancel listener and the HTML link handling are attached only when showMessage
        // actually returned a dialog.
        if (dialog != null) {
            // Back or outside-tap cancellation reports the same 95 code as declining, so callers
            // cannot tell the two apart.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (processStateListener != null)
                        processStateListener.onComplete(95);
                }
            });
            // The message is rendered as HTML so the links in the warning text become clickable
            // and are delivered to this listener.
            dialog.setMessageTextToHtmlType(new LinkMovementMethod.OnTextViewClickMovementListener() {
                @Override
                public void onLinkClicked(String label, LinkMovementMethod.LinkType type, String uri) {
                    // A link whose URI contains "build_tools" opens a local explanation of the
                    // compat-v3 builder version. Every other link goes to the app's URI router.
                    if (uri != null && uri.contains("build_tools")) {
                        String title = activity.getString(R.string.txt_qcm_conf_builder_version) + " : (compat-v3)";
                        String message = activity.getString(R.string.txt_qcm_conf_builder_version_description);
                        MessageDialog.show(activity, R.drawable.ic_action_white_settings, title, message, new String[]{activity.getString(R.string.action_ok)}, null);
                    } else
                        QcmMaker.getUriRouter().route(activity, uri);
                }

                public void onLongClick(String s) {

                }
            });

        }
        return dialog;
    }

    /**
     * Every button first runs its own action and then forwards the click to the caller's listener.
     * The positive button opens the app store; any other button opens the pro-version
     * documentation in MarkdownActivity.
     */
    public static Dialog showDiscoverProVersionDialog(
            final FragmentActivity activity,
            final Dialog.EventClickListener listener) {
        return showMessage(activity,
                R.drawable.ic_action_red_medal,
                activity.getString(R.string.title_dialog_discover_pro),
                activity.getString(R.string.message_dialog_discover_pro),
                new String[]{activity.getString(R.string.action_discover), activity.getString(R.string.action_get_more_about)},
                new Dialog.EventClickListener() {
                    @Override
                    public void onClick(Dialog dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                            QcmMaker.openStandardAppStore();
                        else
                            MarkdownActivity.start(activity, null, activity.getString(R.string.resource_uri_pro_version_documentation));
                        if (listener != null)
                            listener.onClick(dialog, which);
                    }
                }
        );
    }

    /**
     * Warns that the project has no question definitions. Choosing edit opens the editor on
     * qProject; abandoning does nothing beyond closing.
     */
    public static MessageDialog showQProjectCautionEmptyQuestion(
            final FragmentActivity activity,
            final QProject qProject,
            final String TAG) {
        return MessageDialog.show(activity,
                R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_error_test),
                activity.getString(R.string.message_error_no_qcm_def_found),
                new String[]{activity.getString(R.string.action_edit), activity.getString(R.string.action_abandon)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        // The editor launch and the edition log (tagged with the caller's TAG)
                        // happen together and only for the positive button.
                        if (integer == DialogInterface.BUTTON_POSITIVE) {
                            QcmMaker.getInstance().newEditorLauncher().setQPackage(qProject).start(activity);
                            Analytics.getInstance(activity).logQuestionEdition(TAG, qProject);
                        }
                    }
                });
    }

    public static MessageDialog showConnectionNeeded(
            final FragmentActivity activity) {
        // Same dialog with no follow-up action.
        return showConnectionNeeded(activity, null);
    }

    public static MessageDialog showConnectionNeeded(
            final FragmentActivity activity, final Runnable runnable) {
        // The single OK button, or any completion, runs the optional runnable, so callers can
        // chain a retry or exit after the notice.
        return MessageDialog.show(activity, R.drawable.ic_action_white_warning,
                activity.getString(R.string.title_error_no_connection),
                activity.getString(R.string.message_error_connection_needed),
                new String[]{activity.getString(R.string.action_ok)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer integer) {
                        if (runnable != null) runnable.run();
                    }
                });

    }

    /**
     * Formats the package's creation and update timestamps as two label-and-value blocks separated
     * by a blank line. The message is shown as plain text, so "\n" is kept.
     */
    public static MessageDialog showQPackageDateDetails(FragmentActivity activity, QPackage qp) {
        QSummary summary = qp.getSummary();
        String message = "";
        message += activity.getString(R.string.txt_created_at) + ":\n" + ToolKits.getDisplayDateTime(summary.getCreatedAt());
        message += "\n\n";
        message += activity.getString(R.string.txt_updated_at) + ":\n" + ToolKits.getDisplayDateTime(summary.getUpdatedAt());
        return MessageDialog.show(activity, R.drawable.ic_action_white_date, activity.getString(R.string.title_qp_date_details), message, new String[]{activity.getString(R.string.action_ok)}, null);
    }

    /**
     * Shows size, name, containing directory and last-modified time of the package file. The
     * directory line is a link that tries to open a file browser.
     */
    public static Dialog showFileProperties(final FragmentActivity activity, final QPackage qp) {

        // Two locations are used: file is the package's actual file, used for size, name, date and
        // browsing, while locationFile is built from the human-readable path and only supplies the
        // displayed directory text.
        final File file = FileIoInterface.create(qp);
        String path = ToolKit.getHumanFileLocation(activity, qp);
        final File locationFile = new File(path);
        String message = "";
        // The message is built with "\n" separators, which are swapped for <br/> when the dialog
        // is created because it is rendered as HTML.
        message += activity.getString(R.string.txt_file_property_size) + ":\n" + FileUtils.toSizeDescription(file).toString();
        message += "\n\n";
        message += activity.getString(R.string.txt_file_property_name) + ":\n" + TextUtils.linearized(file.getName());
        message += "\n\n";
        // The href is a fixed anchor; the click handler below ignores the URI, so any link in this
        // message opens the browser.
        message += activity.getString(R.string.txt_file_property_dir) + ":\n" + "<a href='#browse'>" + locationFile.getParent() + "/</a>";
        message += "\n\n";
        message += activity.getString(R.string.txt_file_property_las_modified) + ":\n" + istat.android.base.tools.ToolKits.Dates.simpleDateTime(file.lastModified());

        // The dialog is used immediately after creation, so this code relies on MessageDialog.show
        // returning a non-null dialog here.
        final Dialog dialog = MessageDialog.show(activity, R.drawable.ic_action_white_sd_storage_20, activity.getString(R.string.action_property), message.replace("\n", "<br/>"),
                new String[]{activity.getString(R.string.action_ok)},
                null);
        dialog.setMessageTextToHtmlType(new LinkMovementMethod.OnTextViewClickMovementListener() {
            @Override
            public void onLinkClicked(String label, LinkMovementMethod.LinkType type, String uri) {
                // A false return from openDirectoryBrowser and any exception both end in the same
                // "no application" dialog; the wait toast appears only when a browser was
                // launched.
                try {
                    if (!ToolKit.openDirectoryBrowser(activity, file.getParent()))
                        DialogFactory.showNoApplicationToHandleThisAction(activity);
                    else
                        Toast.makeText(activity, R.string.message_pls_wait, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    DialogFactory.showNoApplicationToHandleThisAction(activity);
                }
            }

            public void onLongClick(String s) {

            }
        });

        return dialog;
    }

    /**
     * Generic "cannot open" error with no click handling.
     */
    public static final Dialog showNoApplicationToHandleThisAction(FragmentActivity activity) {
        return showNoApplicationToHandleThisAction(activity, null);
    }

    /**
     * Same error dialog; the optional listener l receives the button click.
     */
    public static final Dialog showNoApplicationToHandleThisAction(FragmentActivity activity, Dialog.EventClickListener l) {
        return showMessage(activity, R.drawable.ic_action_white_warning_15, activity.getString(R.string.title_error_opening),
                activity.getString(R.string.message_error_opening), l);
    }

    /**
     * Shows an indeterminate "please wait" dialog at once and returns it. The caller owns it and
     * must cancel or dismiss it.
     */
    public static ProgressDialog showPleaseWaitDialog(FragmentActivity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.message_pls_wait));
        dialog.show();
        return dialog;
    }

    /**
     * Convenience overload with no display tag for analytics.
     */
    public static void showCreateShortcutDialog(FragmentActivity activity, ImageLoader imageLoader, View viewHandler, QPackage qPackage) {
        showCreateShortcutDialog(null, activity, imageLoader, viewHandler, qPackage);
    }

    /**
     * Without an image loader or anchor view, success is reported with a toast rather than a
     * snackbar.
     */
    public static void showCreateShortcutDialog(FragmentActivity activity, QPackage qPackage) {
        showCreateShortcutDialog(null, activity, null, null, qPackage);
    }

    /**
     * Confirms before adding a home-screen shortcut for the package. Nothing is shown when the
     * activity, the package or its summary is null, because the message needs the summary title.
     */
    public static void showCreateShortcutDialog(
            final String displayTag,
            final FragmentActivity activity,
            final ImageLoader imageLoader,
            final View viewHandler,
            final QPackage qpackage) {
        if (activity == null || qpackage == null || qpackage.getSummary() == null) return;

        com.android.qmaker.core.uis.dialogs.MessageDialog.show(activity, R.drawable.ic_action_white_home, activity.getString(R.string.action_create_shortcut),
                activity.getString(R.string.message_create_shortcut, TextUtils.linearized(qpackage.getSummary().getTitle())),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_cancel)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // Only "continue" proceeds; cancelling or dismissing leaves no trace and
                        // logs nothing.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            createShortcut(displayTag, activity, imageLoader, viewHandler, qpackage);
                        }
                    }
                });
    }

    /**
     * Performs the shortcut creation behind a non-cancelable progress dialog and reports the
     * result to the user and to analytics.
     */
    private static void createShortcut(
            final String displayTag,
            final FragmentActivity activity,
            final ImageLoader imageLoader,
            final View viewHandler,
            final QPackage qPackage) {
        // Repeats the summary check because the error message below reads the title again.
        if (qPackage == null || qPackage.getSummary() == null) return;
        final ProgressDialog progressDialog = showPleaseWaitDialog(activity);
        // Users cannot dismiss the wait dialog; it only goes away through the programmatic cancel
        // in the completion callback.
        progressDialog.setCancelable(false);
        // Calling progressDialog.cancel() fires this listener, so the image loader is stopped
        // every time addShortcut reports completion while the dialog is still showing.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (imageLoader != null) imageLoader.stop();
            }
        });

        // The callback receives whether the shortcut was added. The dialog is closed first, then
        // the outcome is logged, then feedback is shown.
        ToolKit.addShortcut(activity, qPackage, imageLoader, new CompletionListener<Boolean>() {
            @Override
            public void onComplete(Boolean success) {
                // The isShowing check avoids cancelling a dialog that was already closed, for
                // example by the activity going away.
                if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
                // Success and failure are both logged, together with the caller's displayTag,
                // which may be null.
                Analytics.getInstance(activity).logShortcutAdded(displayTag, qPackage, success);
                if (success) {
                    // Snackbar needs a view to attach to; fall back to a toast without one
                    if (viewHandler == null)
                        Toast.makeText(activity, R.string.message_desktop_shortcut_created, Toast.LENGTH_LONG).show();
                    else
                        Snackbar.make(viewHandler, R.string.message_desktop_shortcut_created, Snackbar.LENGTH_LONG)
                                .setAction(R.string.action_visualise, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (activity != null) {
                                            // Sends the whole task to the background so the user
                                            // lands on the home screen where the new shortcut
                                            // appears.
                                            activity.moveTaskToBack(true);
                                        }
                                    }
                                }).show();
                } else
                    ErrorTraceDialog.show(activity, R.drawable.ic_action_white_warning,
                            activity.getString(R.string.title_error),
                            activity.getString(R.string.error_shortcut_unexpected_error_happened, TextUtils.linearized(qPackage.getSummary().getTitle())),
                            "", new String[]{activity.getString(R.string.action_ok)}, null);
            }
        });

    }

    /**
     * Warns that no author is set before sharing. Returns true when a dialog is on screen and
     * false when none came back, in which case nothing is shown and the callback is never called,
     * so the caller must decide how to continue.
     */
    public static boolean showShareAuthorNotDefinedCautionDialog(final FragmentActivity activity, final CompletionListener<Integer> callback) {
        final Analytics analytics = Analytics.getInstance(activity);
        // The key "share_no_author_defined_caution" identifies this dialog for its "do not display
        // again" checkbox.
        CheckboxMessageDialog dialog = com.android.qmaker.core.uis.dialogs.DialogFactory.showDoesNotShowAgainCheckableMessageDialog(false, "share_no_author_defined_caution", activity,
                R.drawable.ic_action_white_warning, activity.getString(R.string.title_warning), activity.getString(R.string.message_caution_share_author_not_defined),
                activity.getString(R.string.message_do_not_display_this_message_anymore),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_edit_profile)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // Every button choice is logged with the activity's simple class name as
                        // the source before acting on it.
                        analytics.logUserChoice(activity.getClass().getSimpleName(), "share_no_author", which);

                        // Only "continue" runs the callback. Any other button starts the
                        // author-profile onboarding and leaves the callback uncalled.
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            OnBoardingManager.getInstance().start(activity, "home", "edit_author_profile", true);
                        else {
                            if (callback != null)
                                callback.onComplete(which);
                        }
                    }
                });
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling logs choice 4 and neither calls the callback nor starts
                    // onboarding.
                    analytics.logUserChoice(activity.getClass().getSimpleName(), "share_no_author", 4);

                }
            });
            return true;
        }
        // Choice 5 is logged when no dialog was returned, so analytics can separate that case from
        // a button or a cancel.
        analytics.logUserChoice(activity.getClass().getSimpleName(), "share_no_author", 5);
        return false;
    }

    /**
     * Same flow as the share caution but used before a build: it uses the
     * "build_no_author_defined_caution" key and logs under "build_no_author", with the same codes
     * 4 and 5 and the same return contract.
     */
    public static boolean showBuildAuthorNotDefinedCautionDialog(final FragmentActivity activity, final CompletionListener<Integer> callback) {
        final Analytics analytics = Analytics.getInstance(activity);
        CheckboxMessageDialog dialog = com.android.qmaker.core.uis.dialogs.DialogFactory.showDoesNotShowAgainCheckableMessageDialog(false, "build_no_author_defined_caution", activity,
                R.drawable.ic_action_white_warning, activity.getString(R.string.title_warning), activity.getString(R.string.message_caution_build_author_not_defined),
                activity.getString(R.string.message_do_not_display_this_message_anymore),
                new String[]{activity.getString(R.string.action_continue), activity.getString(R.string.action_edit_profile)},
                new CompletionListener<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        analytics.logUserChoice(activity.getClass().getSimpleName(), "build_no_author", which);

                        // As in the share variant, only the positive button reaches the callback.
                        if (which != DialogInterface.BUTTON_POSITIVE)
                            OnBoardingManager.getInstance().start(activity, "home", "edit_author_profile", true);
                        else {
                            if (callback != null)
                                callback.onComplete(which);
                        }
                    }
                });
        if (dialog != null) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    analytics.logUserChoice(activity.getClass().getSimpleName(), "build_no_author", 4);

                }
            });
            return true;
        }
        analytics.logUserChoice(activity.getClass().getSimpleName(), "build_no_author", 5);
        return false;
    }

    /**
     * Chooses one author view in order of precedence: contributors first, then a single author,
     * otherwise the anonymous notice. mImageLoader must be non-null because its memory cache is
     * switched off before any branch.
     */
    public static void showAuthoringDialog(final FragmentActivity activity, ImageLoader mImageLoader, QPackage qPackage) {
        mImageLoader.setUseMemoryCache(false);
        // A package with both contributors and an author shows only the contribution dialog.
        QSummary summary = qPackage.getSummary();
        if (summary.getContributorCount() > 0)
            AuthorContributionDialog.show(activity, mImageLoader, qPackage);
        else if (summary.getAuthor() != null)
            AuthorDialog.show(activity, mImageLoader, qPackage);
        else {
            showAnonymousAuthorDialog(activity);
        }
    }

    /**
     * Information-only dialog, used when a package has neither contributors nor an author.
     */
    public static void showAnonymousAuthorDialog(final FragmentActivity activity) {
        MessageDialog.show(activity, R.drawable.ic_action_white_person,
                activity.getString(R.string.txt_anonymous_author),
                activity.getString(R.string.message_author_undefined));
    }

    /**
     * Delegates to the overload that takes a message and a boolean flag, then broadcasts
     * "caution_edit_locked" on the "editor.signal" channel with the dialog and the package, so
     * other components can react to the lock prompt.
     */
    public static Dialog showOwnerPasswordUnlockQpackageDialog(
            final FragmentActivity activity,
            final QPackage qPackage,
            final CompletionListener<Pair<String, Boolean>> listener) {

        final Dialog dialog = showOwnerPasswordUnlockQpackageDialog(activity, qPackage, activity.getString(R.string.message_dialog_edit_protected), true, listener);
        EventDispatcher.getInstance().dispatchEvent("editor.signal",
                null,
                "caution_edit_locked",
                dialog, qPackage);
        return dialog;
    }

    /**
     * Uses the standard edit-protection title and passes the given password string as the message
     * argument of the overload below.
     */
    public static Dialog showQpackageOwnerPasswordEditDialog(
            final FragmentActivity activity,
            final QPackage qPackage,
            final String password,
            final CompletionListener<Pair<String, Boolean>> listener) {
        return showQpackageOwnerPasswordEditDialog(activity, qPackage, activity.getString(R.string.title_dialog_edit_protected), password, listener);
    }

    /**
     * Asks for a new owner password and applies it to the package. The listener receives the typed
     * text and whether the lock succeeded.
     */
    public static Dialog showQpackageOwnerPasswordEditDialog(
            final FragmentActivity activity,
            final QPackage qPackage,
            String title,
            String message,
            final CompletionListener<Pair<String, Boolean>> listener) {

        // The display of the lock dialog is logged before it is built, regardless of what the user
        // then does.
        Analytics.getInstance(activity).logShowEditLock(qPackage);

        final Dialog dialog = InputDialog.create(R.drawable.ic_action_white_lock_closed, title, message,
                null, activity.getString(R.string.hint_enter_password), new String[]{activity.getString(R.string.action_lock), activity.getString(R.string.action_cancel)},
                new CompletionListener<String>() {
                    @Override
                    public void onComplete(String inputText) {
                        // Success stays false unless every step below completes, so cancelling out
                        // or a non-QcmFile package reports false.
                        boolean success = false;

                        // Only QcmFile packages can be re-locked; for any other QPackage the
                        // listener still gets the text with false.
                        if (qPackage instanceof QcmFile) {
                            QcmMaker qcmMaker = QcmMaker.getInstance();
                            try {
                                // The order matters: the current owner password is read, then the
                                // permission is changed from it to the new input, and only then is
                                // the provider updated. If setUpPermission throws, the stored
                                // password is left unchanged.
                                String ownerPassword = qcmMaker.getOwnerPasswordProvider().getPassword(qPackage);
                                Quasatro.setUpPermission(qPackage, ownerPassword, inputText, 0);
                                qcmMaker.getOwnerPasswordProvider().put(qPackage, inputText);
                                success = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        // The listener is called on success and failure alike; callers must check
                        // the Boolean rather than assume the lock was applied.
                        if (listener != null) listener.onComplete(new Pair<>(inputText, success));
                    }
                });

        // Hides the header while the keyboard is up, and the two calls below stop the input from
        // grabbing focus and opening the keyboard as soon as the dialog shows.
        dialog.setHideHeaderOnKeyboardShownEnable(true);
        dialog.setInputAutoRequestFocus(false);
        dialog.setInputAutoRequestKeyboard(false);
        // Buttons and the edit text exist only once the dialog is shown, so the empty-input guard
        // is wired in the show listener.
        dialog.show(activity, "unlock_password_dialog", new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterf) {
                EditText editText = dialog.getInputEditText();
                final Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                if (positiveButton != null) {
                    // The lock button starts disabled, so an empty password can never be
                    // submitted.
                    positiveButton.setEnabled(false);

                    if (editText != null) {
                        editText.addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Re-evaluated on every edit: typing "a" enables the button, and
                                // deleting it back to "" disables it again.
                                if (positiveButton != null)
                                    positiveButton.setEnabled(s != null && s.length() > 0);
                            }

                            @Override
                            public void afterTextChanged(Editable s) {

                            }
                        });
                    }
                }
            }
        });
        return dialog;
    }

    /**
     * Wraps the base factory's open-protection dialog. When the password is accepted (second is
     * true), it stores the password in the user password provider so the package can be opened
     * again without asking.
     */
    public static Dialog showOpenProtectionQpackageDialog(
            final FragmentActivity context,
            final QPackage qPackage,
            final CompletionListener<Pair<String, Boolean>> callback) {
        Dialog dialog = com.android.qmaker.core.uis.dialogs.DialogFactory.showOpenProtectionQpackageDialog(context, qPackage, new CompletionListener<Pair<String, Boolean>>() {
            @Override
            public void onComplete(Pair<String, Boolean> value) {
                // A storage failure is only reported by a toast; the callback still receives the
                // original pair unchanged.
                if (value.second) {
                    try {
                        QcmMaker.getInstance().getUserPasswordProvider().put(qPackage, value.first);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(context, R.string.message_something_gone_wrong, Toast.LENGTH_SHORT).show();
                    }
                }
                if (callback != null) callback.onComplete(value);
            }
        });

        // Broadcasts "caution_edit_encrypted" with the dialog and the package, mirroring the
        // locked-edit signal sent by the owner-password dialog.
        EventDispatcher.getInstance().dispatchEvent("editor.signal",
                null,
                "caution_edit_encrypted",
                dialog, qPackage);
        return dialog;
    }

    /**
     * The message joins two resource texts with a blank line between them; there are no buttons
     * with actions.
     */
    public static Dialog showInfoAboutSimilarQcmFileDialog(FragmentActivity activity) {
        return MessageDialog.show(activity, R.drawable.ic_action_white_info_out_line,
                activity.getString(R.string.title_info_about_similar_qcmfile),
                activity.getString(R.string.message_info_about_similar_qcmfile) + "\n\n" + activity.getString(R.string.txt_qid_explanation)
        );
    }

    /**
     * @param lines    contenant dans se sequence
     *                 0:icone - 	1:title - 	2:message - 	3:button0 label - 	4:button1 label - 	5:button2 label
     */
    public static Dialog showCommandMessage(FragmentActivity activity, String... lines) {
        // The varargs form passes the same positional array without a click listener.
        return showCommandMessage(activity, lines, null);
    }

    /**
     * @param l[0]     = icone
     * @param l[1]     = title
     * @param l[2]     = message
     * @param l[3]     = button0 label
     * @param l[4]     = button1 label
     * @param l[5]     = button2 label
     * @param l[6]     = positive button action uri
     * @param l[7]     = negative button action uri
     * @param l[8]     = neutral button action uri
     */
    public static Dialog showCommandMessage(final FragmentActivity activity, String[] l, final Dialog.EventClickListener listener) {
        // Each field is read only when the array is long enough, so short or null arrays yield
        // nulls. For example, {"R.drawable.x", "Title", "Body", "OK"} gives one button label and
        // no action URIs.
        Object icon = l != null && l.length > 0 ? l[0] : null;
        String title = l != null && l.length > 1 ? l[1] : null;
        String message = l != null && l.length > 2 ? l[2] : null;
        String button0 = l != null && l.length > 3 ? l[3] : null;
        String button1 = l != null && l.length > 4 ? l[4] : null;
        String button2 = l != null && l.length > 5 ? l[5] : null;
        final String positiveButtonActionUri = l != null && l.length > 6 ? l[6] : null;
        final String negativeButtonActionUri = l != null && l.length > 7 ? l[7] : null;
        final String neutralButtonActionUri = l != null && l.length > 8 ? l[8] : null;

        // Only strings shaped like a resource reference are resolved, for example
        // "R.drawable.ic_action_white_home" or "com.solrozo.qcm.R.drawable.ic_action_white_home". If
        // the lookup returns 0, the icon stays the raw string.
        if (icon != null && (String.valueOf(icon).matches("(.+\\.)?R.drawable\\..+"))) {
            // getResourceId is given the whole string, including any package prefix matched by the
            // pattern.
            int resId = ToolKit.getResourceId(activity, (String) icon);
            if (resId != 0) icon = resId;
        }

        // All three labels are always passed, possibly null; a four-element array leaves button1
        // and button2 null.
        return showMessage(activity, icon, title, message, new String[]{button0, button1, button2}, new Dialog.EventClickListener() {
            @Override
            public void onClick(Dialog dialog, int which) {
                // At most one URI is routed per click, the one matching the pressed button, and an
                // empty or missing URI means no routing.
                if (which == DialogInterface.BUTTON_POSITIVE && !android.text.TextUtils.isEmpty(positiveButtonActionUri)) {
                    QcmMaker.getUriRouter().route(activity, positiveButtonActionUri);
                } else if (which == DialogInterface.BUTTON_NEGATIVE && !android.text.TextUtils.isEmpty(negativeButtonActionUri))
                    QcmMaker.getUriRouter().route(activity, negativeButtonActionUri);
                else if (which == DialogInterface.BUTTON_NEUTRAL && !android.text.TextUtils.isEmpty(neutralButtonActionUri))
                    QcmMaker.getUriRouter().route(activity, neutralButtonActionUri);
                // The caller's listener is notified after any routing, whether or not a URI was
                // routed.
                if (listener != null) listener.onClick(dialog, which);
            }
        }).setCancelableOnTouchOutSide(false);
    }
}
