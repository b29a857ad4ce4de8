/*
 * Groups twenty-five fixed integer ids with ten ids copied from the generated R.menu class, all as
 * writable public static fields read directly by class name. The abstract modifier stops direct
 * instantiation, and since every field is static, no instance is needed to use them.
 */
package app.resid;

public abstract class BoolIds {
    /**
     * The literals ascend but are not a dense run: bool7 is 2131623946 and bool8 is 2131623948,
     * then bool9 jumps by 11, so no field's value can be inferred from its neighbour's.
     */
    public static int bool1 = 2131623940;
    public static int bool2 = 2131623941;
    public static int bool3 = 2131623942;
    public static int bool4 = 2131623943;
    public static int bool5 = 2131623944;
    public static int bool6 = 2131623945;
    public static int bool7 = 2131623946;
    public static int bool8 = 2131623948;
    public static int bool9 = 2131623959;
    public static int bool10 = 2131623960;
    public static int bool11 = 2131623961;
    public static int bool12 = 2131623963;
    public static int bool13 = 2131623964;
    public static int bool14 = 2131623966;
    public static int bool15 = 2131623967;
    public static int bool16 = 2131623968;
    public static int bool17 = 2131623969;
    public static int bool18 = 2131623970;
    public static int bool19 = 2131623972;
    public static int bool20 = 2131623974;
    public static int bool21 = 2131623975;
    public static int bool22 = 2131623976;
    public static int bool23 = 2131623977;
    public static int bool24 = 2131623978;
    public static int bool25 = 2131623979;

    /**
     * Despite the class name, these named fields read R.menu entries and belong with menu
     * inflation.
     */
    public static int menuHome = com.solrozo.qcm.R.menu.menu_home;
    public static int menuPlayModes = com.solrozo.qcm.R.menu.menu_play_modes;
    public static int menuPlayModesAll = com.solrozo.qcm.R.menu.menu_play_modes_all;
    public static int menuPreviewer = com.solrozo.qcm.R.menu.menu_previewer;
    public static int menu_subject_icon = com.solrozo.qcm.R.menu.menu_subject_icon;
    public static int play_mode = com.solrozo.qcm.R.menu.play_mode;
    public static int project_item_menu = com.solrozo.qcm.R.menu.project_item_menu;
    public static int retake = com.solrozo.qcm.R.menu.retake;
    public static int settingsMenu = com.solrozo.qcm.R.menu.settings_menu;
    public static int workspaceMenu = com.solrozo.qcm.R.menu.workspace_menu;
}
