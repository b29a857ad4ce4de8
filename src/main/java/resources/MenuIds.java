/*
 * Holds three menu resource IDs from R.menu, each renamed from snake_case to camelCase.
 */
package resources;

public abstract class MenuIds {
    public static final int audioMenu = com.solrozo.qcm.R.menu.audio_menu;
    public static final int policyMenu = com.solrozo.qcm.R.menu.policy_menu;
    public static final int quizMenu = com.solrozo.qcm.R.menu.quiz_menu;
}
