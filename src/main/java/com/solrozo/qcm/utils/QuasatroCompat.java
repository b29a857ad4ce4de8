/*
 * Converts a marks policy definition to a rating policy definition through RatingPolicyCompat.
 * When the input also implements the android-side interface, the result is rebuilt with that
 * definition's id as title and its description copied over.
 */
package com.solrozo.qcm.utils;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.utils.RatingPolicyCompat;

public class QuasatroCompat {

    public static RatingPolicyDefinition convertToRatingPolicyDefinition(MarksPolicyDefinition marksPolicyDefinition) {

        if (marksPolicyDefinition != null && marksPolicyDefinition instanceof com.android.quasatro.core.interfaces.MarksPolicyDefinition) {
            com.android.quasatro.core.interfaces.MarksPolicyDefinition def = (com.android.quasatro.core.interfaces.MarksPolicyDefinition) marksPolicyDefinition;
            // buildUpon copies the converted definition into a builder, so only title and
            // description differ from the plain conversion.
            return RatingPolicyCompat.convertToRatingPolicyDefinition(marksPolicyDefinition).buildUpon().setTitle(def.getId()).setDescription(def.getDescription()).build();
        } else
            return RatingPolicyCompat.convertToRatingPolicyDefinition(marksPolicyDefinition);
    }
}
