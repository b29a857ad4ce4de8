package app.dialog;

import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.quasatro.core.interfaces.Callback;

/**
 * Edits a free text (several lines). The positive button hands the text to the callback.
 */
public class TextEditorDialog extends MessageDialog {

    Callback callback;

    public static TextEditorDialog show(FragmentActivity activity, String title, String hint, String text, String positive, Callback callback) {
        TextEditorDialog dialog = new TextEditorDialog();
        dialog.callback = callback;
        dialog.setIconVisible(false);
        dialog.setTitle3(title);
        dialog.setInputVisible(true);
        dialog.setInputHint(hint);
        dialog.setInputText(text);
        dialog.setButtonTexts(positive, activity.getString(android.R.string.cancel));
        dialog.showSafely(activity, "text_editor");
        return dialog;
    }

    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        if (getInputView() != null) {
            getInputView().setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            getInputView().setMinLines(3);
        }
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (callback != null && which == DialogInterface.BUTTON_POSITIVE)
            callback.onComplete(getInputText());
    }
}
