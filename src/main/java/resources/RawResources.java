/*
 * Exposes the activation_codes_template raw resource ID from R.raw.
 */
package resources;

public abstract class RawResources {
    public static final int activation_codes_template = com.solrozo.qcm.R.raw.activation_codes_template;
}
