package com.solrozo.qcm.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessagingServiceTest {

    @Test
    public void suppressingFollowsTheGivenFlag() {
        MessagingService.setSuppressed(true);
        assertTrue(MessagingService.isSuppressed());
        MessagingService.setSuppressed(false);
        assertFalse(MessagingService.isSuppressed());
    }

    @Test
    public void aTimedSuppressionEndsAfterItsDelay() {
        AtomicBoolean finished = new AtomicBoolean();
        MessagingService.suppressFor(60000, () -> finished.set(true));
        assertTrue(MessagingService.isSuppressed());
        shadowOf(Looper.getMainLooper()).idleFor(59, TimeUnit.SECONDS);
        assertTrue(MessagingService.isSuppressed());
        assertFalse(finished.get());
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertFalse(MessagingService.isSuppressed());
        assertTrue(finished.get());
    }

    @Test
    public void aNewSettingDropsThePendingEndOfASuppression() {
        AtomicBoolean finished = new AtomicBoolean();
        MessagingService.suppressFor(1000, () -> finished.set(true));
        MessagingService.setSuppressed(true);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(MessagingService.isSuppressed());
        assertFalse(finished.get());
    }

    static RemoteMessage message(String quiz) {
        Bundle bundle = new Bundle();
        bundle.putString("gcm.notification.title", "New quiz");
        bundle.putString("gcm.notification.body", "Try " + quiz);
        bundle.putString("quiz", quiz);
        return new RemoteMessage(bundle);
    }

    @Test
    public void aTapOnTheNotificationOpensWithTheLatestMessage() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        service.onMessageReceived(message("capitals"));
        service.onMessageReceived(message("rivers"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("rivers", shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent().getStringExtra("quiz"));
    }
}
