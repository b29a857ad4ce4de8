/*
 * Copies string resource ids from the app's R class into constants, so code in this package can
 * name them without referring to the app package. Each constant holds the same int as the R field
 * it reads.
 */
package app.checkup;

public abstract class CheckupStrings {
    public static final int EMPTY_ANSWER = com.solrozo.qcm.R.string.EMPTY_ANSWER;
    /**
     * The marks wording, in plural and singular form.
     */
    public static final int MARKS_PLURAL = com.solrozo.qcm.R.string.MARKS_PLURAL;
    public static final int MARK_SINGULAR = com.solrozo.qcm.R.string.MARK_SINGULAR;
    /**
     * The next seven ids are named after the case they cover, such as ON_FAILURE_DEDUCE or
     * ON_SUCCESS_ADD.
     */
    public static final int NEGATIVE_FINAL = com.solrozo.qcm.R.string.NEGATIVE_FINAL;
    public static final int NO_PARTIAL_NO_DEDUCE = com.solrozo.qcm.R.string.NO_PARTIAL_NO_DEDUCE;
    public static final int ON_FAILURE_DEDUCE = com.solrozo.qcm.R.string.ON_FAILURE_DEDUCE;
    public static final int ON_FAILURE_DEDUCE_KEEP = com.solrozo.qcm.R.string.ON_FAILURE_DEDUCE_KEEP;
    public static final int ON_FAILURE_NO_DEDUCE = com.solrozo.qcm.R.string.ON_FAILURE_NO_DEDUCE;
    public static final int ON_SUCCESS_ADD = com.solrozo.qcm.R.string.ON_SUCCESS_ADD;
    public static final int ON_SUCCESS_ADD_NO_PARTIAL = com.solrozo.qcm.R.string.ON_SUCCESS_ADD_NO_PARTIAL;
    public static final int caseSensitiveHint = com.solrozo.qcm.R.string.caseSensitiveHint;
    /**
     * The checkup_ ids that follow are messages named for an invalid, missing or absent part, such
     * as checkup_missing_level.
     */
    public static final int checkup_invalid_package = com.solrozo.qcm.R.string.checkup_invalid_package;
    public static final int checkup_invalid_proposition = com.solrozo.qcm.R.string.checkup_invalid_proposition;
    public static final int checkup_invalid_question = com.solrozo.qcm.R.string.checkup_invalid_question;
    public static final int checkup_missing_description = com.solrozo.qcm.R.string.checkup_missing_description;
    public static final int checkup_missing_level = com.solrozo.qcm.R.string.checkup_missing_level;
    public static final int checkup_missing_marks_policy = com.solrozo.qcm.R.string.checkup_missing_marks_policy;
    public static final int checkup_missing_questionnaire = com.solrozo.qcm.R.string.checkup_missing_questionnaire;
    public static final int checkup_no_answer = com.solrozo.qcm.R.string.checkup_no_answer;
    public static final int checkup_no_valid_proposition = com.solrozo.qcm.R.string.checkup_no_valid_proposition;
}
