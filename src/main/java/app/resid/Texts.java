/*
 * String ids for a project list title and empty text, a permission button and denial text, a
 * progress message, a retry label and a share failure text.
 */
package app.resid;

public abstract class Texts {
    public static final int empty_project_list = com.solrozo.qcm.R.string.empty_project_list;
    public static final int liste_projets_title = com.solrozo.qcm.R.string.liste_projets_title;
    public static final int permission_button = com.solrozo.qcm.R.string.permission_button;
    public static final int permission_denied = com.solrozo.qcm.R.string.permission_denied;
    public static final int progress_message = com.solrozo.qcm.R.string.progress_message;
    public static final int retry = com.solrozo.qcm.R.string.retry;
    public static final int share_failed = com.solrozo.qcm.R.string.share_failed;
}
