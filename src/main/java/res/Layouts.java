/*
 * Holds layout resource IDs from R.layout, mixing camelCase constants with names copied verbatim
 * from the resource files.
 */
package res;

public abstract class Layouts {
    public static final int activityQcmFile = com.solrozo.qcm.R.layout.activity_qcm_file;
    public static final int activityReader = com.solrozo.qcm.R.layout.activity_reader;
    public static final int activity_about = com.solrozo.qcm.R.layout.activity_about;
    public static final int item_file_location = com.solrozo.qcm.R.layout.item_file_location;
    public static final int layout_copysheet_reader = com.solrozo.qcm.R.layout.layout_copysheet_reader;
    /**
     * monetizationSettings is a layout ID read from R.layout.monetization_settings, not a
     * preference screen from R.xml.
     */
    public static final int monetizationSettings = com.solrozo.qcm.R.layout.monetization_settings;
    public static final int page_storage_access = com.solrozo.qcm.R.layout.page_storage_access;
}
