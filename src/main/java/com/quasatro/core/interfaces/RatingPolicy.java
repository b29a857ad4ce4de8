package com.quasatro.core.interfaces;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.Rating;
import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * Turns the rated sheets of a copy sheet into marks.
 */
public interface RatingPolicy {
    RatingPolicy DEFAULT = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0));

    String getType();

    /**
     * Rates the copy sheet: each sheet gets its marks, and the returned rating holds the total.
     */
    Rating rate(CopySheet copySheet);

    RatingPolicyDefinition getDefinition();

    boolean isAllowNegativeFinalScore();

    /**
     * The rating of one exercise with its marks under this policy.
     */
    default Rating rate(Exercise exercise) {
        CopySheet sheet = new CopySheet();
        sheet.getSheets().add(new CopySheet.Sheet(exercise));
        rate(sheet);
        return sheet.getSheets().get(0).getRating();
    }

    interface Factory {
        RatingPolicy create(RatingPolicyDefinition definition);
    }
}
