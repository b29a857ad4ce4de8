/*
 * Re-exports the app's generated layout resource id under a shorter name.
 */
package views;

public abstract class LayoutIds {
    public static final int choiceItemLayout = com.solrozo.qcm.R.layout.choice_item_layout;
}
