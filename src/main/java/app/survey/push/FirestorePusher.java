/*
 * Starts a push for an order through a FirestoreProcess. It returns that process when it was
 * launched, and null when proceed reports failure.
 */
package app.survey.push;

import android.content.Context;
import android.net.Uri;

import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.entities.Repository;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

public final  class FirestorePusher implements Pusher {
    Context context;

    public FirestorePusher(Context context){
        this.context = context;
    }

    @Override
    public String getSupportedAccessType() {
        return "firebasefirestore";
    }

    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        // A new process is built on each call, because each PushProcessBase instance carries its
        // own registered callbacks.
        PushProcessBase proc = new FirestoreProcess();
        if(proc.proceed(order, callback))
            return  proc;
        return null;
    }

    class FirestoreProcess extends PushProcessBase {
        @Override
        protected void execute(PushOrder order) {
            // This runs on the task executor, with the order that was passed to proceed.
            Repository repository = order.getRepository();
            Uri uri = Uri.parse(repository.getUri());
            String path = uri.getLastPathSegment();

        }
    }
}
