/*
 * Holds three view or menu-item ID values from R.id, not resource files.
 */
package resources;

public abstract class Ids {
    public static final int drawer_menu_item_info = com.solrozo.qcm.R.id.drawer_menu_item_info;
    public static final int product_action = com.solrozo.qcm.R.id.product_action;
    public static final int product_details = com.solrozo.qcm.R.id.product_details;
}
