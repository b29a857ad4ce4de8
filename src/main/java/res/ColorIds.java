/*
 * Collects color resource IDs from the generated R class; the class is abstract and declares
 * nothing besides these constants, so it serves only as a namespace.
 */
package res;

public abstract class ColorIds {
    /**
     * The upper-case ANSWER_ and success constants and the camelCase answer ones read separate
     * entries in R.color, so changing one color resource does not change its similarly named
     * counterpart.
     */
    public static final int ANSWER_FAILURE = com.solrozo.qcm.R.color.ANSWER_FAILURE;
    public static final int ANSWER_FULL_SUCCESS = com.solrozo.qcm.R.color.ANSWER_FULL_SUCCESS;
    public static final int ANSWER_PARTIAL_SUCCESS = com.solrozo.qcm.R.color.ANSWER_PARTIAL_SUCCESS;
    public static final int FAILURE = com.solrozo.qcm.R.color.FAILURE;
    public static final int FULL_SUCCESS = com.solrozo.qcm.R.color.FULL_SUCCESS;
    public static final int PARTIAL_SUCCESS = com.solrozo.qcm.R.color.PARTIAL_SUCCESS;
    public static final int WARNING = com.solrozo.qcm.R.color.WARNING;
    public static final int answerDefault = com.solrozo.qcm.R.color.answerDefault;
    public static final int answerFailure = com.solrozo.qcm.R.color.answerFailure;
    public static final int answerFullSuccess = com.solrozo.qcm.R.color.answerFullSuccess;
    public static final int answerMissing = com.solrozo.qcm.R.color.answerMissing;
    public static final int answerPartialSuccess = com.solrozo.qcm.R.color.answerPartialSuccess;
    public static final int answerSuccess = com.solrozo.qcm.R.color.answerSuccess;
    public static final int indicatorText = com.solrozo.qcm.R.color.indicatorText;
    /**
     * labelContains and labelMatchPattern are two separate color entries, each with its own ID.
     */
    public static final int labelContains = com.solrozo.qcm.R.color.labelContains;
    public static final int labelMatchPattern = com.solrozo.qcm.R.color.labelMatchPattern;
}
