/*
 * Computes what an answered exercise earned as a Rating of counts. Each handler constant fills a
 * Counts through found or match, then turns it into a Rating either item by item (toRating) or as
 * one single item (whole). found reads a selection exercise by index, with an answer's truth flag
 * meaning the proposition was chosen; for other exercises it matches the typed answers against a
 * pool of the true propositions, and each one can be credited once. match compares answer i with
 * expected proposition i. Counts.answered stays false until a non-blank answer is seen, and that
 * flag alone decides whether the Rating is empty.
 */
package com.quasatro.core.interfaces;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Exercise;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.PropositionEvaluators;
import com.quasatro.core.utils.Rating;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts what an answered exercise found: successes, failures and the successes expected.
 * "found" types look for the true propositions among the answers (a selection flags them, an
 * input names them); "match" types compare the answers with the expected ones position by
 * position. "each" types count every item, "all" and "one" types rate the exercise as a whole.
 */
public interface RatingTypeHandler {

    Rating rate(Exercise exercise);

    /**
     * Each true proposition is one expected item: with 3 true, 2 found and 1 wrong choice the
     * result is Rating(3, 2, 1, false).
     */
    RatingTypeHandler FOUND_EACH = exercise -> Counts.found(exercise).toRating();

    /**
     * The exercise counts as one item: a success only when every true proposition is found and
     * nothing wrong was given.
     */
    RatingTypeHandler FOUND_ALL = exercise -> {
        Counts counts = Counts.found(exercise);
        return counts.whole(counts.success == counts.expected && counts.failure == 0);
    };

    /**
     * A single correct find with no wrong answer is enough to succeed here.
     */
    RatingTypeHandler FOUND_ONE = exercise -> {
        Counts counts = Counts.found(exercise);
        return counts.whole(counts.success > 0 && counts.failure == 0);
    };

    RatingTypeHandler MATCH_EACH = exercise -> Counts.match(exercise).toRating();

    RatingTypeHandler MATCH_ALL = exercise -> {
        Counts counts = Counts.match(exercise);
        return counts.whole(counts.success == counts.expected && counts.failure == 0);
    };

    /**
     * Mutable tally filled by found or match; answered starts false and is set only once a real
     * answer is met.
     */
    final class Counts {
        int expected, success, failure;
        boolean answered;

        Rating toRating() {
            // With nothing answered the Rating is empty (emptyCount 1) and carries no success or
            // failure.
            return new Rating(expected, answered ? success : 0, answered ? failure : 0, !answered);
        }

        Rating whole(boolean succeeded) {
            // Example: answered but failed gives Rating(1, 0, 1, false); unanswered gives
            // Rating(1, 0, 0, true).
            return new Rating(1, answered && succeeded ? 1 : 0, answered && !succeeded ? 1 : 0, !answered);
        }

        /**
         * The evaluator is looked up for each expected proposition, so each one is compared with
         * its own evaluator.
         */
        static Evaluator<Qcm.Proposition> evaluatorOf(Qcm.Proposition expected) {
            return Quasatro.retrievePropositionEvaluator(expected, PropositionEvaluators.DEFAULT);
        }

        static Counts found(Exercise exercise) {
            Counts counts = new Counts();
            List<Qcm.Proposition> expected = exercise.getCorrectAnswers();
            List<Qcm.Proposition> answers = exercise.getAnswers();
            // Selection mode: answers line up by index with the propositions, and a true flag on
            // an answer means it was chosen.
            if (exercise.isSelection()) {
                for (int i = 0; i < expected.size(); i++) {
                    boolean truth = expected.get(i).getTruth();
                    // An answer missing at i, or null, counts as not chosen, so a shorter answer
                    // list is accepted.
                    boolean chosen = i < answers.size() && answers.get(i) != null && answers.get(i).getTruth();
                    if (truth)
                        counts.expected++;
                    if (chosen) {
                        counts.answered = true;
                        if (truth) counts.success++;
                        else counts.failure++;
                    }
                }
                return counts;
            }
            // Input mode: the true propositions form a pool, and a matched one is removed so it
            // cannot be credited twice; with true A and B, answers "A","A" give one success and
            // one failure.
            List<Qcm.Proposition> remaining = new ArrayList<>();
            for (Qcm.Proposition proposition : expected)
                if (proposition.getTruth())
                    remaining.add(proposition);
            counts.expected = remaining.size();
            for (Qcm.Proposition answer : answers) {
                // Null, unlabeled or blank answers are skipped entirely and do not mark the
                // exercise as answered.
                if (answer == null || answer.getLabel() == null || answer.getLabel().trim().isEmpty())
                    continue;
                counts.answered = true;
                Qcm.Proposition matched = null;
                for (Qcm.Proposition candidate : remaining) {
                    // The first remaining candidate the evaluator accepts wins, so the order of
                    // the expected list settles ties.
                    if (evaluatorOf(candidate).equals(candidate, answer)) {
                        matched = candidate;
                        break;
                    }
                }
                if (matched != null) {
                    remaining.remove(matched);
                    counts.success++;
                } else counts.failure++;
            }
            return counts;
        }

        /**
         * An ordering left as it was shown counts as not answered.
         */
        static Counts match(Exercise exercise) {
            Counts counts = new Counts();
            List<Qcm.Proposition> expected = exercise.getCorrectAnswers();
            List<Qcm.Proposition> answers = exercise.getAnswers();
            // Every expected position counts, including ones the learner left blank.
            counts.expected = expected.size();
            // An ordering not prospected returns with answered still false, which yields an empty
            // Rating.
            if (exercise.getTypeHandler().getAnswerMode() == QcmTypeHandler.ANSWER_MODE_ORDER && !exercise.isProspected())
                return counts;
            for (int i = 0; i < expected.size(); i++) {
                // Positions past the end of the answer list are treated as blank.
                Qcm.Proposition answer = i < answers.size() ? answers.get(i) : null;
                // An answer with no label and an empty URI map counts as blank.
                if (answer == null || (answer.getLabel() == null && answer.isUriMapEmpty()))
                    continue;
                counts.answered = true;
                Qcm.Proposition target = expected.get(i);
                if (evaluatorOf(target).equals(target, answer))
                    counts.success++;
                else counts.failure++;
            }
            return counts;
        }
    }
}
