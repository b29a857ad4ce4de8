package com.solrozo.qcm.onboardings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.quasatro.core.uis.onboarding.OnBoardingManager;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.solrozo.qcm.activities.HomeActivity;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class HomeTourTest {

    static boolean showsTapTarget(View view) {
        if (view instanceof TapTargetView)
            return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsTapTarget(((ViewGroup) view).getChildAt(i)))
                    return true;
        return false;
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
}
