/*
 * Rates one fixed copy sheet under each rating policy definition, then checks per-exercise Rating
 * counts for the select_each, put_in_order and open types. marks builds the three-exercise
 * questionnaire, sets the same answers every time, asserts the maximum of 3 and returns the
 * reached marks. The policies can therefore be compared on identical answers.
 */
package com.quasatro.core.utils;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.entities.Test;
import com.quasatro.core.interfaces.MarksPolicyDefinition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * One copy sheet: a select_all exercise answered right, a select_each one half right with one
 * wrong choice, an auto one left empty; rated under each policy (1 mark a success, 1 off a
 * failure where the policy deduces).
 */
public class RatingPolicyTest {

    static Qcm qcm(String type, boolean... truths) {
        Qcm qcm = new Qcm(new Qcm.Question(type));
        qcm.setType(type);
        // Randomization is off so the indexes given to setTruth address the propositions in the
        // order they were added.
        qcm.setPropositionRandomizationType(Qcm.PROPOSITION_RANDOMIZATION_TYPE_NEVER);
        for (int i = 0; i < truths.length; i++)
            qcm.addProposition(new Qcm.Proposition("p" + i, truths[i]));
        return qcm;
    }

    static double marks(RatingPolicyDefinition definition) {
        Questionnaire questionnaire = new Questionnaire("q", "Rated", null, null, new QSummary.Config(false));
        questionnaire.addQcm(qcm("select_all", true, false, true));
        questionnaire.addQcm(qcm("select_each", true, true, false, false));
        questionnaire.addQcm(qcm("auto", true, false));
        questionnaire.getConfig().setRatingPolicyDefinition(definition);
        Test test = new Test(questionnaire);
        // Exercise 0 (true, false, true) is answered exactly. Exercise 1 expects indexes 0 and 1
        // but gets 0 and 2, which is one success and one wrong choice. Exercise 2 is left empty.
        test.getExercise(0).setTruth(0, true);
        test.getExercise(0).setTruth(2, true);
        test.getExercise(1).setTruth(0, true);
        test.getExercise(1).setTruth(2, true);
        CopySheet sheet = test.getCopySheet();
        assertEquals(3.0, sheet.getRating().getMaximumMarks(), 0);
        return sheet.getRating().getReachedMarks();
    }

    @org.junit.Test
    public void copySheetScoredUnderEachPolicy() {
        // Worked values: per-success scoring gives 1 + 0.5 = 1.5. All-or-nothing counts only
        // exercise 0, giving 1. All-or-minus gives 1 - 1 = 0. Annul-on-failure voids exercise 1,
        // giving 1. Annul-and-deduce gives 1 - 1 = 0. Per-success minus per-failure gives 1.5 - 1
        // = 0.5.
        assertEquals(1.5, marks(SimpleRatingPolicy.createDefinitionAddMarksPerSuccess(1)), 1e-9);
        assertEquals(1.0, marks(SimpleRatingPolicy.createDefinitionAllOrNothing(1)), 1e-9);
        assertEquals(0.0, marks(SimpleRatingPolicy.createDefinitionAllOrMinus(1, 1)), 1e-9);
        assertEquals(1.0, marks(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulOnFailure(1)), 1e-9);
        assertEquals(0.0, marks(SimpleRatingPolicy.createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(1, 1)), 1e-9);
        assertEquals(0.5, marks(SimpleRatingPolicy.createDefinitionAddPerSuccessMinusPerFailure(1, 1)), 1e-9);
        assertEquals(1.0, marks(RatingPolicyCompat.createDefinition(MarksPolicyDefinition.ALL_OR_NOTHING)), 1e-9);
    }

    @org.junit.Test
    public void emptyAnswerMarksAndNegativeTotal() {
        RatingPolicyDefinition negative = new SimpleRatingPolicy.DefinitionBuilder().setAllowPartialSuccess(false)
                .setMarksToAddPerSuccess(1).setMarksToDeducePerfailure(2).setMarksOnNoAnswer(-0.5)
                .setAllowNegativeFinalScore(true).build();
        // Without partial success, exercise 0 adds 1, exercise 1 deducts 2 and the empty exercise
        // adds -0.5, giving -1.5. The total is kept because negative scores are allowed.
        assertEquals(1 - 2 - 0.5, marks(negative), 1e-9);
        RatingPolicyDefinition floored = new SimpleRatingPolicy.DefinitionBuilder(negative).setAllowNegativeFinalScore(false).build();
        // The copied definition differs only in forbidding a negative total, so the same -1.5 is
        // floored to 0.
        assertEquals(0.0, marks(floored), 1e-9);
    }

    @org.junit.Test
    public void ratingTypesCountWhatWasFound() {
        Questionnaire questionnaire = new Questionnaire();
        questionnaire.addQcm(qcm("select_each", true, true, false));
        Qcm order = qcm("put_in_order", true, true, true);
        questionnaire.addQcm(order);
        Qcm open = qcm("open", true, true);
        open.getProposition(0).setLabel("Paris");
        open.getProposition(0).setEvalType("label_equals");
        questionnaire.addQcm(open);
        Test test = new Test(questionnaire);

        test.getExercise(0).setTruth(1, true);
        Rating each = test.getExercise(0).rate();
        // Two of the three propositions are true, and only index 1 was chosen, so one success out
        // of two is counted and the rating is not total.
        assertEquals(2, each.getExpectedSuccessCount());
        assertEquals(1, each.getSuccessCount());
        assertFalse(each.isTotal());

        // An unanswered put_in_order exercise rates as empty. Answering with the propositions in
        // their built order and marking the exercise prospected makes it total.
        assertTrue(test.getExercise(1).rate().isEmpty());
        test.getExercise(1).setAnswers(order.getPropositions());
        test.getExercise(1).setProspected(true);
        assertTrue(test.getExercise(1).rate().isTotal());

        // With label_equals on "Paris", the answer "paris" is expected to be total and "Lyon" not.
        test.getExercise(2).setAnswer("paris");
        assertTrue(test.getExercise(2).rate().isTotal());
        test.getExercise(2).setAnswer("Lyon");
        assertFalse(test.getExercise(2).rate().isTotal());
        // The reference comparison checks that the factory lookup by TYPE_NAME returns the very
        // FACTORY instance, not an equal copy.
        assertTrue(Quasatro.retrieveRatingPolicyFactory(SimpleRatingPolicy.TYPE_NAME) == SimpleRatingPolicy.FACTORY);
    }
}
