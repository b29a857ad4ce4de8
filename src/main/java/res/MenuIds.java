/*
 * Collects menu resource IDs from R.menu.
 */
package res;

public abstract class MenuIds {
    public static final int a = com.solrozo.qcm.R.menu.a;
    public static final int menu_image_add = com.solrozo.qcm.R.menu.menu_image_add;
    public static final int menu_image_edit = com.solrozo.qcm.R.menu.menu_image_edit;
    public static final int menu_sound = com.solrozo.qcm.R.menu.menu_sound;
    /**
     * question_item_menu keeps the resource file's own name, as do the image and sound entries, so
     * each constant matches its R.menu field.
     */
    public static final int question_item_menu = com.solrozo.qcm.R.menu.question_item_menu;
}
