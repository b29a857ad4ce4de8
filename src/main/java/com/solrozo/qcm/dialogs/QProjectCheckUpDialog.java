/*
 * Validates a project for building and shows the result in a dialog. When shown, it hides the
 * positive button and, unless automatic checkup is turned off, runs BuildTools.checkup on a new
 * thread. The outcome is posted back through a Handler, which updates the message, progress bar
 * and positive button and then calls the onCheckUpSucceed or onCheckUpFailed hook for subclasses.
 * On failure the positive button becomes an edit action that goes through onEventButtonClicked as
 * BUTTON_NEUTRAL and opens the project viewer. setQProject must be called before the dialog is
 * shown, because both result paths read the project's title.
 */
package com.solrozo.qcm.dialogs;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.quasatro.core.interfaces.CompletionStateListener;
import com.android.qmaker.core.uis.dialogs.Dialog;
import com.android.qmaker.core.utils.BuildTools;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.ProjectViewerActivity;
import com.quasatro.core.io.QProject;

import istat.android.base.tools.TextUtils;

/**
 * Dialog that runs a build checkup on a project and reports its result.
 */
abstract class QProjectCheckUpDialog extends Dialog {
    public static final int REQUEST_CODE_BUILD_PACKAGE = 222;
    CompletionStateListener listener;
    QProject qProject;
    /**
     * Bound to the Looper of the thread that constructs the dialog, so results posted from the
     * checkup thread run on that thread rather than on the worker.
     */
    Handler handler = new Handler();
    /**
     * When false, onShow skips the checkup and goes straight to the success state.
     */
    boolean autoCheckupEnable = true;

    /**
     * Returns the thread already started. Any exception from the checkup, not only
     * checkup-specific ones, is reported through the failure path.
     */
    protected Thread proceedCheckUp() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    BuildTools.checkup(qProject);
                    notifyCheckupSucceed();
                } catch (Exception e) {
                    notifyCheckupFailed(e);
                }

            }
        };
        thread.start();
        return thread;
    }


    public QProjectCheckUpDialog() {
    }


    public void setQProject(QProject qProject) {
        this.qProject = qProject;
    }

    private void notifyCheckupSucceed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // If any of these updates throws, the error is printed and the dialog is
                    // dismissed rather than left half updated.
                    setMessage(String.format(
                            getString(R.string.message_project_ready_to_build),
                            TextUtils.linearized(qProject.getTitle())));
                    getPositiveButton().setVisibility(View.VISIBLE);
                    getProgressBar().setVisibility(View.GONE);
                    onCheckUpSucceed(qProject);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }

            }
        });
    }

    protected void onCheckUpSucceed(QProject qProject) {

    }


    @Override
    protected void onEventButtonClicked(DialogInterface di, int which) {
        // Only BUTTON_NEUTRAL is handled here. Any other value, including the BUTTON_POSITIVE that
        // onShow's listener sends, does nothing in this class.
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                ProjectViewerActivity.start(getActivity(), qProject, true);
                dismiss();
                break;

        }
    }

    private void notifyCheckupFailed(final Throwable error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getProgressBar().setVisibility(View.GONE);
                    String message = String.format(getString(R.string.message_validation_error_build_checkup), TextUtils.linearized(qProject.getTitle()));
                    setMessage(message);

                    // A blank message leaves the error view untouched.
                    String errorMessage = getCheckupErrorMessage(qProject, error);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        getTextViewError().setText(errorMessage);
                        getTextViewError().setVisibility(View.VISIBLE);
                    }

                    final Button positiveButton = getPositiveButton();
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setText(R.string.action_edit);
                    // Replacing the listener set in onShow turns the positive button into an edit
                    // action that opens the project viewer through the BUTTON_NEUTRAL case.
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onEventButtonClicked(getDialog(), DialogInterface.BUTTON_NEUTRAL);
                        }
                    });

                    onCheckUpFailed(qProject, error);
                } catch (Exception e) {
                    e.printStackTrace();
                    dismiss();
                }
            }
        });
    }

    protected void onCheckUpFailed(QProject project, Throwable error) {

    }

    /**
     * A CheckupException supplies its own text through the activity. Any other throwable gets a
     * generic message naming the project.
     */
    private String getCheckupErrorMessage(QProject project, final Throwable error) {
        if (error instanceof BuildTools.CheckupException) {
            return ((BuildTools.CheckupException) error).getMessage(getActivity());
        }
        return String.format(getString(R.string.message_unexpected_error_build_checkup), TextUtils.linearized(project.getTitle()));
    }


    public Button getPositiveButton() {
        return getDialog().getButton(DialogInterface.BUTTON_POSITIVE);
    }


    public ProgressBar getProgressBar() {
        return getDialogDecorView().findViewById(R.id.progressBar);
    }


    public TextView getTextViewError() {
        return getDialogDecorView().findViewById(R.id.textViewError);
    }

    @Override
    protected void onShow(View view) {
        Button positiveButton = getPositiveButton();
        positiveButton.setVisibility(View.GONE);
        // Clicks are routed to onEventButtonClicked, so subclasses decide what the positive button
        // does once the checkup succeeds.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onEventButtonClicked(getDialog(), DialogInterface.BUTTON_POSITIVE);
            }
        });

        if (autoCheckupEnable)
            proceedCheckUp();
        else
            notifyCheckupSucceed();
    }

    public void setAutoCheckupEnable(boolean autoCheckupEnable) {
        this.autoCheckupEnable = autoCheckupEnable;
    }
}
