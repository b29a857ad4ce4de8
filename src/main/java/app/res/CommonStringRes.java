/*
 * Despite the class name, every field holds a drawable resource id copied from the generated R
 * class of com.solrozo.qcm, so callers can name icons without importing that R class. If a
 * resource is removed or renamed there, the matching line here stops compiling.
 */
package app.res;

/**
 * Being abstract with no abstract members, it cannot be instantiated directly and serves only as a
 * holder of static ids.
 */
public abstract class CommonStringRes {
    public static final int I = com.solrozo.qcm.R.drawable.i;
    public static final int editCommentIcon = com.solrozo.qcm.R.drawable.edit_comment_icon;
    public static final int icError = com.solrozo.qcm.R.drawable.ic_error;
    public static final int icImage = com.solrozo.qcm.R.drawable.ic_image;
    public static final int icImageLink = com.solrozo.qcm.R.drawable.ic_image_link;
    public static final int icLink = com.solrozo.qcm.R.drawable.ic_link;
    public static final int icSound = com.solrozo.qcm.R.drawable.ic_sound;
    public static final int icSoundAdd = com.solrozo.qcm.R.drawable.ic_sound_add;
    public static final int icSoundLink = com.solrozo.qcm.R.drawable.ic_sound_link;
    public static final int importIcon = com.solrozo.qcm.R.drawable.import_icon;
    public static final int newCommentIcon = com.solrozo.qcm.R.drawable.new_comment_icon;
    public static final int q = com.solrozo.qcm.R.drawable.q;
    public static final int recordIcon = com.solrozo.qcm.R.drawable.record_icon;
    public static final int recordPermissionIcon = com.solrozo.qcm.R.drawable.record_permission_icon;
    public static final int resetIcon = com.solrozo.qcm.R.drawable.reset_icon;
    public static final int s = com.solrozo.qcm.R.drawable.s;
    public static final int shortcutIcon = com.solrozo.qcm.R.drawable.shortcut_icon;
    public static final int stopIcon = com.solrozo.qcm.R.drawable.stop_icon;
    public static final int warningIcon = com.solrozo.qcm.R.drawable.warning_icon;
}
