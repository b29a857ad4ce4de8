package pushers;

import android.content.Context;

import app.survey.push.FirebasePusher;

/**
 * The application's cloud pusher: the Firebase pusher, which hands each order to the store that the
 * repository URI authority names (database, firestore, storage).
 */
public class CloudPusher extends FirebasePusher {
    public CloudPusher(Context context) {
        super(context);
    }
}
