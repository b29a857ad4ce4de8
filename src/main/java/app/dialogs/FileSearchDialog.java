/*
 * A deprecated name-entry dialog that opens a project file by name. onCreate sets the title, hint
 * and button labels. onDialogReady hides the confirm button and registers the dialog as its own
 * text watcher. Each edit then shows or hides that button and a warning, depending on whether the
 * trimmed, lower-cased name exists in the app directory engine. Confirming reads the project
 * through the engine, reports the outcome to the listener and shows a toast.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.core.QuasatroApp;
import app.resid.ColorIds;
import app.resid.LayoutIds;
import resid.ResourceIds;
import app.util2.StringUtils2;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.io.QcmFile;

@Deprecated
public class FileSearchDialog extends BaseIconDialog implements TextWatcher {
    /**
     * The trimmed name goes through StringUtils2.capitalize before it is resolved, while
     * afterTextChanged checks the lower-cased form. The toast shows the opening text on success
     * and the failure text otherwise.
     */
    private void openFile(String fileTitle) {
        String title = StringUtils2.capitalize(fileTitle.trim());
        String message = getString(ResourceIds.opening) + "...";

        try {
            QcmFile qcmFile = QuasatroApp.getAppDirEngine().readProject(QuasatroApp.getAppDirEngine().resolveUri(title));
            // The listener is optional; without one the project is still read and only the toast
            // reports the result.
            if (listener != null) {
                listener.onPackageReady(qcmFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                // Exceptions from either resolveUri or readProject land here, and the listener
                // receives a null second argument.
                listener.onPackageFailed(title, null, e);
            }
            message = String.format(getString(ResourceIds.openFailed), title);

        }

        // Shown on both paths, after the listener has already been called.
        ToastHelper.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Sets the listener before showDialog so it is in place once the dialog is shown, then returns
     * the dialog that is already showing.
     */
    public static FileSearchDialog newInstance(FragmentActivity activity, BaseIconDialog.PackageListener listener) {
        FileSearchDialog dialog = new FileSearchDialog();
        dialog.listener = listener;
        dialog.setIconResource(LayoutIds.fileDialogIcon);
        dialog.setInputVisible(true);
        dialog.showDialog(activity, "QDialog");
        return dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // A null or blank input falls through to the code below, which hides both the warning and
        // the confirm button.
        if (editable != null) {
            String text = String.valueOf(editable).trim();
            if (text.length() > 0) {
                // an existing name hides the positive button and shows a warning
                if (QuasatroApp.getAppDirEngine().exists(text.toLowerCase())) {
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
                    setMessage(getString(ResourceIds.alreadyExists));
                    getMessageView().setVisibility(View.VISIBLE);
                } else {
                    getMessageView().setVisibility(View.GONE);
                    getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
                }
                return;
            }
        }
        getMessageView().setVisibility(View.GONE);
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
    }

    @Override
    protected void onButtonClicked(DialogInterface dialog, int id) {
        // The base handling runs first; only the positive button then calls openFile with the
        // current input.
        super.onButtonClicked(dialog, id);

        if (id == DialogInterface.BUTTON_POSITIVE) {
            openFile(getInputText());
        }
    }

    @Override
    protected void onDialogReady(View dialogView) {
        super.onDialogReady(dialogView);
        // Starts hidden, so confirm cannot be pressed before an edit makes the button visible.
        getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.GONE);
        getInputView().addTextChangedListener(this);
        getMessageView().setTextColor(getActivity().getResources().getColor(ColorIds.messageText));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception from a resource lookup or a setter is printed and ignored, and the setters
        // after it do not run.
        try {
            setTitle3(getString(ResourceIds.fileNameTitle));
            setInputHint(getString(ResourceIds.fileNameHint) + "...");
            setPositiveText(getString(ResourceIds.actionConfirm));
            setNegativeText(getString(ResourceIds.actionCancel));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
