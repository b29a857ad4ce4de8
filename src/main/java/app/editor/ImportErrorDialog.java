/*
 * Builds and shows a message dialog that reports a failed import, with the text input hidden and
 * two buttons, and passes the button result back to the caller. The factory sets the icon, title,
 * message and button texts, stores the callback and shows the dialog under the tag "QDialog". When
 * the positive button is clicked, the click handler publishes an editor signal and opens the
 * reader. It then passes the button code to the stored callback.
 */
package app.editor;

import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import app.events2.EventBus;

import app.res.CommonStringRes;
import app.res.StringIds;

import app.callback.Callback2;

public class ImportErrorDialog extends MessageDialog {
    Callback2 completionCallback;

    public static ImportErrorDialog createErrorDialog(FragmentActivity context, Throwable e, Uri source, Callback2 completionCallback) {
        // Without an activity no dialog is built or shown, so callers must handle a null result.
        if (context == null) return null;
        ImportErrorDialog dialog = new ImportErrorDialog();
        dialog.completionCallback = completionCallback;
        dialog.iconResource = CommonStringRes.s;
        dialog.setInputVisible(false);
        dialog.setTitle3(context.getString(StringIds.import_address_has_failed_to_load));
        dialog.setMessage(context.getString(StringIds.q_m_sitex_with_limited_support));
        dialog.setPositiveText(context.getString(StringIds.reader_ai_question_action));
        dialog.setNegativeText(context.getString(StringIds.action_set_default));
        dialog.showSafely(context, "QDialog");
        return dialog;
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EventBus.getInstance().publish("editor.signal", "QDialog", "q_and_a_import_show_qxt_doc", "when_extract");
            QnaImportDialog.openReader(getActivity());
        }
        // The callback gets the code of whichever button was clicked, and for the positive button
        // it runs after the reader has been opened.
        if (completionCallback != null)
            completionCallback.onComplete(which);
    }
}
