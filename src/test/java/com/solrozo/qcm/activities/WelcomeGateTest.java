package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.dialog.MessageDialog;
import app.resid.ResourceIds;
import app.resid.StringIds;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class WelcomeGateTest {

    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    // The engine starts as the splash starts it; the splash goes on once the licence state is known.
    static QcmMaker start() throws InterruptedException {
        QcmMaker app = (QcmMaker) RuntimeEnvironment.getApplication();
        try {
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves every test of the run
        }
        boolean[] ready = {false};
        app.getComponentInitializerDefault().onSettled(r -> Monetizer.init(app, app.getBaseId()).awaitReady().onSettled(s -> ready[0] = true));
        idleUntil(() -> ready[0]);
        assertTrue(ready[0]);
        return app;
    }

    @Test
    public void startingTheTrialEndsWithTheTrialServersAnswerShown() throws InterruptedException {
        QcmMaker app = start();
        // The device is online.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
        // "Start trial": the trial server here refuses, so its error is shown.
        welcome.onContinueEvalButtonClicked(welcome.findViewById(StringIds.primary_button));
        idleUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("message") != null);
        MessageDialog shown = (MessageDialog) welcome.getSupportFragmentManager().findFragmentByTag("message");
        assertNotNull(shown);
        assertEquals(app.getString(ResourceIds.message_trial_error), shown.getMessage());
    }

    @Test
    public void aFreshUnpaidStartReachesTheWelcomeWhenTheTrialIsRequestedOnStart() throws InterruptedException {
        start();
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
