/*
 * Re-exports one generated view id from the app's R class.
 */
package widgets;

public abstract class ViewIds {
    public static final int content_container = com.solrozo.qcm.R.id.content_container;
}
