/*
 * Collects layout resource IDs from R.layout.
 */
package resources;

public abstract class LayoutIds {
    public static final int audioEditLayout = com.solrozo.qcm.R.layout.audio_edit_layout;
    /**
     * orderableProposition and quizProposition are separate layouts; each maps a camelCase name to
     * a snake_case resource file.
     */
    public static final int orderableProposition = com.solrozo.qcm.R.layout.orderable_proposition;
    public static final int quizProposition = com.solrozo.qcm.R.layout.quiz_proposition;
    public static final int scoringPolicyLayout = com.solrozo.qcm.R.layout.scoring_policy_layout;
    public static final int shortcutManagerLayout = com.solrozo.qcm.R.layout.shortcut_manager_layout;
}
