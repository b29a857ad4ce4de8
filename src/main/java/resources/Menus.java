/*
 * Holds layout resource IDs from R.layout, not R.menu, so they are inflated as layouts.
 */
package resources;

public abstract class Menus {
    public static final int premiumInfo = com.solrozo.qcm.R.layout.premium_info;
    public static final int premiumPlan = com.solrozo.qcm.R.layout.premium_plan;
    public static final int premiumProducts = com.solrozo.qcm.R.layout.premium_products;
}
