/*
 * Fills an in-memory repository with six rating policy definitions built by SimpleRatingPolicy,
 * each with amounts of 1.0. Each definition is built by its factory, reopened with buildUpon,
 * given a localized description and title, then rebuilt. The strings are fixed at construction in
 * the context's language.
 */
package com.android.qmaker.core.utils;

import android.content.Context;

import com.android.qmaker.core.R;
import com.android.quasatro.core.utils.MemoryRepository;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.utils.SimpleRatingPolicy;

/**
 * The six standard rating policies, each with its amounts set to 1, held in memory.
 */
public class HardCodedRatingPolicyDefinitionRepository extends MemoryRepository<RatingPolicyDefinition> {

    public HardCodedRatingPolicyDefinitionRepository(Context context) {
        // The "1" format arguments match the 1.0 amounts passed to the factory. If a factory
        // amount changes, the matching string arguments must change too, or the text will state a
        // different amount than the one applied.
        persist(SimpleRatingPolicy.createDefinitionAllOrMinus(1.0, 1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_all_or_minus_description, "1", "1")).setTitle(context.getString(R.string.rating_policy_all_or_minus_title, "1", "1")).build());
        persist(SimpleRatingPolicy.createDefinitionAllOrNothing(1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_all_or_nothing_description, "1")).setTitle(context.getString(R.string.rating_policy_all_or_nothing_title, "1")).build());
        persist(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_annul_on_failure_description, "1")).setTitle(context.getString(R.string.rating_policy_annul_on_failure_title, "1")).build());
        persist(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1.0, 1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_annul_and_deduce_on_failure_description, "1", "1")).setTitle(context.getString(R.string.rating_policy_annul_and_deduce_on_failure_title, "1", "1")).build());
        persist(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1.0, 1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_minus_per_failure_description, "1", "1")).setTitle(context.getString(R.string.rating_policy_minus_per_failure_title, "1", "1")).build());
        persist(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1.0).buildUpon().setDescription(context.getString(R.string.rating_policy_marks_per_success_description, "1")).setTitle(context.getString(R.string.rating_policy_marks_per_success_title, "1")).build());
    }
}
