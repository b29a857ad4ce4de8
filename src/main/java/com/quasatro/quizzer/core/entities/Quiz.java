/*
 * Reads quiz limits and timing from the summary extras of a wrapped package and applies them to
 * its questionnaire. property finds each value under the name that Component.getPropertyNameFor
 * builds from the quiz namespace. DefinitionBuilder.create writes the same names through
 * ComponentManager, so the getters read back what create stored. getQuestionnaire fills in
 * proposition limits only on qcms that leave them at zero or below.
 */
package com.quasatro.quizzer.core.entities;

import com.quasatro.core.engines.Component;
import com.quasatro.core.engines.ComponentManager;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.utils.QPackageWrapper;

/**
 * A package played as a quiz (component "quiz"): each exercise shows at most
 * maxPropositionPerCountExercise propositions, of which at most maxTrueAnswerCountPerExercise
 * true ones (0: no limit), unless its qcm sets its own limits.
 */
public class Quiz extends QPackageWrapper<QPackage> {
    public static final String NAMESPACE = "quiz";
    public static final String PROPERTY_MAX_PROPOSITION = "maxPropositionPerCountExercise",
            PROPERTY_MAX_TRUE_ANSWER = "maxTrueAnswerCountPerExercise",
            PROPERTY_TIME_PER_EXERCISE = "timePerExercise";

    /**
     * Package-private, so callers go through from or DefinitionBuilder.create.
     */
    Quiz(QPackage target) {
        super(target);
    }

    /**
     * The package as a quiz, null without package or summary.
     */
    public static Quiz from(QPackage qPackage) {
        if (qPackage == null || qPackage.getSummary() == null)
            return null;
        // A package that is already a Quiz is returned as it is rather than wrapped twice.
        if (qPackage instanceof Quiz)
            return (Quiz) qPackage;
        return new Quiz(qPackage);
    }

    long property(String name) {
        Object value = getSummary().getExtras().get(Component.getPropertyNameFor(NAMESPACE, name));
        // Number values are truncated, so 2.9 gives 2; strings are parsed as doubles and truncated
        // the same way; missing or unparsable values give 0.
        if (value instanceof Number)
            return ((Number) value).longValue();
        try {
            return value != null ? (long) Double.parseDouble(value.toString()) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The time given to each exercise in milliseconds, 0 when the quiz sets none.
     */
    public long getTimePerExercise() {
        return property(PROPERTY_TIME_PER_EXERCISE);
    }

    public int getMaxPropositionPerCountExercise() {
        // A stored 0 means no limit, and getQuestionnaire then leaves the qcms' proposition counts
        // untouched.
        return (int) property(PROPERTY_MAX_PROPOSITION);
    }

    public int getMaxTrueAnswerCountPerExercise() {
        return (int) property(PROPERTY_MAX_TRUE_ANSWER);
    }

    /**
     * The questionnaire with the quiz limits set on the qcms that have none.
     */
    @Override
    public Questionnaire getQuestionnaire() {
        Questionnaire questionnaire = super.getQuestionnaire();
        int max = getMaxPropositionPerCountExercise();
        int maxTrue = getMaxTrueAnswerCountPerExercise();
        // With neither limit set, the questionnaire is returned without touching its qcms.
        if (questionnaire == null || (max <= 0 && maxTrue <= 0))
            return questionnaire;
        for (Qcm qcm : questionnaire.getQcms()) {
            // A qcm's own positive limit wins: a quiz max of 4 leaves a qcm set to 6 alone and
            // gives 4 to one set to 0.
            if (max > 0 && qcm.getMaxPropositionPerExercise() <= 0)
                qcm.setMaxPropositionPerExercise(max);
            if (maxTrue > 0 && qcm.getMaxTruePropositionPerExercise() <= 0)
                qcm.setMaxTruePropositionPerExercise(maxTrue);
        }
        return questionnaire;
    }

    /**
     * Fields left unset stay 0, so create writes 0 for them, which the getters read as no limit or
     * no timer.
     */
    public static class DefinitionBuilder {
        int maxPropositionPerCountExercise;
        int maxTrueAnswerCountPerExercise;
        long timePerExercise;

        public DefinitionBuilder setTimePerExercise(long timePerExercise) {
            this.timePerExercise = timePerExercise;
            return this;
        }

        public DefinitionBuilder setMaxPropositionPerCountExercise(int max) {
            this.maxPropositionPerCountExercise = max;
            return this;
        }

        public DefinitionBuilder setMaxTrueAnswerCountPerExercise(int max) {
            this.maxTrueAnswerCountPerExercise = max;
            return this;
        }

        /**
         * Writes the quiz component into the package.
         */
        public Quiz create(QPackage qPackage) {
            Component.Definition definition = new Component.Definition(NAMESPACE)
                    .putSummaryProperty(PROPERTY_MAX_PROPOSITION, maxPropositionPerCountExercise)
                    .putSummaryProperty(PROPERTY_MAX_TRUE_ANSWER, maxTrueAnswerCountPerExercise)
                    .putSummaryProperty(PROPERTY_TIME_PER_EXERCISE, timePerExercise);
            // Writes the quiz properties into the package's summary; the returned Quiz reads them
            // back from there.
            ComponentManager.getInstance().apply(definition, qPackage);
            return new Quiz(qPackage);
        }
    }
}
