/*
 * Routes a push order to a concrete pusher chosen by the authority of the repository URI. Each
 * call builds a new pusher with the stored context and returns that pusher's process.
 */
package app.survey.push;

import android.content.Context;
import android.net.Uri;

import com.quasatro.survey.core.entities.PushOrder;
import com.quasatro.survey.core.interfaces.PushProcess;
import com.quasatro.survey.core.interfaces.Pusher;

public class FirebasePusher implements Pusher{
    private final Context context;

    public FirebasePusher(Context context){
        this.context = context;
    }

    @Override
    public String getSupportedAccessType() {
        return "firebase";
    }

    @Override
    public PushProcess push(PushOrder order, Callback callback) {
        Uri uri = Uri.parse(order.getRepository().getUri());
        String path = uri.getAuthority();
        PushProcess process = null;
        // A URI without an authority, like an unknown one, returns null.
        switch (path == null ? "" : path){
            // The storage authority goes to NoOpPusher, so its result is null, just like an
            // unmatched authority.
            case "storage":
                process = new NoOpPusher(context).push(order, callback);
                break;
            case "firestore":
                process = new FirestorePusher(context).push(order, callback);
                break;
            case "database":
            case "db":
                process = new RealtimeDatabasePusher(context).push(order, callback);
                break;
        }
        return process;
    }
}
