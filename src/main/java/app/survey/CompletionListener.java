/*
 * Handles completion of the form write. A write error is reported through the push task's error
 * channel, while a successful write triggers a one-time read of the written reference, handed to
 * ErrorListener to report the stored data.
 */
package app.survey;

import com.google.firebase.database.DatabaseReference;
import com.quasatro.survey.core.entities.Form;

import com.google.firebase.database.DatabaseError;

class CompletionListener implements DatabaseReference.CompletionListener
{
    final SurveyAuthenticator.RemotePushTask remotePushTask;
    final Form form;
    final DatabaseReference ref;

    CompletionListener(SurveyAuthenticator.RemotePushTask remotePushTask, Form form, DatabaseReference ref)
    {
        this.remotePushTask = remotePushTask;
        this.form = form;
        this.ref = ref;
    }

    @Override
    public void onComplete(DatabaseError error, DatabaseReference ref)
    {
        if (error != null)
            remotePushTask.notifyError(remotePushTask.buildError(form, error));
        else
            this.ref.addListenerForSingleValueEvent(new ErrorListener(this));
    }
}
