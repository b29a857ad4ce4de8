package reminders;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Prepares, once the application has started, the notification channels that the app's services
 * post to (new files found by the file service, received messages), so that the channels exist
 * before the first notification.
 */
public final class NotificationScheduler {
    public static final String CHANNEL_SERVICE = "qcm_service";
    public static final String CHANNEL_MESSAGING = "firebase_mc_chanel";

    private NotificationScheduler() {
    }

    public static void schedule(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        if (manager.getNotificationChannel(CHANNEL_SERVICE) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_SERVICE, "New file detected", NotificationManager.IMPORTANCE_DEFAULT));
        if (manager.getNotificationChannel(CHANNEL_MESSAGING) == null)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGING, "Firebase Notification received", NotificationManager.IMPORTANCE_DEFAULT));
    }
}
