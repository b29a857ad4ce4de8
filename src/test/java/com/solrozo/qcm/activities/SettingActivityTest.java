/*
 * Checks which settings page SettingActivity shows for a given data URI, by launching it through a
 * Robolectric helper and inspecting the first fragment it attaches. Hierarchical routes pick a
 * page by path segment, with or without a trailing slash, while an opaque URI or no data at all
 * falls back to the main page.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.solrozo.qcm.page.settings.MainSettingPage;
import com.solrozo.qcm.page.settings.PlayerSettingPage;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;

import host.DeviceRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(DeviceRunner.class)
public class SettingActivityTest {

    /**
     * Builds the intent, attaching the route as data only when it is not null, then runs setup and
     * returns the first attached fragment; get(0) throws if the activity attached none.
     */
    static Fragment open(String route) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        if (route != null)
            intent.setData(Uri.parse(route));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // Runs the posted fragment transactions so the page is present before the fragment list is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void thePlayerRouteOpensThePlayerSettings() {
        assertTrue(open("settings:/player/") instanceof PlayerSettingPage);
    }

    @Test
    public void aRouteWithoutTrailingSlashStillMatches() {
        assertTrue(open("/workspace") instanceof WorkspaceSettingPage);
    }

    @Test
    public void anOpaqueOrMissingRouteOpensTheMainSettings() {
        // "settings:player" has no slash after the scheme, so it parses as an opaque URI with no
        // path to route on.
        assertTrue(open("settings:player") instanceof MainSettingPage);
        assertTrue(open(null) instanceof MainSettingPage);
    }
}
