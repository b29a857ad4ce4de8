/*
 * String resource ids for onboarding messages, titles and answer labels, kept under their exact
 * resource names rather than camel case. Several messages share a suffix with a title, such as
 * mesg_onboarding_settings with title_onboarding_settings. That pairing exists in the names only,
 * since nothing here links the two ids. Numbered suffixes such as 0, 00, 02, 2 and it0 are
 * separate resources, not indexes into one.
 */
package app.resid;

public abstract class Strings {
    /**
     * Message texts. mesg_onboarding_privacy_0, _00 and _02 are three distinct strings, and
     * mesg_onboarding_discover_privacy_settings2 has no title with the same suffix; the nearest
     * title name lacks the trailing 2.
     */
    public static final int mesg_end_onboarding = com.solrozo.qcm.R.string.mesg_end_onboarding;
    public static final int mesg_long_click_use_internal_browser = com.solrozo.qcm.R.string.mesg_long_click_use_internal_browser;
    public static final int mesg_onboarding_add_new_dir = com.solrozo.qcm.R.string.mesg_onboarding_add_new_dir;
    public static final int mesg_onboarding_discover_privacy_settings2 = com.solrozo.qcm.R.string.mesg_onboarding_discover_privacy_settings2;
    public static final int mesg_onboarding_duplicate_item = com.solrozo.qcm.R.string.mesg_onboarding_duplicate_item;
    public static final int mesg_onboarding_new_duplicate_item = com.solrozo.qcm.R.string.mesg_onboarding_new_duplicate_item;
    public static final int mesg_onboarding_open_with = com.solrozo.qcm.R.string.mesg_onboarding_open_with;
    public static final int mesg_onboarding_open_with_below = com.solrozo.qcm.R.string.mesg_onboarding_open_with_below;
    public static final int mesg_onboarding_privacy_0 = com.solrozo.qcm.R.string.mesg_onboarding_privacy_0;
    public static final int mesg_onboarding_privacy_00 = com.solrozo.qcm.R.string.mesg_onboarding_privacy_00;
    public static final int mesg_onboarding_privacy_02 = com.solrozo.qcm.R.string.mesg_onboarding_privacy_02;
    public static final int mesg_onboarding_privacy_auto_saf = com.solrozo.qcm.R.string.mesg_onboarding_privacy_auto_saf;
    public static final int mesg_onboarding_selected_dir = com.solrozo.qcm.R.string.mesg_onboarding_selected_dir;
    public static final int mesg_onboarding_settings = com.solrozo.qcm.R.string.mesg_onboarding_settings;
    public static final int mesg_open_menu = com.solrozo.qcm.R.string.mesg_open_menu;
    public static final int mesg_split_option_menu = com.solrozo.qcm.R.string.mesg_split_option_menu;
    /**
     * Title texts, including the yes, no, go back and got_it0 labels.
     * title_onboarding_discover_features, title_onboarding_privacy_access and
     * title_onboarding_privacy_opted_out have no message with the same suffix, while
     * title_open_menu matches mesg_open_menu.
     */
    public static final int title_go_back = com.solrozo.qcm.R.string.title_go_back;
    public static final int title_got_it0 = com.solrozo.qcm.R.string.title_got_it0;
    public static final int title_no = com.solrozo.qcm.R.string.title_no;
    public static final int title_onboarding_add_new_dir = com.solrozo.qcm.R.string.title_onboarding_add_new_dir;
    public static final int title_onboarding_discover_features = com.solrozo.qcm.R.string.title_onboarding_discover_features;
    public static final int title_onboarding_discover_privacy_settings = com.solrozo.qcm.R.string.title_onboarding_discover_privacy_settings;
    public static final int title_onboarding_duplicate_item = com.solrozo.qcm.R.string.title_onboarding_duplicate_item;
    public static final int title_onboarding_new_duplicate_item = com.solrozo.qcm.R.string.title_onboarding_new_duplicate_item;
    public static final int title_onboarding_open_with = com.solrozo.qcm.R.string.title_onboarding_open_with;
    public static final int title_onboarding_open_with_below = com.solrozo.qcm.R.string.title_onboarding_open_with_below;
    public static final int title_onboarding_privacy_access = com.solrozo.qcm.R.string.title_onboarding_privacy_access;
    public static final int title_onboarding_privacy_opted_out = com.solrozo.qcm.R.string.title_onboarding_privacy_opted_out;
    public static final int title_onboarding_selected_dir = com.solrozo.qcm.R.string.title_onboarding_selected_dir;
    public static final int title_onboarding_settings = com.solrozo.qcm.R.string.title_onboarding_settings;
    public static final int title_open_menu = com.solrozo.qcm.R.string.title_open_menu;
    public static final int title_yes = com.solrozo.qcm.R.string.title_yes;
}
