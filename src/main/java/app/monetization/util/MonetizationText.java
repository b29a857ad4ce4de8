/*
 * Builds display text and lookup keys for monetized features: a price suffix for reward prices and
 * a "feature_access_" key per feature name.
 */
package app.monetization.util;

import app.util.ParcelableHolder;
import app.resid.ResourceIds;

import android.content.Context;

import com.solrozo.qcm.monetizations.app.engines.Monetizer;

public abstract class MonetizationText {

    /**
     * A null price shows the premium-points label in parentheses, picked by whether premium points
     * are active; 0 gives an empty string and 30 gives "(30pst)".
     */
    public static String getPriceSuffix(Context context, Integer rewardPrice) {
        String freePrice;

        if (rewardPrice == null) {
            int id = Monetizer.isPremiumPointsActive() ? ResourceIds.premiumPointsActiveLabel : ResourceIds.premiumPointsInactiveLabel;
            freePrice = "(" + context.getString(id) + ")";
        } else
            freePrice = rewardPrice != 0 ? "(" + rewardPrice + "pst)" : "";

        return freePrice;
    }

    /**
     * "proposal_randomization_type" maps to "feature_access_proposals_randomization"; "qcm_type"
     * with a holder value "mcq" gives "feature_access_qcm_type_mcq". The holder is read only for
     * "qcm_type".
     */
    public static String getFeatureAccessKey(String feature, ParcelableHolder qcmTypeHolder) {
        if (feature == null)
            return null;

        if (feature.equals("proposal_randomization_type"))
            feature = "proposals_randomization";

        String finalFeature = "feature_access_" + feature;

        if (feature.equals("qcm_type")) {
            String type = (String) qcmTypeHolder.getValue();
            if (type != null)
                finalFeature += "_" + type;
        }
        return finalFeature;
    }
}
