/*
 * Mixes resource kinds: blockedLayout, buildToolsInfoLayout, certificateLayout and updateLayout
 * read R.drawable, while compat_dialog and time_picker_dialog read R.layout.
 */
package resid;

public abstract class LayoutIds {
    public static final int blockedLayout = com.solrozo.qcm.R.drawable.blocked_layout;
    public static final int buildToolsInfoLayout = com.solrozo.qcm.R.drawable.build_tools_info_layout;
    public static final int certificateLayout = com.solrozo.qcm.R.drawable.certificate_layout;
    /**
     * Only compat_dialog and time_picker_dialog are layout resources, so only they can be passed
     * to a layout inflater.
     */
    public static final int compat_dialog = com.solrozo.qcm.R.layout.compat_dialog;
    public static final int time_picker_dialog = com.solrozo.qcm.R.layout.time_picker_dialog;
    public static final int updateLayout = com.solrozo.qcm.R.drawable.update_layout;
}
