/*
 * Holds three menu resource IDs read from R.menu, usable as menu inflation targets.
 */
package res;

public abstract class Menus {
    public static final int menu_about = com.solrozo.qcm.R.menu.menu_about;
    public static final int plan = com.solrozo.qcm.R.menu.plan;
    public static final int reader = com.solrozo.qcm.R.menu.reader;
}
