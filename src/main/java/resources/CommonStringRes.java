/*
 * Holds drawable resource IDs read from R.drawable; dialogTitle and promptUrlTitle are drawables
 * too, so they cannot be passed where a string resource is expected.
 */
package resources;

public abstract class CommonStringRes {
    public static final int dialogTitle = com.solrozo.qcm.R.drawable.dialog_title;
    public static final int dividerDrawable = com.solrozo.qcm.R.drawable.divider_drawable;
    public static final int policyIcon = com.solrozo.qcm.R.drawable.policy_icon;
    public static final int promptUrlTitle = com.solrozo.qcm.R.drawable.prompt_url_title;
    public static final int shortcutIcon = com.solrozo.qcm.R.drawable.shortcut_icon;
}
