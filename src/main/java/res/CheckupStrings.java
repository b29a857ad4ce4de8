/*
 * Gathers string resource IDs from the generated R class under one abstract holder, so callers
 * reference them without importing R.
 */
package res;

public abstract class CheckupStrings {
    /**
     * CASE_SENSITIVE_HINT and caseSensitiveHint read two distinct string entries, as do NO_ANSWER
     * and noAnswer, so editing one text leaves its look-alike unchanged.
     */
    public static final int CASE_SENSITIVE_HINT = com.solrozo.qcm.R.string.CASE_SENSITIVE_HINT;
    public static final int NO_ANSWER = com.solrozo.qcm.R.string.NO_ANSWER;
    public static final int SDK_CHEACC = com.solrozo.qcm.R.string.SDK_CHEACC;
    public static final int SDK_DEVLBA = com.solrozo.qcm.R.string.SDK_DEVLBA;
    public static final int SDK_DEVLBAC = com.solrozo.qcm.R.string.SDK_DEVLBAC;
    public static final int caseSensitiveHint = com.solrozo.qcm.R.string.caseSensitiveHint;
    public static final int duplicateAnswerError = com.solrozo.qcm.R.string.duplicateAnswerError;
    public static final int missingAnswer = com.solrozo.qcm.R.string.missingAnswer;
    public static final int noAnswer = com.solrozo.qcm.R.string.noAnswer;
}
