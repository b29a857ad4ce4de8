/*
 * Drives UriRoutingActivity with VIEW intents and checks where it sends them. route() creates the
 * activity, then alternates real sleeps with main-looper time until the activity finishes, since
 * routing waits on an engine started off the main thread. The finished activity and the
 * application's queue of started activities are then inspected.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class UriRoutingActivityTest {

    /**
     * Only create() runs, with no start or resume. The loop stops on finish or after 600 rounds,
     * which is at most 30 s of real sleep and 60 s of looper time, so a stuck route makes the
     * caller's assertions fail rather than hang.
     */
    static UriRoutingActivity route(Intent intent) throws InterruptedException {
        UriRoutingActivity activity = Robolectric.buildActivity(UriRoutingActivity.class, intent).create().get();
        // The engine starts on a worker thread, so real time passes along with the looper's.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        return activity;
    }

    @Test
    public void aQcmFileSentAsContentReachesThePreviewer() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The MIME type is generic, so reaching the previewer cannot depend on a qcm-specific
        // type.
        intent.setDataAndType(Uri.parse("content://com.example.files/docs/Demo.qcm"), "application/octet-stream");
        intent.setClass(RuntimeEnvironment.getApplication(), UriRoutingActivity.class);
        UriRoutingActivity activity = route(intent);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(PreviewerActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIntentWithoutDataOnlyFinishes() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UriRoutingActivity.class);
        // No looper idling happens here: the activity is expected to call finish during create
        // when the intent has no data.
        UriRoutingActivity activity = Robolectric.buildActivity(UriRoutingActivity.class, intent).create().get();
        assertTrue(activity.isFinishing());
    }
}
