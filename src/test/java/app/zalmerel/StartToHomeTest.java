package app.zalmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.SplashActivity;

import com.quasatro.core.io.QPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartToHomeTest {

    static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static void idle(long millis) {
        for (long t = 0; t < millis; t += 100)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void theStartReachesHomeWithTheDemoPackageListed() {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idle(8000);
        Intent home = nextStarted();
        assertNotNull(home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());

        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        idle(8000);
        Fragment page = activity.getFragment(0);
        assertTrue(page instanceof PackageListFragment);
        boolean demoListed = false;
        for (Object item : ((PackageListFragment) page).adapter.getItems()) {
            demoListed |= ((QPackage) item).getUriString().endsWith("Demo.qcm");
        }
        assertTrue(demoListed);
    }
}
