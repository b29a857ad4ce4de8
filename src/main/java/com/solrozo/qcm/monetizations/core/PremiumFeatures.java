package com.solrozo.qcm.monetizations.core;

import com.quasatro.core.utils.Bundle;
import com.solrozo.qcm.monetizations.app.engines.Monetizer;
import com.solrozo.qcm.monetizations.app.models.MonetizationConfiguration;

import java.util.Set;

/**
 * The premium features named by the monetization configuration, with their premium-point cost.
 */
public class PremiumFeatures {
    static final PremiumFeatures instance = new PremiumFeatures();

    public static PremiumFeatures getInstance() {
        return instance;
    }

    public Set<String> getFeatureNames() {
        Bundle costs = Monetizer.getConfiguration().getFeatureRequiredPremiumPointBundle();
        return costs != null ? costs.keySet() : java.util.Collections.emptySet();
    }

    public double getCost(String feature) {
        return Monetizer.getConfiguration().getFeatureRequiredPremiumPoint(feature, MonetizationConfiguration.DEFAULT_FEATURE_POINT_COST);
    }
}
