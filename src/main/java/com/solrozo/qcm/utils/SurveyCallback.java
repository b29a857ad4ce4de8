/*
 * Continues a survey's agreement flow after the identity form is filled. It records in the player
 * settings that this survey's form was completed. Then it either asks for the survey form's
 * remaining empty fields in a non-cancelable dialog handled by FormCallback, or it merges any
 * survey form contents into the received bundle and resumes play directly.
 */
package com.solrozo.qcm.utils;

import app.callback.Callback2;

import app.resid.ResourceIds;
import app.survey.dialog.FormDialogs;
import app.util.ParcelableHolder;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;
import android.widget.Toast;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.survey.core.entities.Form;
import com.quasatro.survey.core.entities.Survey;

class SurveyCallback implements Callback2<com.quasatro.core.utils.Bundle> {

    final String surveyFormKey;
    final Form surveyForm;
    final Context context;
    final ParcelableHolder requiresAgreement;
    final Survey survey;
    final String configuratorName;
    final String playConfigConfigurator;
    final String password;

    SurveyCallback(String surveyFormKey, Form surveyForm, Context context, ParcelableHolder requiresAgreement, Survey survey, String configuratorName, String playConfigConfigurator, String password) {
        this.surveyFormKey = surveyFormKey;
        this.surveyForm = surveyForm;
        this.context = context;
        this.requiresAgreement = requiresAgreement;
        this.survey = survey;
        this.configuratorName = configuratorName;
        this.playConfigConfigurator = playConfigConfigurator;
        this.password = password;
    }

    @Override
    public void onComplete(com.quasatro.core.utils.Bundle bundle) {
        // The flag is written before any further dialog, so it stays false even if the survey form
        // dialog is not completed.
        PackagePlayer.settings().putBoolean(this.surveyFormKey, false);
        // When empty fields remain, this callback and the bundle go to FormCallback, which does
        // the merge and the resume later.
        if (this.surveyForm != null && this.surveyForm.hasEmptyFields()) {
            FormDialogs.createFormDialogNoCancel((FragmentActivity) this.context, this.surveyForm, (Boolean) this.requiresAgreement.getValueOfType(Boolean.class), new FormCallback(this, bundle));
        } else {
            ToastHelper.makeToastFromResource(this.context, ResourceIds.surveyFormSavedMessage, Toast.LENGTH_SHORT).show();
            // A null or empty survey form leaves the bundle as it was received.
            if (this.surveyForm != null && !this.surveyForm.isEmpty()) {
                bundle.putAll(this.surveyForm.getContentMap());
            }

            PackagePlayer.resumePlay(this.context, this.survey, this.configuratorName, this.playConfigConfigurator, this.password, bundle);
        }

    }
}
