/*
 * Checks MessagingService's static suppression switch and its timed form. suppressFor turns
 * suppression on and schedules its end and callback on the main looper. The tests advance looper
 * time around that deadline, and show that a later setSuppressed call cancels the pending end.
 */
package com.solrozo.qcm.workers;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        // Suppresses for 60000 ms. At 59 s suppression must still hold with the callback not yet
        // run; by 61 s it must be over and the callback must have run.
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
        // Called after suppressFor, this drops the scheduled end: two seconds later, past the 1000
        // ms delay, suppression still holds and the callback never ran.
        MessagingService.setSuppressed(true);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertTrue(MessagingService.isSuppressed());
        assertFalse(finished.get());
    }
}
