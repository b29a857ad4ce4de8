/*
 * Turns incoming Firebase Cloud Messaging notifications into local notifications that open the
 * splash screen. Static helpers pause Firebase In-App Messaging display, sharing one main-thread
 * Handler: each suppress call clears every pending callback before posting its own delayed
 * unsuppress, so the latest call wins. enableDelayWithCallbacks hooks impression and click
 * listeners, so showing or clicking an in-app message suppresses further messages for delayMillis
 * and schedules feedback. The static fields hold these listeners so later calls can replace them.
 */
package com.solrozo.qcm.workers;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import app.engine.FeedbackManager;
import app.events2.Arguments;
import app.events2.EventBus;
import app.resid.ColorIds;
import resid.DrawableIds;
import app.resid.ResourceIds;
import app.util2.StringUtils;

import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import com.google.firebase.inappmessaging.FirebaseInAppMessaging;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingClickListener;
import com.google.firebase.inappmessaging.FirebaseInAppMessagingImpressionListener;

import com.google.firebase.inappmessaging.model.Action;
import com.google.firebase.inappmessaging.model.InAppMessage;

public class MessagingService extends FirebaseMessagingService {

    static FirebaseInAppMessagingClickListener dataListener;
    static FirebaseInAppMessagingImpressionListener visibilityListener;
    static Application.ActivityLifecycleCallbacks lifecycleCallbacks;
    static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last delay passed to enableDelayWithCallbacks. The listeners read it when they
     * fire, so a value of zero or less turns them into no-ops without removing them.
     */
    static long delayMillis;

    @Override
    public void onCreate() {

        super.onCreate();

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        tryShowNotification(remoteMessage);
    }
    /**
     * Any exception while building or posting is swallowed and shows only as the false return,
     * which onMessageReceived ignores.
     */
    private boolean tryShowNotification(RemoteMessage remoteMessage) {

        try {

            showNotification(remoteMessage);
            return true;
        } catch (Exception ignored) { }

        return false;
    }

    private void showNotification(RemoteMessage remoteMessage) {

        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // Data-only messages carry no notification payload, so nothing is posted for them.
        if(notification == null) return;


        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent;

        Map<String, String> data = remoteMessage.getData();

        // Each data pair becomes a string extra, so the splash activity receives the message data
        // through its launch intent.
        for (Map.Entry<String, String> entry: data.entrySet()) {

            intent.putExtra(entry.getKey(), entry.getValue());
        }


        // With request code 0 and FLAG_UPDATE_CURRENT, every message reuses one PendingIntent
        // whose extras are replaced by the newest message. FLAG_ONE_SHOT lets that intent fire
        // only once.
        int reqId = 0;
        int flags = PendingIntent.FLAG_IMMUTABLE|PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_UPDATE_CURRENT;

        pendingIntent = PendingIntent.getActivity(this, reqId, intent, flags);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        String notificationBody, notificationTitle;

        if(StringUtils.isEmpty(notification.getTitle())) notificationTitle = getString(ResourceIds.notification_default_title);
        else notificationTitle = notification.getTitle();

        if(!StringUtils.isEmpty(notification.getBody()))notificationBody = notification.getBody();
        else notificationBody = getString(ResourceIds.notification_default_body);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "firebase_mc_chanel")
                .setSmallIcon(DrawableIds.ic_notification)

                .setContentText(notificationBody)
                .setContentTitle(notificationTitle)
                .setStyle((new NotificationCompat.BigTextStyle()).bigText(notificationBody))
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);
        notificationBuilder.setCategory("event");

        notificationBuilder.setColor(getResources().getColor(ColorIds.notification_color));

        NotificationManager notificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same channel id is created on every message and must match the id given to the
        // builder. Creating a channel whose id already exists keeps the user's settings for it.
        NotificationChannel channel = new NotificationChannel("firebase_mc_chanel", "Firebase Notification received", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(channel);
        notificationBuilder.setChannelId(channel.getId());

        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());

    }
    @Override
    public void onNewToken(String s) {

        Log.d("MessagingService", "Refreshed token");

    }

    public static boolean isSuppressed(){

        FirebaseInAppMessaging controller = FirebaseInAppMessaging.getInstance();
        // Reports messages as suppressed when no in-app messaging instance is available.
        return controller != null ? controller.areMessagesSuppressed() : true;

    }
    public static void enableDelay(int delayMillis){

        enableDelayWithCallbacks(delayMillis, null, null);
    }
    public static void enableDelayWithCallbacks(long delayMillis, Runnable onScheduled, Runnable onFinished){
        MessagingService.delayMillis = delayMillis;
        FirebaseInAppMessaging controller = FirebaseInAppMessaging.getInstance();


        // A positive delay installs the hooks; any other value only unregisters the resume hook
        // below.
        if(delayMillis > 0) {


            Runnable code = ()->suppressWithCallback(delayMillis, onFinished, onScheduled);

            // The impression listener is created only once, so it keeps the runnable, and with it
            // the delay and callbacks, from the first call that reached this branch. The click
            // listener below is replaced on every call.
            if(visibilityListener == null) {

                visibilityListener = i->runCallback(code, i);
                controller.addImpressionListener(visibilityListener);

            }

            if(dataListener != null) controller.removeClickListener(dataListener);

            dataListener = (i, a)->runCallbackWithState(code, i, a);
            controller.addClickListener(dataListener);

            // listeners are registered again each time an activity is resumed
            if(lifecycleCallbacks != null) QcmMaker.getInstance2().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            // Unregistering the previous callbacks first keeps a single resume hook registered
            // across repeated calls.
            QcmMaker.getInstance2().registerActivityLifecycleCallbacks(lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityStarted(Activity activity) {

                }

                @Override
                public void onActivityResumed(Activity activity) {

                    // Removing before adding keeps each listener registered exactly once after
                    // every resume.
                    controller.removeClickListener(dataListener);
                    controller.addClickListener(dataListener);
                    controller.removeImpressionListener(visibilityListener);
                    controller.addImpressionListener(visibilityListener);

                }

                @Override
                public void onActivityPaused(Activity activity) {

                }

                @Override
                public void onActivityStopped(Activity activity) {

                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

                }

                @Override
                public void onActivityDestroyed(Activity activity) {

                }
            });

        }else {

            // The in-app listeners stay attached here; suppressWithCallback then skips its work
            // because delayMillis is no longer positive.
            if(lifecycleCallbacks != null) {

                QcmMaker.getInstance2().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            }

        }

    }
    private static void runCallbackWithState(Runnable code, InAppMessage dispatcher, Action availabilityState) {

        code.run();
    }
    private static void runCallback(Runnable code, InAppMessage dispatcher) {

        code.run();

    }
    /**
     * Checks the static delayMillis rather than millis, so a later call with a non-positive delay
     * disables listeners created earlier. Suppression starts first, feedback is then scheduled for
     * the same millis, and onScheduled runs last. onfinished runs later, when suppressFor lifts
     * the suppression.
     */
    private static void suppressWithCallback(long millis, Runnable onfinished, Runnable onScheduled){

        if(delayMillis > 0){

            suppressFor(millis, onfinished);
            FeedbackManager engine = FeedbackManager.getInstance();
            if(engine != null) {
                engine.scheduleFeedbackWithOverride(millis, true);
            }

            if(onScheduled != null) onScheduled.run();

        }

    }
    public static void setSuppressed(boolean suppressed){

        // Cancels any pending timed unsuppress, so it cannot override this explicit setting.
        getHandler().removeCallbacksAndMessages(null);
        FirebaseInAppMessaging controller = FirebaseInAppMessaging.getInstance();
        if(controller != null) controller.setMessagesSuppressed(suppressed);
    }
    public static void suppressFor(long millis, Runnable onFinished){

        // Clearing first means that suppressFor(5000) followed one second later by
        // suppressFor(2000) lifts suppression at three seconds, not five. The first onFinished
        // then never runs.
        getHandler().removeCallbacksAndMessages(null);
        FirebaseInAppMessaging controller = FirebaseInAppMessaging.getInstance();
        if(controller != null) {

            controller.setMessagesSuppressed(true);
            getHandler().postDelayed(()->unsuppressAndRun(controller, onFinished), millis);

        }


    }
    private static Handler getHandler() {

        if(mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }
    private static void unsuppressAndRun(FirebaseInAppMessaging controller, Runnable endCallback) {


        controller.setMessagesSuppressed(false);
        if(endCallback!=null)endCallback.run();

    }
    public static void suppress(int delayMillis) {
        suppressFor(delayMillis, null);
    }
    public static void suppressUntilEvent(String ... eventNames){
        // Clears pending timed unsuppresses directly on mainHandler. Messages stay suppressed
        // until the first of the named events is posted, after which the listener removes itself.
        mainHandler.removeCallbacksAndMessages(null);
        FirebaseInAppMessaging controller = FirebaseInAppMessaging.getInstance();
        if(controller != null) {
            controller.setMessagesSuppressed(true);
            EventBus.getInstance().subscribe(new EventBus.EventListener() {
                @Override
                public boolean onEvent(String eventName, Arguments args) {
                    controller.setMessagesSuppressed(false);
                    EventBus.getInstance().removeListener(this);
                    return false;
                }
            }, eventNames);
        }
    }
}
