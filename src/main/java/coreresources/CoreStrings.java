/*
 * Re-exports one string resource id of the app's R class.
 */
package coreresources;

public abstract class CoreStrings {
    public static final int replayFallbackMessage = com.solrozo.qcm.R.string.replayFallbackMessage;
}
