/*
 * Shows a dialog that pairs a title and short message with a longer error text placed in its own
 * text view, and passes each button click to a caller-supplied listener as the button's event id.
 * The static show method sets the icon, layout and error text before showing the dialog, then sets
 * the title, message and up to three button labels afterwards. The error text is kept in a field
 * so onShow can apply it once the view exists, and onRefresh dismisses the dialog when that text
 * is null. The project helpers turn a build checkup failure into a message, a trace and buttons,
 * and send a positive click to an editor or a project viewer.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.interfaces.CompletionListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.BuildTools;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.TextUtils;
import istat.android.base.tools.ToolKits;

public class ErrorTraceDialog extends Dialog {

    /**
     * Holds the error text until the decor view exists. onRefresh also reads it, and a null value
     * there dismisses the dialog.
     */
    String errorMessage;
    CompletionListener<Integer> listener;


    /**
     * icon may be null, which uses the default error drawable. An integer-like value is used as a
     * resource id, and anything else is passed in its string form. buttons fill the positive,
     * negative and neutral slots in that order; extra entries are ignored, and a null array leaves
     * the default labels. For example, {"OK","Cancel"} sets only the positive and negative
     * buttons.
     */
    public static ErrorTraceDialog show(FragmentActivity activity, Object icon, String title, String message, String content, String[] buttons, CompletionListener<Integer> listener) {
        ErrorTraceDialog errorTraceDialog = new ErrorTraceDialog();
        errorTraceDialog.listener = listener;
        if (icon == null) {
            errorTraceDialog.setIcon(R.drawable.ic_action_white_error_outline);
        } else if (ToolKits.WordFormat.isInteger(icon.toString())) {
            errorTraceDialog.setIcon(ToolKits.Word.parseInt(icon));
        } else {
            errorTraceDialog.setIcon(ToolKits.Word.parseString(icon));
        }

        errorTraceDialog.setLayout(R.layout.layout_dialog_error_trace);
        errorTraceDialog.setErrorMessage(content);
        errorTraceDialog.setInputEnable(false);

        // Settings made before this call are stored until the view is built. The title, message
        // and button labels are applied after it.
        errorTraceDialog.show(activity, "QDialog");


        errorTraceDialog.setTitle(title);
        errorTraceDialog.setMessage(message);

        if (buttons != null) {
            if (buttons.length > 0) {
                errorTraceDialog.setPositiveButtonTitle(buttons[0]);
            }
            if (buttons.length > 1) {
                errorTraceDialog.setNegativeButtonTitle(buttons[1]);
            }
            if (buttons.length > 2) {
                errorTraceDialog.setNeutralButtonTitle(buttons[2]);
            }
        }


        return errorTraceDialog;
    }

    @Override
    protected void onEventButtonClicked(DialogInterface dialog, int eventId) {
        // The base handling runs first. The listener then receives the raw DialogInterface
        // constant, such as BUTTON_POSITIVE.
        super.onEventButtonClicked(dialog, eventId);
        if (listener != null)
            listener.onComplete(eventId);
    }

    @Override
    protected void onRefresh(View decorView) {
        if (this.errorMessage == null) {
            dismiss();
        }
    }

    @Override
    protected void onShow(View decorView) {
        super.onShow(decorView);
        setErrorMessage(errorMessage);
    }

    /**
     * The text is stored first so that onShow can apply it again later. The method returns early
     * while the dialog has no decor view yet.
     */
    public void setErrorMessage(String message) {
        this.errorMessage = message;
        if (getDialogDecorView() == null) return;

        if (getTextViewError() != null) {
            getTextViewError().setText(message);
        } else {
            getTextViewError().setVisibility(View.GONE);
        }
    }

    /**
     * Looks the view up again on every call. The decor view must already exist, because it is
     * dereferenced directly.
     */
    public TextView getTextViewError() {
        return getDialogDecorView().findViewById(R.id.textViewError);
    }


    /**
     * Same as the full overload, but with no extra listener.
     */
    public static ErrorTraceDialog showQProjectErrorDialog(
            final FragmentActivity activity,
            int icon,
            String title,
            final QProject qProject,
            Throwable exception,
            boolean editMode
    ) {
        return showQProjectErrorDialog(activity, icon, title, qProject, exception, editMode, null);
    }


    public static ErrorTraceDialog showQProjectErrorDialog(
            final FragmentActivity activity,
            int icon,
            String title,
            final QProject qProject,
            Throwable exception,
            final boolean editMode,
            final CompletionListener<Integer> listener
    ) {
        // The default message covers the single-error case. A CheckupException with more than one
        // inner error replaces it with the plural form; with 3 errors, for example, the count is
        // passed twice along with the linearized title.
        String message = String.format(activity.getString(R.string.message_validation_error_build_checkup), TextUtils.linearized(qProject.getTitle()));
        String stackTrace;
        boolean canEdit;
        if (exception instanceof BuildTools.CheckupException) {
            BuildTools.CheckupException checkupException = (BuildTools.CheckupException) exception;

            message = checkupException.getExceptionCount() > 1 ? String.format(activity.getString(R.string.plurals_message_validation_error_build_checkup), checkupException.getExceptionCount(), TextUtils.linearized(qProject.getTitle()), checkupException.getExceptionCount()) : message;
            stackTrace = checkupException.getMessage(activity);
            // Fixing is offered unless the checkup contains a QPackageValidationException. The
            // exception is when the first inner error is a QuestionnaireNotFoundException, which
            // still allows editing.
            canEdit = !checkupException.contains(BuildTools.QPackageValidationException.class) || (checkupException.getException(0) != null && checkupException.getException(0) instanceof BuildTools.QuestionnaireNotFoundException);
        } else {
            // Any other throwable gives a generic text built from the project name rather than its
            // title, and editing is not offered.
            stackTrace = String.format(activity.getString(R.string.message_unexpected_error_build_checkup), TextUtils.linearized(qProject.getName()));
            canEdit = false;
        }

        // A single OK button appears when neither edit mode nor fixing applies. Otherwise the
        // buttons are fix and abandon, so the positive button means fix.
        String[] buttons = (!editMode && !canEdit) ? new String[]{activity.getString(R.string.action_ok)} :
                new String[]{activity.getString(R.string.action_fix), activity.getString(R.string.action_abandon)};

        final boolean finalCanEdit = canEdit;
        return show(activity, icon, title, message, stackTrace, buttons, new CompletionListener<Integer>() {
            @Override
            public void onComplete(Integer eventId) {
                // A positive click opens the editor on the project when canEdit holds. When only
                // editMode holds, it opens ProjectViewerActivity with true instead. The caller's
                // listener is notified afterwards for every button.
                if (eventId == DialogInterface.BUTTON_POSITIVE && (editMode || finalCanEdit)) {
                    if (finalCanEdit) {
                        QcmMaker.getInstance().newEditorLauncher()
                                .setQPackage(qProject)
                                .start(activity);
                    } else ProjectViewerActivity.start(activity, qProject, true);
                }

                if (listener != null) listener.onComplete(eventId);
            }
        });
    }


}
