package com.solrozo.qcm.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.os.Looper;

import app.core.QuasatroApp;
import app.engine.DemoFileDeployer;
import com.solrozo.qcm.managers.SynchronizationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import host.DeviceRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
@Config(application = QcmMaker.class)
public class QcmMakerStartTest {

    static void idleUntil(java.util.function.BooleanSupplier done, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !done.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }

    @Test
    public void theUserEngineListsTheDemoThatTheStartDeployed() throws Exception {
        QcmMaker maker = (QcmMaker) RuntimeEnvironment.getApplication();
        shadowOf(maker).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        idleUntil(() -> maker.getAccountState() != null, 30000);
        DemoFileDeployer deployer = maker.getAccountState();
        assertNotNull(deployer);
        DemoFileDeployer.DemoTask task = deployer.getDemoTask();
        idleUntil(task::isCompleted, 30000);
        assertTrue(task.isSuccess());
        assertFalse(QuasatroApp.getUserEngine().getPackagesById("d9f890ee-677e-4d72-895d-f84813d5e150").isEmpty());
    }

    @Test
    public void linkVariablesTellALikerAndLeaveAMissingValueEmpty() throws Exception {
        promise.Promise ready = QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted, 30000);
        QcmMaker.getUserSession().recordFeedbackAnswer("usefulness", DialogInterface.BUTTON_POSITIVE);
        assertEquals("liker=true&x=", QcmMaker.buildUriRouter().resolve("liker=${user.is_liker}&x=${prefs.missing}"));
    }

    @Test
    public void aSynchronizationAfterInitializationSucceeds() throws Exception {
        promise.Promise ready = QcmMaker.ensureAppComponentsReady();
        idleUntil(ready::isCompleted, 30000);
        assertTrue(SynchronizationManager.initialize(RuntimeEnvironment.getApplication()).synchronize().isSuccess());
    }
}
