package com.solrozo.qcm.monetizations.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.util.ResultPromise;
import com.solrozo.qcm.engines.QcmMaker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = MonetizationsTest.BareApp.class)
public class MonetizationsTest {

    /**
     * The Application without its start: only the shared instance is set, which the stores need.
     */
    public static class BareApp extends QcmMaker {
        @Override
        public void onCreate() {
            instance = this;
        }

        @Override
        public void onTerminate() {
        }
    }

    @Before
    public void start() {
        if (!Monetizations.isInitialized())
            Monetizations.initialize(RuntimeEnvironment.getApplication(), "base-test", null, () -> ResultPromise.newSuccessPromise(null));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStartLeavesAnUnpaidDeviceWithoutLicence() throws Exception {
        assertTrue(Monetizations.isInitialized());
        LicenceManager licences = Monetizations.getLicenceManager();
        assertNotNull(licences);
        assertNotNull(AccessManager.getInstance());
        assertNull(licences.getCurrentLicence());
        assertFalse(licences.isLicensed());
    }

    @Test
    public void anExpiredLicenceIsNotStored() throws Exception {
        LicenceManager licences = Monetizations.getLicenceManager();
        long now = System.currentTimeMillis();
        Entitlement expired = new Entitlement(Entitlement.TYPE_ACTIVATION, "pass_code", "activation_single_purchase_p1m",
                null, false, now - 2 * 86400000L, now - 86400000L, false, null);
        AtomicReference<Object> error = new AtomicReference<>();
        licences.storeLicence(expired).onRejected(e -> error.set(e));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error.get());
        assertNull(licences.getCurrentLicence());
    }

    @Test
    public void aNegativePointBalanceIsBroughtBackToZero() throws Exception {
        AccessManager points = AccessManager.getInstance();
        AdManager.RewardAddTask spending = points.store.addReward(AccessManager.PREMIUM_ACCESS_KEY, 5);
        for (int i = 0; i < 500 && !spending.isCompleted(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(points.getAmount() < 0);
        points.normalize();
        assertEquals(0, points.getAmount(), 0);
    }

    @Test
    public void adsAreReadyAfterASecondCreate() throws Exception {
        // The ads SDK is already initialized by the start; a new AdManager must still become ready.
        AdManager.create(RuntimeEnvironment.getApplication(), "base-test", null);
        for (int i = 0; i < 500 && !AdManager.isReady(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(AdManager.isReady());
    }

    @Test
    public void aListenerRemovedFromAnAdRequestsPromiseIsNotCalled() {
        MonetizationManager.AdRequest request = new MonetizationManager.AdRequest(null);
        List<Object> heard = new ArrayList<>();
        promise.Promise.PromiseCallback listener = heard::add;
        // queued while no ad is shown, then attached to the show's task
        request.getPromise().onSuccess(listener);
        request.result = new tasks.Task() {
        };
        request.getPromise().isCompleted();
        assertTrue(request.getPromise().removeCallback(listener));
        request.result.resolve("shown");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void aForgedLicenceAndItsRetryLeaveTheUserUnpaid() {
        String forged = com.solrozo.qcm.monetizations.app.engines.MonetizerTest.encode(System.currentTimeMillis() + 86400000L);
        AtomicReference<Object> error = new AtomicReference<>();
        // The register-licence link, then the Retry of its error dialog (LicenceErrorHandler).
        com.solrozo.qcm.monetizations.app.engines.Monetizer.registerLicence(forged, "forged", null).onRejected(e -> error.set(e));
        assertNotNull(error.get());
        error.set(null);
        com.solrozo.qcm.monetizations.app.engines.Monetizer.registerLicenceInternal(forged, "forged", null, null).onRejected(e -> error.set(e));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(error.get());
        assertNull(Monetizations.getLicenceManager().getCurrentLicence());
    }

    @Test
    public void anActivationCodeIsRefused() throws Exception {
        AtomicReference<Object> error = new AtomicReference<>();
        com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager.getInstance().redeem("QCM-0000-0000")
                .onError(e -> error.set(e));
        for (int i = 0; i < 500 && error.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertNotNull(error.get());
        assertNull(Monetizations.getLicenceManager().getCurrentLicence());
    }
}
