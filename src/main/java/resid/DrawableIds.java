/*
 * Collects drawable resource IDs from R.drawable under names that match the resource files
 * exactly, in a package separate from res and resources.
 */
package resid;

public abstract class DrawableIds {
    /**
     * author_photo_background and author_placeholder are two different drawables;
     * res.Dimensions.authorPhotoSize is a dimension and not one of these.
     */
    public static final int author_photo_background = com.solrozo.qcm.R.drawable.author_photo_background;
    public static final int author_placeholder = com.solrozo.qcm.R.drawable.author_placeholder;
    public static final int compat_icon = com.solrozo.qcm.R.drawable.compat_icon;
    public static final int confirm_icon = com.solrozo.qcm.R.drawable.confirm_icon;
    public static final int default_package_icon = com.solrozo.qcm.R.drawable.default_package_icon;
    public static final int ic_action_cancel = com.solrozo.qcm.R.drawable.ic_action_cancel;
    public static final int ic_action_preview = com.solrozo.qcm.R.drawable.ic_action_preview;
    /**
     * ic_notification is a drawable ID like the others here, read from R.drawable.ic_notification.
     */
    public static final int ic_notification = com.solrozo.qcm.R.drawable.ic_notification;
    /**
     * info_icon holds the same value as res.Drawables.infoIcon and res.CommonStringRes.infoIcon,
     * because all three read R.drawable.info_icon.
     */
    public static final int info_icon = com.solrozo.qcm.R.drawable.info_icon;
    public static final int intro_icon = com.solrozo.qcm.R.drawable.intro_icon;
    public static final int new_qcm_icon = com.solrozo.qcm.R.drawable.new_qcm_icon;
    /**
     * slide1_icon through slide3_icon are three numbered drawables kept as separate fields; adding
     * a fourth slide means adding both a resource and a field.
     */
    public static final int slide1_icon = com.solrozo.qcm.R.drawable.slide1_icon;
    public static final int slide2_icon = com.solrozo.qcm.R.drawable.slide2_icon;
    public static final int slide3_icon = com.solrozo.qcm.R.drawable.slide3_icon;
    public static final int update_icon = com.solrozo.qcm.R.drawable.update_icon;
    public static final int warning_icon = com.solrozo.qcm.R.drawable.warning_icon;
    public static final int welcome_icon = com.solrozo.qcm.R.drawable.welcome_icon;
}
