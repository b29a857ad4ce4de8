package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.Surface;

import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import app.resid.StringIds;

import com.google.android.material.navigation.NavigationView;
import com.solrozo.qcm.engines.QcmMaker;

import com.solrozo.qcm.page.settings.MainSettingPage;
import com.solrozo.qcm.page.settings.PlayerSettingPage;
import com.solrozo.qcm.page.settings.SettingPage;
import com.solrozo.qcm.page.settings.WorkspaceSettingPage;

import host.DeviceRunner;
import host.ExternalStorageDocuments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(DeviceRunner.class)
public class SettingActivityTest {

    static Fragment open(String route) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingActivity.class);
        if (route != null)
            intent.setData(Uri.parse(route));
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().getFragments().get(0);
    }

    @Test
    public void thePlayerRouteOpensThePlayerSettings() {
        assertTrue(open("settings:/player/") instanceof PlayerSettingPage);
    }

    @Test
    public void aChangeListenerMovedToTheFrontRunsFirstAndTheOthersStay() {
        PlayerSettingPage page = (PlayerSettingPage) open("/player");
        List<String> heard = new ArrayList<>();
        // each listener notes the change and lets it pass
        SettingPage.OnPreferenceChangeListener a = (p, v) -> !heard.add("a"), b = (p, v) -> !heard.add("b"), c = (p, v) -> !heard.add("c");
        page.addOnPreferenceChangeListener(a);
        page.addOnPreferenceChangeListener(b);
        page.addOnPreferenceChangeListener(c);
        page.addOnPreferenceChangeListenerAt(c, 0);
        page.onPreferenceChange(new Preference(page.requireContext()), "x");
        assertEquals(List.of("c", "a", "b"), heard);
    }

    @Test
    public void theSettingsOpenedInReverseLandscapeKeepTheScreenAsItIs() {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        // the request that keeps the current orientation, not standard landscape
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, open(null).requireActivity().getRequestedOrientation());
    }

    @Test
    public void aRouteWithoutTrailingSlashStillMatches() {
        assertTrue(open("/workspace") instanceof WorkspaceSettingPage);
    }

    @Test
    public void anOpaqueOrMissingRouteOpensTheMainSettings() {
        assertTrue(open("settings:player") instanceof MainSettingPage);
        assertTrue(open(null) instanceof MainSettingPage);
    }

    @Test
    public void frenchCanBePickedOnAnEnglishDevice() {
        ListPreference language = ((MainSettingPage) open(null)).findPreference("language");
        // the list shows each language in its own name: English, Français
        language.callChangeListener(language.getEntryValues()[1]);
        shadowOf(Looper.getMainLooper()).idleFor(600, TimeUnit.MILLISECONDS);
        // what the start applies again, and the process locale
        assertEquals("fr", QcmMaker.getInstance2().getPreferences().getString("locale"));
        assertEquals("fr", java.util.Locale.getDefault().getLanguage());
    }

    @Test
    public void theLanguageListSelectsTheAppLanguage() {
        // the application speaks French while the device default stays English
        android.content.res.Resources resources = RuntimeEnvironment.getApplication().getResources();
        android.content.res.Configuration configuration = new android.content.res.Configuration(resources.getConfiguration());
        configuration.setLocale(java.util.Locale.FRENCH);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        ListPreference language = ((MainSettingPage) open(null)).findPreference("language");
        assertEquals("Français", language.getValue());
    }

    @Test
    public void theStoragePageListsTheGrantedFolders() {
        ExternalStorageDocuments.install();
        for (String folder : new String[]{"Quizzes", "Download"}) {
            new File(Environment.getExternalStorageDirectory(), folder).mkdirs();
            RuntimeEnvironment.getApplication().getContentResolver().takePersistableUriPermission(
                    DocumentsContract.buildTreeDocumentUri(ExternalStorageDocuments.AUTHORITY, "primary:" + folder),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        RecyclerView list = open("settings:/workspace/permissions/").getView().findViewById(res.Ids.location_list);
        assertEquals(2, list.getChildCount());
        assertTrue(list.getHeight() >= list.getChildAt(0).getHeight() + list.getChildAt(1).getHeight());
        assertTrue(list.getChildAt(1).getHeight() > 0);
    }

    @Test
    public void theDrawerOpensSettingsRightAfterTheStart() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(StringIds.navigationView)).getMenu().findItem(StringIds.navSettings));
        assertEquals(SettingActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusingStorageOnTheWorkspacePageOffersARetry() {
        WorkspaceSettingPage page = (WorkspaceSettingPage) open("/workspace");
        // as the system answers the page's request when the user denies it
        page.onRequestPermissionsResult(33, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shows(page.requireActivity().getWindow().getDecorView(), page.getString(res.Strings.storage_permission_denied)));
    }

    static boolean shows(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()))
            return true;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
                if (shows(((android.view.ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }
}
