package com.android.quasatro.survey.core.utils.displayers;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.quasatro.core.utils.PayLoad;

/**
 * Shows the publication in dialogs: progress, then the dialog preparePublishCompletedDialog builds.
 */
public class DialogUIDisplayer extends AbstractUIDisplayer {

    protected AlertDialog.Builder preparePublishCompletedDialog(Activity activity, PayLoad payLoad) {
        return super.createDialogBuilder(activity, payLoad);
    }

    @Override
    protected final AlertDialog.Builder createDialogBuilder(Activity activity, PayLoad data) {
        return preparePublishCompletedDialog(activity, data);
    }
}
