/*
 * Asks for confirmation before saving a project. A positive click saves through the app directory
 * engine and passes true or false to the callback. The method then shows a toast with either the
 * success message or an error message that includes the project name.
 */
package app.dialogs;

import app.callbacks.BooleanCallback;
import app.dialog.MessageDialog;
import app.resid.LayoutIds;
import app.resid.ResourceIds;
import app.core.QuasatroApp;
import app.util2.StringUtils;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.core.io.QProject;

/**
 * Dialog to save a project
 *
 */
@Deprecated
public class ProjectSaveDialog extends MessageDialog {
    /**
     * Must be set before onCreate runs, because the message reads its name; if building that text
     * throws, the dialog is dismissed.
     */
    QProject project;
    /**
     * Receives true when save returns without throwing and false otherwise; it runs before the
     * toast appears.
     */
    BooleanCallback callback;


    private void saveProject() {
        String message = getString(ResourceIds.saveSuccessMessage);
        boolean succes;

        try {
            QuasatroApp.getAppDirEngine().save(project);
            succes = true;
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the success text is replaced by the error text formatted with the project
            // name.
            message = String.format(getString(ResourceIds.saveErrorMessage), project.getName());
            succes = false;
        }

        if (callback != null)
            callback.onComplete(succes);

        ToastHelper.makeToast(getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * The project and callback are assigned before showSafely, so onCreate can read the project
     * name.
     */
    public static ProjectSaveDialog newInstance(FragmentActivity activity, QProject project, BooleanCallback callback) {
        ProjectSaveDialog dialog = new ProjectSaveDialog();
        dialog.callback = callback;
        dialog.setInputVisible(false);
        dialog.setIconResource(LayoutIds.confirmIcon);
        dialog.project = project;

        dialog.showSafely(activity, "QDialog");
        return dialog;
    }

    /**
     * Saving happens only for the positive button; other buttons just close through the base
     * class.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        super.onButtonClicked(dialog, which);
        if (which == DialogInterface.BUTTON_POSITIVE)
            saveProject();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setTitle3(getString(ResourceIds.saveDialogTitle));
            setMessage(String.format(getString(ResourceIds.saveDialogMessage), StringUtils.replaceNewlines(project.getName())));
            setPositiveText(getString(ResourceIds.confirmPositiveText));
            setNegativeText(getString(ResourceIds.negativeText));
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
        }
    }

}
