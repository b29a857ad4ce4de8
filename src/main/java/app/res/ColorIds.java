/*
 * Gathers three color resource ids from the generated R class under shorter names.
 */
package app.res;

public abstract class ColorIds {
    public static final int errorLink = com.solrozo.qcm.R.color.errorLink;
    public static final int errorText = com.solrozo.qcm.R.color.errorText;
    public static final int link = com.solrozo.qcm.R.color.link;
}
