/*
 * Gathers layout and menu resource ids in one holder class: sixty-nine fixed literals and
 * thirty-three ids copied from the generated R class. Of the named fields, twenty-six read
 * R.layout and seven read R.menu, so each must go to the matching inflater. Callers read and may
 * overwrite these non-final statics directly; the class itself has no methods or behaviour.
 */
package app.resid;

public abstract class MenuIds {
    /**
     * menu1 to menu8 run consecutively, then the values jump: menu8 is 2131492951 and menu9 is
     * 2131492997, a gap of 46.
     */
    public static int menu1 = 2131492944;
    public static int menu2 = 2131492945;
    public static int menu3 = 2131492946;
    public static int menu4 = 2131492947;
    public static int menu5 = 2131492948;
    public static int menu6 = 2131492949;
    public static int menu7 = 2131492950;
    public static int menu8 = 2131492951;
    public static int menu9 = 2131492997;
    public static int menu10 = 2131492999;
    public static int menu11 = 2131493000;
    public static int menu12 = 2131493001;
    public static int menu13 = 2131493002;
    public static int menu14 = 2131493005;
    public static int menu15 = 2131493006;
    public static int menu16 = 2131493007;
    public static int menu17 = 2131493009;
    public static int menu18 = 2131493011;
    public static int menu19 = 2131493012;
    public static int menu20 = 2131493015;
    public static int menu21 = 2131493019;
    public static int menu22 = 2131493026;
    public static int menu23 = 2131493032;
    public static int menu24 = 2131493034;
    public static int menu25 = 2131493036;
    public static int menu26 = 2131493037;
    /**
     * From menu27 on, the literals alternate between a lower run and a higher run; menu27 holds
     * 2131492892 and menu28 holds 2131493039, so field order does not follow numeric order.
     */
    public static int menu27 = 2131492892;
    public static int menu28 = 2131493039;
    public static int menu29 = 2131492893;
    public static int menu30 = 2131493040;
    public static int menu31 = 2131492894;
    public static int menu32 = 2131493041;
    public static int menu33 = 2131492895;
    public static int menu34 = 2131493042;
    public static int menu35 = 2131492896;
    public static int menu36 = 2131493043;
    public static int menu37 = 2131492897;
    public static int menu38 = 2131493044;
    public static int menu39 = 2131492898;
    public static int menu40 = 2131493047;
    public static int menu41 = 2131492903;
    public static int menu42 = 2131493048;
    public static int menu43 = 2131492904;
    public static int menu44 = 2131493054;
    public static int menu45 = 2131492905;
    public static int menu46 = 2131493066;
    public static int menu47 = 2131492906;
    public static int menu48 = 2131493067;
    public static int menu49 = 2131492907;
    public static int menu50 = 2131493070;
    public static int menu51 = 2131492908;
    public static int menu52 = 2131493071;
    public static int menu53 = 2131492909;
    public static int menu54 = 2131493082;
    public static int menu55 = 2131492910;
    public static int menu56 = 2131493092;
    public static int menu57 = 2131492911;
    public static int menu58 = 2131493094;
    /**
     * The alternation continues to menu59 and menu60, after which menu61 to menu69 ascend within
     * the lower run again.
     */
    public static int menu59 = 2131492913;
    public static int menu60 = 2131493177;
    public static int menu61 = 2131492915;
    public static int menu62 = 2131492916;
    public static int menu63 = 2131492918;
    public static int menu64 = 2131492921;
    public static int menu65 = 2131492922;
    public static int menu66 = 2131492923;
    /**
     * menu67 to menu69 end at 2131492943, just below menu1's 2131492944, so the whole lower run
     * sits below the opening block.
     */
    public static int menu67 = 2131492939;
    public static int menu68 = 2131492942;
    public static int menu69 = 2131492943;

    /**
     * The named fields below read the generated R class when MenuIds is first initialized, and
     * unlike the literals above they follow whatever values R holds in the current build.
     */
    public static int activityActivationCodeShop = com.solrozo.qcm.R.layout.activity_activation_code_shop;
    public static int activityHome = com.solrozo.qcm.R.layout.activity_home;
    public static int activityPreviewer = com.solrozo.qcm.R.layout.activity_previewer;
    public static int activity_settings = com.solrozo.qcm.R.layout.activity_settings;
    public static int activity_splash = com.solrozo.qcm.R.layout.activity_splash;
    public static int activity_welcome = com.solrozo.qcm.R.layout.activity_welcome;
    public static int author_contribution_dialog = com.solrozo.qcm.R.layout.author_contribution_dialog;
    /**
     * cls_mode_menu is one of the seven R.menu ids mixed into this list; it goes to a menu
     * inflater, not a layout inflater.
     */
    public static int cls_mode_menu = com.solrozo.qcm.R.menu.cls_mode_menu;
    public static int contributionItem = com.solrozo.qcm.R.layout.contribution_item;
    public static int dialog_change_password = com.solrozo.qcm.R.layout.dialog_change_password;
    public static int dialog_editable_item = com.solrozo.qcm.R.layout.dialog_editable_item;
    public static int exportDialogLayout = com.solrozo.qcm.R.layout.export_dialog_layout;
    public static int formDialog = com.solrozo.qcm.R.layout.form_dialog;
    public static int fragment_info = com.solrozo.qcm.R.layout.fragment_info;
    public static int fragment_project_list = com.solrozo.qcm.R.layout.fragment_project_list;
    public static int itemActivationCodePack = com.solrozo.qcm.R.layout.item_activation_code_pack;
    public static int item_menu_option = com.solrozo.qcm.R.layout.item_menu_option;
    /**
     * menu_home reads the same R.menu entry as BoolIds.menuHome; the two fields start equal but
     * are independent ints, so reassigning one leaves the other unchanged.
     */
    public static int menu_home = com.solrozo.qcm.R.menu.menu_home;
    public static int multi_selection_menu = com.solrozo.qcm.R.menu.multi_selection_menu;
    public static int packageItem = com.solrozo.qcm.R.layout.package_item;
    /**
     * passCodeMenu and productMenu read R.layout despite their names, so they are inflated as
     * layouts.
     */
    public static int passCodeMenu = com.solrozo.qcm.R.layout.pass_code_menu;
    public static int pck_more_menu = com.solrozo.qcm.R.menu.pck_more_menu;
    public static int play_menu = com.solrozo.qcm.R.menu.play_menu;
    public static int play_mode_dialog = com.solrozo.qcm.R.layout.play_mode_dialog;
    public static int play_mode_item = com.solrozo.qcm.R.layout.play_mode_item;
    public static int productListItem = com.solrozo.qcm.R.layout.product_list_item;
    public static int productMenu = com.solrozo.qcm.R.layout.product_menu;
    public static int projectItem = com.solrozo.qcm.R.layout.project_item;
    public static int remove_ads_bottom_sheet = com.solrozo.qcm.R.layout.remove_ads_bottom_sheet;
    public static int retake_dialog = com.solrozo.qcm.R.layout.retake_dialog;
    public static int selection_menu = com.solrozo.qcm.R.menu.selection_menu;
    public static int student_more_menu = com.solrozo.qcm.R.menu.student_more_menu;
    /**
     * workspace_menu reads R.layout.workspace_menu, whereas BoolIds.workspaceMenu reads
     * R.menu.workspace_menu; they are ids of different resource types and are not interchangeable.
     */
    public static int workspace_menu = com.solrozo.qcm.R.layout.workspace_menu;
}
