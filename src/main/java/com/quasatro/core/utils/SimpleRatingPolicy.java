/*
 * Scores a copy sheet exercise by exercise from settings kept in a definition's data bundle. rate
 * walks the sheets and asks computeMarks for each rating. It writes the reached and maximum marks
 * back onto that rating, then sums them into one Rating that it sets on the copy sheet together
 * with this policy's type. Each setting is read from the bundle on every call with a fixed
 * default, so a definition built by DefinitionBuilder or the static create methods only needs the
 * keys it changes.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.CopySheet;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.MarksPolicy;
import com.quasatro.core.interfaces.RatingPolicy;

/**
 * Marks per exercise: a success adds marks; without partial success only a fully successful
 * exercise adds them, otherwise each success adds its share. A failed exercise may lose the
 * marks it gained (cancel) and may lose marks (deduce); an exercise left empty gets its own
 * marks. The total may not go under zero unless allowed.
 */
public class SimpleRatingPolicy implements MarksPolicy {
    /**
     * Written with TYPE_VERSION into each definition that DefinitionBuilder starts, and stored on
     * every copy sheet that rate scores.
     */
    public static final String TYPE_NAME = "SimpleRatingPolicy";
    public static final String TYPE_VERSION = "2.0";

    /**
     * Bundle keys of the settings; DefinitionBuilder writes them and the getters read them back,
     * so a renamed key makes definitions stored under the old key read defaults.
     */
    public static final String KEY_MARKS_TO_ADD_PER_SUCCESS = "marksToAddPerSuccess",
            KEY_MARKS_TO_DEDUCE_PER_FAILURE = "marksToDeducePerFailure",
            KEY_MARKS_ON_EMPTY_ANSWER = "marksOnEmptyAnswer",
            KEY_ALLOW_NEGATIVE_FINAL_SCORE = "allowNegativeFinalScore",
            KEY_ALLOW_PARTIAL_SUCCESS = "allowPartialSuccess",
            KEY_CANCEL_MARKS_ON_FAILURE = "cancelMarksOnFailure",
            KEY_RESET_MARKS_ON_SUCCESS = "resetMarksOnSuccess";

    /**
     * Builds a policy from a definition through the constructor, so a null definition still gets
     * the one-mark default.
     */
    public static final RatingPolicy.Factory FACTORY = SimpleRatingPolicy::new;

    final RatingPolicyDefinition definition;

    public SimpleRatingPolicy(RatingPolicyDefinition definition) {
        // Without a definition the policy gives one mark per exercise, prorated over partial
        // successes.
        this.definition = definition != null ? definition : createDefinitionAddMarksPerSuccess(1.0);
    }

    public static RatingPolicyDefinition createDefinitionAllOrNothing(double marksPerSuccess) {
        // Partial success is off, so an exercise that is not total scores 0 - 0 = 0 and only full
        // exercises count.
        return new DefinitionBuilder().setAllowPartialSuccess(false).setMarksToAddPerSuccess(marksPerSuccess).build();
    }

    public static RatingPolicyDefinition createDefinitionAllOrMinus(double marksPerSuccess, double marksPerFailure) {
        // Each exercise that is not total scores minus marksPerFailure: with 2 and 0.5 an exercise
        // gives 2 or -0.5, and the total may stay negative.
        return new DefinitionBuilder().setAllowPartialSuccess(false).setMarksToAddPerSuccess(marksPerSuccess)
                .setMarksToDeducePerfailure(marksPerFailure).setAllowNegativeFinalScore(true).build();
    }

    public static RatingPolicyDefinition createDefinitionAddMarksPerSuccess(double marksPerSuccess) {
        return new DefinitionBuilder().setAllowPartialSuccess(true).setMarksToAddPerSuccess(marksPerSuccess).build();
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulOnFailure(double marksPerSuccess) {
        // With cancel on, an exercise with any failure loses its prorated share and scores 0,
        // since nothing is deduced.
        return new DefinitionBuilder().setAllowPartialSuccess(true).setCancelMarksOnFailure(true)
                .setMarksToAddPerSuccess(marksPerSuccess).build();
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessAnnulAndDeduceOnFailure(double marksPerSuccess, double marksPerFailure) {
        return new DefinitionBuilder().setAllowPartialSuccess(true).setCancelMarksOnFailure(true)
                .setMarksToAddPerSuccess(marksPerSuccess).setMarksToDeducePerfailure(marksPerFailure).build();
    }

    public static RatingPolicyDefinition createDefinitionAddPerSuccessMinusPerFailure(double marksPerSuccess, double marksPerFailure) {
        // Failures keep the prorated share and subtract the deduction: with 1 added and 0.25
        // deducted, 2 of 4 successes and one failure give 0.5 - 0.25 = 0.25.
        return new DefinitionBuilder().setAllowPartialSuccess(true).setCancelMarksOnFailure(false)
                .setMarksToAddPerSuccess(marksPerSuccess).setMarksToDeducePerfailure(marksPerFailure).build();
    }

    @Override
    public String getType() {
        return TYPE_NAME;
    }

    @Override
    public RatingPolicyDefinition getDefinition() {
        return definition;
    }

    public String getTitle() {
        return definition.getTitle();
    }

    public String getDescription() {
        return definition.getDescription();
    }

    public boolean shouldPreferEmbeddedDescription() {
        return definition.shouldPreferEmbeddedDescription();
    }

    public float getTypeVersionNumber() {
        return definition.getTypeVersionNumber();
    }

    Bundle data() {
        return definition.getData();
    }

    /**
     * Each getter reads the current bundle with its own default: 1.0 added, nothing deduced, 0 on
     * an empty answer, no negative total, partial success on, no cancel, no reset.
     */
    public double getMarksToAddPerSuccess() {
        return data().getDouble(KEY_MARKS_TO_ADD_PER_SUCCESS, 1.0);
    }

    public double getMarksToDeducePerFailure() {
        return data().getDouble(KEY_MARKS_TO_DEDUCE_PER_FAILURE, 0);
    }

    public double getMarksToApplyOnEmptyAnswer() {
        return data().getDouble(KEY_MARKS_ON_EMPTY_ANSWER, 0);
    }

    public boolean isAllowNegativeFinalScore() {
        return data().getBoolean(KEY_ALLOW_NEGATIVE_FINAL_SCORE, false);
    }

    public boolean isAllowPartialSuccess() {
        return data().getBoolean(KEY_ALLOW_PARTIAL_SUCCESS, true);
    }

    public boolean shouldCancelMarksOnFailure() {
        return data().getBoolean(KEY_CANCEL_MARKS_ON_FAILURE, false);
    }

    public boolean shouldResetMarksOnSuccess() {
        return data().getBoolean(KEY_RESET_MARKS_ON_SUCCESS, false);
    }

    /**
     * The marks of one rated exercise.
     */
    public double computeMarks(Rating rating) {
        // A missing rating counts as an empty answer, so it gets marksOnEmptyAnswer, which need
        // not be zero.
        if (rating == null || rating.isEmpty())
            return getMarksToApplyOnEmptyAnswer();
        double add = getMarksToAddPerSuccess();
        double deduce = getMarksToDeducePerFailure();
        boolean failed = rating.getFailureCount() > 0;
        boolean total = rating.isTotal();
        // A total rating earns the full marks at once; with reset on, so does one whose successes
        // reach a positive expected count, because only the success count is checked and failures
        // do not lower it.
        if (total || (shouldResetMarksOnSuccess() && rating.getSuccessCount() >= rating.getExpectedSuccessCount() && rating.getExpectedSuccessCount() > 0))
            return add;
        double marks = 0;
        if (isAllowPartialSuccess() && rating.getExpectedSuccessCount() > 0)
            marks = add * Math.min(rating.getSuccessCount(), rating.getExpectedSuccessCount()) / rating.getExpectedSuccessCount();
        // Without partial success this branch runs for every exercise that is not total, failed or
        // not, so such an exercise scores exactly minus the deduction.
        if (failed || !isAllowPartialSuccess()) {
            if (shouldCancelMarksOnFailure() || !isAllowPartialSuccess())
                marks = 0;
            // The deduction is subtracted as given, so a positive setting lowers the marks and one
            // exercise may go below zero; only the sum is clamped, in rate.
            marks -= deduce;
        }
        return marks;
    }

    @Override
    public Rating rate(CopySheet copySheet) {
        double reached = 0, maximum = 0;
        int expected = 0, success = 0, failure = 0, empty = 0;
        // Each sheet counts once in expected and adds the full per-success marks to the maximum,
        // empty sheets included.
        for (CopySheet.Sheet sheet : copySheet.getSheets()) {
            Rating rating = sheet.getRating();
            double marks = computeMarks(rating);
            if (rating != null) {
                // The per-exercise result is written onto the sheet's own rating, so rating the
                // sheet again overwrites it.
                rating.setReachedMarks(marks);
                rating.setMaximumMarks(getMarksToAddPerSuccess());
            }
            reached += marks;
            maximum += getMarksToAddPerSuccess();
            expected++;
            // A non-empty rating that is not total is counted as a failure, partial successes
            // included.
            if (rating == null || rating.isEmpty())
                empty++;
            else if (rating.isTotal())
                success++;
            else failure++;
        }
        // Clamping applies once, to the sum: exercises at -1 and +0.5 give -0.5, which becomes 0
        // when negative totals are not allowed.
        if (reached < 0 && !isAllowNegativeFinalScore())
            reached = 0;
        Rating result = new Rating(reached, maximum, expected, success, failure, empty);
        copySheet.setRating(result);
        copySheet.setRatingPolicyType(getType());
        return result;
    }

    /**
     * Stores each setting in the definition's bundle under the keys above; setTitle and
     * setDescription are overridden to return this type, so a chain can still reach these setters
     * after them.
     */
    public static class DefinitionBuilder extends RatingPolicyDefinition.Builder {
        public DefinitionBuilder() {
            super(TYPE_NAME, TYPE_VERSION);
        }

        public DefinitionBuilder(RatingPolicyDefinition definition) {
            super(definition);
        }

        public DefinitionBuilder setMarksToAddPerSuccess(double marks) {
            put(KEY_MARKS_TO_ADD_PER_SUCCESS, marks);
            return this;
        }

        public DefinitionBuilder setMarksToDeducePerfailure(double marks) {
            put(KEY_MARKS_TO_DEDUCE_PER_FAILURE, marks);
            return this;
        }

        public DefinitionBuilder setMarksOnNoAnswer(double marks) {
            put(KEY_MARKS_ON_EMPTY_ANSWER, marks);
            return this;
        }

        public DefinitionBuilder setAllowNegativeFinalScore(boolean allow) {
            put(KEY_ALLOW_NEGATIVE_FINAL_SCORE, allow);
            return this;
        }

        public DefinitionBuilder setAllowPartialSuccess(boolean allow) {
            put(KEY_ALLOW_PARTIAL_SUCCESS, allow);
            return this;
        }

        public DefinitionBuilder setCancelMarksOnFailure(boolean cancel) {
            put(KEY_CANCEL_MARKS_ON_FAILURE, cancel);
            return this;
        }

        public DefinitionBuilder setResetMarksOnSuccess(boolean reset) {
            put(KEY_RESET_MARKS_ON_SUCCESS, reset);
            return this;
        }

        @Override
        public DefinitionBuilder setTitle(String title) {
            super.setTitle(title);
            return this;
        }

        @Override
        public DefinitionBuilder setDescription(String description) {
            super.setDescription(description);
            return this;
        }
    }
}
