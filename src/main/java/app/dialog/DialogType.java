/*
 * Exposes three drawable resource ids, pause, play and replay, as int constants.
 */
package app.dialog;

public abstract class DialogType {
    public static final int pause = com.solrozo.qcm.R.drawable.pause;
    public static final int play = com.solrozo.qcm.R.drawable.play;
    public static final int replay = com.solrozo.qcm.R.drawable.replay;
}
