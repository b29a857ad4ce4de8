package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.solrozo.qcm.R;
import com.solrozo.qcm.activities.HomeActivity;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class HomeTourTest {

    static boolean showsTapTarget(View view) {
        return tapTarget(view) != null;
    }

    static TapTargetView tapTarget(View view) {
        if (view instanceof TapTargetView)
            return (TapTargetView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tapTarget(((ViewGroup) view).getChildAt(i)) != null)
                    return tapTarget(((ViewGroup) view).getChildAt(i));
        return null;
    }

    static void idle(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void theHomesFirstTourChainsToWelcomeV2AndShowsOnTheHome() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        assertTrue(OnBoardingManager.isDone("home", "welcome"));
        // The engine deploys the demo on worker threads, so real time passes along with the looper's.
        for (int i = 0; i < 300 && !showsTapTarget(home.getWindow().getDecorView()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(OnBoardingManager.isDone("home", "welcome_v2"));
        assertTrue(showsTapTarget(home.getWindow().getDecorView()));
    }

    @Test
    public void dismissingTheDrawerItemTargetRunsTheCancellationNotTheAction() throws InterruptedException {
        OnBoardingManager.markDone("home", "welcome");
        OnBoardingManager.markDone("home", "welcome_v2");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        idle(20);
        List<String> ran = new ArrayList<>();
        // the drawer already open; the target is the last item, where the step scrolls the menu
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.START, false);
        assertTrue(OnBoardingManager.getInstance().start(home, "home", "drawer_menu_item_info", true,
                R.id.navSubjectIcons, "Subject icons", "Pick the icons of your subjects here", (Runnable) () -> ran.add("action"), (Runnable) () -> ran.add("cancellation")));
        for (int i = 0; i < 100 && tapTarget(home.getWindow().getDecorView()) == null; i++)
            idle(1);
        TapTargetView target = tapTarget(home.getWindow().getDecorView());
        assertNotNull(target);
        idle(20);
        // a tap far outside the target's circles
        target.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        target.performClick();
        idle(20);
        assertEquals(List.of("cancellation"), ran);
        assertFalse(OnBoardingManager.getInstance().isRunning(home));
    }
}
