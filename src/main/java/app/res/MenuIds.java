/*
 * Menu resource ids for clue and proposition options and for image and sound media menus. The
 * Extended entries are separate menu resources, not flags on the base ones.
 */
package app.res;

public abstract class MenuIds {
    public static final int clueOptions = com.solrozo.qcm.R.menu.clue_options;
    public static final int imageLayout = com.solrozo.qcm.R.menu.image_layout;
    public static final int imageLayoutExtended = com.solrozo.qcm.R.menu.image_layout_extended;
    public static final int imageMedia = com.solrozo.qcm.R.menu.image_media;
    public static final int imageMediaExtended = com.solrozo.qcm.R.menu.image_media_extended;
    public static final int propositionOptions = com.solrozo.qcm.R.menu.proposition_options;
    public static final int soundMedia = com.solrozo.qcm.R.menu.sound_media;
}
