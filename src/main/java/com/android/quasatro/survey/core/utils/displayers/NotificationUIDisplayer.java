/*
 * Reports a survey publication through one notification instead of dialogs. attach keeps the
 * application context. The start, progress and completion callbacks each post under the same id,
 * so each post replaces the previous one. While publishing, the notification is ongoing with a
 * progress bar; the final one can be dismissed and clears on tap.
 */
package com.android.quasatro.survey.core.utils.displayers;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.quasatro.core.utils.PayLoad;

import java.util.List;

import app.survey.base.SurveyMessages;

/**
 * Shows the publication in a notification instead of dialogs: an ongoing one while the copy sheet
 * is sent, then the outcome.
 */
public class NotificationUIDisplayer extends AbstractUIDisplayer {
    public static final String CHANNEL_ID = "survey_publishing";
    public static final int NOTIFICATION_ID = 0x5e1;

    /**
     * The application context is kept rather than the activity, so notifications can still be
     * posted after the activity goes away.
     */
    Context context;

    @Override
    public void attach(Activity activity) {
        context = activity.getApplicationContext();
        super.attach(activity);
    }

    @Override
    public void onPublishStarted(PayLoad payLoad) {
        notify(getTextProvider().getText(SurveyMessages.PUBLISHING, payLoad), null, true, payLoad);
    }

    @Override
    public void onPublishProgress(PayLoad payLoad) {
        notify(getTextProvider().getText(SurveyMessages.PUBLISHING_PROGRESS, payLoad), null, true, payLoad);
    }

    @Override
    public void onPublishCompleted(PayLoad payLoad) {
        notify(getTextProvider().getText(SurveyMessages.TITLE_PUBLISHED, payLoad),
                getTextProvider().getText(SurveyMessages.MESSAGE_PUBLISHED, payLoad), false, payLoad);
    }

    void notify(String title, String text, boolean ongoing, PayLoad payLoad) {
        // Before attach, nothing is posted.
        if (context == null)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8.0 and later only show notifications that belong to a channel, so the channel
        // is created before each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Survey", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(ongoing ? android.R.drawable.stat_sys_upload : android.R.drawable.stat_sys_upload_done)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .setAutoCancel(!ongoing);
        List pending = (List) payLoad.getVariable(2);
        List responses = (List) payLoad.getVariable(1);
        // The bar's maximum is pending plus responses, and its position is the responses count.
        // For example, 3 pending and 2 responses show 2 of 5. The completed notification has no
        // bar.
        if (ongoing && pending != null && responses != null)
            builder.setProgress(pending.size() + responses.size(), responses.size(), false);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
