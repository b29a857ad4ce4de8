/*
 * Background task that reads the questionnaire named by the activity's intent, storing it in the
 * activity's questionnaire field as well as returning it as the task result.
 */
package com.android.quasatro.creator.activities;

import background.BackgroundTask;

import tasks.Task;

import android.util.Log;

import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QException;

class QuestionnaireReader extends BackgroundTask {
    final EditorActivity activity;

    QuestionnaireReader(EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    protected Questionnaire doInBackground(Task.TaskContext ctx) throws QException {
        Log.d("EditorActivity", "initializeEditingQuestionnaire:readQuestionnaireFromIntentDataPromiseGetter reading from intent-data");
        return activity.questionnaire = activity.readQuestionnaire();
    }
}
