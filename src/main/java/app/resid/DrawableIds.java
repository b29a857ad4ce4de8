/*
 * Collects drawable and dimension resource ids: twenty-six fixed literals and forty-nine ids read
 * from the generated R class. Of the named fields, thirty-nine come from R.drawable and ten from
 * R.dimen, so the class name alone does not tell a caller which lookup to use. All fields are
 * mutable public static ints shared across the process.
 */
package app.resid;

public abstract class DrawableIds {
    /**
     * The literals strictly ascend with uneven gaps, from 2131165271 at drawable1 to 2131166090 at
     * drawable26, so they cannot be regenerated by counting and must be kept as written.
     */
    public static int drawable1 = 2131165271;
    public static int drawable2 = 2131165347;
    public static int drawable3 = 2131165348;
    public static int drawable4 = 2131165350;
    public static int drawable5 = 2131165351;
    public static int drawable6 = 2131165376;
    public static int drawable7 = 2131166043;
    public static int drawable8 = 2131166048;
    public static int drawable9 = 2131166049;
    public static int drawable10 = 2131166050;
    public static int drawable11 = 2131166056;
    public static int drawable12 = 2131166058;
    public static int drawable13 = 2131166059;
    public static int drawable14 = 2131166061;
    public static int drawable15 = 2131166068;
    public static int drawable16 = 2131166069;
    public static int drawable17 = 2131166070;
    public static int drawable18 = 2131166073;
    public static int drawable19 = 2131166074;
    public static int drawable20 = 2131166075;
    public static int drawable21 = 2131166077;
    public static int drawable22 = 2131166078;
    public static int drawable23 = 2131166080;
    public static int drawable24 = 2131166082;
    public static int drawable25 = 2131166089;
    public static int drawable26 = 2131166090;

    /**
     * The upper-case ICON_ fields read separate R.drawable entries from the similarly named ic_
     * fields; for example ICON_ERROR reads icon_error while ic_error reads its own entry, so
     * swapping one for the other selects a different resource entry.
     */
    public static int ICON_ADS = com.solrozo.qcm.R.drawable.icon_ads;
    public static int ICON_BILLING = com.solrozo.qcm.R.drawable.icon_billing;
    public static int ICON_EMPTY = com.solrozo.qcm.R.drawable.icon_empty;
    public static int ICON_ERROR = com.solrozo.qcm.R.drawable.icon_error;
    public static int ICON_PREMIUM_POINTS = com.solrozo.qcm.R.drawable.icon_premium_points;
    public static int ICON_SAVE = com.solrozo.qcm.R.drawable.icon_save;
    public static int ICON_TRIAL = com.solrozo.qcm.R.drawable.icon_trial;
    /**
     * author_photo_size, avatarSize and dialogMessageTextSize hold R.dimen ids, which are resolved
     * with dimension lookups such as Resources.getDimension; they are not drawable ids.
     */
    public static int author_photo_size = com.solrozo.qcm.R.dimen.author_photo_size;
    public static int avatarSize = com.solrozo.qcm.R.dimen.avatarSize;
    public static int dialogMessageTextSize = com.solrozo.qcm.R.dimen.dialogMessageTextSize;
    public static int ic_ads_feature = com.solrozo.qcm.R.drawable.ic_ads_feature;
    public static int ic_ads_plan = com.solrozo.qcm.R.drawable.ic_ads_plan;
    /**
     * ic_confirm, ic_success, ic_error and ic_warning are independent ids; nothing here links a
     * status to its icon.
     */
    public static int ic_confirm = com.solrozo.qcm.R.drawable.ic_confirm;
    public static int ic_deselect_all_white = com.solrozo.qcm.R.drawable.ic_deselect_all_white;
    public static int ic_error = com.solrozo.qcm.R.drawable.ic_error;
    public static int ic_expired = com.solrozo.qcm.R.drawable.ic_expired;
    public static int ic_feature_products = com.solrozo.qcm.R.drawable.ic_feature_products;
    public static int ic_footprint = com.solrozo.qcm.R.drawable.ic_footprint;
    public static int ic_info = com.solrozo.qcm.R.drawable.ic_info;
    public static int ic_list_white = com.solrozo.qcm.R.drawable.ic_list_white;
    public static int ic_message = com.solrozo.qcm.R.drawable.ic_message;
    public static int ic_package_placeholder = com.solrozo.qcm.R.drawable.ic_package_placeholder;
    public static int ic_points = com.solrozo.qcm.R.drawable.ic_points;
    public static int ic_points_balance = com.solrozo.qcm.R.drawable.ic_points_balance;
    public static int ic_points_feature = com.solrozo.qcm.R.drawable.ic_points_feature;
    public static int ic_premium = com.solrozo.qcm.R.drawable.ic_premium;
    public static int ic_premium_feature = com.solrozo.qcm.R.drawable.ic_premium_feature;
    public static int ic_rename = com.solrozo.qcm.R.drawable.ic_rename;
    public static int ic_scoped_storage = com.solrozo.qcm.R.drawable.ic_scoped_storage;
    public static int ic_select_all_white = com.solrozo.qcm.R.drawable.ic_select_all_white;
    public static int ic_stack_white = com.solrozo.qcm.R.drawable.ic_stack_white;
    public static int ic_subject_placeholder = com.solrozo.qcm.R.drawable.ic_subject_placeholder;
    public static int ic_success = com.solrozo.qcm.R.drawable.ic_success;
    public static int ic_trending_right_white = com.solrozo.qcm.R.drawable.ic_trending_right_white;
    /**
     * The three trial icons are separate entries from ICON_TRIAL above, which reads yet another
     * one.
     */
    public static int ic_trial = com.solrozo.qcm.R.drawable.ic_trial;
    public static int ic_trial_error = com.solrozo.qcm.R.drawable.ic_trial_error;
    public static int ic_trial_info = com.solrozo.qcm.R.drawable.ic_trial_info;
    public static int ic_view_move_white = com.solrozo.qcm.R.drawable.ic_view_move_white;
    public static int ic_warning = com.solrozo.qcm.R.drawable.ic_warning;
    public static int iconStar = com.solrozo.qcm.R.drawable.icon_star;
    public static int icon_default = com.solrozo.qcm.R.drawable.icon_default;
    /**
     * messageTextSize and message_text_size read two different R.dimen entries even though their
     * names differ only in style.
     */
    public static int messageTextSize = com.solrozo.qcm.R.dimen.messageTextSize;
    public static int message_text_size = com.solrozo.qcm.R.dimen.message_text_size;
    /**
     * From here to the end, every field except tapIcon reads R.dimen, not R.drawable.
     */
    public static int onboarding_target_radius = com.solrozo.qcm.R.dimen.onboarding_target_radius;
    public static int subjectIconSize = com.solrozo.qcm.R.dimen.subjectIconSize;
    public static int tapIcon = com.solrozo.qcm.R.drawable.tap_icon;
    public static int textSizeLarge = com.solrozo.qcm.R.dimen.textSizeLarge;
    public static int textSizeSmall = com.solrozo.qcm.R.dimen.textSizeSmall;
    public static int thumbnail_size = com.solrozo.qcm.R.dimen.thumbnail_size;
}
