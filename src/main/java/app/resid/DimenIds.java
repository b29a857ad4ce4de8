/*
 * Pairs eleven fixed literal ids with sixteen ids from the generated R class, all exposed as
 * writable public static int fields.
 */
package app.resid;

public abstract class DimenIds {
    /**
     * The literals run consecutively from dimen1 to dimen11, each one greater than the last, but
     * are still stored individually rather than computed.
     */
    public static int dimen1 = 2131034115;
    public static int dimen2 = 2131034116;
    public static int dimen3 = 2131034117;
    public static int dimen4 = 2131034118;
    public static int dimen5 = 2131034119;
    public static int dimen6 = 2131034120;
    public static int dimen7 = 2131034121;
    public static int dimen8 = 2131034122;
    public static int dimen9 = 2131034123;
    public static int dimen10 = 2131034124;
    public static int dimen11 = 2131034125;

    /**
     * Although the class is named for dimensions, this field and the ones from loop_question_media
     * onward read R.bool entries, so they belong with boolean lookups; only the five in between
     * read R.dimen.
     */
    public static int allow_ambience_sound_auto_play_on_starting = com.solrozo.qcm.R.bool.allow_ambience_sound_auto_play_on_starting;
    public static int cover_size_2 = com.solrozo.qcm.R.dimen.cover_size_2;
    public static int dialog_text_large = com.solrozo.qcm.R.dimen.dialog_text_large;
    public static int dialog_text_list = com.solrozo.qcm.R.dimen.dialog_text_list;
    public static int dialog_text_medium = com.solrozo.qcm.R.dimen.dialog_text_medium;
    public static int dialog_text_small = com.solrozo.qcm.R.dimen.dialog_text_small;
    public static int loop_question_media = com.solrozo.qcm.R.bool.loop_question_media;
    public static int player_answer_auto_submission = com.solrozo.qcm.R.bool.player_answer_auto_submission;
    public static int player_auto_adapt_to_quiz_language = com.solrozo.qcm.R.bool.player_auto_adapt_to_quiz_language;
    public static int player_gesture_auto_swipe_pause_on_touch = com.solrozo.qcm.R.bool.player_gesture_auto_swipe_pause_on_touch;
    public static int player_gesture_swipe_to_move_next = com.solrozo.qcm.R.bool.player_gesture_swipe_to_move_next;
    public static int player_page_auto_swipe = com.solrozo.qcm.R.bool.player_page_auto_swipe;
    public static int player_sound_auto_play = com.solrozo.qcm.R.bool.player_sound_auto_play;
    /**
     * The three replay_handler fields are separate R.bool entries, each looked up on its own.
     */
    public static int replay_handler_advanced = com.solrozo.qcm.R.bool.replay_handler_advanced;
    public static int replay_handler_mixed = com.solrozo.qcm.R.bool.replay_handler_mixed;
    public static int replay_handler_simple = com.solrozo.qcm.R.bool.replay_handler_simple;
}
