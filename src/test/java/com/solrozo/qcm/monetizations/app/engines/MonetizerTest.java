package com.solrozo.qcm.monetizations.app.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.solrozo.qcm.activities.MainScreenActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.core.Entitlement;
import com.solrozo.qcm.utils.TextCodec;

import promise.Promise;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MonetizerTest {

    public static String encode(long expiresAt) {
        Entitlement licence = new Entitlement(Entitlement.TYPE_ACTIVATION, "pass_code", "activation_single_purchase_p1m_2",
                null, false, System.currentTimeMillis(), expiresAt, false, new HashMap<>());
        return TextCodec.encode(licence.toString());
    }

    @Test
    public void aLicenceWithoutAValidSignatureIsRefused() {
        AtomicReference<Object> error = new AtomicReference<>();
        Monetizer.registerLicence(encode(System.currentTimeMillis() + 86400000L), "forged", null).onRejected(e -> error.set(e));
        assertTrue(error.get() instanceof Monetizer.LicenceException);
        assertFalse(Monetizer.isPremium());
    }

    @Test
    public void anUnreadableLicenceIsRefused() {
        AtomicReference<Object> error = new AtomicReference<>();
        Monetizer.registerLicenceInternal("not a licence", null, null, null).onRejected(e -> error.set(e));
        assertTrue(error.get() instanceof Monetizer.LicenceException);
    }

    @Test
    public void aFreeUserHasNoPremiumRights() {
        assertFalse(Monetizer.isPremium());
        assertFalse(Monetizer.hasActivePaidLicence());
        assertFalse(Monetizer.isTrialActive());
        assertFalse(Monetizer.isPremiumPointsActive());
        assertNull(Monetizer.getLicenceType());
        assertEquals(0, Monetizer.getLicenceLevel());
        assertEquals(Monetizer.PrimeMode.STD, Monetizer.getPrimeMode());
    }

    @Test
    public void theRequirementsOfALicenceAreReadFromItsFlags() {
        Monetizer.LicenceRequirementException e = new Monetizer.LicenceRequirementException(null, 6);
        assertTrue(e.hasRequirement(2));
        assertTrue(e.hasRequiredFlag(4));
        assertFalse(e.hasRequirement(1));
        assertNull(e.getLicence(Entitlement.class));
    }

    @Test
    public void aRewardConfigurationSurvivesItsJsonForm() {
        Monetizer.RewardConfiguration configuration = new Monetizer.RewardConfiguration.Builder()
                .setAutomatic(true).setDuration(60000L).setRewardedAdSuggestionIntervalMillisec(180000L).build();
        Monetizer.RewardConfiguration read = Monetizer.RewardConfiguration.fromJson(configuration.toJson());
        assertNotNull(read);
        assertTrue(read.isAutomatic());
        assertEquals(60000L, read.getDuration());
        assertTrue(read.isRewardedAdSuggestionEnabled());
        assertFalse(read.toBuilder().setRewardedAdSuggestionIntervalMillisec(-1).build().isRewardedAdSuggestionEnabled());
    }

    public static class MainScreen extends Activity implements MainScreenActivity {
    }

    @Test
    @Config(application = QcmMaker.class)
    public void aCallbackWaitingForAnActivityGetsTheOneALaterCallbackFinds() throws InterruptedException {
        // The engine's start tells the application which activity is in the foreground.
        Promise started = QcmMaker.getInstance().ensureEngineStarted();
        for (int i = 0; i < 600 && !started.isCompleted(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        ActivityAwaiter awaiter = new ActivityAwaiter(new Handler(Looper.getMainLooper()));
        List<Object> delivered = new ArrayList<>();
        awaiter.onSettled(result -> delivered.add(((Promise.PromiseResult) result).getValue()));
        Activity activity = Robolectric.buildActivity(MainScreen.class).create().start().get();
        awaiter.onSettled(result -> delivered.add(((Promise.PromiseResult) result).getValue()));
        assertEquals(List.of(activity, activity), delivered);
    }
}
