/*
 * Maps former marks-policy names to MarksPolicy constants and builds rating-policy definitions of
 * the compat type. createDefinition stores the former definition's description as the title, and
 * FACTORY_COMPAT_V2 reads that title back and resolves it through from. from falls back to
 * SUCCESS_PLUS__ANNUL_ON_ERROR for a null name and to ALL_OR_NOTHING for any name it does not
 * know.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.interfaces.RatingPolicy;

/**
 * Rating policies of the "marks_policy_compat" type: definitions made from the former
 * marks-policy definitions, which keep the former policy name as title.
 */
public final class RatingPolicyCompat {
    public static final String TYPE_NAME = "marks_policy_compat";

    /**
     * A null definition gives a null name, which from turns into SUCCESS_PLUS__ANNUL_ON_ERROR.
     */
    public static final RatingPolicy.Factory FACTORY_COMPAT_V2 = definition -> {
        String name = definition != null ? definition.getTitle() : null;
        return from(name);
    };

    private RatingPolicyCompat() {
    }

    public static MarksPolicy from(String name) {
        // A missing name maps to SUCCESS_PLUS__ANNUL_ON_ERROR, not to the default branch below.
        if (name == null)
            return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;
        switch (name) {
            case MarksPolicyDefinition.Basic.SUCCESS_PLUS__MINUS_ON_ERROR:
                return MarksPolicy.SUCCESS_PLUS__MINUS_ON_ERROR;
            case MarksPolicyDefinition.Basic.ONE_PER_SUCCESS:
                return MarksPolicy.ONE_PER_SUCCESS;
            case MarksPolicyDefinition.Basic.SUCCESS_PLUS__ANNUL_ON_ERROR:
                return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;
            case MarksPolicyDefinition.Basic.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS:
                return MarksPolicy.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS;
            case MarksPolicyDefinition.Basic.ALL_OR_MINUS:
                return MarksPolicy.ALL_OR_MINUS;
            default:
                // Any name not matched above, including ALL_OR_NOTHING's own, ends here.
                return MarksPolicy.ALL_OR_NOTHING;
        }
    }

    public static RatingPolicyDefinition convertToRatingPolicyDefinition(MarksPolicyDefinition definition) {
        // Same as createDefinition; both build the definition the same way.
        return createDefinition(definition);
    }

    public static RatingPolicyDefinition createDefinition(MarksPolicyDefinition definition) {
        // Version "1.0" and the description as title; FACTORY_COMPAT_V2 later reads this title as
        // the policy name.
        return new RatingPolicyDefinition.Builder(TYPE_NAME, "1.0").setTitle(definition.getDescription()).build();
    }
}
