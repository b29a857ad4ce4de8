/*
 * Collects drawable resource IDs from R.drawable; the class has no behavior, so each constant just
 * forwards the matching generated ID.
 */
package res;

public abstract class Drawables {
    public static final int alertIcon = com.solrozo.qcm.R.drawable.alert_icon;
    public static final int authorBadge = com.solrozo.qcm.R.drawable.author_badge;
    public static final int choiceIcon = com.solrozo.qcm.R.drawable.choice_icon;
    /**
     * defaultIcon reads the same R.drawable.default_icon as DialogType.default_icon, so the two
     * fields always hold one value.
     */
    public static final int defaultIcon = com.solrozo.qcm.R.drawable.default_icon;
    public static final int divider = com.solrozo.qcm.R.drawable.divider;
    public static final int errorIcon = com.solrozo.qcm.R.drawable.error_icon;
    /**
     * ic_warning and infoIcon duplicate fields of CommonStringRes in this package and resolve to
     * identical IDs.
     */
    public static final int ic_warning = com.solrozo.qcm.R.drawable.ic_warning;
    /**
     * iconBackground and iconBackgroundLoaded are two separate drawables, so each can be changed
     * without affecting the other.
     */
    public static final int iconBackground = com.solrozo.qcm.R.drawable.icon_background;
    public static final int iconBackgroundLoaded = com.solrozo.qcm.R.drawable.icon_background_loaded;
    public static final int infoIcon = com.solrozo.qcm.R.drawable.info_icon;
    public static final int messageIcon = com.solrozo.qcm.R.drawable.message_icon;
    /**
     * The three pill_background_ drawables differ only by the accent, disabled and primary
     * suffixes, and each has its own ID.
     */
    public static final int pillBackgroundAccent = com.solrozo.qcm.R.drawable.pill_background_accent;
    public static final int pillBackgroundDisabled = com.solrozo.qcm.R.drawable.pill_background_disabled;
    public static final int pillBackgroundPrimary = com.solrozo.qcm.R.drawable.pill_background_primary;
    public static final int purchaseIcon = com.solrozo.qcm.R.drawable.purchase_icon;
    public static final int ratingPolicyIcon = com.solrozo.qcm.R.drawable.rating_policy_icon;
    public static final int subjectIcon = com.solrozo.qcm.R.drawable.subject_icon;
}
