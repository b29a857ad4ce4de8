/*
 * Copies six string ids from the app R into constants of this package: the file and URL error
 * messages, the URL hint, and the sound messages and title.
 */
package app.common;

public abstract class StringIds {
    public static final int error_file_unavailable = com.solrozo.qcm.R.string.error_file_unavailable;
    public static final int error_invalid_url = com.solrozo.qcm.R.string.error_invalid_url;
    public static final int hint_url = com.solrozo.qcm.R.string.hint_url;
    public static final int message_sound_removed = com.solrozo.qcm.R.string.message_sound_removed;
    public static final int message_sound_updated = com.solrozo.qcm.R.string.message_sound_updated;
    public static final int title_sound_url = com.solrozo.qcm.R.string.title_sound_url;
}
