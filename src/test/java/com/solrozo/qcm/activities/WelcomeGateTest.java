package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class WelcomeGateTest {

    @Test
    public void aFreshUnpaidStartReachesTheWelcomeWhenTheTrialIsRequestedOnStart() throws InterruptedException {
        QcmMaker app = (QcmMaker) RuntimeEnvironment.getApplication();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves every test of the run
        }
        // The engine starts as the splash starts it; the splash asks the gate once the licence
        // state is known.
        boolean[] ready = {false};
        app.getComponentInitializerDefault().onSettled(r -> Monetizer.init(app, app.getBaseId()).awaitReady().onSettled(s -> ready[0] = true));
        for (int i = 0; i < 400 && !ready[0]; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(ready[0]);
        // The remote configuration asks for the trial at start.
        MonetizationConfiguration configuration = Monetizer.getConfiguration();
        configuration.setTrialStrategy(Monetizer.TrialStrategy.REQUEST_ON_START);
        Activity splash = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(WelcomeActivity.checkAndLaunch(splash));
        Intent started = shadowOf(splash).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(WelcomeActivity.class.getName(), started.getComponent().getClassName());
    }
}
