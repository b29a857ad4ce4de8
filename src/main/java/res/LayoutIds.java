/*
 * Collects layout resource IDs from R.layout so views can be inflated without importing R.
 */
package res;

public abstract class LayoutIds {
    public static final int MATCH_COLUMN_VIEW = com.solrozo.qcm.R.layout.match_column_view;
    /**
     * PROPOSITION_ITEM and propositionItem both read R.layout.proposition_item, so they are equal
     * and either may be passed to an inflater.
     */
    public static final int PROPOSITION_ITEM = com.solrozo.qcm.R.layout.proposition_item;
    public static final int a = com.solrozo.qcm.R.layout.a;
    public static final int dialog_sound_picker = com.solrozo.qcm.R.layout.dialog_sound_picker;
    public static final int fragment_editor_dashboard = com.solrozo.qcm.R.layout.fragment_editor_dashboard;
    public static final int item_question = com.solrozo.qcm.R.layout.item_question;
    public static final int keyItem = com.solrozo.qcm.R.layout.key_item;
    public static final int media_dialog = com.solrozo.qcm.R.layout.media_dialog;
    /**
     * proposalOptionsSheet maps to the snake_case resource proposal_options_sheet; renaming that
     * layout file requires updating this line.
     */
    public static final int proposalOptionsSheet = com.solrozo.qcm.R.layout.proposal_options_sheet;
    public static final int propositionItem = com.solrozo.qcm.R.layout.proposition_item;
    public static final int suggestionItem = com.solrozo.qcm.R.layout.suggestion_item;
}
