/*
 * Opens BillingProductActivity inside the real QcmMaker application and checks that its tab bar
 * holds at least two tabs, one of them titled with the pass-code string. WorkManager and Monetizer
 * are each set up first, and only if not done yet, because both keep process-wide state that the
 * screen relies on. Afterwards the user must still be neither premium nor an in-app buyer.
 */
package com.solrozo.qcm.monetizations.app.uis.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.android.material.tabs.TabLayout;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.resid.ResourceIds;
import res.ViewIds;

@RunWith(RobolectricTestRunner.class)
@Config(application = QcmMaker.class)
public class BillingProductActivityTest {

    @Test
    public void thePurchaseScreenOpensWithItsTabs() {
        QcmMaker app = (QcmMaker) RuntimeEnvironment.getApplication();
        try {
            // WorkManager.initialize throws IllegalStateException when it is called a second time
            // in the same process.
            WorkManager.initialize(app, new Configuration.Builder().build());
        } catch (IllegalStateException alreadyInitialized) {
            // one WorkManager serves every test of the run
        }
        if (!Monetizer.isInitialized())
            Monetizer.init(app, app.getBaseId());
        BillingProductActivity activity = Robolectric.buildActivity(BillingProductActivity.class).setup().get();
        // Runs posted work so the tabs are built before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(ViewIds.TAB_LAYOUT);
        assertTrue(tabs.getTabCount() >= 2);
        boolean passCode = false;
        for (int i = 0; i < tabs.getTabCount(); i++)
            passCode |= activity.getString(ResourceIds.TITLE_PASS_CODE).contentEquals(tabs.getTabAt(i).getText());
        assertTrue(passCode);
        // Nothing was bought over the billing stand-in.
        assertTrue(!Monetizer.isPremium() && !Monetizer.isInAppPurchased());
    }
}
