/*
 * Holds drawable resource IDs; every constant reads R.drawable rather than R.string, so a lookup
 * through this class yields an image, not text.
 */
package res;

public abstract class CommonStringRes {
    public static final int A = com.solrozo.qcm.R.drawable.a;
    /**
     * Constants in camelCase such as caseSensitiveIcon map to snake_case resource names such as
     * case_sensitive_icon, so renaming a drawable file means updating the matching right-hand side
     * here.
     */
    public static final int caseSensitiveIcon = com.solrozo.qcm.R.drawable.case_sensitive_icon;
    public static final int conflictIcon = com.solrozo.qcm.R.drawable.conflict_icon;
    /**
     * The ic_image_ and ic_sound_ constants come in add, edit and link variants, each its own
     * drawable with its own ID.
     */
    public static final int ic_image_add = com.solrozo.qcm.R.drawable.ic_image_add;
    public static final int ic_image_edit = com.solrozo.qcm.R.drawable.ic_image_edit;
    public static final int ic_image_link = com.solrozo.qcm.R.drawable.ic_image_link;
    public static final int ic_import = com.solrozo.qcm.R.drawable.ic_import;
    public static final int ic_link = com.solrozo.qcm.R.drawable.ic_link;
    public static final int ic_record_audio = com.solrozo.qcm.R.drawable.ic_record_audio;
    public static final int ic_sound_add = com.solrozo.qcm.R.drawable.ic_sound_add;
    public static final int ic_sound_edit = com.solrozo.qcm.R.drawable.ic_sound_edit;
    public static final int ic_sound_link = com.solrozo.qcm.R.drawable.ic_sound_link;
    public static final int ic_sound_off = com.solrozo.qcm.R.drawable.ic_sound_off;
    public static final int ic_sound_on = com.solrozo.qcm.R.drawable.ic_sound_on;
    /**
     * The ic_type_ constants form one family of drawables, one per name suffix from auto to
     * put_in_order; adding a suffix needs both a new drawable and a new field.
     */
    public static final int ic_type_auto = com.solrozo.qcm.R.drawable.ic_type_auto;
    public static final int ic_type_enumerate_each = com.solrozo.qcm.R.drawable.ic_type_enumerate_each;
    public static final int ic_type_fill_in_each_blank = com.solrozo.qcm.R.drawable.ic_type_fill_in_each_blank;
    public static final int ic_type_match_each_column = com.solrozo.qcm.R.drawable.ic_type_match_each_column;
    public static final int ic_type_open = com.solrozo.qcm.R.drawable.ic_type_open;
    public static final int ic_type_other = com.solrozo.qcm.R.drawable.ic_type_other;
    public static final int ic_type_put_in_order = com.solrozo.qcm.R.drawable.ic_type_put_in_order;
    /**
     * ic_warning holds the same value as Drawables.ic_warning in this package, since both read
     * R.drawable.ic_warning.
     */
    public static final int ic_warning = com.solrozo.qcm.R.drawable.ic_warning;
    /**
     * infoIcon reads the same R.drawable.info_icon as Drawables.infoIcon and
     * resid.DrawableIds.info_icon, so all three are equal.
     */
    public static final int infoIcon = com.solrozo.qcm.R.drawable.info_icon;
    public static final int information = com.solrozo.qcm.R.drawable.information;
    public static final int maxIcon = com.solrozo.qcm.R.drawable.max_icon;
    public static final int n = com.solrozo.qcm.R.drawable.n;
    public static final int randomizationIcon = com.solrozo.qcm.R.drawable.randomization_icon;
    public static final int s = com.solrozo.qcm.R.drawable.s;
    public static final int smartInputIcon = com.solrozo.qcm.R.drawable.smart_input_icon;
}
