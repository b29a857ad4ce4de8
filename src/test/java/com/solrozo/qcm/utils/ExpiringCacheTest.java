package com.solrozo.qcm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import app.storage.PreferenceStore;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QcmFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpiringCacheTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExpiringCache newCache(PreferenceStore store) {
        ExpiringCache cache = new ExpiringCache(store);
        cache.setMode(ExpiringCache.ExpiryMode.CHECK_SECOND);
        return cache;
    }

    @Test
    public void aRememberedPasswordIsReadBackAfterARestart() throws Exception {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication(), "UserPasswordProvider");
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), "locked.qcm"));

        newCache(store).remember(file, "s3cret");

        assertEquals("s3cret", newCache(store).getPassword(file));
    }

    @Test
    public void aPasswordPastItsExpiryIsForgottenAfterARestart() throws Exception {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication(), "OwnerPasswordProvider");
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), "owned.qcm"));

        newCache(store).putExpiring(file, "s3cret", true, -60000L);

        assertNull(newCache(store).getPassword(file));
        assertFalse(store.contains(file.getUriString()));
    }

    @Test
    public void aForgottenPasswordIsNoLongerGiven() throws Exception {
        PreferenceStore store = new PreferenceStore(RuntimeEnvironment.getApplication(), "UserPasswordProvider");
        QcmFile file = Quasatro.newQcmFile(new File(folder.getRoot(), "renamed.qcm"));
        ExpiringCache cache = newCache(store);

        cache.remember(file, "s3cret");
        cache.forget(file.getUriString());

        assertNull(cache.getPassword(file));
    }
}
