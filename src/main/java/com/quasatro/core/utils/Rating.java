/*
 * Holds the counts and marks of a rating. The four-argument constructor describes one item, with
 * empty fixing emptyCount at 1 or 0; the six-argument one holds totals and derives empty from
 * them. isTotal, isSuccess and isPartial read only the counts, while marks change through
 * setReachedMarks, which clamps at zero when negative scores are disallowed.
 */
package com.quasatro.core.utils;

import java.io.Serializable;

/**
 * The outcome of a rating: successes found against those expected, failures, whether nothing was
 * answered, and the marks reached against the maximum.
 */
public class Rating implements Serializable {
    int expectedSuccessCount;
    int successCount;
    int failureCount;
    /**
     * Number of empty items: 1 or 0 for a single item, or a total given to the six-argument
     * constructor.
     */
    int emptyCount;
    boolean empty;
    double reachedMarks;
    double maximumMarks;
    /**
     * Defaults to true, so negative marks are kept until this is turned off.
     */
    boolean allowNegativeReachedScore = true;

    public Rating() {
    }

    public Rating(int expectedSuccessCount, int successCount, int failureCount, boolean empty) {
        this.expectedSuccessCount = expectedSuccessCount;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.empty = empty;
        this.emptyCount = empty ? 1 : 0;
    }

    public Rating(double reachedMarks, double maximumMarks, int expectedSuccessCount, int successCount, int failureCount, int emptyCount) {
        this.reachedMarks = reachedMarks;
        this.maximumMarks = maximumMarks;
        this.expectedSuccessCount = expectedSuccessCount;
        this.successCount = successCount;
        this.failureCount = failureCount;
        this.emptyCount = emptyCount;
        // Empty only when every expected success is empty: expected 4 with emptyCount 4 is empty,
        // with 3 it is not; expected 0 is never empty.
        this.empty = expectedSuccessCount > 0 && emptyCount >= expectedSuccessCount;
    }

    public int getExpectedSuccessCount() {
        return expectedSuccessCount;
    }

    public int getMaxSuccessCount() {
        return expectedSuccessCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailureCount() {
        return failureCount;
    }

    public int getErrorCount() {
        return failureCount;
    }

    public int getEmptyCount() {
        return emptyCount;
    }

    public boolean isEmpty() {
        return empty;
    }

    /**
     * Every expected success found and no failure.
     */
    public boolean isTotal() {
        // Example: expected 2, success 2, failure 0 is total; any failure or an empty rating is
        // never total, even when expected is 0.
        return !empty && failureCount == 0 && successCount >= expectedSuccessCount;
    }

    public boolean isSuccess() {
        return isTotal();
    }

    public boolean isPartial() {
        // Needs at least one success: 2 of 3 found is partial, and so is 3 of 3 with one failure.
        return successCount > 0 && !isTotal();
    }

    public double getReachedMarks() {
        return reachedMarks;
    }

    public void setReachedMarks(double reachedMarks) {
        // Clamps only when negatives are disallowed: -1.5 becomes 0, while 2.0 stays.
        this.reachedMarks = !allowNegativeReachedScore && reachedMarks < 0 ? 0 : reachedMarks;
    }

    /**
     * Adds marks to the reached ones (kept at zero or more unless negative scores are allowed).
     */
    public Rating appendMarks(double marks) {
        // Goes through setReachedMarks: from 1.0, appending -2 gives -1.0, or 0 when negatives are
        // disallowed.
        setReachedMarks(reachedMarks + marks);
        return this;
    }

    public boolean isAllowNegativeReachedScore() {
        return allowNegativeReachedScore;
    }

    public Rating setAllowNegativeReachedScore(boolean allow) {
        this.allowNegativeReachedScore = allow;
        // Turning negatives off clamps marks already below zero at once.
        if (!allow && reachedMarks < 0)
            reachedMarks = 0;
        return this;
    }

    /**
     * The reached marks.
     */
    public double eval() {
        return reachedMarks;
    }

    /**
     * A copy to go on from.
     */
    public Rating buildUpon() {
        return ToolKits.copy(this, Rating.class);
    }

    public double getMaximumMarks() {
        return maximumMarks;
    }

    public void setMaximumMarks(double maximumMarks) {
        this.maximumMarks = maximumMarks;
    }

    /**
     * Reached marks over maximum marks, 0 without maximum.
     */
    public double getRatio() {
        // Example: 7.5 of 10 gives 0.75; a maximum of 0 or less gives 0 instead of dividing.
        return maximumMarks > 0 ? reachedMarks / maximumMarks : 0;
    }

    @Override
    public String toString() {
        return ToolKits.toJson(this);
    }
}
