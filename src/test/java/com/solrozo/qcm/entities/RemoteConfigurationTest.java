/*
 * Checks how RemoteConfiguration answers version and defaults queries from its Bundle content.
 * Each test builds a fresh configuration and puts at most one per-package bundle keyed by the
 * app's package name. version() makes the small Bundle carrying a versionCode that those
 * per-package bundles hold.
 */
package com.solrozo.qcm.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quasatro.core.utils.Bundle;

import org.junit.Test;

import java.util.List;

public class RemoteConfigurationTest {

    static Bundle version(int code) {
        Bundle version = new Bundle();
        version.put("versionCode", code);
        return version;
    }

    @Test
    public void withoutRemoteValuesNothingIsDisallowedNorSet() {
        RemoteConfiguration configuration = new RemoteConfiguration();
        assertFalse(configuration.isOnDisallowedVersion());
        assertNull(configuration.lookUpCurrentReleaseDisallowingInfo());
        assertTrue(configuration.getDefaultSettings().isEmpty());
        assertNull(configuration.getMinAllowedVersionInfo());
        assertTrue(configuration.isUpToDate());
        assertEquals("fallback", configuration.getSharePromotedDistributionPackageName("fallback"));
    }

    @Test
    public void theVersionListedForThePackageIsDisallowed() {
        RemoteConfiguration configuration = new RemoteConfiguration();
        Bundle byPackage = new Bundle();
        // Disallowed versions are given as a list of version bundles. Of 158 and 159, the lookup
        // must return 159, so the running build is expected to match the entry with that code.
        byPackage.put("com.quasatro.qcm.maker", List.of(version(158), version(159)));
        configuration.put(RemoteConfiguration.KEY_DISALLOWED_VERSIONS_BUNDLE, byPackage);
        assertTrue(configuration.isOnDisallowedVersion());
        assertEquals(159, configuration.lookUpCurrentReleaseDisallowingInfo().getVersionCode());
    }

    @Test
    public void aNewerReleaseOfThePackageIsNotUpToDate() {
        RemoteConfiguration configuration = new RemoteConfiguration();
        Bundle byPackage = new Bundle();
        // The latest release is a single bundle, not a list; with 160 the running build is
        // expected to count as older.
        byPackage.put("com.quasatro.qcm.maker", version(160));
        configuration.put(RemoteConfiguration.KEY_LAST_VERSION_BUNDLE, byPackage);
        assertFalse(configuration.isUpToDate());
    }
}
