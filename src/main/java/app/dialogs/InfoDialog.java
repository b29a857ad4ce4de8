/*
 * Builds and shows a message dialog with an icon, title, message, optional extra text and up to
 * three buttons, and reports the pressed button to a callback. Every static factory ends in the
 * seven-argument create, which builds the dialog, calls showSafely and then sets the title,
 * message and button texts. buildFileErrorDialog turns a file load failure into such a dialog; its
 * positive button can launch an editor for the file before the caller's callback runs. The extra
 * text is kept in a field and written to its view again in onDialogShown, because the view may not
 * exist when the text is first set.
 */
package app.dialogs;

import app.dialog.MessageDialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.callback.Callback2;
import app.resid.DrawableIds;
import app.resid.LayoutIds;
import app.resid.StringIds;
import app.resid.ViewIds;
import app.util.QcmValidator;
import app.util2.NumericUtils;
import app.util2.StringUtils;
import app.util2.StringUtils2;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

public class InfoDialog extends MessageDialog {

    public static InfoDialog createForError(final FragmentActivity activity, final int icon, String title, final QcmFile file, Throwable t, final boolean showEditor){
        // Same as buildFileErrorDialog with no follow-up callback.
        return buildFileErrorDialog(activity, icon, title, file, t, showEditor, null);
    }

    public static InfoDialog buildFileErrorDialog(final FragmentActivity activity, final int icon, String title, final QcmFile file, Throwable t, final boolean showEditor, final Callback2 callback){
        String message = String.format(activity.getString(StringIds.message_file_error), StringUtils.replaceNewlines(file.getTitle()));
        final boolean missingQuestionnaire;
        String extraInfo;
        if (t instanceof QcmValidator.ValidationException){
            QcmValidator.ValidationException e = (QcmValidator.ValidationException) t;
            // The plural text is used only when there are two or more issues; its format receives
            // the count, the title and the count again.
            message = e.getIssueCount() > 1 ? String.format(activity.getString(StringIds.message_file_errors), e.getIssueCount(), StringUtils.replaceNewlines(file.getTitle()), e.getIssueCount()) : message;
            extraInfo = e.describeIssues(activity);
            // True when no issue is a PackageIssue, or when the first issue is a
            // MissingQuestionnaireIssue; a list whose first entry is another PackageIssue gives
            // false.
            missingQuestionnaire = !e.hasIssueOfType(QcmValidator.PackageIssue.class) || (e.getIssue(0) != null &&  e.getIssue(0) instanceof QcmValidator.MissingQuestionnaireIssue);
        }else{
            // Any other failure names the file as unreadable and never offers the fix route.
            extraInfo = String.format(activity.getString(StringIds.message_file_unreadable), StringUtils.replaceNewlines(file.getName()));
            missingQuestionnaire = false;
        }

        // With showEditor false and no missing questionnaire, only Close is shown; otherwise Fix
        // is the positive button and Ignore the negative one.
        String[] labels = !showEditor && !missingQuestionnaire ? new String[]{activity.getString(StringIds.button_close)}
                : new String[]{activity.getString(StringIds.button_fix), activity.getString(StringIds.button_ignore)};

        return create(activity, icon,
                title,
                message, extraInfo, labels, new Callback2<Integer>() {
                    @Override
                    public void onComplete(Integer which) {
                        // Close is also the positive button, but with both flags false this test
                        // fails, so pressing it only reaches the callback.
                        if(which == DialogInterface.BUTTON_POSITIVE && (showEditor || missingQuestionnaire)){
                            EditorBuilder builder = QcmMaker.getInstance2().createEditorBuilder()
                                    .setPackageFile(file);


                            // A missing questionnaire launches the builder with its defaults; any
                            // other case opens ProjectViewerActivity with checkup_enable set.
                            if(!missingQuestionnaire){
                                // Open editor in checkup mode
                                Bundle extras = new Bundle();
                                extras.putBoolean("checkup_enable", true);
                                builder.setExtras(extras).setEditorClass(ProjectViewerActivity.class);
                            }

                            builder.launch(activity);
                        }

                        // The caller's callback runs for every button, after any editor launch.
                        if(callback != null)
                            callback.onComplete(which);
                    }
                });
    }


    /**
     * No extra text.
     */
    public static InfoDialog create(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback2<Integer> callback) {
        return create(activity, icon, title, message, "", buttons, callback);
    }

    public static InfoDialog create(FragmentActivity activity, String title, String message, String[] buttons, Callback2<Integer> callback) {
        return create(activity, null, title, message, "", buttons, callback);
    }

    public static InfoDialog show(FragmentActivity activity, Object icon, String title, String message, String extraInfo, String[] buttons, Callback2<Integer> callback) {
        return create(activity, icon, title, message, extraInfo, buttons, callback);
    }

    /**
     * No extra text; a single OK button.
     */
    public static InfoDialog show(FragmentActivity activity, Object icon, String title, String message) {
        return create(activity, icon, title, message, "", new String[]{activity.getString(android.R.string.ok)}, null);
    }

    public static InfoDialog show(FragmentActivity activity, Object icon, String title, String message, String[] buttons, Callback2<Integer> callback) {
        return create(activity, icon, title, message, "", buttons, callback);
    }

    public static InfoDialog showWithCallback(FragmentActivity activity, Object icon, String title, String message, Callback2<Integer> callback) {
        return create(activity, icon, title, message, "", new String[]{activity.getString(android.R.string.ok)}, callback);
    }

    /**
     * An icon of null selects the default drawable; an icon whose text is an integer, such as 42
     * or "42", is used as a resource id; any other value is shown as icon text.
     */
    public static InfoDialog create(FragmentActivity activity, Object icon, String title, String message, String extraInfo, String[] buttons, Callback2<Integer> callback){
         InfoDialog dialog = new InfoDialog();
         dialog.callback = callback;

         if(icon == null){
             dialog.setIconResource(DrawableIds.icon_default);
         }else if(NumericUtils.isInteger(icon.toString())){
             dialog.setIconResource(StringUtils2.toInt(icon));
         }else{
             dialog.setIconText(StringUtils2.toStringOrEmpty(icon));
         }

         dialog.setLayoutResId(LayoutIds.dialog_info);
         dialog.setExtraMessage(extraInfo);
         dialog.setInputVisible(false);
         dialog
                 .showSafely(activity, "QDialog");
         dialog.setTitle3(title);

         dialog.setMessage(message);

        // Entries fill the positive, negative and neutral buttons in that order; entries past the
        // third are ignored, and a null or empty array sets no button text.
        if(buttons != null){
            if(buttons.length > 0){
                dialog.setPositiveText(buttons[0]);
            }

            if(buttons.length > 1){
                dialog.setNegativeText(buttons[1]);
            }

            if(buttons.length > 2){
                dialog.setNeutralText(buttons[2]);
            }
        }

         return dialog;

    }


    /**
     * Holds the extra text passed to setExtraMessage, not the main message.
     */
    String message;

    @Override
    protected void onDialogReady(View dialogView) {
        // The overloads without extra text pass "", so dismissal happens only when a caller passes
        // a null extraInfo to create directly.
        if(message == null){
            dismiss();
        }
    }

    Callback2 callback;

    public TextView getExtraMessageView() {
        return (TextView) getDialogView().findViewById(ViewIds.extra_message);
    }

    public void setExtraMessage(String message) {
        this.message = message;
        // Before the view exists, the text is only stored; onDialogShown applies it later.
        if(getDialogView() != null){
            if(getExtraMessageView() != null){
                getExtraMessageView().setText(message);
            }
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialogInterface, int choice) {
        super.onButtonClicked(dialogInterface, choice);
        // The callback receives the DialogInterface button constant, for example BUTTON_POSITIVE.
        if(callback != null)
            callback.onComplete(choice);
    }

    @Override
    protected void onDialogShown(View mainView) {
        super.onDialogShown(mainView);
        setExtraMessage(message);
    }
}
