/*
 * Collects string resource IDs from R.string; each constant is an int to pass to getString or a
 * similar call, not the text itself.
 */
package res;

public abstract class TextIds {
    /**
     * afterLoginMessage, checkRequiredMessage and loadingMessage are separate entries with their
     * own IDs.
     */
    public static final int afterLoginMessage = com.solrozo.qcm.R.string.afterLoginMessage;
    public static final int checkRequiredMessage = com.solrozo.qcm.R.string.checkRequiredMessage;
    public static final int loadingMessage = com.solrozo.qcm.R.string.loadingMessage;
    /**
     * The seven premium-prefixed constants point at separate string entries, so each text is
     * translated and changed independently of the others.
     */
    public static final int premiumDialogButton = com.solrozo.qcm.R.string.premiumDialogButton;
    public static final int premiumDialogOption = com.solrozo.qcm.R.string.premiumDialogOption;
    public static final int premiumDialogTitle = com.solrozo.qcm.R.string.premiumDialogTitle;
    public static final int premiumFeatureMessage = com.solrozo.qcm.R.string.premiumFeatureMessage;
    public static final int premiumMenuTitle = com.solrozo.qcm.R.string.premiumMenuTitle;
    public static final int premiumRequiredMessage = com.solrozo.qcm.R.string.premiumRequiredMessage;
    public static final int trialRemainingMessage = com.solrozo.qcm.R.string.trialRemainingMessage;
    public static final int upgradeMessage = com.solrozo.qcm.R.string.upgradeMessage;
}
