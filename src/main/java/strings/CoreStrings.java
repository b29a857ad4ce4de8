/*
 * Re-exports one generated string resource id as a plain int constant of this class.
 */
package strings;

public abstract class CoreStrings {
    public static final int scoring_policy_title = com.solrozo.qcm.R.string.scoring_policy_title;
}
