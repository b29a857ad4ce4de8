package app.zalmerel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.solrozo.qcm.activities.HomeActivity;
import com.solrozo.qcm.activities.SplashActivity;
import com.solrozo.qcm.activities.UpdateWelcomeV2Activity;
import com.solrozo.qcm.engines.QcmMaker;

import com.quasatro.core.io.QPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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

    /**
     * Time passes with frames drawn, as a display draws them (the host draws none): a pager
     * settles a drag to its page in them.
     */
    public static void frames(Activity activity, long millis) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (long t = 0; t < millis; t += 100) {
            idle(100);
            decor.draw(canvas);
        }
    }

    // The engine starts on worker threads, so real time passes along with the looper's.
    static void idleUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theStartStopsAtTheIntegrityCheckOfThisUnsignedBuild() throws InterruptedException {
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNull(nextStarted());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.solrozo.qcm.R.string.integrityCheckErrorToast),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLinkDeliveredToTheRunningSplashIsRouted() throws InterruptedException {
        org.robolectric.android.controller.ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        splash.newIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("qcmmaker://activities/SettingActivity")));
        assertEquals(com.solrozo.qcm.activities.SettingActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void homeListsTheDemoPackageThatTheApplicationDeployed() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        idle(8000);
        Fragment page = activity.getFragment(0);
        assertTrue(page instanceof PackageListFragment);
        boolean demoListed = false;
        for (Object item : ((PackageListFragment) page).adapter.getItems()) {
            demoListed |= ((QPackage) item).getUriString().endsWith("Demo.qcm");
        }
        assertTrue(demoListed);
    }

    static boolean listed(PackageListFragment page, String title) {
        for (Object item : page.adapter.getItems())
            if (title.equals(((QPackage) item).getSummary().getTitle()))
                return true;
        return false;
    }

    @Test
    public void pullToRefreshListsAQuizAddedToTheWorkspace() throws Exception {
        host.ExternalStorageDocuments.install();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        idle(8000);
        PackageListFragment page = (PackageListFragment) activity.getFragment(0);
        idleUntil(() -> !page.loadingPromise.isRunning());
        WorkspaceFilesTest.quiz(new java.io.File(com.solrozo.qcm.engines.QcmMaker.getDataStorage().getWorkspaceFile(), "added.qcm"), "Added");
        page.onRefresh();
        idleUntil(() -> listed(page, "Added") && !page.loadingPromise.isRunning());
        assertTrue(listed(page, "Added"));
        assertFalse(page.swipeRefresh.isRefreshing());
    }

    @Test
    public void theUpdateSlidesNextReachesTheLastSlideAndDoneSkipsThemNextTime() {
        UpdateWelcomeV2Activity slides = Robolectric.buildActivity(UpdateWelcomeV2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdateWelcomeV2Activity.class)).setup().get();
        ViewPager pager = slides.findViewById(com.solrozo.qcm.R.id.viewPagerId);
        View next = slides.findViewById(com.solrozo.qcm.R.id.nextButtonId);
        for (int slide = 1; slide <= 3; slide++) {
            next.performClick();
            frames(slides, 1000);
            assertEquals(slide, pager.getCurrentItem());
        }
        next.performClick();
        assertTrue(QcmMaker.getLaunchState().isUpdateWelcomeSkipped());
        assertTrue(slides.isFinishing());
    }
}
