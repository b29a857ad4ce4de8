/*
 * Collects string resource IDs from R.string: one launch-failure text and a title and description
 * pair for each of six rating policies.
 */
package resources;

public abstract class CheckupStrings {
    public static final int LAUNCH_FAILED = com.solrozo.qcm.R.string.LAUNCH_FAILED;
    /**
     * Each policy has a _title and a _description entry; adding a policy means adding both string
     * resources and both constants here, so the pairs stay parallel.
     */
    public static final int rating_policy_all_or_minus_description = com.solrozo.qcm.R.string.rating_policy_all_or_minus_description;
    public static final int rating_policy_all_or_minus_title = com.solrozo.qcm.R.string.rating_policy_all_or_minus_title;
    public static final int rating_policy_all_or_nothing_description = com.solrozo.qcm.R.string.rating_policy_all_or_nothing_description;
    public static final int rating_policy_all_or_nothing_title = com.solrozo.qcm.R.string.rating_policy_all_or_nothing_title;
    /**
     * annul_and_deduce_on_failure and annul_on_failure are distinct policies with separate
     * entries; the shared prefix does not make one string reuse the other.
     */
    public static final int rating_policy_annul_and_deduce_on_failure_description = com.solrozo.qcm.R.string.rating_policy_annul_and_deduce_on_failure_description;
    public static final int rating_policy_annul_and_deduce_on_failure_title = com.solrozo.qcm.R.string.rating_policy_annul_and_deduce_on_failure_title;
    public static final int rating_policy_annul_on_failure_description = com.solrozo.qcm.R.string.rating_policy_annul_on_failure_description;
    public static final int rating_policy_annul_on_failure_title = com.solrozo.qcm.R.string.rating_policy_annul_on_failure_title;
    public static final int rating_policy_marks_per_success_description = com.solrozo.qcm.R.string.rating_policy_marks_per_success_description;
    public static final int rating_policy_marks_per_success_title = com.solrozo.qcm.R.string.rating_policy_marks_per_success_title;
    public static final int rating_policy_minus_per_failure_description = com.solrozo.qcm.R.string.rating_policy_minus_per_failure_description;
    public static final int rating_policy_minus_per_failure_title = com.solrozo.qcm.R.string.rating_policy_minus_per_failure_title;
}
