/*
 * Shows a loading dialog in its own activity while the static pendingTask runs, and finishes when
 * that task completes or an optional timeout passes. The "type" extra picks a translucent loader,
 * a splash dialog, or a progress box that can take a "message" extra. The "timeout" extra, in
 * milliseconds, schedules a finish on the Handler. onDestroy drops the task only when the activity
 * is really finishing, so an activity recreated after a configuration change still waits on the
 * same task.
 */
package com.solrozo.qcm.activities;

import promise.Promise;

import app.dialog.ProgressDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.DialogHelper;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import app.dialogs.QcmDialogs;

import app.resid.StringIds;

import java.io.Serializable;

public class LoadingActivity extends AppCompatActivity {

    public enum LoadingType {
        DIALOG_BOX_LOADER, TRANSLUCENT_LOADER, SPLASH
    }

    Handler handler = new Handler();
    static Promise pendingTask;

    static LoadingActivity instance;

    private void finishSafely() {
        if (!isFinishing())
            finish();
    }

    private void dismissAndFinish(DialogFragment dialog, Promise.Result r) {
        // Removes a pending timeout so it cannot fire after the task result has already ended the
        // activity. The dialog is dismissed only while it is still added.
        handler.removeCallbacksAndMessages(null);
        if (dialog.isAdded())
            dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LoadingActivity.instance = this;

        final DialogFragment dialog;

        Intent intent = getIntent();
        // The default of -1, and any value of 0 or less, means no timeout is scheduled.
        final long timeout = intent.getLongExtra("timeout", -1);
        Serializable type = intent.getSerializableExtra("type");

        if (timeout > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips finish when the activity is already finishing, for example because the
                    // task completed first.
                    finishSafely();
                }
            }, timeout);
        }


        // Enum constants keep their identity when they pass through an Intent, so == compares
        // correctly. A missing or unknown type ends up in the last branch, which finishes at once.
        if (type == LoadingType.TRANSLUCENT_LOADER) {
            dialog = DialogHelper.createLoadingDialog(this);
            ((MessageDialog) dialog).setDismissOnResume(true);
            ((MessageDialog) dialog).setLockOrientation(true);
            ((MessageDialog) dialog).setCanceledOnTouchOutside2(false);
            dialog.setCancelable(false);
        } else if (type == LoadingType.SPLASH) {

            dialog = QcmDialogs.createSplashDialog(this, null, timeout, pendingTask);
            ((MessageDialog) dialog).setDismissOnResume(true);
            ((MessageDialog) dialog).setLockOrientation(true);
            ((MessageDialog) dialog).setCanceledOnTouchOutside2(false);

            dialog.setCancelable(false);
        } else if (type == LoadingType.DIALOG_BOX_LOADER) {

            String message = intent.getStringExtra("message");

            dialog = ProgressDialogFragment.show(this, TextUtils.isEmpty(message) ? getString(StringIds.please_wait) : message);
            ((ProgressDialogFragment)dialog).setDismissOnResume(true);
            ((ProgressDialogFragment)dialog).setLockOrientation(true);
            ((ProgressDialogFragment)dialog).setCancelOnTouchOutside(false);
            dialog.setCancelable(false);
        } else {
            finish();
            return;
        }

        // The task's completion callback dismisses the dialog and finishes the activity, whatever
        // the result was.
        if (pendingTask != null)
            pendingTask.whenComplete(result -> dismissAndFinish(dialog, (Promise.Result) result));


    }

    @Override

    protected void onDestroy() {
        super.onDestroy();

        instance = null;
        // A finishing activity releases the task. A recreation keeps it, so the new instance
        // attaches to the same task.
        if (isFinishing())
            pendingTask = null;

    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
