/*
 * Re-exports the generated default checkbox style resource id as a constant.
 */
package widgetres;

public abstract class Styles {
    public static final int themedCheckBoxDefault = com.solrozo.qcm.R.style.themedCheckBoxDefault;
}
