/*
 * Final step of the two-form survey flow: once the survey form is completed, it merges that form's
 * contents into the bundle from the identity form, shows the saved toast and resumes play using
 * the parent callback's survey, names and password.
 */
package com.solrozo.qcm.utils;

import android.widget.Toast;
import app.callback.Callback2;

import app.resid.ResourceIds;

import com.android.quasatro.core.uis.views.ToastHelper;
import com.quasatro.survey.core.entities.Form;

class FormCallback implements Callback2<Form> {

    final SurveyCallback parent;
    final com.quasatro.core.utils.Bundle bundle;

    FormCallback(SurveyCallback parent, com.quasatro.core.utils.Bundle bundle) {
        this.parent = parent;
        this.bundle = bundle;

    }

    @Override
    public void onComplete(Form result) {
        bundle.putAll(result.getContentMap());
        ToastHelper.makeToastFromResource(parent.context, ResourceIds.surveyFormSavedMessage, Toast.LENGTH_SHORT).show();
        PackagePlayer.resumePlay(parent.context, parent.survey, parent.configuratorName, parent.playConfigConfigurator, parent.password, bundle);
    }
}
