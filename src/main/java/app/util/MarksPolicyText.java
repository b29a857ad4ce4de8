/*
 * Turns a marks policy into one readable sentence chain by joining localized strings. The first
 * clause covers success and failure and depends on whether partial success is allowed and whether
 * marks are cancelled on failure. Clauses for empty answers and for a negative final score are
 * added only when they apply. Every mark count goes through a helper that picks the singular or
 * plural wording.
 */
package app.util;

import android.content.Context;

import app.checkup.CheckupStrings;
import app.util2.StringUtils2;

import com.quasatro.core.utils.SimpleRatingPolicy;

public abstract class MarksPolicyText {
    /**
     * The plural form is used only when the absolute value exceeds 1, so 1, -1, 0.5 and 0 take the
     * singular form, while 2 or -1.5 take the plural.
     */
    private static String formatMarks(Context context, double marks) {
        return context.getString(Math.abs(marks) > 1 ? CheckupStrings.MARKS_PLURAL :
                CheckupStrings.MARK_SINGULAR, StringUtils2.doubleToString(marks));
    }

    public static String describePolicy(Context context, SimpleRatingPolicy mp) {
        // Starts empty, and each later clause is appended after a single space separator.
        String description = "";

        if (mp.isAllowPartialSuccess()) {
            description += context.getString(CheckupStrings.ON_SUCCESS_ADD, formatMarks(context, mp.getMarksToAddPerSuccess()));

            if (mp.shouldCancelMarksOnFailure()) {
                if (mp.getMarksToDeducePerFailure() > 0)
                    description += " " + context.getString(CheckupStrings.ON_FAILURE_DEDUCE, formatMarks(context, mp.getMarksToDeducePerFailure()));
                else
                    description += " " + context.getString(CheckupStrings.ON_FAILURE_NO_DEDUCE);
            } else {
                // When marks are kept on failure and nothing is deducted, no failure clause is
                // added at all.
                if (mp.getMarksToDeducePerFailure() > 0)
                    description += " " + context.getString(CheckupStrings.ON_FAILURE_DEDUCE_KEEP, formatMarks(context, mp.getMarksToDeducePerFailure()));
            }
        } else {
            description += context.getString(CheckupStrings.ON_SUCCESS_ADD_NO_PARTIAL, formatMarks(context, mp.getMarksToAddPerSuccess()));

            if (mp.getMarksToDeducePerFailure() > 0)
                description += " " + context.getString(CheckupStrings.ON_FAILURE_DEDUCE, formatMarks(context, mp.getMarksToDeducePerFailure()));
            else
                description += " " + context.getString(CheckupStrings.NO_PARTIAL_NO_DEDUCE);
        }

        // A zero value adds nothing; only positive values get an explicit "+" before the formatted
        // count.
        if (mp.getMarksToApplyOnEmptyAnswer() != 0)
            description = description + " " + context.getString(CheckupStrings.EMPTY_ANSWER, (mp.getMarksToApplyOnEmptyAnswer() > 0 ? "+" : "") + formatMarks(context, mp.getMarksToApplyOnEmptyAnswer()));

        // The negative-final note appears only if some rule can take marks away, meaning a
        // negative empty-answer value or a positive per-failure deduction.
        if (mp.isAllowNegativeFinalScore() && (mp.getMarksToApplyOnEmptyAnswer() < 0 || mp.getMarksToDeducePerFailure() > 0)) {
            description += " " + context.getString(CheckupStrings.NEGATIVE_FINAL);
        }

        return description;
    }
}
