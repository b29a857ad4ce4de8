/*
 * Maps a stored marking-policy name to a MarksPolicy used for grading. DEFAULT_DECODER wraps a
 * name in a Basic, write stores that name back through a ValueWriter, and getPolicy turns the name
 * into a MarksPolicy constant. The shared constants are Basic instances for each known name, and
 * DEFAULT points at ONE_PER_SUCCESS.
 */
package com.quasatro.core.interfaces;

import app.io.ValueWriter;

import com.quasatro.core.entities.Questionnaire;

import java.io.IOException;

/**
 * Standard marks policies
 */
@Deprecated
public interface MarksPolicyDefinition extends Describable {

    Decoder<MarksPolicyDefinition, String> DEFAULT_DECODER = new Decoder<MarksPolicyDefinition, String>() {
        @Override
        public MarksPolicyDefinition decode(String name) {
            try {
                // The name is kept as given with no check, so an unknown name is only resolved
                // later, in getPolicy, where it falls to ALL_OR_NOTHING.
                return new Basic(name);
            } catch (Exception e) {
                return DEFAULT;
            }
        }
    };

    MarksPolicyDefinition SUCCESS_PLUS__MINUS_ON_ERROR = new Basic(Basic.SUCCESS_PLUS__MINUS_ON_ERROR);
    MarksPolicyDefinition SUCCESS_PLUS__ANNUL_ON_ERROR = new Basic(Basic.SUCCESS_PLUS__ANNUL_ON_ERROR);
    /**
     * The field name differs from its string: this one holds "success_plus_fail_minus" and maps to
     * SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS.
     */
    MarksPolicyDefinition SUCCESS_PLUS__FAIL_MINUS = new Basic(Basic.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS);
    MarksPolicyDefinition ALL_OR_NOTHING = new Basic(Basic.ALL_OR_NOTHING);
    MarksPolicyDefinition ALL_OR_MINUS = new Basic(Basic.ALL_OR_MINUS);
    MarksPolicyDefinition ONE_PER_SUCCESS = new Basic(Basic.ONE_PER_SUCCESS);


    MarksPolicyDefinition DEFAULT = ONE_PER_SUCCESS;

    @Override
    String getDescription();

    MarksPolicy getPolicy(Questionnaire q);

    class Basic implements MarksPolicyDefinition {

        public static final String ONE_PER_SUCCESS = "one_per_success";
        public static final String ALL_OR_NOTHING = "all_or_nothing";

        public static final String SUCCESS_PLUS__MINUS_ON_ERROR = "success_plus_subtract_on_error";

        public static final String SUCCESS_PLUS__ANNUL_ON_ERROR = "success_plus_annul_on_error";

        public static final String SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS = "success_plus_fail_minus";

        public static final String ALL_OR_MINUS = "all_or_minus";

        String description;

        Basic(String description) {
            this.description = description;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public MarksPolicy getPolicy(Questionnaire q) {


            // This check must come before the switch, because a switch on a null String throws
            // NullPointerException. A null name gets the annul-on-error policy, not the default
            // branch.
            if (description == null) {
                return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;
            }

            switch (description) {
                case SUCCESS_PLUS__MINUS_ON_ERROR:
                    return MarksPolicy.SUCCESS_PLUS__MINUS_ON_ERROR;
                case ONE_PER_SUCCESS:
                    return MarksPolicy.ONE_PER_SUCCESS;
                case ALL_OR_NOTHING:
                    return MarksPolicy.ALL_OR_NOTHING;
                case SUCCESS_PLUS__ANNUL_ON_ERROR:
                    return MarksPolicy.SUCCESS_PLUS__ANNUL_ON_ERROR;
                case SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS:
                    return MarksPolicy.SUCCESS_PLUS__FAIL_ANNUL_AND_MINUS;
                case ALL_OR_MINUS:
                    return MarksPolicy.ALL_OR_MINUS;
                // Any other name lands here, such as "one per success" written with spaces. This
                // gives ALL_OR_NOTHING, not the ONE_PER_SUCCESS used by DEFAULT.
                default:
                    return MarksPolicy.ALL_OR_NOTHING;
            }
        }

        @Override
        public boolean write(ValueWriter writer) throws IOException {
            // Writes the raw name, so DEFAULT_DECODER can rebuild a Basic with the same
            // description from it.
            writer.writeString(description);
            return true;
        }

    }


    boolean write(ValueWriter writer) throws IOException;
}
