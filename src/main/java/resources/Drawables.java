/*
 * Collects drawable resource IDs from R.drawable.
 */
package resources;

public abstract class Drawables {
    /**
     * defaultBackground and highlightedBackground are separate drawables, so changing one leaves
     * the other unchanged.
     */
    public static final int defaultBackground = com.solrozo.qcm.R.drawable.default_background;
    public static final int highlightedBackground = com.solrozo.qcm.R.drawable.highlighted_background;
    public static final int ic_activation_codes = com.solrozo.qcm.R.drawable.ic_activation_codes;
    /**
     * ic_export_done and ic_export_failed are distinct drawables, each with its own ID.
     */
    public static final int ic_export_done = com.solrozo.qcm.R.drawable.ic_export_done;
    public static final int ic_export_failed = com.solrozo.qcm.R.drawable.ic_export_failed;
    public static final int ic_premium_features = com.solrozo.qcm.R.drawable.ic_premium_features;
}
