/*
 * Static entry point that wires the monetization singletons together and hands them out.
 * initialize must run before the getters that call requireInstance can succeed. It creates the
 * trial manager first, then the monetization, billing, access, activation-code, product and
 * licence managers, and links them with two callbacks. The trial listener lets a recovered trial
 * restore a fallback licence, and the purchase resolver lets the licence manager look products up
 * in the product manager.
 */
package com.solrozo.qcm.monetizations.core;

import android.app.Application;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.monetizations.app.engines.ActivationCodeManager;
import com.solrozo.qcm.monetizations.app.engines.BillingProductManager;
import com.quasatro.core.interfaces.Provider;

import ads.AdConfig;

public abstract class Monetizations {
    static boolean initialized;

    /**
     * Returns the existing billing manager. If none exists, it builds one from the QcmMaker
     * instance and its base id, and returns null when that also throws.
     */
    public static BillingManager getBillingManager() {
        try {
            return BillingManager.requireInstance();
        } catch (Exception e) {
            e.printStackTrace();
            try {
                QcmMaker qcmMaker = QcmMaker.getInstance2();
                return BillingManager.createInstance(qcmMaker, qcmMaker.getBaseId());
            } catch (Exception e1) {
                e1.printStackTrace();
                return null;
            }
        }
    }

    public static LicenceManager getLicenceManager() {
        return getProvider();
    }

    public static LicenceManager getProvider() {
        return LicenceManager.getInstance4();
    }

    public static TrialManager getTrialManager() {
        // Returns null instead of throwing when initialize has not yet created the trial manager.
        return TrialManager.isCreated() ? TrialManager.getInstance() : null;
    }

    public static BillingManager getPurchaseManager() {
        return getBillingManager();
    }

    public static AdManager getAdManager() {
        return AdManager.requireInstance();
    }

    public static MonetizationManager getMonetizationManager() {
        return MonetizationManager.requireInstance();
    }

    public static void initialize(Application application, String baseId, Provider provider, AdConfig config) {

        TrialManager trialManager = TrialManager.createInstance(application, baseId, provider);
        MonetizationManager.createInstance(application, baseId, config);

        // Skips creation when getBillingManager's fallback has already made an instance.
        if (!BillingManager.isInstanceCreated())
            BillingManager.createInstance(application, baseId);

        AccessManager.initialize(application, baseId);
        ActivationCodeManager.createInstance(application, baseId);

        BillingProductManager productManager = BillingProductManager.createInstance(application, baseId);
        LicenceManager provider1 = LicenceManager.createInstance(application, baseId);

        // Index 0 puts this listener ahead of any others, so the fallback licence is set before
        // later listeners see the trial change.
        trialManager.addListenerAt(trialInfo -> Monetizations.restoreLicence(trialManager, provider1, trialInfo), 0);

        provider1.setPurchaseResolver((productId, productType) -> resolvePurchaseInfo(productManager, productId, productType));
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    private static void restoreLicence(TrialManager trialManager, LicenceManager provider, LicenseInfo trialInfo) {
        // Only a trial that is still valid and whose info came from recovery grants a fallback
        // licence. Other sources leave the licence manager untouched.
        if (trialManager.isTrialValid() && trialInfo != null && trialInfo.source == LicenseInfo.LicenseSource.RECOVERED) {
            provider.fallbackLicence = Entitlement.fromLicence(trialInfo);
            if (provider.fallbackLicence != null)
                provider.notifyListeners(provider.fallbackLicence);
        }
    }

    private static LicenceManager.PurchaseInfo resolvePurchaseInfo(BillingProductManager pm, String productId, String productType) {
        SkuProduct product = pm.getProduct(productId, productType);
        // An unknown product id yields null rather than an empty purchase info.
        return product != null ? new LicenceManager.PurchaseInfo(product) : null;
    }
}
