/*
 * Exposes one XML resource ID, workspace_settings, from R.xml.
 */
package res;

public abstract class Xmls {
    public static final int workspace_settings = com.solrozo.qcm.R.xml.workspace_settings;
}
