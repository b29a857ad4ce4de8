package app.survey;

import com.google.firebase.database.DataSnapshot;

import L4.a_2;
import L4.h_2;

class ErrorListener implements h_2
{
    final CompletionListener completionListener;

    ErrorListener(CompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void a(a_2 error)
    {
        // Failures become a survey Error tied to the form.
        completionListener.remotePushTask.notifyError(completionListener.remotePushTask.buildError(completionListener.form, error));
    }

    @Override
    public void b(DataSnapshot snapshot)
    {
        // A missing or empty snapshot still succeeds, with a null bundle.
        completionListener.remotePushTask.notifySuccess(completionListener.remotePushTask.toBundle(snapshot));
    }
}
