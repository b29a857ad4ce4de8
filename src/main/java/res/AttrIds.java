/*
 * Re-exposes one attribute resource ID from the generated com.solrozo.qcm R class.
 */
package res;

public abstract class AttrIds {
    public static final int answerEditTextStyle = com.solrozo.qcm.R.attr.answerEditTextStyle;
}
