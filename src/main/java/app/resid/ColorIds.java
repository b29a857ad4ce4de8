/*
 * Provides color resource ids: twelve fixed literals and thirty-four ids read from the generated
 * R.color class during class initialization. Every field is a mutable public static int, so a
 * reassignment anywhere changes the value every later reader sees, with no synchronization.
 */
package app.resid;

public abstract class ColorIds {
    /**
     * The literal values stay as written in source and do not follow changes to R, unlike the
     * named fields below, which take whatever R.color holds.
     */
    public static int color1 = 2131099692;
    public static int color2 = 2131099713;
    public static int color3 = 2131099729;
    public static int color4 = 2131099787;
    public static int color5 = 2131099788;
    public static int color6 = 2131100452;
    public static int color7 = 2131100453;
    public static int color8 = 2131100464;
    public static int color9 = 2131100465;
    public static int color10 = 2131100466;
    public static int color11 = 2131100473;
    public static int color12 = 2131100483;

    public static int accentColorRes = com.solrozo.qcm.R.color.accentColorRes;
    public static int badgeBackground = com.solrozo.qcm.R.color.badgeBackground;
    /**
     * Several fields name near-identical colors, such as badgeText and badge_text, or errorText
     * and error_text; each reads its own R.color entry, so they are distinct ids and changing one
     * resource does not change the other.
     */
    public static int badgeText = com.solrozo.qcm.R.color.badgeText;
    public static int badge_background = com.solrozo.qcm.R.color.badge_background;
    public static int badge_positive = com.solrozo.qcm.R.color.badge_positive;
    public static int badge_primary = com.solrozo.qcm.R.color.badge_primary;
    public static int badge_secondary = com.solrozo.qcm.R.color.badge_secondary;
    public static int badge_text = com.solrozo.qcm.R.color.badge_text;
    public static int badge_warning = com.solrozo.qcm.R.color.badge_warning;
    /**
     * colorHighlightId, color_highlight and highlightColor likewise point at three separate
     * R.color entries; pick the one whose resource you intend to change.
     */
    public static int colorHighlightId = com.solrozo.qcm.R.color.colorHighlightId;
    public static int colorPrimary = com.solrozo.qcm.R.color.colorPrimary;
    public static int color_highlight = com.solrozo.qcm.R.color.color_highlight;
    public static int color_link_warning = com.solrozo.qcm.R.color.color_link_warning;
    public static int color_normal = com.solrozo.qcm.R.color.color_normal;
    public static int color_warning = com.solrozo.qcm.R.color.color_warning;
    public static int defaultColorRes = com.solrozo.qcm.R.color.defaultColorRes;
    public static int dotActive = com.solrozo.qcm.R.color.dotActive;
    public static int dotInactive = com.solrozo.qcm.R.color.dotInactive;
    public static int errorText = com.solrozo.qcm.R.color.errorText;
    public static int error_text = com.solrozo.qcm.R.color.error_text;
    public static int highlightColor = com.solrozo.qcm.R.color.highlightColor;
    public static int messageText = com.solrozo.qcm.R.color.messageText;
    public static int notification_color = com.solrozo.qcm.R.color.notification_color;
    public static int onboarding_accent = com.solrozo.qcm.R.color.onboarding_accent;
    public static int outerCircleColor = com.solrozo.qcm.R.color.outerCircleColor;
    public static int primary = com.solrozo.qcm.R.color.primary;
    public static int progress_default = com.solrozo.qcm.R.color.progress_default;
    public static int progress_error = com.solrozo.qcm.R.color.progress_error;
    /**
     * The four tap-target fields are also separate entries, not aliases of one another.
     */
    public static int tapTarget = com.solrozo.qcm.R.color.tapTarget;
    public static int tapTargetAccent = com.solrozo.qcm.R.color.tapTargetAccent;
    public static int tapTargetColor = com.solrozo.qcm.R.color.tapTargetColor;
    public static int tap_target = com.solrozo.qcm.R.color.tap_target;
    public static int tintColor = com.solrozo.qcm.R.color.tintColor;
    public static int white = com.solrozo.qcm.R.color.white;
}
