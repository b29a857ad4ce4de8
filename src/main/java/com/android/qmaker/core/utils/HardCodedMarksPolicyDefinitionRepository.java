/*
 * Fills an in-memory repository with six marks policy definitions. Each wraps one of the basic
 * policies from the core MarksPolicyDefinition. Title and description are localized strings whose
 * amount placeholders are all "1". The strings are resolved once, in the constructor, so they stay
 * in the language of the context given at creation.
 */
package com.android.qmaker.core.utils;

import android.content.Context;

import com.android.qmaker.core.R;
import com.android.quasatro.core.interfaces.MarksPolicyDefinition;
import com.android.quasatro.core.utils.MemoryMarksPolicyDefinitionRepository;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.interfaces.MarksPolicy;

import java.io.IOException;

import app.io.ValueWriter;

/**
 * The six standard marks policies, each with its amounts set to 1, held in memory. Each is found
 * by its stored name (MarksPolicyDefinition.Basic), e.g. "one_per_success".
 */
public class HardCodedMarksPolicyDefinitionRepository extends MemoryMarksPolicyDefinitionRepository {

    /**
     * Two-amount policies (all-or-minus, minus per failure, annul and deduce) pass "1" twice, once
     * for the marks gained and once for the marks lost. The others pass it once.
     */
    public HardCodedMarksPolicyDefinitionRepository(Context context) {
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.ONE_PER_SUCCESS,
                context.getString(R.string.rating_policy_marks_per_success_title, "1"),
                context.getString(R.string.rating_policy_marks_per_success_description, "1")));
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.ALL_OR_NOTHING,
                context.getString(R.string.rating_policy_all_or_nothing_title, "1"),
                context.getString(R.string.rating_policy_all_or_nothing_description, "1")));
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.ALL_OR_MINUS,
                context.getString(R.string.rating_policy_all_or_minus_title, "1", "1"),
                context.getString(R.string.rating_policy_all_or_minus_description, "1", "1")));
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__ANNUL_ON_ERROR,
                context.getString(R.string.rating_policy_annul_on_failure_title, "1"),
                context.getString(R.string.rating_policy_annul_on_failure_description, "1")));
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__MINUS_ON_ERROR,
                context.getString(R.string.rating_policy_minus_per_failure_title, "1", "1"),
                context.getString(R.string.rating_policy_minus_per_failure_description, "1", "1")));
        persist(new Definition(com.quasatro.core.interfaces.MarksPolicyDefinition.SUCCESS_PLUS__FAIL_MINUS,
                context.getString(R.string.rating_policy_annul_and_deduce_on_failure_title, "1", "1"),
                context.getString(R.string.rating_policy_annul_and_deduce_on_failure_description, "1", "1")));
    }

    /**
     * Pairs a basic policy with display texts. Scoring and writing go to the basic policy, and
     * only the title and description come from this class.
     */
    static class Definition implements MarksPolicyDefinition {
        final com.quasatro.core.interfaces.MarksPolicyDefinition basic;
        final String title, description;

        Definition(com.quasatro.core.interfaces.MarksPolicyDefinition basic, String title, String description) {
            this.basic = basic;
            this.title = title;
            this.description = description;
        }

        @Override
        public String getId() {
            return basic.getDescription();
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public String getIconUri() {
            // No icon is given for these definitions.
            return null;
        }

        @Override
        public MarksPolicy getPolicy(Questionnaire q) {
            // The scoring rule comes entirely from the basic policy, so the texts shown never
            // affect marks.
            return basic.getPolicy(q);
        }

        @Override
        public boolean write(ValueWriter writer) throws IOException {
            // What is written is the basic policy's own form, not the localized title or
            // description.
            return basic.write(writer);
        }
    }
}
