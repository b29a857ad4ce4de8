/*
 * Gives this package short names for string resource ids of the app's generated R class, so code
 * here can use them without importing R. Each field copies exactly one id, and the abstract class
 * only holds these constants.
 */
package app.res;

public abstract class CheckupStrings {
    public static final int cancelLabel = com.solrozo.qcm.R.string.cancelLabel;
    public static final int cancelledMessage = com.solrozo.qcm.R.string.cancelledMessage;
    public static final int confirmLabel = com.solrozo.qcm.R.string.confirmLabel;
    public static final int errorMessage = com.solrozo.qcm.R.string.errorMessage;
    public static final int failureMessage = com.solrozo.qcm.R.string.failureMessage;
    public static final int okLabel = com.solrozo.qcm.R.string.okLabel;
    public static final int passwordHint = com.solrozo.qcm.R.string.passwordHint;
    public static final int permissionTitle = com.solrozo.qcm.R.string.permissionTitle;
    public static final int retryMessage = com.solrozo.qcm.R.string.retryMessage;
    public static final int retryTitle = com.solrozo.qcm.R.string.retryTitle;
    /**
     * Each field bears the same name as its resource, so the mixed naming styles mirror the
     * resource names. Renaming or removing a resource means changing its field here too, or this
     * class stops compiling.
     */
    public static final int share_app_message = com.solrozo.qcm.R.string.share_app_message;
    public static final int share_chooser_title = com.solrozo.qcm.R.string.share_chooser_title;
    public static final int share_file_message = com.solrozo.qcm.R.string.share_file_message;
    public static final int share_projects_subject = com.solrozo.qcm.R.string.share_projects_subject;
    public static final int successMessage = com.solrozo.qcm.R.string.successMessage;
    public static final int undefined_subject_description = com.solrozo.qcm.R.string.undefined_subject_description;
    public static final int undefined_subject_title = com.solrozo.qcm.R.string.undefined_subject_title;
    public static final int unlockPrompt = com.solrozo.qcm.R.string.unlockPrompt;
    public static final int unlockTitle = com.solrozo.qcm.R.string.unlockTitle;
}
