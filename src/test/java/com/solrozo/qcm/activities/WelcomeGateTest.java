package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.dialog.MessageDialog;
import app.resid.ResourceIds;
import app.resid.StringIds;
import res.Ids;

import com.google.firebase.database.FirebaseDatabase;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;
import com.solrozo.qcm.monetizations.core.TrialManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;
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

    public static void online(QcmMaker app) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    // The trial record of this device in the realtime database, as the trial synchronisation reads it: 7 days, started
    // 2 days ago.
    static void writeTrialRecord() {
        String id = TrialManager.getInstance().getInstanceId();
        long now = System.currentTimeMillis(), day = TimeUnit.DAYS.toMillis(1);
        Map<String, Object> record = new HashMap<>();
        record.put("instanceId", id);
        record.put("trialDurationDays", 7);
        record.put("createdTime", now - 2 * day);
        record.put("deviceCreatedTime", now - 2 * day);
        record.put("lastKnownServerTime", now);
        record.put("refreshIntervalMillis", day);
        FirebaseDatabase.getInstance().getReference("").child(id).setValue(record);
    }

    // The realtime database stand-in and the trial manager outlive the application within the class: the next test
    // starts without the record and the trial it gave.
    @After
    public void dropTheTrial() {
        FirebaseDatabase.getInstance().getReference().removeValue();
        TrialManager.getInstance().clear();
    }

    @Test
    public void startingTheTrialEndsWithTheTrialServersAnswerShown() throws InterruptedException {
        QcmMaker app = start();
        // The device is online.
        online(app);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
        // "Start trial": the trial server here refuses, so its error is shown.
        welcome.onContinueEvalButtonClicked(welcome.findViewById(StringIds.primary_button));
        idleUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("message") != null);
        MessageDialog shown = (MessageDialog) welcome.getSupportFragmentManager().findFragmentByTag("message");
        assertNotNull(shown);
        assertEquals(app.getString(ResourceIds.message_trial_error), shown.getMessage());
    }

    @Test
    public void startingARecordedTrialShowsItsDaysLeftAndClosesTheProgress() throws InterruptedException {
        QcmMaker app = start();
        online(app);
        writeTrialRecord();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
        welcome.onContinueEvalButtonClicked(welcome.findViewById(StringIds.primary_button));
        idleUntil(() -> welcome.getSupportFragmentManager().findFragmentByTag("message") != null);
        MessageDialog shown = (MessageDialog) welcome.getSupportFragmentManager().findFragmentByTag("message");
        assertNotNull(shown);
        assertEquals(app.getString(ResourceIds.title_trial_active), shown.getTitleView().getText().toString());
        assertTrue(shown.getMessage(), shown.getMessage().contains(app.getString(ResourceIds.message_trial_days_left, "5")));
        ProgressDialog checking = (ProgressDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof ProgressDialog).findFirst().get();
        assertFalse(checking.isShowing());
    }

    @Test
    public void sevenTapsOnAboutThenOnTheWelcomeItRelaunchesRefreshTheLicences() throws InterruptedException {
        QcmMaker app = start();
        writeTrialRecord();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(app, AboutActivity.class)).setup().get();
        for (int i = 0; i < 7; i++)
            about.findViewById(Ids.licence_refresh_view).performClick();
        idleUntil(about::isFinishing);
        assertEquals("Licences refreshed", ShadowToast.getTextOfLatestToast());
        Intent relaunch = shadowOf(about).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), relaunch.getComponent().getClassName());

        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class, relaunch).setup();
        WelcomeActivity welcome = controller.get();
        ShadowToast.reset();
        for (int i = 0; i < 7; i++)
            welcome.findViewById(StringIds.copyright_text).performClick();
        idleUntil(() -> ShadowToast.showedToast("Licences refreshed"));
        assertTrue(ShadowToast.showedToast("Licences refreshed"));
        assertTrue(controller.get() != welcome);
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
