package resid;

public abstract class StringIds {
    public static final int dashboardButtonId = com.solrozo.qcm.R.id.dashboardButtonId;
    public static final int dialog_title = com.solrozo.qcm.R.id.textViewTitle;
    public static final int exerciseViewId = com.solrozo.qcm.R.id.exerciseViewId;
    public static final int item_apply_crypt = com.solrozo.qcm.R.id.item_apply_crypt;
    public static final int item_change_crypt = com.solrozo.qcm.R.id.item_change_crypt;
    public static final int item_free_primary = com.solrozo.qcm.R.id.item_free_primary;
    public static final int item_free_secondary = com.solrozo.qcm.R.id.item_free_secondary;
    public static final int item_import_questions = com.solrozo.qcm.R.id.item_import_questions;
    public static final int item_locked_eighth = com.solrozo.qcm.R.id.item_locked_eighth;
    public static final int item_locked_fifth = com.solrozo.qcm.R.id.item_locked_fifth;
    public static final int item_locked_first = com.solrozo.qcm.R.id.item_locked_first;
    public static final int item_locked_fourth = com.solrozo.qcm.R.id.item_locked_fourth;
    public static final int item_locked_second = com.solrozo.qcm.R.id.item_locked_second;
    public static final int item_locked_seventh = com.solrozo.qcm.R.id.item_locked_seventh;
    public static final int item_locked_sixth = com.solrozo.qcm.R.id.item_locked_sixth;
    public static final int item_locked_third = com.solrozo.qcm.R.id.item_locked_third;
    public static final int item_option_basic = com.solrozo.qcm.R.id.item_option_basic;
    public static final int item_option_free = com.solrozo.qcm.R.id.item_option_free;
    public static final int item_policy_edit = com.solrozo.qcm.R.id.item_policy_edit;
    public static final int item_policy_remove = com.solrozo.qcm.R.id.item_policy_remove;
    public static final int item_premium_submenu = com.solrozo.qcm.R.id.item_premium_submenu;
    public static final int toolbarId = com.solrozo.qcm.R.id.toolbarId;
}
