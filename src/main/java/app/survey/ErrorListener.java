/*
 * Receives the single read made after a successful form write and finishes the push task. Read
 * data becomes a success result through toBundle, which gives null for an empty node, and a
 * cancelled read becomes an error built for the same form.
 */
package app.survey;

import com.google.firebase.database.DataSnapshot;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

class ErrorListener implements ValueEventListener
{
    final CompletionListener completionListener;

    ErrorListener(CompletionListener completionListener)
    {
        this.completionListener = completionListener;
    }

    @Override
    public void onCancelled(DatabaseError error)
    {
        completionListener.remotePushTask.notifyError(completionListener.remotePushTask.buildError(completionListener.form, error));
    }

    @Override
    public void onDataChange(DataSnapshot snapshot)
    {
        completionListener.remotePushTask.notifySuccess(completionListener.remotePushTask.toBundle(snapshot));
    }
}
