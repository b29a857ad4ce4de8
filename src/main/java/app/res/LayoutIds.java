/*
 * Layout resource ids for a fragment, several dialogs, list items and rows. They are renamed to
 * camel case from the resource names, except q_marks_policy_ui, which keeps its resource name.
 */
package app.res;

/**
 * Each value is the generated R.layout id itself, so inflating with one of these constants is the
 * same as inflating the R.layout entry of the same resource.
 */
public abstract class LayoutIds {
    public static final int dialogAudioRecord = com.solrozo.qcm.R.layout.dialog_audio_record;
    public static final int dialogCommentEdit = com.solrozo.qcm.R.layout.dialog_comment_edit;
    public static final int dialogShortcutEdit = com.solrozo.qcm.R.layout.dialog_shortcut_edit;
    public static final int fragmentQcmEditor = com.solrozo.qcm.R.layout.fragment_qcm_editor;
    public static final int importQaDialog = com.solrozo.qcm.R.layout.import_qa_dialog;
    public static final int invalidQaDialog = com.solrozo.qcm.R.layout.invalid_qa_dialog;
    public static final int itemPropositionEdit = com.solrozo.qcm.R.layout.item_proposition_edit;
    public static final int loadingLayout = com.solrozo.qcm.R.layout.loading_layout;
    public static final int menuItemRow = com.solrozo.qcm.R.layout.menu_item_row;
    public static final int propertyRow = com.solrozo.qcm.R.layout.property_row;
    public static final int propositionCheckableItem = com.solrozo.qcm.R.layout.proposition_checkable_item;
    public static final int propositionItem = com.solrozo.qcm.R.layout.proposition_item;
    public static final int q_marks_policy_ui = com.solrozo.qcm.R.layout.q_marks_policy_ui;
    public static final int qcmTypeSelector = com.solrozo.qcm.R.layout.qcm_type_selector;
    public static final int textItem = com.solrozo.qcm.R.layout.text_item;
}
