/*
 * Re-exports the generated checkbox styleable array and the indexes of two of its attributes
 * within that array.
 */
package widgetres;

public abstract class Styleables {
    public static final int[] themedCheckBox = com.solrozo.qcm.R.styleable.ThemedCheckBox;
    public static final int themedCheckBoxButtonTint = com.solrozo.qcm.R.styleable.ThemedCheckBox_buttonTint;
    public static final int themedCheckBoxUseMaterialThemeColors = com.solrozo.qcm.R.styleable.ThemedCheckBox_useMaterialThemeColors;
}
