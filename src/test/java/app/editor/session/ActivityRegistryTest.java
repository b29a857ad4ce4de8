package app.editor.session;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import app.util.ParcelableHolder;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityRegistryTest {

    static ActivityRegistry registry() {
        return ActivityRegistry.initialize(RuntimeEnvironment.getApplication());
    }

    @Test
    public void premiumFeatureIsRefusedToAFreeUser() {
        ActivityRegistry registry = registry();
        ActivityRegistry.PremiumScreen screen = new ActivityRegistry.PremiumScreen(registry) {
        };
        assertFalse(registry.isFeatureGranted("search_q_and_a"));
        assertTrue(screen.isControlled());
        assertFalse(screen.isGranted("search_q_and_a"));
        assertFalse(screen.isValueGranted("qcm_type", new ParcelableHolder("open")));
        assertFalse(screen.canConsume());
    }

    @Test
    public void aPremiumOptionStaysPricedWithAnEmptyConfiguration() {
        com.solrozo.qcm.monetizations.app.engines.Monetizer.configure(new com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration(), 0);
        ActivityRegistry.PremiumScreen screen = new ActivityRegistry.PremiumScreen(registry()) {
        };
        ParcelableHolder value = new ParcelableHolder(5);
        // The editor's gate opens an option that is granted or priced 0; its dialog quotes this price.
        assertFalse(screen.isValueGranted("proposal_max_answer", value));
        assertTrue(screen.getPrice("proposal_max_answer", value) > 0);
    }

    @Test
    public void spendingPointsWithoutAPointsManagerIsRejected() {
        AtomicReference<Object> error = new AtomicReference<>();
        registry().spendPoints(15.0, true, "q_and_a_import").onRejected(e -> error.set(e));
        assertNotNull(error.get());
    }

    @Test
    public void aRefusedFeatureIsSuggestedForPurchase() {
        ActivityRegistry registry = registry();
        assertFalse(registry.shouldSuggest("answer_clue", true));
        registry.recordRefusal("answer_clue");
        assertTrue(registry.shouldSuggest("answer_clue", true));
    }

    @Test
    public void settingAFeatureBackToItsFirstValueRefundsIt() {
        ActivityRegistry.PremiumSession session = new ActivityRegistry.PremiumSession(null, true);
        session.track(0, "qcm_type", "auto", 0);
        assertTrue(session.consume(0, "qcm_type", "open", 3) < 0);
        assertTrue(session.getSpent() == 3);
        assertTrue(session.consume(0, "qcm_type", "auto", 3) > 0);
        assertTrue(session.getSpent() == 0);
        assertFalse(session.hasChanges());
    }
}
