/*
 * Holds two dimension IDs; message_text_size equals res.Dimens.message_text_size.
 */
package resources;

public abstract class Dimensions {
    public static final int message_text_size = com.solrozo.qcm.R.dimen.message_text_size;
    public static final int message_text_size_small = com.solrozo.qcm.R.dimen.message_text_size_small;
}
