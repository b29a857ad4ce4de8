/*
 * Checks AccessRestrictor.check for the import entry mode, with and without the editor restriction
 * held in Monetizer.configuration. check returns whether access is granted at once and also
 * reports to the callback: null when access is granted, and a denied Result when a free user is
 * blocked.
 */
package com.solrozo.qcm.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccessRestrictorTest {

    @After
    public void tearDown() {
        // Monetizer.configuration is static, so a restriction switched on by one test is turned
        // off here to keep it from leaking into later tests.
        Monetizer.configuration.setAllowEditorAccessRestrictionOnNoPlanRunning(false);
    }

    @Test
    public void withoutRestrictionAccessIsGrantedAtOnce() {
        AtomicReference<Object> result = new AtomicReference<>();
        // With the restriction off, access is granted on the spot and the callback receives null
        // rather than a Result.
        assertTrue(AccessRestrictor.check(null, QcmMaker.EntryMode.IMPORT, null, result::set));
        assertTrue(result.get() == null);
    }

    @Test
    public void aFreeUserIsDeniedWhileEditorAccessIsRestricted() {
        Monetizer.configuration.setAllowEditorAccessRestrictionOnNoPlanRunning(true);
        AtomicReference<Object> result = new AtomicReference<>();
        // No plan is running for the free user, so the restriction applies and access is refused.
        assertFalse(AccessRestrictor.check(null, QcmMaker.EntryMode.IMPORT, null, result::set));
        assertTrue(((AccessRestrictor.Result) result.get()).isDenied());
    }
}
