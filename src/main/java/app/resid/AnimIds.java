/*
 * Holds Android resource ids as public static int fields that other code reads by class name. The
 * four numbered fields are fixed literals, while the named fields copy entries from the app's
 * generated R class when the class is first initialized.
 */
package app.resid;

public abstract class AnimIds {
    public static int anim1 = 2131361799;
    public static int anim2 = 2131361800;
    public static int anim3 = 2131361801;
    public static int anim4 = 2131361802;

    /**
     * Apart from item_appear, which reads R.anim, the named fields read R.integer entries, so they
     * go to integer lookups such as Resources.getInteger rather than to animation loading.
     */
    public static int defaultAnswerProposalsTextSize = com.solrozo.qcm.R.integer.defaultAnswerProposalsTextSize;
    public static int defaultCommentTextSize = com.solrozo.qcm.R.integer.defaultCommentTextSize;
    public static int defaultMaxQuestionTextSize = com.solrozo.qcm.R.integer.defaultMaxQuestionTextSize;
    public static int defaultMinQuestionTextSize = com.solrozo.qcm.R.integer.defaultMinQuestionTextSize;
    public static int item_appear = com.solrozo.qcm.R.anim.item_appear;
    public static int player_answer_proposals_label_text_size = com.solrozo.qcm.R.integer.player_answer_proposals_label_text_size;
    public static int player_comment_label_text_size = com.solrozo.qcm.R.integer.player_comment_label_text_size;
    public static int player_max_question_label_text_size = com.solrozo.qcm.R.integer.player_max_question_label_text_size;
    public static int player_min_question_label_text_size = com.solrozo.qcm.R.integer.player_min_question_label_text_size;
}
