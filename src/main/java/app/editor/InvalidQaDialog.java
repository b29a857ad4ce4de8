/*
 * Shows a warning when parsed Q&A content has validation issues and lets the user import it
 * anyway. create builds the dialog from the validation exception: the issue count picks the title
 * and the plural message, and the issue description fills a separate text view. It then shows the
 * dialog and publishes an editor signal. A button click goes through completionListener to
 * handleConfirm. On the positive button, handleConfirm publishes a forced-import event, and the
 * accept listener runs only when that publish returns true. The issue text is kept in a field and
 * applied once the dialog view exists.
 */
package app.editor;

import app.dialog.MessageDialog;

import app.util.QcmValidator;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.res.CommonStringRes;
import app.res.LayoutIds;
import app.res.PluralIds;
import app.res.StringIds;
import app.res.ViewIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.android.quasatro.creator.entities.ImportResult;

import java.util.List;

import app.callback.Callback2;

import app.events2.EventBus;

import app.util2.StringUtils;

public class InvalidQaDialog extends MessageDialog {

    /**
     * Issue description as given to setIssuesText; onDialogShown reads it to show or hide the
     * issues view.
     */
    String message;
    /**
     * Set by create; receives the clicked button id from onButtonClicked and forwards it to
     * handleConfirm.
     */
    Callback2 completionListener;

    /**
     * Any button other than positive does nothing. On positive, a non-empty list is announced in a
     * toast (for example, 3 questions gives the "3" plural form), and then the forced-import event
     * runs.
     */
    private static void handleConfirm(List qcms,
                                      FragmentActivity activity,
                                      QcmValidator.ValidationException exception,
                                      Uri uri,
                                      Callback2 acceptListener,
                                      Integer confirmation) {
        if (confirmation == DialogInterface.BUTTON_POSITIVE) {
            if (qcms != null && !qcms.isEmpty()) {
                Resources resources = activity.getResources();
                ToastHelper.makeToast(activity, resources.getQuantityString(PluralIds.importedQuestions, qcms.size(), qcms.size()), Toast.LENGTH_LONG).show();
            }
            // The return value of publish gates the callback: when it is false, acceptListener is
            // not called.
            if (EventBus
                    .getInstance()
                    .publish("q_and_a_import_forced", new ImportResult(qcms), exception, "qxt", uri, acceptListener)) {
                if (acceptListener != null)
                    acceptListener.onComplete(qcms);
            }
        }
    }

    /**
     * A null exception means no issue text, a count of 0, the singular title and the zero plural
     * message.
     */
    static InvalidQaDialog create(FragmentActivity activity,
                           List qcms,
                           QcmValidator.ValidationException exception,
                           Uri uri,
                           Callback2 acceptListener){
        final InvalidQaDialog dialog = new InvalidQaDialog();
        dialog.setIcon(CommonStringRes.warningIcon);
        dialog.setLayoutResId(LayoutIds.invalidQaDialog);
        if(exception!=null)
            dialog.setIssuesText(exception.describeIssues(activity));
        dialog.setInputVisible(false);
        int issueCount = exception != null ? exception.getIssueCount() : 0;
        // Only counts above one take the plural title: 1 gives the singular, 2 gives the plural.
        dialog.setTitle3(activity.getString(issueCount> 1? StringIds.invalidQaTitlePlural: StringIds.invalidQaTitle));
        dialog.setMessage(activity.getResources().getQuantityString(PluralIds.validationIssues, issueCount, issueCount));
        dialog.setPositiveText(activity.getString(StringIds.importAnyway));
        dialog.setNegativeText(activity.getString(StringIds.cancel));
        // The lambda captures every argument, so the confirm handler later sees the same list, uri
        // and exception.
        dialog.completionListener = o -> handleConfirm(qcms, activity, exception, uri, acceptListener, (Integer) o);
        dialog.showSafely(activity, "QDialog");
        // The signal carries the dialog, list, exception and uri to subscribers.
        EventBus.getInstance().publish("editor.signal",null, "error_qxt_validation", dialog, qcms, exception, uri);
        return dialog;
    }

    public TextView getIssuesView(){
        // Dereferences getDialogView, so it must only be called after the dialog view is created.
        return (TextView) getDialogView().findViewById(ViewIds.issuesText);
    }

    /**
     * The value is stored first so it survives when the view does not exist yet; onDialogShown
     * applies it later.
     */
    public void setIssuesText(String message) {
        this.message = message;
        if(getDialogView()!=null && getIssuesView()!=null)
            getIssuesView().setText(message);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        // The base handling runs before the button id reaches completionListener.
        super.onButtonClicked(dialog, which);
        if(completionListener!=null)
            completionListener.onComplete(which);
    }

    @Override
    protected void onDialogReady(View dialogView) {
        final FragmentActivity activity = getActivity();
        // The message uses the title's color and is parsed as HTML.
        getMessageView().setTextColor(getTitleView().getCurrentTextColor());
        getMessageView().setText(Html.fromHtml(getMessage()));
        // Tapping the message always opens the format reader; the publish result is not checked
        // here.
        getMessageView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getInstance().publish("editor.signal", null, "q_and_a_import_show_qxt_doc", "when_invalid_qa");
                QnaImportDialog.openReader(activity);
            }
        });
    }

    @Override
    protected void onDialogShown(View view) {
        super.onDialogShown(view);
        // A null or empty message hides the issues view entirely instead of leaving a blank area.
        if(!StringUtils.isEmpty(message)) {
            getIssuesView().setVisibility(View.VISIBLE);
            getIssuesView().setText(message);
        }
        else
            getIssuesView().setVisibility(View.GONE);
    }
}
