/*
 * Base dialog that validates a package and reports the outcome in place. onDialogShown hides the
 * positive button, then either starts a worker thread that runs QcmValidator.checkPackage or goes
 * straight to showLoaded. Both result paths post to the handler, which updates the progress bar,
 * message and buttons and then calls the onLoaded or onLoadFailed hook. setFile must be called
 * before the dialog is shown, since every path reads file.
 */
package app.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.dialog.MessageDialog;
import app.resid.ResourceIds;
import app.resid.StringIds;
import app.util.QcmValidator;
import app.util2.StringUtils;

import com.android.quasatro.core.app.editor.EditorBuilder;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.quasatro.core.io.QcmFile;

import app.callbacks.BooleanCallback;

abstract class LoadingDialog extends MessageDialog {
    QcmFile file;

    BooleanCallback controller;

    /**
     * Bound to the Looper of the thread that creates the dialog, so updates posted from the worker
     * thread touch views on that thread.
     */
    Handler handler = new Handler();

    boolean useThread = true;

    /**
     * Validation failures describe their own issues; any other error falls back to a generic
     * detail text naming the package title, with newlines replaced.
     */
    private String errorMessage(QcmFile pkg, Throwable e) {
        if (e instanceof QcmValidator.ValidationException) {
            return ((QcmValidator.ValidationException) e)
                    .describeIssues(getActivity());
        } else {
            return String.format(getString(ResourceIds.messageLoadErrorDetail),
                    StringUtils.replaceNewlines(pkg.getTitle()));
        }
    }

    /**
     * Reuses the positive button as a checkup button that sends BUTTON_NEUTRAL, so onButtonClicked
     * opens the project viewer. A failure while updating the views dismisses the dialog.
     */
    private void showError(final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getProgressBar().setVisibility(View.GONE);
                    String msg = String.format(getString(ResourceIds.messageLoadFailed),
                            StringUtils.replaceNewlines(file.getTitle()));
                    setMessage(msg);

                    String errorMessage = errorMessage(file, error);

                    if (!StringUtils.isEmpty(errorMessage)) {
                        getErrorView().setText(errorMessage);
                        getErrorView().setVisibility(View.VISIBLE);
                    }

                    Button positiveButton = getPositiveButton();
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(ResourceIds.actionCheckup);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onButtonClicked(getDialog(), DialogInterface.BUTTON_NEUTRAL);
                        }
                    });
                    onLoadFailed(file, error);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }
            }
        });

    }

    /**
     * Any exception here, including one thrown by the onLoaded hook, dismisses the dialog.
     */
    private void showLoaded() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    setMessage(String.format(getString(ResourceIds.messageLoaded),
                            StringUtils.replaceNewlines(file.getTitle())));

                    getPositiveButton().setVisibility(View.VISIBLE);
                    getProgressBar().setVisibility(View.GONE);
                    onLoaded(file);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }

            }
        });
    }

    public Button getPositiveButton() {
        return getButton(DialogInterface.BUTTON_POSITIVE);
    }

    public ProgressBar getProgressBar() {
        return getDialogView().findViewById(StringIds.progressBar);
    }

    public TextView getErrorView() {
        return getDialogView().findViewById(StringIds.errorView);
    }

    protected abstract void onLoadFailed(QcmFile pkg, Throwable error);

    protected void onLoaded(QcmFile pkg) {

    }

    /**
     * Returns the thread after starting it. The thread only validates and hands every view update
     * to the handler.
     */
    protected Thread startLoadThread() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    QcmValidator.checkPackage(file);

                    showLoaded();
                } catch (Exception e) {
                    showError(e);
                }
            }
        };
        thread.start();
        return thread;
    }

    public void setUseThread(boolean useThread) {
        this.useThread = useThread;
    }

    public void setFile(QcmFile file) {
        this.file = file;
    }

    /**
     * Only BUTTON_NEUTRAL is handled here: it opens ProjectViewerActivity with the checkup_enable
     * extra set and closes this dialog. BUTTON_POSITIVE from the button wired in onDialogShown is
     * left to subclasses.
     */
    @Override
    protected void onButtonClicked(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Open the project viewer with the checkup enabled
            EditorBuilder builder = QcmMaker.getInstance2().createEditorBuilder()
                    .setPackageFile(file);
            Bundle bundle = new Bundle();
            bundle.putBoolean("checkup_enable", true);
            builder.setExtras(bundle)
                    .setEditorClass(ProjectViewerActivity.class)
                    .launch(getActivity());
            dismiss();
        }
    }

    @Override
    protected void onDialogShown(View dialogView) {
        View positiveButton = getPositiveButton();
        positiveButton.setVisibility(View.GONE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onButtonClicked(getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });


        // With useThread false the package is not validated and the dialog reports success
        // directly.
        if (useThread)
            startLoadThread();
        else
            showLoaded();
    }
}
