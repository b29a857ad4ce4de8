/*
 * Holds the app R's ic_link drawable id, which is not a string id.
 */
package app.common;

public abstract class CommonStringRes {
    public static final int ic_link = com.solrozo.qcm.R.drawable.ic_link;
}
