/*
 * Keeps ready-made rating policies as interface constants, each a SimpleRatingPolicy built from a
 * definition made by one of its factory methods, with every numeric argument set to 1.0.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * The rating policies of the former marks-policy definitions, by their former names.
 */
public interface MarksPolicy extends RatingPolicy {
    /**
     * Interface fields are implicitly public, static and final, so each of these instances is
     * created once and shared by every user.
     */
    MarksPolicy ONE_PER_SUCCESS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0));
    MarksPolicy ALL_OR_NOTHING = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAllOrNothing(1.0));
    MarksPolicy ALL_OR_MINUS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAllOrMinus(1.0, 1.0));
    MarksPolicy SUCCESS_PLUS__MINUS_ON_ERROR = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1.0, 1.0));
    MarksPolicy SUCCESS_PLUS__ANNUL_ON_ERROR = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1.0));
    MarksPolicy SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS = new SimpleRatingPolicy(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1.0, 1.0));
}
