/*
 * Collects string resource IDs from R.string; each is an int key for localized text, resolved
 * through a Context or Resources at runtime.
 */
package resources;

public abstract class StringIds {
    /**
     * The Label constants are separate entries, so each button or action caption can be changed or
     * translated without affecting the others.
     */
    public static final int addLabel = com.solrozo.qcm.R.string.addLabel;
    public static final int addLinkText = com.solrozo.qcm.R.string.addLinkText;
    public static final int audioLoadError = com.solrozo.qcm.R.string.audioLoadError;
    public static final int cancelLabel = com.solrozo.qcm.R.string.cancelLabel;
    public static final int confirmLabel = com.solrozo.qcm.R.string.confirmLabel;
    public static final int copyHint = com.solrozo.qcm.R.string.copyHint;
    public static final int deleteLabel = com.solrozo.qcm.R.string.deleteLabel;
    public static final int doneLabel = com.solrozo.qcm.R.string.doneLabel;
    public static final int editLabel = com.solrozo.qcm.R.string.editLabel;
    /**
     * invalidProposition and invalidUrl are distinct texts even though both describe invalid
     * input.
     */
    public static final int invalidProposition = com.solrozo.qcm.R.string.invalidProposition;
    public static final int invalidUrl = com.solrozo.qcm.R.string.invalidUrl;
    /**
     * lockedPolicyMessage and lockedPolicyTitle are two separate strings; showing a title and a
     * message takes both IDs.
     */
    public static final int lockedPolicyMessage = com.solrozo.qcm.R.string.lockedPolicyMessage;
    public static final int lockedPolicyTitle = com.solrozo.qcm.R.string.lockedPolicyTitle;
    public static final int nameRequired = com.solrozo.qcm.R.string.nameRequired;
    public static final int okLabel = com.solrozo.qcm.R.string.okLabel;
    public static final int policyDeleted = com.solrozo.qcm.R.string.policyDeleted;
    public static final int popupConfirmLabel = com.solrozo.qcm.R.string.popupConfirmLabel;
    public static final int saveCopyLabel = com.solrozo.qcm.R.string.saveCopyLabel;
    public static final int saveLabel = com.solrozo.qcm.R.string.saveLabel;
    public static final int scoringPolicyTitle = com.solrozo.qcm.R.string.scoringPolicyTitle;
    /**
     * The shortcut constants are five separate entries: created, delete format, message, saved and
     * title.
     */
    public static final int shortcutCreated = com.solrozo.qcm.R.string.shortcutCreated;
    public static final int shortcutDeleteFormat = com.solrozo.qcm.R.string.shortcutDeleteFormat;
    public static final int shortcutMessage = com.solrozo.qcm.R.string.shortcutMessage;
    public static final int shortcutSaved = com.solrozo.qcm.R.string.shortcutSaved;
    public static final int shortcutTitle = com.solrozo.qcm.R.string.shortcutTitle;
    /**
     * urlHint and urlPromptMessage are separate strings, so the hint and the prompt text can
     * differ.
     */
    public static final int urlHint = com.solrozo.qcm.R.string.urlHint;
    public static final int urlPromptMessage = com.solrozo.qcm.R.string.urlPromptMessage;
}
